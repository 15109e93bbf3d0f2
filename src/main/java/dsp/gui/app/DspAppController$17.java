package dsp.gui.app;

import dsp.runner.Runner;
import dsp.util.Logger;

import java.util.TimerTask;

class DspAppController$17 extends TimerTask {

	@Override
	public void run() {
		// Autosave only when there are unsaved changes and nothing is running.
		if (DspAppController.appController.isSaved() || Runner.isRunning()) {
			// do nothing
		} else {
			Logger.logToGui("Autosaving...");
			DspAppController.appController.save();
		}
	}
}
