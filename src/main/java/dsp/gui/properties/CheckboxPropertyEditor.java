/*
 * Builds a CheckBox editor that keeps a string property and the box in step both ways: ticking
 * writes "true" or "false" into the property, and a property change ticks the box and relabels it.
 */
package dsp.gui.properties;

import dsp.gui.framework.ViewWithSelection;
import dsp.util.Util;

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
		// Any value other than exactly "true", null included, starts unticked, while the label
		// shows the raw value, e.g. "(null)".
		checkBox.setSelected("true".equals(prop.getValue()));
		checkBox.setDisable(!editable);
		checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			// Acts only when the value really changed; a null new value is ignored.
			if (!Util.compare(oldValue, newValue)) {
				if (newValue != null) {
					// The property holds "true" or "false", and the label shows it in parentheses,
					// e.g. "(true)".
					prop.setValue(newValue.toString());
					checkBox.setText("(" + prop.getValue() + ")");
				}
			}
		});
		// A property write from the box also fires this listener, which sets the selection the box
		// already has, so the box listener is not fired again.
		prop.addListener((ov, oldValue, newValue) -> {
			checkBox.setSelected("true".equals(newValue));
			checkBox.setText("(" + newValue + ")");
		});
		return checkBox;
	}
}
