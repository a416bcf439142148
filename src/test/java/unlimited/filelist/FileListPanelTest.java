/*
 * Every test builds a new list inside a frame that is shown, then loads seven rows. It checks
 * getSelectedNames after each round of presses and keys, and tearDown disposes the frame. Right
 * after loading, the current-path row /home/ is the only one selected.
 */
package unlimited.filelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the local file list as the applet joins it: a ScrollContainer, the messages and rows set
 * in the "name<size<date" form, rows pressed and keys typed on the row that has the focus.
 */
class FileListPanelTest {
	FileListPanel list;
	Frame frame;
	/**
	 * The row last pressed: it asked for the focus, so the keys go to it.
	 */
	Component focused;

	@BeforeEach
	void setUp() {
		Properties messages=new Properties();
		messages.setProperty("LABEL.HOME","Home");
		list=new FileListPanel();
		list.setMessages(messages);
		list.setSeparator("/");
		ScrollContainer scroll=new ScrollContainer();
		scroll.setView(list);
		list.setScrollPane(scroll);
		// Key events reach only a row that is showing.
		frame=new Frame();
		frame.add(scroll);
		frame.setSize(300,300);
		frame.setVisible(true);
		// A leading '?' marks the two special rows and the number of '|' gives the depth. Row 2 is
		// /home/, and rows 3 to 6 are docs/, a.txt, b.txt and ab.txt inside it.
		list.setEntries(new Vector(Arrays.asList("?<0<0","?HOME<0<0","|/home/<0<0","||docs/<0<0",
			"||a.txt<3<x","||b.txt<3<x","||ab.txt<3<x")));
	}

	void press(int row, int clicks) {
		press(list.getItem(row),clicks);
	}

	void press(FileItem item, int clicks) {
		focused=item;
		item.dispatchEvent(new MouseEvent(item,MouseEvent.MOUSE_PRESSED,0,InputEvent.BUTTON1_DOWN_MASK,2,2,clicks,false,MouseEvent.BUTTON1));
	}

	void key(int id, int code, char c) {
		// press has to run first, because focused is null until some row has been pressed.
		focused.dispatchEvent(new KeyEvent(focused,id,0,0,code,c));
	}

	List names() {
		return list.getSelectedNames();
	}

	@AfterEach
	void tearDown() {
		frame.dispose();
	}

	@Test
	void plainCtrlAndShiftPressesSelect() {
		assertEquals(List.of("/home/"),names());
		press(4,1);
		assertEquals(List.of("a.txt"),names());
		// The presses carry only BUTTON1_DOWN_MASK, so the list has to learn that Ctrl is held
		// from this key event.
		key(KeyEvent.KEY_PRESSED,KeyEvent.VK_CONTROL,KeyEvent.CHAR_UNDEFINED);
		press(6,1);
		press(3,1);
		// A second Ctrl press on row 6 takes it out again, which leaves a.txt and docs/ in the
		// order they were chosen.
		press(6,1);
		assertEquals(List.of("a.txt","docs/"),names());
		key(KeyEvent.KEY_RELEASED,KeyEvent.VK_CONTROL,KeyEvent.CHAR_UNDEFINED);
		// With Ctrl released, a plain press on row 3 sets the start of the range that Shift then
		// extends to row 5.
		press(3,1);
		key(KeyEvent.KEY_PRESSED,KeyEvent.VK_SHIFT,KeyEvent.CHAR_UNDEFINED);
		press(5,1);
		assertEquals(List.of("docs/","a.txt","b.txt"),names());
	}

	@Test
	void selectAllAndSelectedNamesLeaveOutSpecialRows() {
		list.selectAll();
		// selectAll takes rows 2 to 6 only, so neither special row is among the five.
		assertEquals(5,list.getSelectionCount());
		assertEquals(List.of("/home/","docs/","a.txt","b.txt","ab.txt"),names());
		press(4,1);
		key(KeyEvent.KEY_PRESSED,KeyEvent.VK_CONTROL,KeyEvent.CHAR_UNDEFINED);
		press(0,1);
		press(1,1);
		// Pressing the special rows with Ctrl does add them to the count, but getSelectedNames
		// still returns only a.txt.
		assertEquals(3,list.getSelectionCount());
		assertEquals(List.of("a.txt"),names());
	}

	@Test
	void typeAheadSearchesOnAndWraps() {
		press(4,1);
		// With a.txt selected, the search for 'a' starts after it and finds ab.txt first; the
		// second 'a' wraps round to a.txt.
		key(KeyEvent.KEY_PRESSED,KeyEvent.VK_A,'a');
		assertEquals(List.of("ab.txt"),names());
		key(KeyEvent.KEY_PRESSED,KeyEvent.VK_A,'a');
		assertEquals(List.of("a.txt"),names());

		Vector entries=new Vector(List.of("?<0<0","||a.txt<3<x"));
		// Forty b rows push z.txt far enough down that selecting it must scroll the view.
		for (int i=10;i<50;i++) entries.addElement("||b"+i+".txt<3<x");
		entries.addElement("||z.txt<3<x");
		list.setEntries(entries);
		press(1,1);
		key(KeyEvent.KEY_PRESSED,KeyEvent.VK_Z,'z');
		assertTrue(list.scrollPane.getScrollPosition().y>0);
		key(KeyEvent.KEY_PRESSED,KeyEvent.VK_A,'a');
		assertEquals(List.of("a.txt"),names());
		// Wrapping back to a.txt scrolls up until its row is no higher than the top of the view.
		assertTrue(list.scrollPane.getScrollPosition().y<=list.getItem(1).getLocation().y);
	}

	@Test
	void withFilesNotSelectableAFolderListedAfterThemIsSelected() {
		list.setAllItemsSelectable(false);
		list.setEntries(new Vector(List.of("?<0<0","||a.txt<3<x","||docs/<0<0")));
		// The press goes to the FileItem itself, the last one in items, instead of going through a
		// row index.
		FileItem docs=(FileItem)list.items.lastElement();
		press(docs,1);
		assertTrue(docs.isSelected());
		assertEquals(List.of("docs/"),names());
	}

	@Test
	void doubleClickReachesTheActionListener() {
		Vector events=new Vector();
		list.setActionListener(e -> events.addElement(e));
		press(3,1);
		// A single click only selects the row. The listener fires on click count 2, with the list
		// as source, an empty command and row 3 still selected.
		assertEquals(0,events.size());
		press(3,2);
		assertEquals(1,events.size());
		ActionEvent e=(ActionEvent)events.elementAt(0);
		assertEquals(list,e.getSource());
		assertEquals("",e.getActionCommand());
		assertEquals(3,list.getSelectedIndex());
	}
}
