/*
 * Changes a component's assigned name through the view's applyNameChange, keeping the name read at
 * construction for undo.
 */
package dsp.gui.actions.schematic;

import dsp.graph.Component;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.gui.schematic.SchematicView;

/**
 * Undoable change of a component's assigned name, through the view so its wire lists follow.
 */
public class RenameAction extends UndoableAdapter {
	private SchematicView view;
	private Component component;
	private String oldName;
	private String newName;

	public RenameAction(SchematicView view, Component component, String newName, String name) {
		super(name);
		this.view = view;
		this.component = component;
		// Read when the action is made, so undo returns to the name from before this rename.
		this.oldName = component.getAssignedName();
		this.newName = newName;
	}

	@Override
	public final void redo(UndoContext c) {
		view.applyNameChange(component, "assignedName", newName);
		setApplied(true);
	}

	@Override
	public final void undo(UndoContext c) {
		view.applyNameChange(component, "assignedName", oldName);
		// Only undo calls fillProperties on the selection; redo does not.
		view.getSelection().fillProperties();
		setApplied(false);
	}

	@Override
	public final boolean isUndoable() {
		return true;
	}
}
