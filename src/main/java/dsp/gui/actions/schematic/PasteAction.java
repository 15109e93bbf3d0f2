/*
 * Pastes the clipboard's symbols and wires into a schematic as an undoable action. The first redo
 * builds copies: each clipboard symbol is copied by manufactureCopy, gets its source's control
 * values and non-visual attributes, and is added to the model, view and controller. Wires are then
 * rebuilt between those copies. The copies are kept in pastedSymbols and pastedWires, so a later
 * redo only adds the same objects back, and undo removes them and restores the selection that the
 * paste replaced.
 */
package dsp.gui.actions.schematic;

import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.gui.app.LibraryManager;
import dsp.gui.framework.Clipboard;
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
import dsp.runner.Runner;
import dsp.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PasteAction extends UndoableAdapter {
	private SchematicModel model;
	private SchematicView view;
	private SchematicController controller;
	private Set<Symbol> pastedSymbols;
	private Set<WireConnection> pastedWires;
	private Set<Selectable> originalSelection;
	// true iff redo() has performed
	private boolean initialized = false;
	/**
	 * Maps each clipboard symbol to its copy. It is filled by the symbol pass and read by the wire
	 * pass to find a wire's new endpoints.
	 */
	private HashMap<Symbol, Symbol> copiedSymbols = new HashMap<Symbol, Symbol>();

	public PasteAction(SchematicModel model, SchematicView view, String name) {
		super(name);
		this.view = view;
		this.model = model;
		this.controller = view.getController();
	}

	@Override
	public final void redo(UndoContext c) {
		if (!initialized) {
			this.pastedSymbols = new HashSet<Symbol>();
			this.pastedWires = new HashSet<WireConnection>();
			this.originalSelection = new HashSet<Selectable>();
			// preserve the selection we are replacing
			Selection s = view.getSelection();
			// The old selection is copied before the clear so that undo can restore it.
			this.originalSelection.addAll(s.getSelected());
			s.clear();
			Clipboard clipboard = view.getClipboard();
			Set<Selectable> sels = clipboard.getContents();
			// first see if we can paste symbols
			for (Selectable sel : sels) {
				if (sel instanceof Symbol) {
					Symbol symbol = (Symbol) sel;
					Symbol newSymbol = manufactureCopy(symbol);
					copiedSymbols.put(symbol, newSymbol);
					this.pastedSymbols.add(newSymbol);
					// here we actually paste the symbol
					Component oldComp = symbol.getComponent();
					Component newComp = newSymbol.getComponent();
					for (Iterator iterator1 = oldComp.getControlsOnly()
							.iterator(); iterator1.hasNext();) {
						ControlPort cp = (ControlPort) iterator1
								.next();
						// Values are read from each control's target port and go to the copy's
						// control of the same name. A value is copied only when that port has no
						// junction; the display mode is always copied.
						ControlPort cp1 = (ControlPort) cp
								.getTargetPort();
						// The copy's port is found by the source control's name, so the copy must
						// expose a control with that same name.
						ControlPort cpold = (ControlPort) newComp
								.getPort(cp.getName
										());
						if (cp1.getJunction() == null)
							cpold.setValue(cp1.getValue
									());
						cpold.setDisplayMode(cp1
								.getDisplayMode());
					}

					// Attributes are copied by key, except keys starting with "visual": a key such
					// as visualWidth is skipped, and any other key is copied.
					Iterator iterator2 = oldComp.getAttributes()
							.keySet().iterator();
					do {
						if (!iterator2.hasNext())
							break;
						String attName = (String) iterator2
								.next();
						if (!attName.startsWith("visual"))
							newComp.setAttribute(attName,
									oldComp.getAttribute(attName));
					} while (true);
					// init runs only after the control values and attributes are set, so it sees
					// the copied state.
					newComp.init(Runner.getInstance());
					newSymbol.setDisplayType(symbol
							.getDisplayType());
					model.addComponent(newSymbol
							.getComponent());
					view.addSymbol(newSymbol);
					controller.attachSymbol(newSymbol);
					s.add(newSymbol);
				}
			}

			for (Selectable sel : sels) {
				// now we can paste wires
				if (sel instanceof WireConnection) {
					WireConnection wc = (WireConnection) sel;
					Symbol oldWiredFrom = wc.getInputView().getSymbol();
					Symbol oldWiredTo = wc.getOutputView().getSymbol();
					// A wire is pasted only when both of its end symbols were on the clipboard. A
					// wire from a copied symbol to a symbol left off the clipboard is dropped.
					if (sels.contains(oldWiredFrom)
							&& sels.contains(oldWiredTo)) {
						Symbol wiredFrom = (Symbol) copiedSymbols
								.get(oldWiredFrom);
						Symbol wiredTo = (Symbol) copiedSymbols
								.get(oldWiredTo);
						InputPort srcPort = wc
								.getInputPort();
						OutputPort destPort = wc
								.getOutputPort();
						// Port views are looked up on the copies by the original ports' names,
						// which ties the new wire to the copies' own ports.
						IoPortView targetInputPortView = wiredFrom
								.getInputPortViewFor(srcPort
										.getName());
						IoPortView targetOutputPortView = wiredTo
								.getOutputPortViewFor(destPort
										.getName());
						InputPort targetInputPort = (InputPort) targetInputPortView
								.getPort();
						OutputPort targetOutputPort = (OutputPort) targetOutputPortView
								.getPort();
						// The model link goes from the output port to the input port, the reverse
						// of the argument order used for the WireConnection below.
						model.connect(targetOutputPort,
								targetInputPort);
						WireConnection newWire = new WireConnection(
								targetInputPort,
								targetOutputPort,
								targetInputPortView,
								targetOutputPortView);
						view.registerWire(newWire);
						controller
								.attachWire(newWire);
						view.addWireConnection(newWire);
						this.pastedWires.add(newWire);
						s.add(newWire);
					}
				}
			}
		} else {
			// On redo, just put back the components.
			Selection s = view.getSelection();
			s.clear();
			for (Symbol symbol : this.pastedSymbols) {
				view.addSymbol(symbol);
				model.addComponent(symbol
						.getComponent());
				s.add(symbol);
			}
			for (WireConnection wc : this.pastedWires) {
				model.connect(wc.getSource(), wc.getTarget());
				view.registerWire(wc);
				view.addWireConnection(wc);
				s.add(wc);
			}
		}
		// Set only after the first run completes, so any later redo takes the re-add branch.
		this.initialized = true;
		setApplied(true);
	}
	@Override
	public final void undo(UndoContext c) {
		// destroy new system in reverse order to construction
		for (WireConnection wc : this.pastedWires) {
			model.disconnect(wc.getTarget(), wc.getSource());
		}
		view.removeWires(this.pastedWires);
		for (Symbol symbol : this.pastedSymbols) {
			model.removeComponent(symbol.getComponent());
			view.removeSymbol(symbol);
		}
		Selection s = view.getSelection();
		s.clear();
		// restore old selection
		s.addAll(this.originalSelection);
		setApplied(false);
	}

	@Override
	public final boolean isUndoable() {
		return true;
	}

	/**
	 * Builds a fresh symbol for the same component type, placed 40 units right of and below the
	 * source: a symbol at (100, 60) becomes one at (140, 100). A failure is logged with the
	 * component's type name and rethrown unchecked, which stops redo partway through.
	 */
	private static Symbol manufactureCopy(Symbol s) {
		try {
			s.getComponent();
			LibraryManager lm = LibraryManager.getInstance();
			// a graph made by wrapping has no library item: it is copied whole
			Component newComp = s.getLibItem() == null && s.getComponent() instanceof Graph
					? ((Graph) s.getComponent()).cloneWithPortsHidden()
					: lm.manufactureComponent(s.getLibItem());
			LibraryManager.getInstance();
			Symbol newSym = LibraryManager.createSymbol(newComp);
			newSym.setLayoutX(s.getLayoutX() + 40D);
			newSym.setLayoutY(s.getLayoutY() + 40D);
			return newSym;
		} catch (Exception ex) {
			Logger.log(ex,
					(new StringBuilder())
							.append("Problem manufacturing symbol for ")
							.append(s.getComponent().getTypeName())
							.toString());
			throw new RuntimeException(ex);
		}
	}
}
