/*
 * Wires an output to an input in model and view as one undoable step. The two port views may come
 * in either order; the one reporting isInput becomes the input side. Redo first removes any wire
 * already on that input, then connects and shows the new wire, which is made once and reused on
 * later redos. Undo removes the new wire and restores the replaced one.
 */
package dsp.gui.actions.schematic;

import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.gui.schematic.IoPortView;
import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.WireConnection;
import dsp.model.SchematicModel;

/**
 * Undoable wiring of an output to an input, given in either order. A wire already reaching the
 * input is replaced, and comes back on undo.
 */
public class ConnectAction extends UndoableAdapter {
	private SchematicModel model;
	private SchematicView view;
	private IoPortView inView;
	private IoPortView outView;
	private WireConnection wire;
	private WireConnection replaced;

	public ConnectAction(SchematicModel model, SchematicView view, IoPortView a, IoPortView b, String name) {
		super(name);
		this.model = model;
		this.view = view;
		// Example: called with (out, in), a.isInput() is false, so inView is b and outView is a.
		this.inView = a.isInput() ? a : b;
		this.outView = a.isInput() ? b : a;
	}

	@Override
	public final void redo(UndoContext c) {
		InputPort in = (InputPort) inView.getPort();
		OutputPort out = (OutputPort) outView.getPort();
		// Looked up on every redo, so the replaced wire is whichever one is present at that
		// moment.
		replaced = view.findInputConnection(inView.getSymbol(), in);
		if (replaced != null) {
			model.disconnect(replaced.getTarget(), replaced.getSource());
			view.unregisterWire(replaced);
		}
		model.connect(out, in);
		if (wire == null) {
			wire = new WireConnection(in, out, inView, outView);
			view.registerWire(wire);
			view.getController().attachWire(wire);
		} else {
			view.registerWire(wire);
		}
		view.addWireConnection(wire);
		setApplied(true);
	}

	@Override
	public final void undo(UndoContext c) {
		model.disconnect(wire.getTarget(), wire.getSource());
		// Taken out of the selection so that nothing selected refers to a wire that is gone.
		view.getSelection().remove(wire);
		view.unregisterWire(wire);
		if (replaced != null) {
			model.connect(replaced.getSource(), replaced.getTarget());
			view.registerWire(replaced);
			view.addWireConnection(replaced);
		}
		setApplied(false);
	}

	@Override
	public final boolean isUndoable() {
		return true;
	}
}
