/*
 * Drives UndoManager with a stub UndoContext and two actions that edit a list of strings. Append
 * does its work in execute, and AppendByRedo adds a redo of its own. The tests check that undo and
 * redo run in reverse order and that a new action drops the redo history. They also check that an
 * action keeps the selection from its first run and how the modified flag follows execute, undo
 * and setModified.
 */
package dsp.gui.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UndoManagerTest {

	/**
	 * A minimal context: only its selection matters, and its layout and focus requests do nothing.
	 */
	static class View implements UndoContext {
		Selection selection = new Selection();
		@Override public Selection getSelection() { return selection; }
		@Override public void requestLayout() { }
		@Override public void requestFocus() { }
	}

	/** Overrides execute, as the designer actions do. */
	static class Append extends UndoableAdapter {
		final List<String> doc;
		final String text;
		Append(List<String> doc, String text) { super("Append " + text); this.doc = doc; this.text = text; }
		@Override public void execute(UndoContext c) { doc.add(text); }
		/**
		 * Undo removes the last entry, which is only correct because the manager undoes actions in
		 * reverse order of execution.
		 */
		@Override public void undo(UndoContext c) { doc.remove(doc.size() - 1); }
		@Override public boolean isUndoable() { return true; }
	}

	/** Overrides redo only, as the schematic paste does. */
	static class AppendByRedo extends Append {
		AppendByRedo(List<String> doc, String text) { super(doc, text); }
		@Override public void redo(UndoContext c) { doc.add(text); }
	}

	@Test
	void undoThenRedo() {
		List<String> doc = new ArrayList<String>();
		UndoManager um = new UndoManager(new View());
		um.execute(new Append(doc, "a"));
		um.execute(new AppendByRedo(doc, "b"));
		assertEquals(List.of("a", "b"), doc);

		um.undo();
		um.undo();
		assertEquals(List.of(), doc);
		// Append has no redo of its own, so the first redo relies on the adapter's redo to bring
		// back "a"; the second uses AppendByRedo's override for "b".
		um.redo();
		um.redo();
		assertEquals(List.of("a", "b"), doc);

		// a new action after an undo drops what could have been redone
		um.undo();
		// After the undo the list holds only "a". Executing "c" drops the pending redo of "b", so
		// the next redo has nothing to replay and the list stays at "a", "c".
		um.execute(new Append(doc, "c"));
		um.redo();
		assertEquals(List.of("a", "c"), doc);
	}

	@Test
	void actionKeepsTheSelectionOfItsFirstRun() {
		View view = new View();
		SelectionTest.Item item = new SelectionTest.Item(0, 0);
		view.selection.add(item);
		Append action = new Append(new ArrayList<String>(), "x");
		new UndoManager(view).execute(action);
		// The action took the selection when it first ran, so clearing the view's selection
		// afterwards leaves the action's selected items unchanged.
		view.selection.clear();
		assertEquals(List.of(item), new ArrayList<Selectable>(action.getSelectedItems()));
	}

	@Test
	void modifiedFlag() {
		UndoManager um = new UndoManager(new View());
		assertFalse(um.isModified());
		um.execute(new Append(new ArrayList<String>(), "a"));
		assertTrue(um.isModified());
		// After the flag is cleared, an undo changes the document again, so the manager reports it
		// as modified once more.
		um.setModified(false);
		um.undo();
		assertTrue(um.isModified());
	}
}
