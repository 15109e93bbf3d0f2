/*
 * Shows the properties of whatever is selected in one view, swapping among a message pane, a
 * schematic-symbol pane and a designer pane. The constructor builds the three panes, all acting on
 * that view, and hooks refresh to every change of the view's selection. refresh compares the
 * selection with the last one handled and picks a pane by the number and type of the selected
 * items. Each swap is queued onto the JavaFX thread, where it replaces the single child. The
 * static helpers append labelled rows to a grid using one row counter shared by every grid, so
 * reset must run before a new grid is filled.
 */
package dsp.gui.properties;

import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.DesignerTemplateSymbol;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.ViewWithSelection;
import dsp.gui.schematic.Symbol;
import dsp.gui.schematic.WireConnection;
import dsp.util.Util;

import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

// should display properties of a selection
public class PropertiesPane extends AnchorPane {
	
	/**
	 * Which pane was last asked for; showMessage reads it to skip re-adding the message pane when
	 * that pane is already the one requested.
	 */
	enum ActivePane {
		symbol,
		wire,
		label,
		designer,
	}
	
	private ActivePane activePane = ActivePane.label;

	private ViewWithSelection selectionView;
	private PaneDisplay symbolPane;

	private PaneDisplay messagePane;

	private PaneDisplay designerPane;

	/**
	 * Copy of the last selection handled, used by refresh to ignore notifications that leave the
	 * set unchanged.
	 */
	private Set<Selectable> selectedItems = new HashSet<Selectable>();
	
	public PropertiesPane(ViewWithSelection selectionView) {
		this.selectionView = selectionView;
		messagePane = new SimpleMessagePane();
		messagePane.setActionClient(selectionView);
		symbolPane = new SymbolPropertiesPane();
		symbolPane.setActionClient(selectionView);
		designerPane = new DesignerPane();
		designerPane.setActionClient(selectionView);

		showPane(messagePane.getNode());
		
		Selection sel = selectionView.getSelection();
		sel.addSelectionListener(new SetChangeListener<Selectable>() {

			@Override
			public void onChanged(javafx.collections.SetChangeListener.Change<? extends Selectable> change) {
				refresh();
			}
			
		});
		
		refresh();
	}


	/**
	 * Runs later on the JavaFX thread, so it may be called from any thread; the node is anchored
	 * on all four sides to fill this pane.
	 */
	private void showPane(final Node messagePane) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				getChildren().clear();

				AnchorPane.setTopAnchor(messagePane, 0.0);
				AnchorPane.setBottomAnchor(messagePane, 0.0);
				AnchorPane.setLeftAnchor(messagePane, 0.0);
				AnchorPane.setRightAnchor(messagePane, 0.0);

				getChildren().add(messagePane);
			}});
	}

	/**
	 * Forgets the last handled selection, so the next refresh rebuilds the pane even for the same
	 * selection.
	 */
	public void removeAllProperties() {
		selectedItems.clear();
	}

	private void refresh() {
		Selection selection = selectionView.getSelection();
		Set<Selectable> selectedSet = selection.getSelected();
		
		// Same set as last time: nothing to rebuild.
		if (selectedSet.equals(selectedItems))
			return;
		
		selectedItems.clear();
		selectedItems.addAll(selectedSet);
		
		if (selectedSet.isEmpty()) {
			showMessage("Selection empty");
		} else if (selectedSet.size()>1) {
			showMultiSelection(selectedSet);
		} else {
			// see what kind of symbol (or wire)
			Selectable sel = (Selectable) selectedSet.iterator().next();
			if (sel instanceof Symbol) {
				showSymbolPane((Symbol) sel);
			} else if (sel instanceof WireConnection) {
				// wires have no properties to show
				showMessage("Wire selected: no properties");
			} else if (sel instanceof DesignerSymbol) {
				showDesignerPane((DesignerSymbol)sel);
			} else {
				showMessage("Unknown selectable type: "+sel.getClass().getName());
			}
		}
	}


	private void showSymbolPane(Symbol symbol) {
		activePane = ActivePane.symbol;
		symbolPane.setTarget(symbol);
		showPane(symbolPane.getNode());
	}

	private void showDesignerPane(DesignerSymbol symbol) {
		activePane = ActivePane.designer;
		if (symbol instanceof DesignerTemplateSymbol) {
			DesignerTemplateSymbol templ = (DesignerTemplateSymbol)symbol;
			designerPane.setTarget(templ.getTemplate());
		} else
			designerPane.setTarget(symbol.getView());
		showPane(designerPane.getNode());
	}

	/**
	 * Several items always go to the designer pane; only the designer symbols among them add their
	 * views, so a mix with schematic symbols or wires edits just the designer views.
	 */
	private void showMultiSelection(Set<Selectable> selectedSet) {
		activePane = ActivePane.designer;

		Set<vstobjbase> vstobjs = new HashSet<vstobjbase>();
		
		for (Selectable sel : selectedSet) {
			if (sel instanceof DesignerSymbol)
				vstobjs.add(((DesignerSymbol)sel).getView());
		}
		
		designerPane.setViews(vstobjs);
		showPane(designerPane.getNode());
	}

	/**
	 * Queued through showPane like the other panes, so the pane asked for last is the one shown.
	 */
	private void showMessage(String message) {
		if (activePane != ActivePane.label) {
			showPane(messagePane.getNode());
		}
		activePane = ActivePane.label;
		messagePane.setMessage(message);
	}

	/**
	 * Next free row of the grid being filled, shared by addHeading and addProperty across all
	 * grids.
	 */
	private static int gridRow = 0;
	public static void addHeading(GridPane grid, String text) {
		Label label = new Label();
		label.setText(text);
		label.setFont(Font.font(label.getFont().getFamily(), FontWeight.BOLD, label.getFont().getSize()));
		// The heading spans both columns, label and editor.
		grid.add(label, 0, gridRow, 2, 1);
		gridRow++;
	}

	public static void addProperty(ViewWithSelection actionClient, Object target, GridPane grid, String title, StringProperty prop,  String[] values, boolean editable) {
		PropertyEditorFactory factory = PropertyEditorManager.createFactory(target, prop, values);
		// No editor for this property, so no row is added and the row counter stays put.
		if (factory == null)
			return;
		
		Label label = new Label();
		String theString = title;
		label.setText(Util.capitalize(theString));
		label.setTooltip(new Tooltip(title));

		Node editor = factory.createEditor(actionClient, target, grid, title, prop, values, editable);
		label.setMinHeight(25);
		
		grid.add(label, 0, gridRow);
		grid.add(editor, 1, gridRow);
		
		gridRow++;
	}

	public static void reset() {
		gridRow = 0;
	}
}
