package dsp.gui.app;

import dsp.runner.Runner;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;

class DspAppController$26
    implements EventHandler<ActionEvent> {

	final MenuItem item;

	DspAppController$26(DspAppController controller, MenuItem item) {
		super();
		this.item = item;
	}

	@Override
	public void handle(ActionEvent event) {
		// The running graph is stopped before loading. The load is deferred with runLater so this
		// handler returns first, after the busy status is set.
		Runner.stop();
		DspAppController.setStatusBusy("Loading");
		Platform.runLater(new DspAppController$26$1(this));
	}
}
