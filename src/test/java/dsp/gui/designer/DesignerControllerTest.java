/*
 * Exercises the designer canvas through the DesignerController singleton. Each test builds a fresh
 * DesignerView with canvas(), which also gives it an undo manager and a properties pane on the app
 * controller. The tests drive the canvas with synthetic key and mouse events or direct undo/redo
 * calls. They check that the VSTGUI view model (view origins, container view lists) and the canvas
 * symbols stay in step. Other tests cover theme application on loaded views, template deletion,
 * the font choice box and live-view timers. JavaFX nodes are built and touched inside onFxThread
 * blocks.
 */
package dsp.gui.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.gui.actions.designer.AddDesignSymbolAction;
import dsp.graph.components.scripted.VisualiserScriptedComponent;
import dsp.gui.app.DspAppController;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.ViewFactory;
import dsp.gui.designer.model.font;
import dsp.gui.designer.model.classes.cliveview;
import dsp.gui.designer.model.classes.cparamdisplay;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.template;
import dsp.gui.designer.model.view;
import dsp.gui.framework.UndoManager;
import dsp.gui.properties.FontPropertyEditor;
import dsp.gui.properties.PropertiesPane;
import dsp.gui.schematic.SchematicController;
import dsp.gui.schematic.SchematicView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ChoiceBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Add, move and delete a view on the designer canvas through the DesignerController, then undo
 * each step.
 */
public class DesignerControllerTest {

	@BeforeAll
	public static void startToolkit() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	/**
	 * Waits with no time limit. A failed assertion inside r reaches the test as an
	 * ExecutionException thrown by get.
	 */
	public static void onFxThread(Runnable r) throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(r, null);
		Platform.runLater(task);
		task.get();
	}

	private static void press(DesignerView dv, KeyCode code, boolean control) {
		// The event is fired straight at the canvas node with control as the only modifier. The
		// character and text are left empty, so handlers must key on the KeyCode.
		Event.fireEvent(dv, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false));
	}

	private static void mouse(Node n, EventType<MouseEvent> type, double x, double y) {
		// Scene and screen coordinates are both set to x,y, with a single primary-button click and
		// the primary button reported as held down.
		Event.fireEvent(n, new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true,
				false, false, false, false, false, null));
	}

	/**
	 * A designer canvas with a new design, attached to the controller with an undo manager. The
	 * main window shows a properties pane; here it follows the canvas.
	 */
	public static DesignerView canvas(DspAppController app) {
		DesignerView dv = new DesignerView();
		try {
			// propertiesPane is not reachable from outside DspAppController, so reflection puts in
			// a pane bound to this canvas.
			Field f = DspAppController.class.getDeclaredField("propertiesPane");
			f.setAccessible(true);
			f.set(app, new PropertiesPane(dv));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		DesignerController dc = DesignerController.getInstance();
		// Attaching replaces the view used by earlier tests on the singleton. The new undo manager
		// starts each test with an empty history.
		dc.attachView(dv);
		dc.setUndoManager(new UndoManager(dv));
		dv.setModel(null);
		return dv;
	}

	@Test
	void addMoveDeleteAndUndo() throws Exception {
		onFxThread(() -> {
			DesignerView dv = canvas(new DspAppController());
			DesignerController dc = DesignerController.getInstance();

			DesignerContainerSymbol root = dv.getRootContainer();
			cviewcontainer rootView = (cviewcontainer) root.getView();

			// add a slider to the root container, as a drop does
			view slider = ViewFactory.createView("CSlider", null);
			// Origins are "x,y" strings, which propHelper.parseCoordinates2d reads back as a
			// Point2D.
			slider.setOrigin("20,30");
			DesignerSymbol symbol = dc.createSymbol(slider);
			// Going through the undo manager records the add, which the third Ctrl+Z later undoes.
			// The new symbol ends up selected, and the keyboard commands below act on that
			// selection.
			dc.getUndoManager().execute(new AddDesignSymbolAction(dv.getDataModel(), dv, root, "add", symbol));
			assertTrue(rootView.getViews().contains(slider));
			assertSame(root, symbol.getParent());
			assertTrue(dv.getSelection().contains(symbol));
			assertEquals(20, symbol.getLayoutX());

			// the right arrow moves it one grid step, on the canvas and in the model
			press(dv, KeyCode.RIGHT, false);
			// One grid step is 5 here: the origin goes from 20,30 to 25,30, and the symbol's
			// layout follows.
			assertEquals(new Point2D(25, 30), propHelper.parseCoordinates2d(slider.getOrigin()));
			assertEquals(25, symbol.getLayoutX());

			press(dv, KeyCode.DELETE, false);
			assertFalse(rootView.getViews().contains(slider));
			assertFalse(root.getChildren().contains(symbol));

			// Undo runs in reverse order. The first Ctrl+Z restores the deleted slider, the second
			// moves it back to 20, and the third removes it.
			press(dv, KeyCode.Z, true);
			assertTrue(rootView.getViews().contains(slider));
			assertSame(root, symbol.getParent());

			press(dv, KeyCode.Z, true);
			assertEquals(new Point2D(20, 30), propHelper.parseCoordinates2d(slider.getOrigin()));
			assertEquals(20, symbol.getLayoutX());

			press(dv, KeyCode.Z, true);
			assertFalse(rootView.getViews().contains(slider));
			assertFalse(root.getChildren().contains(symbol));
		});
	}

	@Test
	void mouseMoveAndPasteAreRedone() throws Exception {
		onFxThread(() -> {
			DesignerView dv = canvas(new DspAppController());
			DesignerController dc = DesignerController.getInstance();
			DesignerContainerSymbol root = dv.getRootContainer();
			view slider = ViewFactory.createView("CSlider", null);
			slider.setOrigin("20,30");
			DesignerSymbol symbol = dc.createSymbol(slider);
			dc.getUndoManager().execute(new AddDesignSymbolAction(dv.getDataModel(), dv, root, "add", symbol));

			// drag it by 10,5 with the mouse, undo, redo
			mouse(symbol, MouseEvent.MOUSE_PRESSED, 25, 40);
			mouse(symbol, MouseEvent.MOUSE_DRAGGED, 35, 45);
			mouse(symbol, MouseEvent.MOUSE_RELEASED, 35, 45);
			dc.getUndoManager().undo();
			assertEquals(new Point2D(20, 30), propHelper.parseCoordinates2d(slider.getOrigin()));
			dc.getUndoManager().redo();
			assertEquals(new Point2D(30, 35), propHelper.parseCoordinates2d(slider.getOrigin()));
			assertEquals(30, symbol.getLayoutX());

			// the pasted copy comes back on redo
			press(dv, KeyCode.C, true);
			press(dv, KeyCode.V, true);
			dc.getUndoManager().undo();
			dc.getUndoManager().redo();
			assertEquals(2, ((cviewcontainer) root.getView()).getViews().size());
		});
	}

	@Test
	void nestedViewIsFoundAndPastedIntoItsContainer() throws Exception {
		onFxThread(() -> {
			DesignerView dv = canvas(new DspAppController());
			DesignerController dc = DesignerController.getInstance();

			// a slider in a container in the root container
			DesignerContainerSymbol root = dv.getRootContainer();
			DesignerSymbol inner = dc.createSymbol(ViewFactory.createView("CViewContainer", null));
			dc.getUndoManager().execute(new AddDesignSymbolAction(dv.getDataModel(), dv, root, "add", inner));
			view slider = ViewFactory.createView("CSlider", null);
			DesignerSymbol symbol = dc.createSymbol(slider);
			// The slider is added to the inner container rather than to root, giving a nesting two
			// levels below the root.
			dc.getUndoManager().execute(new AddDesignSymbolAction(dv.getDataModel(), dv, inner, "add", symbol));

			// the design tree finds its symbol at any depth
			assertSame(symbol, dv.findSymbolFor(slider));

			// the copy goes beside it, into the same container
			press(dv, KeyCode.C, true);
			// With the nested slider selected, the paste lands in the inner container, which ends
			// up with two views.
			press(dv, KeyCode.V, true);
			assertEquals(2, ((cviewcontainer) inner.getView()).getViews().size());
		});
	}

	@Test
	void editOfALoadedViewOutlivesTheTheme() throws Exception {
		VstGuiModel m = new VstGuiModel();
		// Both labels use style "default". The model is read on the test thread before any canvas
		// exists.
		m.restoreFromStream(new ByteArrayInputStream(("<vstgui-ui-description version=\"1\" spektar.theme=\"default\">"
				+ "<template name=\"Default\"><view class=\"CViewContainer\">"
				+ "<view class=\"CTextLabel\" style=\"default\"/><view class=\"CTextLabel\" style=\"default\"/>"
				+ "</view></template></vstgui-ui-description>").getBytes()));
		onFxThread(() -> {
			canvas(new DspAppController());
			DesignerController.getInstance().loadModel(m);
			view edited = m.getContainers().get(0).getViews().get(0);
			view other = m.getContainers().get(0).getViews().get(1);
			edited.getPropertyByXmlTag("font-color").setValue("myred");
			m.applyTheme(DesignerAccordionController.getTheme());
			// The edited label's style changes to "custom" and keeps its own colour when the theme
			// is applied again. The untouched label takes the theme's value, "text".
			assertEquals("custom", edited.getStyle());
			assertEquals("myred", edited.getPropertyByXmlTag("font-color").getValue());
			assertEquals("text", other.getPropertyByXmlTag("font-color").getValue());
		});
	}

	@Test
	void deletedTemplateLeavesThePropertiesPane() throws Exception {
		DspAppController app = new DspAppController();
		onFxThread(() -> {
			DesignerView dv = canvas(app);

			// show a second template from the design tree, then delete it
			template second = VstGuiModel.createDefaultTemplate("Second");
			dv.getDataModel().addTemplate(second);
			dv.applyTemplate(second);
			dv.getDataModel().removeTemplate(second);
		});
		// the pane swaps are queued: once they have run, the empty selection's message shows
		onFxThread(() -> assertFalse(app.getPropertiesPaneController().getChildren().get(0) instanceof GridPane));
	}

	@Test
	void fontBoxFollowsTheFontsOnlyWhileShown() throws Exception {
		onFxThread(() -> {
			DesignerView dv = canvas(new DspAppController());
			cparamdisplay display = new cparamdisplay();
			StackPane pane = new StackPane();
			// Puts the pane in a scene, so the editor added to it counts as shown.
			new Scene(pane);
			// The editor is an HBox whose first child is the font ChoiceBox.
			HBox editor = (HBox) new FontPropertyEditor().createEditor(dv, display, new GridPane(), "Font", display.font, null, true);
			ChoiceBox<?> box = (ChoiceBox<?>) editor.getChildren().get(0);
			pane.getChildren().add(editor);
			font mine = new font();
			mine.setName("Mine");
			dv.getDataModel().getFonts().add(mine);
			// While the editor is shown, a font added to the model's list shows up in the box.
			assertTrue(box.getItems().contains("Mine"));

			// the next selection's editors replace it
			pane.getChildren().clear();
			dv.getDataModel().getFonts().remove(mine);
			// After the editor leaves the scene, removing the font no longer changes the box,
			// which still lists "Mine".
			assertTrue(box.getItems().contains("Mine"));
		});
	}

	@Test
	void liveViewRedrawsOnlyWhileOnTheCanvas() throws Exception {
		onFxThread(() -> {
			DesignerView dv = canvas(new DspAppController());
			SchematicController.getInstance().attachView(new SchematicView());
			// The live view's viewtag names this component "vis" in the schematic graph. The
			// canvas is put in a scene so its symbols count as shown.
			SchematicController.getInstance().getModel().getGraph().addComponent(new VisualiserScriptedComponent("vis"));
			new Scene(dv);
			DesignerController dc = DesignerController.getInstance();
			cliveview live = (cliveview) ViewFactory.createView("CLiveView", null);
			live.viewtag.setValue("vis");
			DesignerViewportSymbol symbol = (DesignerViewportSymbol) dc.createSymbol(live);
			dc.getUndoManager().execute(new AddDesignSymbolAction(dv.getDataModel(), dv, dv.getRootContainer(), "add", symbol));
			// The redraw timer exists only while the symbol is on the canvas. It is cleared on
			// delete, back after undo and cleared again by redo.
			assertNotNull(symbol.timer);

			press(dv, KeyCode.DELETE, false);
			assertNull(symbol.timer);
			press(dv, KeyCode.Z, true);
			assertNotNull(symbol.timer);
			dc.getUndoManager().redo();
			assertNull(symbol.timer);
		});
	}
}
