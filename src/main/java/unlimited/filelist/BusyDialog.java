package unlimited.filelist;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import unlimited.jpeg.dmg.EncodeProgress;

/**
 * A small window, not modal, shown at once with an image and a message; optionally with a Cancel
 * button that cancels the task.
 */
public class BusyDialog extends Dialog implements ActionListener {
	AlignedLabel messageLabel;
	EncodeProgress task=null;

	public BusyDialog(Frame owner, Image image, String title, String message) {
		this(null,owner,image,title,message,false,null);
	}

	public BusyDialog(EncodeProgress task, Frame owner, Image image, String title, String message, boolean cancellable, String cancelLabel) {
		super(owner,title,false);
		this.task=task;
		setLayout(new BorderLayout(10,10));
		add(new ImageButton(image),BorderLayout.WEST);
		messageLabel=new AlignedLabel(message,0.0F,0.5F);
		add(messageLabel,BorderLayout.CENTER);
		if (cancellable) {
			Panel buttons=new Panel(new FlowLayout(FlowLayout.CENTER));
			Button cancel=new Button(cancelLabel);
			cancel.addActionListener(this);
			buttons.add(cancel);
			add(buttons,BorderLayout.SOUTH);
		}
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/**
	 * Replaces the message; lines are split at \n.
	 */
	public void setMessage(String message) {
		remove(messageLabel);
		messageLabel=new AlignedLabel(message,0.0F,0.5F);
		add(messageLabel,BorderLayout.CENTER);
		pack();
	}

	/**
	 * The Cancel button.
	 */
	public void actionPerformed(ActionEvent e) {
		task.setCancelled(true);
	}
}
