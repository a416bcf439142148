package unlimited.filelist;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;
import unlimited.jpeg.dmg.ProgressDialog;
import unlimited.jpeg.dmg.TextFormat;

/**
 * Shows a transfer: the current file with a bar, a bar for the whole transfer when showTotal, the
 * rate and time left when showRateAndTime, and a Cancel button that sends "CANCEL" to the
 * listener. Redraws from the task whenever the task notifies it.
 */
public class ProgressWindow extends Dialog implements Observer, ActionListener {
	ProgressDialog task;
	ActionListener listener;
	boolean showTotal;
	boolean showRateAndTime;
	Label fileLabel=new Label("");
	Bar fileBar=new Bar();
	Label totalLabel=new Label("");
	Bar totalBar=new Bar();
	Label rateLabel=new Label("");
	Label timeLabel=new Label("");
	Button cancelButton=new Button("Cancel");

	public ProgressWindow(ProgressDialog task, ActionListener listener, Frame owner, boolean showTotal, boolean showRateAndTime) {
		super(owner,"Uploading",false);
		this.task=task;
		this.listener=listener;
		this.showTotal=showTotal;
		this.showRateAndTime=showRateAndTime;
		Panel panel=new Panel(new ColumnLayout(4));
		panel.add(fileLabel);
		panel.add(fileBar);
		if (showTotal) {
			panel.add(totalLabel);
			panel.add(totalBar);
		}
		if (showRateAndTime) {
			panel.add(rateLabel);
			panel.add(timeLabel);
		}
		Panel buttons=new Panel(new FlowLayout(FlowLayout.CENTER));
		cancelButton.addActionListener(this);
		buttons.add(cancelButton);
		setLayout(new BorderLayout(10,10));
		add(panel,BorderLayout.CENTER);
		add(buttons,BorderLayout.SOUTH);
		add(new Label(""),BorderLayout.WEST);
		add(new Label(""),BorderLayout.EAST);
		updateDisplay();
		pack();
		setResizable(false);
		setLocationRelativeTo(owner);
	}

	public void setTask(ProgressDialog task) {
		this.task=task;
	}

	/**
	 * Enables the Cancel button.
	 */
	public void setCancelEnabled(boolean enabled) {
		cancelButton.setEnabled(enabled);
	}

	public void update(Observable o, Object arg) {
		updateDisplay();
	}

	public void updateDisplay() {
		String file=task.getCurrentFile();
		fileLabel.setText(file==null?"":file);
		fileBar.setValue(task.getCurrentBytes(),task.getCurrentSize());
		long sent=task.getTotalBytes();
		long size=task.getTotalSize();
		if (showTotal) {
			totalLabel.setText(TextFormat.formatKilobytes(sent)+" KB / "+TextFormat.formatKilobytes(size)+" KB");
			totalBar.setValue(sent,size);
		}
		if (showRateAndTime) {
			long elapsed=System.currentTimeMillis()-task.getStartTime();
			double rate=elapsed>0?sent*1000.0/elapsed:0;// bytes per second
			rateLabel.setText("Rate: "+new TextFormat("#,##0.0",rate/1024).formatDouble()+" KB/s");
			if (rate>0) {
				timeLabel.setText("Time left: "+TextFormat.formatDuration((int)((size-sent)/rate)));
			} else {
				timeLabel.setText("Time left: --:--");
			}
		}
	}

	/**
	 * The Cancel button.
	 */
	public void actionPerformed(ActionEvent e) {
		listener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,"CANCEL"));
	}

	/**
	 * A bar filled in proportion to value / maximum.
	 */
	static class Bar extends Component {
		long value=0;
		long maximum=0;

		void setValue(long value, long maximum) {
			this.value=value;
			this.maximum=maximum;
			repaint();
		}
		public Dimension getPreferredSize() {
			return new Dimension(300,14);
		}
		public void paint(Graphics g) {
			Dimension d=getSize();
			g.setColor(Color.white);
			g.fillRect(0,0,d.width-1,d.height-1);
			if (maximum>0) {
				g.setColor(new Color(0,0,128));
				g.fillRect(0,0,(int)((d.width-1)*Math.min(value,maximum)/maximum),d.height-1);
			}
			g.setColor(Color.gray);
			g.drawRect(0,0,d.width-1,d.height-1);
		}
	}
}
