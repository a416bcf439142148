package unlimited.filelist;

import java.awt.Component;
import java.awt.ScrollPane;

/**
 * A ScrollPane with scroll bars as needed around one view component.
 */
public class ScrollContainer extends ScrollPane {

	public ScrollContainer() {
		super(ScrollPane.SCROLLBARS_AS_NEEDED);
	}

	/**
	 * Shows c, replacing any earlier view.
	 */
	public void setView(Component c) {
		add(c);
	}
}
