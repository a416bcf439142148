package unlimited.filelist;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the visible components one under another at their preferred heights, each as wide as
 * the container, gap pixels apart.
 */
public class ColumnLayout implements LayoutManager {
	int gap=0;

	public ColumnLayout() {
	}
	public ColumnLayout(int gap) {
		this.gap=gap;
	}

	public void addLayoutComponent(String name, Component comp) {
	}
	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets=parent.getInsets();
		int width=0;
		int height=0;
		int count=0;
		for (int i=0;i<parent.getComponentCount();i++) {
			Component c=parent.getComponent(i);
			if (!c.isVisible()) continue;
			Dimension d=c.getPreferredSize();
			if (d.width>width) width=d.width;
			height=height+d.height;
			count=count+1;
		}
		if (count>1) height=height+gap*(count-1);
		return new Dimension(width+insets.left+insets.right,height+insets.top+insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		Insets insets=parent.getInsets();
		int width=parent.getSize().width-insets.left-insets.right;
		int y=insets.top;
		for (int i=0;i<parent.getComponentCount();i++) {
			Component c=parent.getComponent(i);
			if (!c.isVisible()) continue;
			int height=c.getPreferredSize().height;
			c.setBounds(insets.left,y,width,height);
			y=y+height+gap;
		}
	}
}
