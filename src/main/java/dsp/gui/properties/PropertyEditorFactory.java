/*
 * Makes the control that edits one property row. values is read by choice editors and may be null,
 * and editable decides whether the control accepts input.
 */
package dsp.gui.properties;

import dsp.gui.framework.ViewWithSelection;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;

/**
 * Makes the editor control of one property. A changed value goes back through the client view
 * (check, then apply) for the given target object and property name.
 */
public interface PropertyEditorFactory {

	Node createEditor(ViewWithSelection client, Object target, GridPane grid, String name, StringProperty prop, String[] values, boolean editable);

	/**
	 * create passes the same arguments straight to createEditor.
	 */
	default Node create(ViewWithSelection client, Object target, GridPane grid, String name, StringProperty prop, String[] values, boolean editable) {
		return createEditor(client, target, grid, name, prop, values, editable);
	}
}
