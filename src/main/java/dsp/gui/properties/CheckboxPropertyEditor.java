package dsp.gui.properties;

import dsp.gui.framework.ViewWithSelection;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;

/**
 * A check box for a "true"/"false" property, labelled with the value in parentheses.
 */
public class CheckboxPropertyEditor implements PropertyEditorFactory {

	@Override
	public Node createEditor(ViewWithSelection client, Object target, GridPane grid, String name, StringProperty prop, String[] values, boolean editable) {
		CheckBox checkBox = new CheckBox("(" + prop.getValue() + ")");
		checkBox.setSelected("true".equals(prop.getValue()));
		checkBox.setDisable(!editable);
		checkBox.selectedProperty().addListener(new CheckboxPropertyEditor$1(this, prop, checkBox));
		prop.addListener((ov, oldValue, newValue) -> {
			checkBox.setSelected("true".equals(newValue));
			checkBox.setText("(" + newValue + ")");
		});
		return checkBox;
	}
}
