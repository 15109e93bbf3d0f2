/*
 * Builds the property grid of one symbol each time setTarget is called, after setActionClient has
 * supplied the view that edits it. Rows are added through the PropertiesPane helpers with the
 * component as target. Only the assigned name can be editable, and only if the component allows
 * it. When the client is a SchematicView, the rows get an UndoableNames wrapper, whose
 * applyNameChange runs renames through the view's undo manager.
 */
package dsp.gui.properties;

import dsp.graph.Component;
import dsp.gui.actions.schematic.RenameAction;
import dsp.gui.framework.Selection;
import dsp.gui.framework.ViewWithSelection;
import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.Symbol;
import dsp.gui.schematic.SymbolResourceSelector;
import dsp.res.Resource;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

/**
 * Properties of one schematic symbol: its component's type, assigned name (editable, undoable),
 * description, and a file row for each audio or raw-file resource.
 */
public class SymbolPropertiesPane implements PaneDisplay {

	private ViewWithSelection client;
	private GridPane grid = new GridPane();

	@Override
	public final void setActionClient(ViewWithSelection client) {
		this.client = client;
	}

	@Override
	public final void setTarget(Object target) {
		// The target must be a Symbol; anything else throws ClassCastException.
		Symbol symbol = (Symbol) target;
		Component c = symbol.getComponent();
		// A new grid is built for each target, so getNode must be called after setTarget to get
		// the current rows.
		grid = new GridPane();
		grid.setPadding(new Insets(2));
		grid.setHgap(4);
		grid.setVgap(2);
		// First column for labels, 90 to 150 wide and preferring 100; second column for editors,
		// fixed at 150.
		grid.getColumnConstraints().add(new ColumnConstraints(90, 100, 150));
		grid.getColumnConstraints().add(new ColumnConstraints(150));

		// Only a SchematicView is wrapped; any other client, null included, is used as it is, so
		// setActionClient must come first.
		ViewWithSelection editor = client instanceof SchematicView ? new UndoableNames((SchematicView) client) : client;
		PropertiesPane.reset();
		PropertiesPane.addHeading(grid, "Component");
		// Each row gets its own SimpleStringProperty with c as bean and the component's value at
		// this moment; type and description are passed as not editable.
		PropertiesPane.addProperty(editor, c, grid, "type", new SimpleStringProperty(c, "type", c.getTypeName()), null, false);
		PropertiesPane.addProperty(editor, c, grid, "assignedName", new SimpleStringProperty(c, "assignedName", c.getAssignedName()), null, c.isPropertyEditable("assignedName"));
		PropertiesPane.addProperty(editor, c, grid, "description", new SimpleStringProperty(c, "description", c.getDescription()), null, false);
		// A null resource list adds nothing; otherwise each resource adds one file row after the
		// description.
		if (c.getResources() != null) {
			for (Resource r : c.getResources()) {
				SymbolResourceSelector.addResourceRow(symbol, grid, r);
			}
		}
	}

	@Override
	public final Node getNode() {
		return grid;
	}

	/**
	 * Passes the checks to the schematic view and makes each accepted rename an undoable action
	 * of its controller.
	 */
	private static class UndoableNames implements ViewWithSelection {
		private SchematicView view;

		UndoableNames(SchematicView view) {
			this.view = view;
		}

		@Override
		public Selection getSelection() {
			return view.getSelection();
		}

		@Override
		public boolean isValidNameChange(Object target, String property, String value) {
			return view.isValidNameChange(target, property, value);
		}

		@Override
		public void applyNameChange(Object target, String property, String value) {
			// The rename happens inside the RenameAction that the undo manager executes, so Undo
			// can revert it; the property argument is not read.
			view.getController().getUndoManager().execute(new RenameAction(view, (Component) target, value, "Rename"));
		}

		@Override
		public void requestLayout() {
			view.requestLayout();
		}

		@Override
		public void requestFocus() {
			view.requestFocus();
		}
	}
}
