/*
 * Keeps two stacks of actions for one context. execute runs an action and pushes it on the undo
 * stack, undo moves the top action to the redo stack, and redo moves it back. push and pop work at
 * the front of each LinkedList, so the most recent action is always undone first.
 */
package dsp.gui.framework;

import java.util.LinkedList;

/**
 * Runs the actions of one view and keeps them for undo and redo. A new action drops the redo
 * list. Any run, undo or redo marks the document modified; saving clears the mark.
 */
public class UndoManager {

	private final UndoContext context;
	private final LinkedList<Undoable> undoList = new LinkedList<Undoable>();
	private final LinkedList<Undoable> redoList = new LinkedList<Undoable>();
	private boolean modified = false;

	public UndoManager(UndoContext context) {
		this.context = context;
	}

	public void execute(Undoable action) {
		// actions work on the selection as it is now
		if (action instanceof UndoableAdapter && context != null && context.getSelection() != null) {
			((UndoableAdapter) action).setSelectedItems(context.getSelection().getList());
		}
		action.execute(context);
		// An action that cannot be undone still runs and marks the document modified, but leaves
		// both stacks as they were.
		if (action.isUndoable()) {
			undoList.push(action);
			redoList.clear();
		}
		modified = true;
	}

	public void undo() {
		if (undoList.isEmpty()) {
			return;
		}
		Undoable action = undoList.pop();
		action.undo(context);
		redoList.push(action);
		modified = true;
	}

	public void redo() {
		if (redoList.isEmpty()) {
			return;
		}
		Undoable action = redoList.pop();
		action.redo(context);
		undoList.push(action);
		modified = true;
	}

	/**
	 * The modified flag keeps its value.
	 */
	public void clear() {
		undoList.clear();
		redoList.clear();
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
