/*
 * Supplies defaults for actions: a name, a snapshot of the selection that UndoManager fills, and
 * an applied flag. setApplied, setExecuted and setDone all set that same flag. By default an
 * action cannot be undone, so UndoManager runs it without keeping it.
 */
package dsp.gui.framework;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base of the actions. A subclass overrides execute or redo (each calls the other by default, so
 * it must override one of them), undo, and isUndoable or canUndo.
 */
public abstract class UndoableAdapter implements Undoable {

	private String name;
	private boolean applied = false;

	/**
	 * The items selected when the UndoManager first ran the action.
	 */
	protected Collection<Selectable> selection = new ArrayList<Selectable>();
	/**
	 * Starts as the same list as selection, so the snapshot that setSelectedItems fills is what
	 * getSelectedItems returns.
	 */
	protected Collection<Selectable> selectedItems = selection;

	public UndoableAdapter() {
		this(null);
	}

	public UndoableAdapter(String name) {
		// An action given no name takes its class's simple name.
		this.name = name != null ? name : getClass().getSimpleName();
	}

	@Override
	public void execute(UndoContext context) {
		redo(context);
	}

	@Override
	public void redo(UndoContext context) {
		execute(context);
	}

	@Override
	public void undo(UndoContext context) {
	}

	@Override
	public boolean isUndoable() {
		return canUndo();
	}

	public boolean canUndo() {
		return false;
	}

	@Override
	public String getName() {
		return name;
	}

	public Collection<Selectable> getSelectedItems() {
		return selectedItems;
	}

	void setSelectedItems(Collection<Selectable> items) {
		// The list is refilled in place rather than replaced, so selectedItems keeps seeing it.
		selection.clear();
		selection.addAll(items);
	}

	public boolean isApplied() {
		return applied;
	}

	public void setApplied(boolean applied) {
		this.applied = applied;
	}

	public void setExecuted(boolean executed) {
		setApplied(executed);
	}

	public void setDone(boolean done) {
		setApplied(done);
	}

	@Override
	public String toString() {
		return name;
	}
}
