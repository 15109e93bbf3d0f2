/*
 * Builds a TextField editor with one commit step run both on Enter and on focus loss, plus a
 * property listener that keeps the field showing the latest value.
 */
package dsp.gui.properties;

import dsp.gui.framework.ViewWithSelection;
import dsp.util.Util;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * A text field. The text is applied on Enter or when the field loses the focus, if the client
 * accepts it; otherwise the field shows the property's value again.
 */
public class TextEditPropertyEditor implements PropertyEditorFactory {

	@Override
	public Node createEditor(final ViewWithSelection client, final Object target, GridPane grid, final String name, final StringProperty prop, String[] values, boolean editable) {
		final TextField field = new TextField(prop.get());
		field.setEditable(editable);
		Runnable commit = () -> {
			String text = field.getText();
			// Unchanged text returns early, so leaving a field that was not edited never calls the
			// client.
			if (Util.compare(text, prop.get())) {
				return;
			}
			if (client.isValid(target, name, text)) {
				client.setValue(target, name, text);
			} else {
				field.setText(prop.get());
			}
		};
		field.setOnAction(e -> commit.run());
		// is turns false when the focus leaves, so tabbing away commits just like Enter.
		field.focusedProperty().addListener((ov, was, is) -> {
			if (!is) {
				commit.run();
			}
		});
		// An outside change to the property replaces whatever is typed, even text not yet
		// committed.
		prop.addListener((ov, oldValue, newValue) -> field.setText(newValue));
		return field;
	}
}
