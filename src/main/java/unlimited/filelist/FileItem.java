package unlimited.filelist;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * One row of a list: an optional icon or thumbnail and a line of text, indented. A left-button
 * press asks for the focus and fires an ItemEvent whose ID is the row index to the one item
 * listener; a double-click also hands the host an ActionEvent with an empty command.
 */
public class FileItem extends Component implements ItemSelectable {
	static final int INDENT_STEP=10;
	static final Color HIGHLIGHT=new Color(0,0,128);

	String text;
	Image image=null;
	/**
	 * The box the image is drawn in; -1 takes the image's own size.
	 */
	int boxWidth=-1;
	int boxHeight=-1;
	int indent=0;
	int index=-1;
	/**
	 * 0 for a name cell with its image, 1 for a size or date cell (text only).
	 */
	int column=0;
	boolean selected=false;
	String toolTip=null;
	Window tipWindow=null;
	FileListHost host=null;
	transient ItemListener itemListener=null;
	/**
	 * The row height, as laid out at the preferred size.
	 */
	int height;

	public FileItem(String text) {
		this(text,null);
	}
	public FileItem(String text, Image image) {
		this.text=text;
		this.image=image;
		setFont(new Font("Dialog",Font.PLAIN,12));
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		height=getPreferredSize().height;
	}
	/**
	 * A thumbnail row: the image is drawn in a width x height box.
	 */
	public FileItem(String text, Image image, int width, int height) {
		this(text,image);
		this.boxWidth=width;
		this.boxHeight=height;
		this.height=getPreferredSize().height;
	}

	/**
	 * count is the number of '|' indent markers; each moves the row INDENT_STEP pixels right.
	 */
	public void setIndent(int count) {
		this.indent=count;
	}
	public void setToolTip(String toolTip) {
		this.toolTip=toolTip;
	}
	public void setIndex(int index) {
		this.index=index;
	}
	public int getIndex() {
		return index;
	}
	public void setHost(FileListHost host) {
		this.host=host;
	}
	public void setColumn(int column) {
		this.column=column;
	}
	public void setSelected(boolean selected) {
		this.selected=selected;
		repaint();
	}
	public boolean isSelected() {
		return selected;
	}

	public synchronized void addItemListener(ItemListener l) {
		itemListener=l;
	}
	public synchronized void removeItemListener(ItemListener l) {
		itemListener=null;
	}
	public Object[] getSelectedObjects() {
		if (!selected) return null;
		return new Object[]{text};
	}

	int getImageWidth() {
		if (column!=0||image==null&&boxWidth<0) return 0;
		if (boxWidth>=0) return boxWidth;
		return Math.max(image.getWidth(this),0);
	}
	int getImageHeight() {
		if (column!=0||image==null&&boxHeight<0) return 0;
		if (boxHeight>=0) return boxHeight;
		return Math.max(image.getHeight(this),0);
	}
	int getIndentPixels() {
		return column==0?indent*INDENT_STEP:0;
	}

	public Dimension getPreferredSize() {
		FontMetrics fm=getFontMetrics(getFont());
		int imageWidth=getImageWidth();
		int width=2+getIndentPixels()+(imageWidth>0?imageWidth+4:0)+fm.stringWidth(text)+4;
		int h=Math.max(getImageHeight(),fm.getHeight())+2;
		return new Dimension(width,h);
	}
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void paint(Graphics g) {
		Dimension d=getSize();
		FontMetrics fm=getFontMetrics(getFont());
		int x=2+getIndentPixels();
		int imageWidth=getImageWidth();
		if (imageWidth>0) {
			if (image!=null) {
				int w=Math.max(image.getWidth(this),0);
				int h=Math.max(image.getHeight(this),0);
				g.drawImage(image,x+(imageWidth-w)/2,(d.height-h)/2,this);
			}
			x=x+imageWidth+4;
		}
		if (selected) {
			g.setColor(HIGHLIGHT);
			g.fillRect(x-2,0,fm.stringWidth(text)+4,d.height);
			g.setColor(Color.white);
		} else {
			g.setColor(getForeground()!=null?getForeground():Color.black);
		}
		g.drawString(text,x,(d.height-fm.getHeight())/2+fm.getAscent());
	}

	protected void processMouseEvent(MouseEvent e) {
		int id=e.getID();
		if (id==MouseEvent.MOUSE_ENTERED&&toolTip!=null) {
			hideTip();
			tipWindow=ImageButton.showTip(this,toolTip,e.getXOnScreen(),e.getYOnScreen());
		} else if (id==MouseEvent.MOUSE_EXITED||id==MouseEvent.MOUSE_PRESSED) {
			hideTip();
		}
		super.processMouseEvent(e);
		if (id==MouseEvent.MOUSE_PRESSED&&(e.getModifiers()&InputEvent.BUTTON1_MASK)!=0) {
			requestFocus();
			if (itemListener!=null) {
				itemListener.itemStateChanged(new ItemEvent(this,index,this,ItemEvent.SELECTED));
			}
			if (e.getClickCount()==2&&host!=null) {
				host.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,""));
			}
		}
	}

	void hideTip() {
		if (tipWindow!=null) {
			tipWindow.dispose();
			tipWindow=null;
		}
	}
}
