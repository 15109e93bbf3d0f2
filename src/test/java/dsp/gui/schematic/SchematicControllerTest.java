/*
 * Drives the SchematicController through edits of small DelayLine chains on the JavaFX thread,
 * then checks each result in the model's Graph before and after undo and redo. Every test body
 * goes through onFxThread, which blocks the JUnit thread until the body ends and rethrows its
 * failure there. newSchematic first makes sure the LibraryManager singleton exists, then attaches
 * a fresh SchematicView to the controller from getInstance. sourceOf reads wiring from the Graph
 * through a component's "In" port, so the checks look at the model rather than at the drawn wires.
 * The tests expect one undo to reverse each add, connect, delete, paste or wrap.
 */
package dsp.gui.schematic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.InputPort;
import dsp.graph.components.DelayLine;
import dsp.gui.app.DspAppController;
import dsp.gui.app.LibraryManager;
import dsp.gui.framework.Selectable;
import dsp.gui.properties.SymbolPropertiesPane;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Edits of a schematic through its controller, checked on the SchematicModel's graph, with undo
 * and redo; paste of a wired pair; save and load with positions.
 */
public class SchematicControllerTest {

	/**
	 * The dsp.home property is pointed at a new temporary directory for the whole class before any
	 * controller or library code runs.
	 */
	@BeforeAll
	static void startToolkit() throws Exception {
		System.setProperty("dsp.home", Files.createTempDirectory("dsp-home").toString());
		// Platform.startup throws IllegalStateException when the toolkit already runs in this JVM,
		// for instance after another test class started it. That case is ignored, so the classes
		// can run in any order.
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		// a test shows a window; closing it must not end the toolkit
		Platform.setImplicitExit(false);
	}

	interface FxTask {
		void run() throws Exception;
	}

	/**
	 * Queues the body with Platform.runLater and waits on the FutureTask, so the test thread
	 * resumes only once the body has finished. A failed assertion (an Error) or an exception on
	 * the FX thread arrives wrapped in ExecutionException and is unwrapped, so JUnit reports the
	 * original. The method must not be called from the FX thread itself, because get would then
	 * wait for a task queued behind its caller.
	 */
	private static void onFxThread(FxTask r) throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			r.run();
			return null;
		});
		Platform.runLater(task);
		try {
			task.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	private static SchematicController newSchematic() {
		DspAppController app = new DspAppController() {
			@Override
			public VBox getLibraryAccordion() {
				return new VBox();
			}
		};
		// Only the first test that reaches this line in the JVM makes and initialises the
		// LibraryManager. Later tests reuse that manager, which keeps the app controller of that
		// first call.
		if (LibraryManager.getInstance() == null)
			new LibraryManager(app).init();
		SchematicController c = SchematicController.getInstance();
		c.attachView(new SchematicView());
		return c;
	}

	/**
	 * Wraps a new DelayLine of the given name in a symbol through LibraryManager and places it at
	 * (x, y) through the controller, which makes the add an undoable step.
	 */
	private static Symbol add(SchematicController c, String name, double x, double y) throws Exception {
		Symbol s = LibraryManager.createSymbol(new DelayLine(name));
		c.addSymbol(s, x, y);
		return s;
	}

	private static void wire(SchematicController c, Symbol from, Symbol to) {
		c.connect(from.getOutputPortViewFor("Out"), to.getInputPortViewFor("In"));
	}

	private static Component sourceOf(Graph g, Component c) {
		return g.getSource(c.getInputPort("In")) == null ? null : g.getSource(c.getInputPort("In")).getParent();
	}

	@Test
	void addConnectDisconnectRemoveWithUndoRedo() throws Exception {
		onFxThread(() -> {
			SchematicController c = newSchematic();
			SchematicView view = c.getView();
			Graph g = c.getModel().getGraph();
			Symbol a = add(c, "a", 10, 20);
			Symbol b = add(c, "b", 200, 20);
			assertEquals(2, g.getComponents().size());

			wire(c, a, b);
			assertSame(a.getComponent(), sourceOf(g, b.getComponent()));
			WireConnection w = view.getConnections(b).get(0);

			// disconnect: delete the selected wire
			view.getSelection().selectOnly(w);
			c.delete();
			assertNull(sourceOf(g, b.getComponent()));
			assertFalse(view.getChildren().contains(w));
			c.undo();
			assertSame(a.getComponent(), sourceOf(g, b.getComponent()));
			c.redo();
			assertNull(sourceOf(g, b.getComponent()));
			c.undo();

			// removing a symbol takes its wires along, undo brings both back
			view.getSelection().selectOnly(a);
			// Deleting a while it feeds b must also remove the wire, and one undo must restore
			// both.
			c.delete();
			assertFalse(g.getComponents().contains(a.getComponent()));
			assertNull(sourceOf(g, b.getComponent()));
			c.undo();
			assertTrue(view.getChildren().contains(a));
			assertSame(a.getComponent(), sourceOf(g, b.getComponent()));

			// The undo stack now holds add a, add b and connect. Two undos leave only a in the
			// graph, and two redos replay add b and then connect.
			c.undo(); // connect
			c.undo(); // add b
			assertNull(sourceOf(g, b.getComponent()));
			assertEquals(1, g.getComponents().size());
			c.redo();
			c.redo();
			assertSame(a.getComponent(), sourceOf(g, b.getComponent()));
		});
	}

	/**
	 * Scene and screen coordinates are both (x, y). Among the flags only primaryButtonDown is set,
	 * and there is no pick result.
	 */
	private static void mouse(Symbol s, javafx.event.EventType<MouseEvent> type, double x, double y) {
		Event.fireEvent(s, new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
	}

	@Test
	void dragMovesByGridStepsWithUndo() throws Exception {
		onFxThread(() -> {
			SchematicController c = newSchematic();
			Symbol a = add(c, "a", 10, 20);
			// The symbol starts at (10, 20) and is dragged by (23, 12), which would give 33 and
			// 32. The expected 30 and 30 fit a position kept on multiples of 10. The component's
			// "visualcues" attribute stores x then y, and undo must restore it along with the
			// layout.
			mouse(a, MouseEvent.MOUSE_PRESSED, 0, 0);
			mouse(a, MouseEvent.MOUSE_DRAGGED, 23, 12);
			mouse(a, MouseEvent.MOUSE_RELEASED, 23, 12);
			assertEquals(30, a.getLayoutX());
			assertEquals(30, a.getLayoutY());
			assertEquals("30.0 30.0", a.getComponent().getAttribute("visualcues"));
			c.undo();
			assertEquals(10, a.getLayoutX());
			assertEquals("10.0 20.0", a.getComponent().getAttribute("visualcues"));
		});
	}

	@Test
	void renameInThePropertiesPaneWithUndo() throws Exception {
		onFxThread(() -> {
			SchematicController c = newSchematic();
			SchematicView view = c.getView();
			Symbol a = add(c, "a", 10, 20);
			Symbol b = add(c, "b", 200, 20);
			wire(c, a, b);
			SymbolPropertiesPane pane = new SymbolPropertiesPane();
			pane.setActionClient(view);
			pane.setTarget(a);
			TextField name = null;
			// The name field is the TextField in the pane's GridPane that shows the current name
			// "a". If no field does, name stays null and the test fails at setText.
			for (Node n : ((GridPane) pane.getNode()).getChildren()) {
				if (n instanceof TextField && "a".equals(((TextField) n).getText()))
					name = (TextField) n;
			}
			name.setText("lead");
			name.fireEvent(new ActionEvent());
			assertSame(a, view.findSymbol("lead"));
			assertEquals(1, view.getConnections(a).size());
			c.undo();
			assertEquals("a", a.getComponent().getAssignedName());
			assertEquals(1, view.getConnections(a).size());
			c.redo();
			assertEquals("lead", a.getComponent().getAssignedName());
		});
	}

	@Test
	void pasteOfAWiredPair() throws Exception {
		onFxThread(() -> {
			SchematicController c = newSchematic();
			SchematicView view = c.getView();
			Graph g = c.getModel().getGraph();
			Symbol a = add(c, "a", 10, 20);
			Symbol b = add(c, "b", 200, 20);
			wire(c, a, b);
			view.selectAll();
			c.copy();
			c.paste();

			assertEquals(4, g.getComponents().size());
			List<Symbol> pasted = new ArrayList<Symbol>();
			for (Selectable s : view.getSelection().getSelected()) {
				if (s instanceof Symbol)
					pasted.add((Symbol) s);
			}
			assertEquals(2, pasted.size());
			// Of the two pasted symbols, the copy of b is the one whose "In" is fed. If
			// pasted.get(0) has no source, it is the copy of a, and the other symbol is taken.
			Symbol b2 = sourceOf(g, pasted.get(0).getComponent()) != null ? pasted.get(0) : pasted.get(1);
			Component a2 = sourceOf(g, b2.getComponent());
			// The pasted b must be fed by the other pasted symbol, a new component rather than the
			// original a, so the wire joins the two copies. The copy is expected 40 to the right
			// of the original.
			assertTrue(pasted.contains(view.findSymbol(a2.getAssignedName())));
			assertNotSame(a.getComponent(), a2);
			assertEquals(b.getLayoutX() + 40, b2.getLayoutX());

			// One undo removes both pasted symbols. Redo must bring back the same component
			// objects with their wire.
			c.undo();
			assertEquals(2, g.getComponents().size());
			c.redo();
			assertEquals(4, g.getComponents().size());
			assertSame(a2, sourceOf(g, b2.getComponent()));
		});
	}

	@Test
	void wrapInAGraphKeepsTheOutsideWires() throws Exception {
		onFxThread(() -> {
			SchematicController c = newSchematic();
			SchematicView view = c.getView();
			Graph g = c.getModel().getGraph();
			Symbol a = add(c, "a", 10, 20);
			Symbol b = add(c, "b", 100, 20);
			Symbol m = add(c, "m", 200, 20);
			Symbol d = add(c, "d", 300, 20);
			wire(c, a, b);
			wire(c, b, m);
			wire(c, m, d);
			// The chain is a → b → m → d, and b and m are wrapped. The top level then holds a, the
			// new graph and d, and the wrapper's symbol carries the wire from a and the wire to d.
			view.getSelection().setSelected(List.of(b, m));
			view.controller.wrapSelection();

			assertEquals(3, g.getComponents().size());
			Component wrapped = sourceOf(g, d.getComponent());
			assertTrue(wrapped instanceof Graph);
			assertSame(b.getComponent(), sourceOf((Graph) wrapped, m.getComponent()));
			// Asked of the outer graph, b's "In" port still resolves to a across the wrapper.
			assertSame(a.getComponent(), sourceOf(g, b.getComponent()));
			assertEquals(2, view.getConnections(view.findSymbol(wrapped.getAssignedName())).size());

			c.undo();
			assertEquals(4, g.getComponents().size());
			assertSame(m.getComponent(), sourceOf(g, d.getComponent()));
			assertSame(b.getComponent(), sourceOf(g, m.getComponent()));
			c.redo();
			assertSame(wrapped, sourceOf(g, d.getComponent()));
			assertSame(b.getComponent(), sourceOf((Graph) wrapped, m.getComponent()));
		});
	}

	@Test
	void wrapFromTheContextMenu() throws Exception {
		onFxThread(() -> {
			SchematicController c = newSchematic();
			SchematicView view = c.getView();
			// The view sits in a shown stage so its context menu has a window. Because
			// startToolkit called setImplicitExit(false), hiding this stage later does not end the
			// toolkit.
			Stage stage = new Stage();
			stage.setScene(new Scene(new ScrollPane(view), 400, 300));
			stage.show();
			Symbol a = add(c, "a", 10, 20);
			Symbol b = add(c, "b", 100, 20);
			wire(c, a, b);
			view.selectAll();
			// The press is with the secondary button at (5, 5). Among the flags only
			// secondaryButtonDown is set, and popupTrigger is false.
			Event.fireEvent(view, new MouseEvent(MouseEvent.MOUSE_PRESSED, 5, 5, 5, 5, MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false, false, false, null));
			MenuItem wrap = null;
			for (MenuItem item : view.contextMenu.getItems()) {
				if ("Wrap in a graph".equals(item.getText()))
					wrap = item;
			}
			view.contextMenu.hide();
			wrap.fire();
			stage.hide();
			assertEquals(1, c.getModel().getGraph().getComponents().size());
			assertTrue(c.getModel().getGraph().getComponents().iterator().next() instanceof Graph);
		});
	}

	@Test
	void pasteOfAWrappedGraph() throws Exception {
		onFxThread(() -> {
			SchematicController c = newSchematic();
			SchematicView view = c.getView();
			Symbol a = add(c, "a", 10, 20);
			Symbol b = add(c, "b", 100, 20);
			wire(c, a, b);
			view.selectAll();
			c.wrapSelection();
			view.selectAll();
			c.copy();
			c.paste();
			Graph copy = (Graph) ((Symbol) view.getSelection().getSelected().iterator().next()).getComponent();
			assertEquals(2, c.getModel().getGraph().getComponents().size());
			// Inside the copy, b is fed by a component still named "a" that is not the original a,
			// so the paste copied the inner components and their wire.
			assertNotSame(a.getComponent(), sourceOf(copy, copy.getComponent("b")));
			assertEquals("a", sourceOf(copy, copy.getComponent("b")).getAssignedName());
		});
	}

	@Test
	void saveAndLoadKeepsPositionsAndWires() throws Exception {
		File file = File.createTempFile("schematic", ".dgml");
		onFxThread(() -> {
			SchematicController c = newSchematic();
			Symbol a = add(c, "a", 10, 20);
			Symbol b = add(c, "b", 200, 60);
			wire(c, a, b);
			c.saveSchematic(file);

			// Loading replaces the symbols with new ones, which are found again by name. Positions
			// and the wire must survive in both the model and the view.
			c.loadSchematic(file);
			SchematicView view = c.getView();
			Symbol a1 = view.findSymbol("a");
			Symbol b1 = view.findSymbol("b");
			assertNotSame(a, a1);
			assertEquals(10, a1.getLayoutX());
			assertEquals(60, b1.getLayoutY());
			InputPort in = b1.getComponent().getInputPort("In");
			assertSame(a1.getComponent(), c.getModel().getGraph().getSource(in).getParent());
			assertEquals(1, view.getConnections(b1).size());
		});
	}
}
