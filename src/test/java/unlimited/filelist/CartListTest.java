/*
 * Tests CartList's selection and double-click handling. It sends synthetic button-1 presses
 * straight to the row components, and each call sets its own modifier mask and click count.
 */
package unlimited.filelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class CartListTest {
	CartList cart=new CartList();

	void press(int row, int modifiers, int clicks) {
		Component item=cart.getComponent(row);
		// Point (2,2) lies inside the row, and the clicks argument becomes the event's click
		// count, so 2 makes a double click.
		item.dispatchEvent(new MouseEvent(item,MouseEvent.MOUSE_PRESSED,0,InputEvent.BUTTON1_DOWN_MASK|modifiers,2,2,clicks,false,MouseEvent.BUTTON1));
	}

	@Test
	void removeSelectedItemsTakesTheSelectionOut() {
		for (String path : new String[]{"/a","/b","/c"}) cart.addFile(path,null);
		press(0,0,1);
		// Ctrl adds row 2 to the row 0 selection and leaves row 1 out, so /b stays in the cart.
		press(2,InputEvent.CTRL_DOWN_MASK,1);
		assertEquals(List.of("/a","/c"),cart.removeSelectedItems());
		assertEquals(List.of("/b"),cart.getFiles());
		assertEquals(1,cart.getComponentCount());

		cart.addFile("/d",null);
		cart.addFile("/e",null);
		press(0,0,1);
		// After the removal the rows are /b, /d and /e; Shift extends the selection from row 0 to
		// row 2 and takes in all three.
		press(2,InputEvent.SHIFT_DOWN_MASK,1);
		assertEquals(List.of("/b","/d","/e"),cart.removeSelectedItems());
		assertEquals(0,cart.getFileCount());
	}

	@Test
	void doubleClickFiresThePath() {
		Vector events=new Vector();
		cart.setListener(e -> events.addElement(e));
		cart.addFile("/a",null);
		cart.addFile("/b",null);
		press(1,0,2);
		assertEquals(1,events.size());
		ActionEvent e=(ActionEvent)events.elementAt(0);
		assertEquals(cart,e.getSource());
		assertEquals("/b",e.getActionCommand());
		// The double click also left /b as the only selected row.
		assertEquals(List.of("/b"),cart.removeSelectedItems());
	}
}
