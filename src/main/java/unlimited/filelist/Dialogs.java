package unlimited.filelist;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal message, question and text prompts. The owner frame is found from the component; closing
 * a window counts as its last button (No or Cancel).
 */
public class Dialogs {

	/**
	 * Returns the text typed, shown as '*' when masked, or "" on Cancel.
	 */
	public static String promptText(Component c, String title, String message, boolean masked) {
		TextField field=new TextField(20);
		if (masked) field.setEchoChar('*');
		int choice=show(getFrame(c),title,message,new String[]{"OK","Cancel"},field,true);
		return choice==0?field.getText():"";
	}

	public static void showMessage(Component c, String title, String message) {
		show(getFrame(c),title,message,new String[]{"OK"},null,true);
	}

	public static void showDialog(Frame owner, String title, String message, boolean modal) {
		show(owner,title,message,new String[]{"OK"},null,modal);
	}

	/**
	 * Returns true for Yes.
	 */
	public static boolean showYesNo(Component c, String title, String message) {
		return show(getFrame(c),title,message,new String[]{"Yes","No"},null,true)==0;
	}

	/**
	 * Returns 0 to overwrite, 1 to resume, 2 to cancel.
	 */
	public static int chooseResume(Component c, String title, String message) {
		return show(getFrame(c),title,message,new String[]{"Overwrite","Resume","Cancel"},null,true);
	}

	/**
	 * Returns 0 to overwrite, 1 to overwrite all, 2 to skip, 3 to cancel.
	 */
	public static int chooseMultiple(Component c, String title, String message) {
		return show(getFrame(c),title,message,new String[]{"Overwrite","Overwrite All","Skip","Cancel"},null,true);
	}

	static Frame getFrame(Component c) {
		while (c!=null&&!(c instanceof Frame)) {
			c=c.getParent();
		}
		return (Frame)c;
	}

	/**
	 * Shows the message (lines split at \n), the optional field and one button per label. When
	 * modal, waits and returns the index of the button pressed; otherwise returns at once.
	 */
	static int show(Frame owner, String title, String message, String[] labels, TextField field, boolean modal) {
		final Dialog dialog=new Dialog(owner,title,modal);
		final int[] choice={labels.length-1};
		dialog.setLayout(new BorderLayout(10,10));
		Panel buttons=new Panel(new FlowLayout(FlowLayout.CENTER));
		for (int i=0;i<labels.length;i++) {
			final int index=i;
			Button button=new Button(labels[i]);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					choice[0]=index;
					dialog.dispose();
				}
			});
			buttons.add(button);
		}
		if (field==null) {
			dialog.add(new AlignedLabel(message,0.0F,0.5F),BorderLayout.CENTER);
		} else {
			dialog.add(new AlignedLabel(message,0.0F,0.5F),BorderLayout.NORTH);
			dialog.add(field,BorderLayout.CENTER);
			field.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					choice[0]=0;
					dialog.dispose();
				}
			});
		}
		dialog.add(buttons,BorderLayout.SOUTH);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dialog.dispose();
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return choice[0];
	}
}
