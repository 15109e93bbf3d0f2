/*
 * Checks the context menu shown for a multiple selection. Three 20 by 20 sliders are added at
 * known origins on a canvas from DesignerControllerTest and all are selected.
 * DesignerMultiSymbolContextMenu is then populated from that selection, and its items are fired by
 * their text. The test checks the model origins, the symbol layout, an undo, and the paste count.
 */
package dsp.gui.designer.menus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dsp.gui.actions.designer.AddDesignSymbolAction;
import dsp.gui.app.DspAppController;
import dsp.gui.designer.DesignerContainerSymbol;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.DesignerControllerTest;
import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.ViewFactory;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.view;
import dsp.gui.framework.Selectable;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The context menu of three selected views: Align left, Distribute horizontally and their undo
 * move the views on the canvas and in the model; Copy then Paste adds copies.
 */
public class MultiSymbolContextMenuTest {

	@BeforeAll
	static void startToolkit() {
		DesignerControllerTest.startToolkit();
	}

	private static void onFxThread(Runnable r) throws Exception {
		DesignerControllerTest.onFxThread(r);
	}

	/**
	 * Searches the items depth-first, entering submenus, for an exact text match. It returns null
	 * when nothing matches, so a renamed item fails the test with a NullPointerException at fire.
	 */
	private static MenuItem item(List<MenuItem> items, String text) {
		for (MenuItem i : items) {
			if (text.equals(i.getText())) {
				return i;
			}
			if (i instanceof Menu) {
				MenuItem found = item(((Menu) i).getItems(), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Point2D origin(view v) {
		return propHelper.parseCoordinates2d(v.getOrigin());
	}

	@Test
	void alignDistributeAndCopyPaste() throws Exception {
		onFxThread(() -> {
			DesignerView dv = DesignerControllerTest.canvas(new DspAppController());
			DesignerController dc = DesignerController.getInstance();
			DesignerContainerSymbol root = dv.getRootContainer();
			cviewcontainer rootView = (cviewcontainer) root.getView();

			List<view> views = new ArrayList<view>();
			List<Selectable> symbols = new ArrayList<Selectable>();
			// The leftmost view is the second one, at x 10, and the rightmost is the third, at x
			// 200. Align left therefore moves every view to x 10 and leaves each y as it was.
			for (String o : new String[] { "50,40", "10,10", "200,70" }) {
				view v = ViewFactory.createView("CSlider", null);
				v.setSize("20,20");
				v.setOrigin(o);
				DesignerSymbol s = dc.createSymbol(v);
				// Each add is recorded by the undo manager, so the single undo after Align left
				// reverts only the alignment and puts the first view back at x 50.
				dc.getUndoManager().execute(new AddDesignSymbolAction(dv.getDataModel(), dv, root, "add", s));
				views.add(v);
				symbols.add(s);
			}
			dv.getSelection().setSelected(symbols);

			// The menu is built and populated once from the current selection, then reused for all
			// four items.
			ContextMenu menu = new DesignerMultiSymbolContextMenu(dc.getUndoManager());
			((DesignerMultiSymbolContextMenu) menu).populateMenu(dv.getSelection());

			item(menu.getItems(), "Align left").fire();
			for (view v : views) {
				assertEquals(10, origin(v).getX());
			}
			assertEquals(40, origin(views.get(0)).getY());
			dc.getUndoManager().undo();
			assertEquals(50, origin(views.get(0)).getX());
			assertEquals(50, ((DesignerSymbol) symbols.get(0)).getLayoutX());

			// from 10 to 220 with three views 20 wide: gaps of 75
			item(menu.getItems(), "Distribute horizontally").fire();
			// In order from the left, the views sit at 10, then 10+20+75 = 105, then 105+20+75 =
			// 200.
			assertEquals(10, origin(views.get(1)).getX());
			assertEquals(105, origin(views.get(0)).getX());
			assertEquals(200, origin(views.get(2)).getX());

			item(menu.getItems(), "Copy").fire();
			item(menu.getItems(), "Paste").fire();
			// Copy takes the three selected views and Paste adds three copies, giving six views in
			// the root.
			assertEquals(6, rootView.getViews().size());
		});
	}
}
