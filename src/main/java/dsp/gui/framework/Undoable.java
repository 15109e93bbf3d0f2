/*
 * Declares the run, undo and redo steps and the name of an action that an UndoManager keeps on its
 * stacks.
 */
package dsp.gui.framework;

/**
 * An action run by an UndoManager: execute once, then undo and redo.
 */
public interface Undoable {

	void execute(UndoContext context);

	void redo(UndoContext context);

	void undo(UndoContext context);

	boolean isUndoable();

	String getName();
}
