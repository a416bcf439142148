package unlimited.filelist;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * The upload list: one FileItem row per path, showing its image, the path and any details. A
 * click selects a row (ctrl adds or removes it, shift extends from the last row clicked) and
 * fires an ItemEvent; a double-click fires an ActionEvent with the row's path as command.
 */
public class CartList extends Container implements ItemSelectable, MouseListener {
	Vector paths=new Vector();
	Vector rows=new Vector();
	/**
	 * The row a shift-click extends from; -1 for none.
	 */
	int anchor=-1;
	transient ItemListener itemListener=null;
	transient ActionListener listener=null;

	public CartList() {
		setLayout(new ColumnLayout(1));
		setBackground(Color.white);
	}

	public void setListener(ActionListener l) {
		listener=l;
	}
	public synchronized void addItemListener(ItemListener l) {
		itemListener=l;
	}
	public synchronized void removeItemListener(ItemListener l) {
		itemListener=null;
	}

	public void addFile(String path, Image image) {
		addRow(path,new FileItem(path,image));
	}
	public void addFileWithThumbnail(String path, Image image, int width, int height, String details) {
		addRow(path,new FileItem(path+"  "+details,image,width,height));
	}
	void addRow(String path, FileItem row) {
		row.addMouseListener(this);
		paths.addElement(path);
		rows.addElement(row);
		add(row);
		invalidate();
	}

	public boolean contains(String path) {
		return paths.contains(path);
	}
	/**
	 * Every path, in list order, in a new Vector.
	 */
	public Vector getFiles() {
		return (Vector)paths.clone();
	}
	public int getFileCount() {
		return paths.size();
	}

	/**
	 * Takes the selection out of the list: returns the selected paths in list order and removes
	 * their rows.
	 */
	public Vector removeSelectedItems() {
		Vector selection=new Vector();
		for (int i=rows.size()-1;i>=0;i--) {
			FileItem row=(FileItem)rows.elementAt(i);
			if (row.isSelected()) {
				selection.insertElementAt(paths.elementAt(i),0);
				paths.removeElementAt(i);
				rows.removeElementAt(i);
				remove(row);
			}
		}
		anchor=-1;
		invalidate();
		repaint();
		return selection;
	}
	public Object[] getSelectedObjects() {
		Vector selection=new Vector();
		for (int i=0;i<rows.size();i++) {
			if (((FileItem)rows.elementAt(i)).isSelected()) selection.addElement(paths.elementAt(i));
		}
		Object[] objects=new Object[selection.size()];
		selection.copyInto(objects);
		return objects;
	}

	/**
	 * Removes every row.
	 */
	public void clear() {
		paths.removeAllElements();
		rows.removeAllElements();
		removeAll();
		invalidate();
		repaint();
	}
	/**
	 * Removes every row and forgets the selection.
	 */
	public void clearAll() {
		clear();
		anchor=-1;
	}
	/**
	 * Clears the selection.
	 */
	public void reset() {
		for (int i=0;i<rows.size();i++) {
			((FileItem)rows.elementAt(i)).setSelected(false);
		}
		anchor=-1;
	}
	/**
	 * Selects row index.
	 */
	public void setDefaultIndex(int index) {
		if (index<0||index>=rows.size()) return;
		((FileItem)rows.elementAt(index)).setSelected(true);
		anchor=index;
	}

	public void paint(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0,0,getSize().width,getSize().height);
		super.paint(g);
	}

	public void mousePressed(MouseEvent e) {
		if ((e.getModifiers()&InputEvent.BUTTON1_MASK)==0) return;
		int index=rows.indexOf(e.getSource());
		if (index==-1) return;
		FileItem row=(FileItem)rows.elementAt(index);
		if (e.isShiftDown()&&anchor!=-1) {
			for (int i=0;i<rows.size();i++) {
				((FileItem)rows.elementAt(i)).setSelected(i>=Math.min(anchor,index)&&i<=Math.max(anchor,index));
			}
		} else if (e.isControlDown()) {
			row.setSelected(!row.isSelected());
			anchor=index;
		} else {
			reset();
			row.setSelected(true);
			anchor=index;
		}
		String path=(String)paths.elementAt(index);
		if (itemListener!=null) {
			itemListener.itemStateChanged(new ItemEvent(this,ItemEvent.ITEM_STATE_CHANGED,path,
				row.isSelected()?ItemEvent.SELECTED:ItemEvent.DESELECTED));
		}
		if (e.getClickCount()==2&&listener!=null) {
			listener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED,path));
		}
	}
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseClicked(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
}
