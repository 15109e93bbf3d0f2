/*
 * Turns user input on a SchematicView into edits of its SchematicModel. attachView installs the
 * canvas handlers, attachSymbol and attachWire install those of each item, and every model change
 * is an action executed by the UndoManager built for that view. One instance is shared through
 * getInstance, and attachView must run before nearly every other method, since they read view or
 * undoManager. The press, drag and release handlers share state here (dragStart) and in the view
 * (anchorPoint, selectionBounds, startPort, endPort). saveSchematic writes symbol positions into
 * the components before encoding, and loadSchematic rebuilds symbols and wires from a new model.
 */
package dsp.gui.schematic;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.graph.XmlGraphCodec;
import dsp.gui.actions.schematic.AddSymbolAction;
import dsp.gui.actions.schematic.ConnectAction;
import dsp.gui.actions.schematic.DeleteOrCutAction;
import dsp.gui.actions.schematic.MoveAction;
import dsp.gui.actions.schematic.PasteAction;
import dsp.gui.actions.schematic.WrapInGraphAction;
import dsp.gui.app.LibraryManager;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.UndoManager;
import dsp.gui.schematic.router.MultiSplineRouter;
import dsp.gui.schematic.symbol.ViewportSymbol;
import dsp.lib.LibraryItem;
import dsp.model.SchematicModel;
import dsp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.SetChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * The controller of the schematic tab: mouse, keys and drops on the SchematicView become edits of
 * its SchematicModel, each one an undoable action run by the schematic UndoManager. It also loads
 * and saves the schematic.
 */
public class SchematicController {

	// a singleton
	private static SchematicController instance = null;
	/**
	 * Both are null until attachView runs.
	 */
	private SchematicView view;
	/**
	 * A new one is made on each attachView, so attaching a view again drops the previous undo
	 * history.
	 */
	private UndoManager undoManager;

	/**
	 * Positions of the selected symbols when a drag began
	 */
	private Map<Symbol, Point2D> dragStart = new HashMap<Symbol, Point2D>();

	private KeyCombination copyKey = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
	private KeyCombination pasteKey = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
	private KeyCombination cutKey = new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);
	private KeyCombination undoKey = new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);
	private KeyCombination redoKey = new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN);
	private KeyCombination selectAllKey = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);

	public static SchematicController getInstance() {
		if (instance == null) {
			instance = new SchematicController();
		}
		return instance;
	}

	SchematicController() {
	}

	/**
	 * Takes charge of the view: sets its controller and first router, makes the undo manager
	 * working on it and installs the handlers of the canvas.
	 */
	public final void attachView(SchematicView v) {
		this.view = v;
		view.controller = this;
		// Every attached view starts with a MultiSplineRouter; the W key moves to the next router
		// later.
		view.setRouter(new MultiSplineRouter());
		undoManager = new UndoManager(view);
		// The press handlers ask the view for focus, and it must hold the focus to receive the key
		// events.
		view.setFocusTraversable(true);

		view.setOnDragOver(this::handleDragOver);
		view.setOnDragDropped(this::handleDrop);
		view.setOnMousePressed(this::onViewPressed);
		view.setOnMouseDragged(this::onViewDragged);
		view.setOnMouseReleased(this::onViewReleased);
		// A filter rather than a handler, so the shortcuts are seen during event capture, before
		// any child node handles the key.
		view.addEventFilter(KeyEvent.KEY_PRESSED, this::handleKeyPressed);

		// Keeps each item's selected look in step with the selection set, whatever changed it:
		// clicks, the rubber band, select all or actions.
		view.getSelection().addSelectionListener((SetChangeListener<Selectable>) change -> {
			if (change.wasAdded())
				showSelected(change.getElementAdded(), true);
			if (change.wasRemoved())
				showSelected(change.getElementRemoved(), false);
		});
	}

	private static void showSelected(Selectable s, boolean selected) {
		if (s instanceof Symbol)
			((Symbol) s).setSelected(selected);
		else if (s instanceof WireConnection)
			((WireConnection) s).setSelected(selected);
	}

	public final SchematicView getView() {
		return view;
	}

	public final UndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Read from the view on every call, so once loadSchematic has replaced view.model, the new
	 * model is returned.
	 */
	public final SchematicModel getModel() {
		return view.getSchematicModel();
	}

	public final SchematicModel getSchematic() {
		return getModel();
	}

	public final SchematicModel getActiveSchematic() {
		return getModel();
	}

	public final SchematicModel getDocument() {
		return getModel();
	}

	//-------------------------------------------------
	// Edits
	//-------------------------------------------------

	/**
	 * Places a new symbol (with a component not yet in the model) at x,y, snapped to the grid.
	 */
	public final void addSymbol(Symbol symbol, double x, double y) {
		// Relocated before snapping, so the AddSymbolAction receives the symbol already in its
		// snapped place.
		symbol.relocate(x, y);
		view.snapSymbolToGrid(symbol);
		undoManager.execute(new AddSymbolAction(getModel(), view, symbol, "Add " + symbol.getComponent().getTypeName()));
	}

	/**
	 * Wires an output to an input, given in either order; nothing happens for two inputs or two
	 * outputs.
	 */
	public final void connect(IoPortView a, IoPortView b) {
		// canConnectTo also refuses a null b and two pins of the same symbol.
		if (!a.canConnectTo(b))
			return;
		undoManager.execute(new ConnectAction(getModel(), view, a, b, "Connect"));
	}

	public final void cut() {
		// The copy is made before the removal action runs, and only the removal goes through the
		// undo manager.
		view.getClipboard().copy();
		undoManager.execute(new DeleteOrCutAction(true, getModel(), view, "Cut"));
	}

	public final void copy() {
		view.getClipboard().copy();
	}

	public final void paste() {
		// An empty clipboard returns early, so no paste action reaches the undo manager.
		if (!view.getClipboard().hasContent())
			return;
		undoManager.execute(new PasteAction(view.getSchematicModel(), view, "Paste"));
	}

	public final void delete() {
		undoManager.execute(new DeleteOrCutAction(false, getModel(), view, "Delete"));
	}

	/**
	 * Puts the selected symbols into one graph component in their place.
	 */
	public final void wrapSelection() {
		WrapInGraphAction action = new WrapInGraphAction(getModel(), view, "Wrap in a graph");
		// The action is built first and executed only when it reports itself undoable; otherwise
		// nothing is recorded.
		if (action.isUndoable())
			undoManager.execute(action);
	}

	public final void undo() {
		undoManager.undo();
	}

	public final void redo() {
		undoManager.redo();
	}

	/**
	 * Makes a symbol for a component: the library's choice when there is a library, else a
	 * viewport symbol for a component with a viewport and a plain symbol for the others.
	 */
	public static Symbol createSymbol(Component c) throws Exception {
		// When a LibraryManager instance exists, the library alone decides; the two fallbacks are
		// reached only without one.
		if (LibraryManager.getInstance() != null)
			return LibraryManager.createSymbol(c);
		if (c.getGraphicsContext() != null)
			return new ViewportSymbol(c);
		return new Symbol(c);
	}

	//-------------------------------------------------
	// Handlers
	//-------------------------------------------------

	/**
	 * Installs the handlers of a symbol and of its port pins.
	 */
	public final void attachSymbol(Symbol symbol) {
		// Stores the current position as "x y", e.g. "120.0 40.0", the same format saveSchematic
		// writes.
		symbol.getComponent().setAttribute("visualcues", symbol.getLayoutX() + " " + symbol.getLayoutY());
		symbol.addEventHandler(MouseEvent.MOUSE_PRESSED, this::onSymbolPressed);
		// Only the primary button drags the selection, but every drag is consumed so that the
		// view's rubber band handler never sees it.
		symbol.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			if (e.getButton() == MouseButton.PRIMARY)
				view.dragSelection(e);
			e.consume();
		});
		symbol.addEventHandler(MouseEvent.MOUSE_RELEASED, this::onSymbolReleased);
		// Each pin gets its own handlers and consumes its events, so a press on a pin starts a
		// wire and not a move of the symbol.
		for (IoPortView pv : pins(symbol)) {
			pv.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
				if (e.getButton() == MouseButton.PRIMARY) {
					// Clears any end pin left from an earlier drag before the new wire drag
					// starts.
					view.endPort = null;
					view.startWireDrag(pv);
					pv.setHighlighted(true);
				}
				e.consume();
			});
			pv.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::onWireDragged);
			pv.addEventHandler(MouseEvent.MOUSE_RELEASED, this::onWireReleased);
		}
	}

	/**
	 * The input pins of the symbol, then its output pins.
	 */
	private static List<IoPortView> pins(Symbol s) {
		List<IoPortView> pins = new ArrayList<IoPortView>(s.getInputPortViews());
		pins.addAll(s.getOutputPortViews());
		return pins;
	}

	public final void attachWire(WireConnection wire) {
		// A wire press selects the wire the same way a symbol press does; the secondary button
		// then also opens the context menu.
		wire.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			view.requestFocus();
			pick(wire, e);
			if (e.getButton() == MouseButton.SECONDARY)
				view.showContextMenu(e);
			e.consume();
		});
	}

	/**
	 * A click on an item: with Ctrl or Shift it toggles the item in the selection, otherwise an
	 * unselected item becomes the only one selected.
	 */
	private void pick(Selectable item, MouseEvent e) {
		// Example: a Ctrl-click on a selected symbol removes it, while a plain click on it leaves
		// the selection as it is, so a multi-selection can be dragged together.
		if (e.getButton() == MouseButton.PRIMARY && (e.isControlDown() || e.isShiftDown())) {
			if (view.getSelection().isSelected(item))
				view.getSelection().remove(item);
			else
				view.getSelection().add(item);
		} else if (!view.getSelection().isSelected(item)) {
			view.getSelection().selectOnly(item);
		}
	}

	private void onSymbolPressed(MouseEvent e) {
		Symbol symbol = (Symbol) e.getSource();
		view.requestFocus();
		view.contextMenu.hide();
		pick(symbol, e);
		if (e.getButton() == MouseButton.SECONDARY) {
			view.showContextMenu(e);
		} else {
			// Records the start position of every selected symbol, not only the pressed one, so
			// the MoveAction covers the whole selection.
			dragStart.clear();
			for (Selectable s : view.getSelection().getSelected()) {
				if (s instanceof Symbol)
					dragStart.put((Symbol) s, new Point2D(((Symbol) s).getLayoutX(), ((Symbol) s).getLayoutY()));
			}
			view.beginDrag(e);
		}
		e.consume();
	}

	private void onSymbolReleased(MouseEvent e) {
		e.consume();
		// A release with no recorded positions, such as after a right click, does nothing.
		if (e.getButton() != MouseButton.PRIMARY || dragStart.isEmpty())
			return;
		// Snapping happens before the MoveAction is built, so the symbols are already in their
		// final places when it is created; only an action whose isMove is true is executed.
		for (Symbol s : dragStart.keySet())
			view.snapSymbolToGrid(s);
		MoveAction action = new MoveAction(view, dragStart, "Move");
		dragStart.clear();
		view.resetSelectionBounds();
		view.requestLayout();
		if (action.isMove())
			undoManager.execute(action);
	}

	private void onWireDragged(MouseEvent e) {
		e.consume();
		if (!view.isWireDragging())
			return;
		// The event comes from the pin, so the point is converted into view coordinates, the space
		// that updateWireDrag and findPortAt use.
		Point2D p = view.sceneToLocal(e.getSceneX(), e.getSceneY());
		view.updateWireDrag(p.getX(), p.getY());
		IoPortView target = findPortAt(p);
		// The highlight changes only when the pin under the pointer changes: the old end pin is
		// cleared, and the new one is kept only if the start pin may connect to it. Example:
		// dragging from an output over another symbol's input highlights that input, while over
		// any output endPort stays null.
		if (target != view.endPort) {
			if (view.endPort != null)
				view.endPort.setHighlighted(false);
			view.endPort = null;
			if (target != null && view.startPort.canConnectTo(target)) {
				view.endPort = target;
				target.setHighlighted(true);
			}
		}
	}

	private void onWireReleased(MouseEvent e) {
		e.consume();
		if (!view.isWireDragging())
			return;
		// Both pins are read before the view state is cleared, because connect needs them; with no
		// valid end pin the wire drag is simply dropped.
		IoPortView start = view.startPort;
		IoPortView end = view.endPort;
		view.cancelWireDrag();
		view.startPort = null;
		view.endPort = null;
		if (end != null)
			connect(start, end);
	}

	/**
	 * The port pin at a point of the view, with a few pixels to spare around it.
	 */
	final IoPortView findPortAt(Point2D p) {
		for (Node n : view.getChildren()) {
			if (!(n instanceof Symbol))
				continue;
			Symbol s = (Symbol) n;
			for (IoPortView pv : pins(s)) {
				// Pin bounds are in symbol coordinates, and localToParent brings them into the
				// view's. The 3-pixel margin turns an 8-pixel pin into a 14-pixel target: a pin
				// spanning x 100 to 108 catches x from 97 to 111.
				Bounds b = s.localToParent(pv.getBoundsInParent());
				if (p.getX() >= b.getMinX() - 3 && p.getX() <= b.getMaxX() + 3
						&& p.getY() >= b.getMinY() - 3 && p.getY() <= b.getMaxY() + 3)
					return pv;
			}
		}
		return null;
	}

	private void onViewPressed(MouseEvent e) {
		view.requestFocus();
		view.contextMenu.hide();
		if (e.getButton() == MouseButton.SECONDARY) {
			view.showContextMenu(e);
			return;
		}
		// With Ctrl or Shift the selection is kept, so the rubber band adds to it.
		if (!e.isControlDown() && !e.isShiftDown())
			view.getSelection().clear();
		// The press point is the fixed corner of the rubber band; no rectangle exists until the
		// first drag.
		view.anchorPoint = new Point2D(e.getX(), e.getY());
		view.selectionBounds = null;
		// the enclosing ScrollPane would take the focus and the keys from the view
		e.consume();
	}

	private void onViewDragged(MouseEvent e) {
		// A right press returns before setting anchorPoint, and a release clears it, so those
		// drags draw no band.
		if (view.anchorPoint == null)
			return;
		// Example: pressed at (50, 80) and dragged to (20, 100) gives x 20, y 80, width 30 and
		// height 20.
		double x = Math.min(view.anchorPoint.getX(), e.getX());
		double y = Math.min(view.anchorPoint.getY(), e.getY());
		view.selectionBounds = new Rectangle2D(x, y, Math.abs(e.getX() - view.anchorPoint.getX()), Math.abs(e.getY() - view.anchorPoint.getY()));
		view.requestLayout();
	}

	/**
	 * Ends the rubber band: the symbols and wires lying wholly inside it join the selection.
	 */
	private void onViewReleased(MouseEvent e) {
		// A press and release without a drag leaves selectionBounds null, so nothing is added.
		Rectangle2D r = view.selectionBounds;
		view.anchorPoint = null;
		if (r != null) {
			List<Selectable> inside = new ArrayList<Selectable>();
			for (Node n : view.getChildren()) {
				if (n instanceof Symbol || n instanceof WireConnection) {
					Bounds b = n.getBoundsInParent();
					if (r.contains(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight()))
						inside.add((Selectable) n);
				}
			}
			view.getSelection().addAll(inside);
		}
		view.resetSelectionBounds();
		view.requestLayout();
	}

	private void handleDragOver(DragEvent e) {
		// Any drag carrying a string is accepted here; whether it names a library item is checked
		// only on drop.
		if (e.getDragboard().hasString())
			e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		e.consume();
	}

	/**
	 * A library tile dropped on the canvas: a new component of its item at the drop point.
	 */
	private void handleDrop(DragEvent e) {
		Dragboard db = e.getDragboard();
		boolean done = false;
		if (db.hasString()) {
			// The dragged string is used as a library item identifier; an unknown one leaves done
			// false, so the drop is reported as not completed.
			LibraryItem item = LibraryManager.getInstance().getItemByIdentifier(db.getString());
			if (item != null) {
				try {
					Symbol symbol = LibraryManager.getInstance().createSymbol(item);
					addSymbol(symbol, e.getX(), e.getY());
					done = true;
				} catch (Exception ex) {
					// If creating or adding the symbol throws, the error is shown to the user and
					// done stays false.
					Logger.logToGui(ex, "Cannot create component " + item.getComponentName());
				}
			}
		}
		e.setDropCompleted(done);
		e.consume();
	}

	private void handleKeyPressed(KeyEvent e) {
		if (undoKey.match(e)) {
			undo();
		} else if (redoKey.match(e)) {
			redo();
		} else if (copyKey.match(e)) {
			copy();
		} else if (cutKey.match(e)) {
			cut();
		} else if (pasteKey.match(e)) {
			paste();
		} else if (selectAllKey.match(e)) {
			view.selectAll();
		} else if (e.getCode() == KeyCode.W && !e.isShortcutDown()) {
			view.nextRouter();
		} else if (e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE) {
			// Delete and Backspace are consumed even when nothing is selected.
			if (view.getSelection().hasSelection())
				delete();
		} else {
			// Keys that match nothing return before consume, so they still reach the view's other
			// handlers.
			return;
		}
		e.consume();
	}

	//-------------------------------------------------
	// Files
	//-------------------------------------------------

	/**
	 * Writes the graph with XmlGraphCodec; each symbol's position is in its component's
	 * "visualcues" attribute.
	 */
	public final void saveSchematic(File file) {
		// Positions are refreshed for every symbol first, since attachSymbol stored only the place
		// at attach time.
		for (Node n : view.getChildren()) {
			if (n instanceof Symbol) {
				Symbol s = (Symbol) n;
				s.getComponent().setAttribute("visualcues", s.getLayoutX() + " " + s.getLayoutY());
			}
		}
		try (OutputStream out = new FileOutputStream(file)) {
			XmlGraphCodec.save(getModel().getGraph(), out);
		} catch (Exception e) {
			Logger.logToGui(e, "Cannot save " + file);
			// The error is shown, then rethrown unchecked so the caller does not treat the save as
			// done.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replaces the schematic by the graph in the file: one symbol per component, placed from its
	 * "visualcues", and one wire per connection. Undo history is cleared.
	 */
	public final void loadSchematic(File file) {
		// A failed read throws before the view is cleared, so the current schematic stays on
		// screen.
		SchematicModel model = new SchematicModel();
		try (InputStream in = new FileInputStream(file)) {
			model.restoreFromStream(in);
		} catch (Exception e) {
			Logger.logToGui(e, "Cannot load " + file);
			throw new RuntimeException(e);
		}
		Graph graph = model.getGraph();
		view.clearAll();
		view.model = model;
		Map<Component, Symbol> symbols = new HashMap<Component, Symbol>();
		for (Component c : graph.getComponents()) {
			Symbol s;
			try {
				// A component whose symbol cannot be made is reported and skipped; wires to or
				// from it are skipped below too, because it has no entry in symbols.
				s = createSymbol(c);
			} catch (Exception e) {
				Logger.logToGui(e, "Cannot show component " + c.getAssignedName());
				continue;
			}
			symbols.put(c, s);
			view.addSymbol(s);
			attachSymbol(s);
		}
		// Wires are made in a second pass because, during the first, the source symbol of an input
		// may not exist yet.
		for (Symbol s : symbols.values()) {
			for (IoPortView inView : s.getInputPortViews()) {
				InputPort in = (InputPort) inView.getPort();
				// Each input has a single source here, so a connected input gets exactly one wire;
				// an unconnected input gets none.
				OutputPort out = graph.getSource(in);
				if (out == null)
					continue;
				Symbol from = symbols.get(out.getParent());
				if (from == null)
					continue;
				IoPortView outView = from.getOutputPortViewFor(out.getName());
				WireConnection wire = new WireConnection(in, out, inView, outView);
				view.registerWire(wire);
				attachWire(wire);
				view.addWireConnection(wire);
			}
		}
		// Undo steps from the previous schematic are dropped, and the freshly loaded state counts
		// as unmodified.
		undoManager.clear();
		undoManager.setModified(false);
	}
}
