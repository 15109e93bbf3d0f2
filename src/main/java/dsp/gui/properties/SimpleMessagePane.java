/*
 * Implements PaneDisplay with a Label inside a StackPane: setMessage replaces the text, and
 * getNode always returns the same pane across messages.
 */
package dsp.gui.properties;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Shows one line of text, such as "Selection empty".
 */
public class SimpleMessagePane implements PaneDisplay {

	private Label label = new Label();
	private StackPane pane = new StackPane(label);

	public SimpleMessagePane() {
		// Four pixels of padding on every side keep the text off the pane's edges.
		pane.setPadding(new Insets(4));
	}

	@Override
	public final void setMessage(String message) {
		label.setText(message);
	}

	@Override
	public final Node getNode() {
		return pane;
	}
}
