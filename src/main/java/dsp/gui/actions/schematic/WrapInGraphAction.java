/*
 * Moves the selected symbols' components into one new graph component as a single undoable step.
 * The constructor sorts every wire of a selected symbol into inner (both ends selected), incoming
 * (only the input end selected) or outgoing. It refuses to wrap when one output feeds both the
 * inside and the outside. Redo takes those wires down, removes the symbols, fills and internally
 * wires the graph, then adds it at the selection's top-left corner. Outside ends are rewired to
 * the graph's interface ports. Undo reverses the steps in the opposite order.
 */
package dsp.gui.actions.schematic;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.graph.Port;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.gui.schematic.IoPortView;
import dsp.gui.schematic.SchematicController;
import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.Symbol;
import dsp.gui.schematic.WireConnection;
import dsp.model.SchematicModel;
import dsp.util.Logger;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Undoable wrapping of the selected symbols' components into one graph component, placed where
 * the selection was. Wires between the selected symbols go inside the graph; wires crossing the
 * selection are carried by the graph's interface ports (the exposed ports of its children).
 * <p>
 * The graph, its symbol and the new wires are made once and kept, so later actions on them stay
 * valid across undo and redo. Undo takes the inner wires out of the graph and puts the components
 * back into the schematic; the graph keeps listing them, so redo only gives them back to it.
 */
public class WrapInGraphAction extends UndoableAdapter {
	private SchematicModel model;
	private SchematicView view;
	private Set<Symbol> symbols = new LinkedHashSet<Symbol>();
	private Set<WireConnection> inner = new LinkedHashSet<WireConnection>();
	/**
	 * Wires whose input end is on a selected symbol and whose output is outside; after wrapping
	 * they feed the graph's interface inputs.
	 */
	private Set<WireConnection> incoming = new LinkedHashSet<WireConnection>();
	private Set<WireConnection> outgoing = new LinkedHashSet<WireConnection>();
	/** The wires of the selected symbols: inner, then incoming, then outgoing. */
	private Set<WireConnection> oldWires = new LinkedHashSet<WireConnection>();
	/**
	 * Wires between outside symbols and the graph symbol, made on the first redo and reused
	 * afterwards.
	 */
	private Set<WireConnection> graphWires = new LinkedHashSet<WireConnection>();
	private Set<Selectable> originalSelection = new HashSet<Selectable>();
	private Graph graph;
	private Symbol graphSymbol;
	/**
	 * Cleared by the constructor when an output is wired both inside and outside; isUndoable then
	 * reports false.
	 */
	private boolean wrappable = true;

	public WrapInGraphAction(SchematicModel model, SchematicView view, String name) {
		super(name);
		this.model = model;
		this.view = view;
		originalSelection.addAll(view.getSelection().getSelected());
		for (Selectable sel : originalSelection) {
			if (sel instanceof Symbol)
				symbols.add((Symbol) sel);
		}
		Set<OutputPort> innerSources = new HashSet<OutputPort>();
		Set<OutputPort> outgoingSources = new HashSet<OutputPort>();
		for (Symbol s : symbols) {
			List<WireConnection> conns = view.getConnections(s);
			if (conns == null)
				continue;
			for (WireConnection wc : conns) {
				// A wire reached from both of its selected end symbols is still added once,
				// because the sets ignore duplicates.
				boolean fromInside = symbols.contains(wc.getOutputView().getSymbol());
				boolean toInside = symbols.contains(wc.getInputView().getSymbol());
				if (fromInside && toInside) {
					inner.add(wc);
					innerSources.add(wc.getSource());
				} else if (toInside) {
					incoming.add(wc);
				} else {
					// Every wire here came from a selected symbol, so this branch holds only wires
					// whose output is selected and whose input is not.
					outgoing.add(wc);
					outgoingSources.add(wc.getSource());
				}
			}
		}
		// An output has one junction: it cannot feed the inside and the outside of the graph.
		for (OutputPort op : outgoingSources) {
			// Only logs and marks the action; the wire sets are still filled as usual.
			if (innerSources.contains(op)) {
				Logger.logToGui("Cannot wrap: output " + op.getParent().getAssignedName() + "." + op.getName() + " is wired inside and outside the selection");
				wrappable = false;
			}
		}
		oldWires.addAll(inner);
		oldWires.addAll(incoming);
		oldWires.addAll(outgoing);
	}

	@Override
	public final void redo(UndoContext c) {
		// Old wires come down first, so no schematic connection still reaches a component that is
		// about to move into the graph.
		DeleteOrCutAction.unwire(model, view, oldWires);
		// The graph symbol goes to the smallest x and the smallest y over the symbols: symbols at
		// (100,40) and (60,80) give (60,40).
		double x = Double.MAX_VALUE;
		double y = Double.MAX_VALUE;
		for (Symbol s : symbols) {
			x = Math.min(x, s.getLayoutX());
			y = Math.min(y, s.getLayoutY());
			model.removeComponent(s.getComponent());
			view.removeSymbol(s);
		}
		view.getSelection().clear();

		// True only on the first redo; later redos reuse the graph, its symbol and graphWires.
		boolean first = graph == null;
		if (first)
			graph = new Graph(Graph.GRAPH_TYPE_NAME);
		for (Symbol s : symbols) {
			if (first)
				graph.addComponent(s.getComponent());
			else
				s.getComponent().setParent(graph);
		}
		for (WireConnection wc : inner) {
			// Inner wires are made in the graph itself, not in the schematic model.
			graph.connect(wc.getSource(), wc.getTarget());
		}
		// The graph enters the model only after its inner wiring is done.
		model.addComponent(graph);
		if (first) {
			try {
				graphSymbol = SchematicController.createSymbol(graph);
			} catch (Exception e) {
				// A failure here is rethrown unchecked, with the old wires already down and the
				// symbols already removed.
				throw new RuntimeException(e);
			}
			graphSymbol.relocate(x, y);
			view.addSymbol(graphSymbol);
			view.getController().attachSymbol(graphSymbol);
			for (WireConnection wc : incoming) {
				// getGraphPort maps an inner port to the interface port exposing it; the result is
				// cast to InputPort for an incoming wire.
				InputPort gp = (InputPort) graph.getGraphPort(wc.getTarget());
				// The new wire keeps the outside output and its view but ends at the graph
				// symbol's matching input view.
				graphWires.add(new WireConnection(gp, wc.getSource(), viewFor(graphSymbol.getInputPortViews(), gp), wc.getOutputView()));
			}
			for (WireConnection wc : outgoing) {
				OutputPort gp = (OutputPort) graph.getGraphPort(wc.getSource());
				// Mirror of the incoming case: the outside input is kept, and the source becomes
				// the graph's interface output.
				graphWires.add(new WireConnection(wc.getTarget(), gp, wc.getInputView(), viewFor(graphSymbol.getOutputPortViews(), gp)));
			}
			for (WireConnection wc : graphWires) {
				view.getController().attachWire(wc);
			}
		} else {
			view.addSymbol(graphSymbol);
		}
		// The model connects to the interface ports through rewire, which is also how later redos
		// restore these wires.
		DeleteOrCutAction.rewire(model, view, graphWires);
		view.getSelection().add(graphSymbol);
		setApplied(true);
	}

	@Override
	public final void undo(UndoContext c) {
		// The order mirrors redo: outside wires, the graph, inner wires, then the components and
		// their old wires.
		DeleteOrCutAction.unwire(model, view, graphWires);
		model.removeComponent(graph);
		view.removeSymbol(graphSymbol);
		for (WireConnection wc : inner) {
			graph.disconnect(wc.getSource(), wc.getTarget());
		}
		for (Symbol s : symbols) {
			// The parent link is cleared before the model takes the component back; the next redo
			// sets it to the graph again.
			s.getComponent().setParent(null);
			model.addComponent(s.getComponent());
			view.addSymbol(s);
		}
		DeleteOrCutAction.rewire(model, view, oldWires);
		Selection s = view.getSelection();
		s.clear();
		s.addAll(originalSelection);
		setApplied(false);
	}

	/**
	 * Finds the view showing exactly this port, compared by identity; returns null when none
	 * matches.
	 */
	private static IoPortView viewFor(List<IoPortView> views, Port p) {
		for (IoPortView pv : views) {
			if (pv.getPort() == p)
				return pv;
		}
		return null;
	}

	@Override
	public final boolean isUndoable() {
		// Not undoable when an output feeds both sides or when no symbol is selected.
		return wrappable && !symbols.isEmpty();
	}
}
