/*
 * Debounces tasks: schedule stores the newest task and cancels any earlier delay timer. When the
 * delay ends, or at once for 0, post queues a single runPending, and runPending runs whatever task
 * is pending at that moment.
 */
package dsp.gui.util;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

/**
 * Debounce: of the tasks handed in before it runs, only the last one runs, once, on the FX thread
 * (on the timer thread when no FX toolkit is running). A delay restarts with each new task.
 */
public class RunOnce {

	/**
	 * One daemon timer thread shared by all instances, so it never keeps the JVM alive.
	 */
	private static final Timer timer = new Timer("RunOnce", true);

	private Runnable pending = null;
	private TimerTask delayTask = null;
	private boolean posted = false;

	public synchronized void schedule(long delayMs, Runnable task) {
		pending = task;
		if (delayTask != null) {
			delayTask.cancel();
			delayTask = null;
		}
		if (delayMs <= 0) {
			post();
			return;
		}
		delayTask = new TimerTask() {
			@Override
			public void run() {
				post();
			}
		};
		timer.schedule(delayTask, delayMs);
	}

	public void schedule(Runnable task) {
		schedule(0, task);
	}

	public void submit(Runnable task) {
		schedule(0, task);
	}

	private synchronized void post() {
		// While a runPending is already queued, further posts add nothing; the queued run picks up
		// the newest task.
		if (posted) {
			return;
		}
		posted = true;
		try {
			// Platform.runLater throws IllegalStateException when the toolkit is not started; the
			// task then runs on the calling thread.
			Platform.runLater(this::runPending);
		} catch (IllegalStateException e) {
			// no FX toolkit
			runPending();
		}
	}

	private void runPending() {
		Runnable task;
		// Taken and reset under the lock but run outside it, so the task may call schedule again.
		synchronized (this) {
			task = pending;
			pending = null;
			posted = false;
		}
		if (task != null) {
			task.run();
		}
	}
}
