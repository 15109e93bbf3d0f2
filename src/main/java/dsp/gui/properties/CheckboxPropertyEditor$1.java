package dsp.gui.properties;

import dsp.util.Util;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;

/**
 * Keeps the string property and the checkbox label in step with the checkbox state.
 */
class CheckboxPropertyEditor$1 implements ChangeListener<Boolean> {
	private StringProperty property;
        private CheckBox box;
	CheckboxPropertyEditor$1(final CheckboxPropertyEditor editor, StringProperty fileName, CheckBox checkBox) {
		this.property = fileName;
                this.box = checkBox;
	}
	
	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		Boolean val1 = (Boolean) oldValue;
		Boolean val2 = (Boolean) newValue;
		// Acts only when the value really changed; a null new value is ignored.
		if (!Util.compare(val1, val2)) {
			if (val2 != null) {
				// The property holds "true" or "false", and the label shows it in parentheses,
				// e.g. "(true)".
				property.setValue(val2.toString());
                                box.setText("(" + property.getValue() + ")");
			}
		}
	}
}
