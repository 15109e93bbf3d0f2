package dsp.gui.app;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Shows the latest version in the dialog's info label once UpdateCheck has it; the check sets it
 * off the FX thread.
 */
class NewController$4 implements ChangeListener<String> {

	final NewController owner;

	NewController$4(NewController owner) {
		this.owner = owner;
	}

	@Override
	public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		Platform.runLater(new NewController$4$1(this, NewController.buildInfoText(newValue)));
	}
}
