/*
 * Checks Selection's listener calls and bounds using Item, a 10 by 10 Rectangle that is
 * Selectable. Each change must notify the listeners once, followed by selectionComplete. A
 * duplicate add must produce no events at all. The bounds are the union of the items' rectangles,
 * and an empty selection has no bounds and nothing to copy.
 */
package dsp.gui.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

class SelectionTest {

	static class Item extends Rectangle implements Selectable {
		Item(double x, double y) {
			super(x, y, 10, 10);
		}
	}

	@Test
	void selectDeselectTellsListenersOnce() {
		Selection sel = new Selection();
		List<String> events = new ArrayList<String>();
		sel.addSelectionListener(new SelectionListener() {
			@Override public void gainedSelection(Selectable s) { events.add("+" + ((Item) s).getX()); }
			@Override public void lostSelection(Selectable s) { events.add("-" + ((Item) s).getX()); }
			@Override public void selectionComplete() { events.add("done"); }
		});
		Item a = new Item(0, 0), b = new Item(20, 30);

		sel.add(a);
		// Adding a second time is a duplicate and sends no events.
		sel.add(a);
		sel.add(b);
		assertEquals(List.of("+0.0", "done", "+20.0", "done"), events);
		// Item a covers 0,0 to 10,10 and item b covers 20,30 to 30,40, so their union starts at
		// 0,0 and is 30 wide and 40 high.
		assertEquals(new Rectangle2D(0, 0, 30, 40), sel.getBounds());

		events.clear();
		// b is already selected, so selectOnly(b) reports only the loss of a, with no new gain for
		// b.
		sel.selectOnly(b);
		assertEquals(List.of("-0.0", "done"), events);
		assertTrue(sel.isSingle());

		sel.remove(b);
		assertFalse(sel.hasSelection());
		// Once empty, the selection has null bounds and its copyable property turns false.
		assertNull(sel.getBounds());
		assertFalse(sel.copyableProperty().get());
	}
}
