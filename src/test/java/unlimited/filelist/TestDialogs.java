package unlimited.filelist;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.TextField;
import java.awt.event.ActionEvent;

/** reads a window and presses its buttons as a user would */
public class TestDialogs {

    /** the title, then the text of every label in it, a line each */
    public static String text(Container c) {
        String text = c instanceof Dialog ? ((Dialog) c).getTitle() : "";
        for (Component part : c.getComponents()) {
            if (part instanceof AlignedLabel) text += "\n" + String.join("\n", ((AlignedLabel) part).lines);
            else if (part instanceof java.awt.Label) text += "\n" + ((java.awt.Label) part).getText();
            else if (part instanceof Container) text += text((Container) part);
        }
        return text;
    }

    /** types into the dialog's text field, when given, then presses the button with that label */
    public static void press(Container c, String label, String typed) {
        for (Component part : c.getComponents()) {
            if (part instanceof TextField && typed != null) ((TextField) part).setText(typed);
            if (part instanceof Button && ((Button) part).getLabel().equals(label)) {
                part.dispatchEvent(new ActionEvent(part, ActionEvent.ACTION_PERFORMED, label));
            }
            else if (part instanceof Container) press((Container) part, label, typed);
        }
    }
}
