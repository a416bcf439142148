package unlimited.filelist;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;

/**
 * Draws an image, greyed when disabled, with an optional tooltip. It fires no ActionEvent: its
 * clicks reach the applet through the mouse listener the applet adds.
 */
public class ImageButton extends Component {
	Image image=null;
	/**
	 * Watches the image loading; the component itself when none is given.
	 */
	ImageObserver observer=this;
	String tooltip=null;
	boolean tooltipEnabled=false;
	Window tipWindow=null;

	public ImageButton() {
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}
	public ImageButton(Image image) {
		this();
		setImage(image);
	}
	public ImageButton(Image image, Component observer) {
		this();
		this.observer=observer;
		setImage(image);
	}

	/**
	 * Replaces the image and resizes the button to it.
	 */
	public void setImage(Image image) {
		this.image=image;
		setSize(getPreferredSize());
		invalidate();
		repaint();
	}

	public void setTooltip(String tooltip) {
		this.tooltip=tooltip;
	}
	public void setTooltipEnabled(boolean enabled) {
		this.tooltipEnabled=enabled;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		repaint();
	}

	public Dimension getPreferredSize() {
		if (image==null) return new Dimension(0,0);
		return new Dimension(Math.max(image.getWidth(observer),0),Math.max(image.getHeight(observer),0));
	}
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void paint(Graphics g) {
		if (image==null) return;
		Dimension d=getSize();
		int x=(d.width-image.getWidth(observer))/2;
		int y=(d.height-image.getHeight(observer))/2;
		g.drawImage(image,x,y,this);
		if (!isEnabled()) {
			// greyed: washed over with the background
			Color back=getBackground()!=null?getBackground():Color.lightGray;
			g.setColor(new Color(back.getRed(),back.getGreen(),back.getBlue(),160));
			g.fillRect(0,0,d.width,d.height);
		}
	}

	protected void processMouseEvent(MouseEvent e) {
		if (e.getID()==MouseEvent.MOUSE_ENTERED&&tooltipEnabled&&tooltip!=null) {
			hideTip();
			tipWindow=showTip(this,tooltip,e.getXOnScreen(),e.getYOnScreen());
		} else if (e.getID()==MouseEvent.MOUSE_EXITED||e.getID()==MouseEvent.MOUSE_PRESSED) {
			hideTip();
		}
		super.processMouseEvent(e);
	}

	void hideTip() {
		if (tipWindow!=null) {
			tipWindow.dispose();
			tipWindow=null;
		}
	}

	/**
	 * Shows text in a small window just below the screen point (x,y) and returns the window. Rows
	 * of the file list use it too.
	 */
	static Window showTip(Component c, String text, int x, int y) {
		Component owner=c;
		while (owner!=null&&!(owner instanceof Window)) {
			owner=owner.getParent();
		}
		Window tip=new Window((Window)owner);
		Label label=new Label(text);
		label.setBackground(new Color(255,255,225));
		tip.add(label);
		tip.pack();
		tip.setLocation(x+8,y+16);
		tip.setVisible(true);
		return tip;
	}
}
