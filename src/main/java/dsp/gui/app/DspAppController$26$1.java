package dsp.gui.app;

import java.io.File;

class DspAppController$26$1 implements Runnable {

	private DspAppController$26 handler;
	
	DspAppController$26$1(DspAppController$26 outer) {
		this.handler = outer;
	}

	@Override
	public void run() {
		File f = new File(handler.item.getText());
		// If the file named by the menu item no longer exists, the busy status is cleared instead.
		if (f.exists()) {
			DspAppController.appController.load(f.getAbsoluteFile());
		} else {
			DspAppController.setStatusReady();
		}
	}
}
