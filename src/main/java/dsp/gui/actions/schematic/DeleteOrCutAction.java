/*
 * Removes the selected symbols with all their wires, plus any selected wires, from model and view;
 * undo restores them. The sets are filled once at construction from the selection, so redo and
 * undo always act on the same objects. WrapInGraphAction also uses unwire and rewire to take down
 * and restore its wire sets.
 */
package dsp.gui.actions.schematic;

import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.Symbol;
import dsp.gui.schematic.WireConnection;
import dsp.model.SchematicModel;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Undoable removal of the selected symbols and wires. The wires of a removed symbol go with it.
 * A cut is the same removal; the controller has put the selection on the clipboard before.
 */
public class DeleteOrCutAction extends UndoableAdapter {
	private SchematicModel model;
	private SchematicView view;
	/**
	 * Linked sets keep selection order and hold a wire once, even when both of its end symbols
	 * list it.
	 */
	private Set<Symbol> symbols = new LinkedHashSet<Symbol>();
	private Set<WireConnection> wires = new LinkedHashSet<WireConnection>();
	private Set<Selectable> originalSelection = new HashSet<Selectable>();

	public DeleteOrCutAction(boolean cut, SchematicModel model, SchematicView view, String name) {
		super(name);
		this.model = model;
		this.view = view;
		for (Selectable sel : view.getSelection().getSelected()) {
			if (sel instanceof Symbol) {
				Symbol s = (Symbol) sel;
				symbols.add(s);
				List<WireConnection> conns = view.getConnections(s);
				if (conns != null)
					wires.addAll(conns);
			} else if (sel instanceof WireConnection) {
				wires.add((WireConnection) sel);
			}
		}
		originalSelection.addAll(view.getSelection().getSelected());
	}

	@Override
	public final void redo(UndoContext c) {
		// Wires go first, before their end components leave the model.
		unwire(model, view, wires);
		for (Symbol s : symbols) {
			model.removeComponent(s.getComponent());
			view.removeSymbol(s);
		}
		view.getSelection().clear();
		setApplied(true);
	}

	@Override
	public final void undo(UndoContext c) {
		for (Symbol s : symbols) {
			model.addComponent(s.getComponent());
			view.addSymbol(s);
		}
		// Components come back before the wires, so both ends exist when the wires are
		// reconnected.
		rewire(model, view, wires);
		Selection s = view.getSelection();
		s.clear();
		s.addAll(originalSelection);
		setApplied(false);
	}

	@Override
	public final boolean isUndoable() {
		// An empty selection gives an action that is not undoable.
		return !symbols.isEmpty() || !wires.isEmpty();
	}

	/**
	 * Takes the wires out of the model and off the view.
	 */
	static void unwire(SchematicModel model, SchematicView view, Set<WireConnection> wires) {
		for (WireConnection wc : wires) {
			// disconnect takes the input then the output, while connect takes the output then the
			// input.
			model.disconnect(wc.getTarget(), wc.getSource());
		}
		// The view drops the whole set in one call, after all the model disconnects.
		view.removeWires(wires);
	}

	/**
	 * Puts the wires back into the model and onto the view.
	 */
	static void rewire(SchematicModel model, SchematicView view, Set<WireConnection> wires) {
		for (WireConnection wc : wires) {
			model.connect(wc.getSource(), wc.getTarget());
			// Registering comes before addWireConnection, the same order ConnectAction uses.
			view.registerWire(wc);
			view.addWireConnection(wc);
		}
	}
}
