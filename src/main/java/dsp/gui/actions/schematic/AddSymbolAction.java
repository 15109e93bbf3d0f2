/*
 * Adds a symbol's component to the model and the symbol to the view, then selects only that
 * symbol. Undo removes both and restores the selection saved at redo.
 */
package dsp.gui.actions.schematic;

import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.Symbol;
import dsp.model.SchematicModel;

import java.util.HashSet;
import java.util.Set;

/**
 * Undoable placing of a new symbol and its component. The symbol becomes the selection.
 */
public class AddSymbolAction extends UndoableAdapter {
	private SchematicModel model;
	private SchematicView view;
	private Symbol symbol;
	private Set<Selectable> originalSelection = new HashSet<Selectable>();
	private boolean initialized = false;

	public AddSymbolAction(SchematicModel model, SchematicView view, Symbol symbol, String name) {
		super(name);
		this.model = model;
		this.view = view;
		this.symbol = symbol;
	}

	@Override
	public final void redo(UndoContext c) {
		Selection s = view.getSelection();
		originalSelection.clear();
		// Saved on every redo, so undo restores the selection from just before the latest redo.
		originalSelection.addAll(s.getSelected());
		model.addComponent(symbol.getComponent());
		view.addSymbol(symbol);
		// attachSymbol runs only on the first redo; later redos reuse the same symbol, which is
		// already attached.
		if (!initialized)
			view.getController().attachSymbol(symbol);
		initialized = true;
		s.clear();
		s.add(symbol);
		setApplied(true);
	}

	@Override
	public final void undo(UndoContext c) {
		model.removeComponent(symbol.getComponent());
		view.removeSymbol(symbol);
		Selection s = view.getSelection();
		s.clear();
		s.addAll(originalSelection);
		setApplied(false);
	}

	@Override
	public final boolean isUndoable() {
		return true;
	}
}
