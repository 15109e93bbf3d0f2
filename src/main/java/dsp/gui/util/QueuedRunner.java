/*
 * Drains a queue of Runnables on the FX thread, one per Platform.runLater call, with each step
 * posting the next. The done handlers run once, when the queue is empty or when a sequential chain
 * stops on a failure.
 */
package dsp.gui.util;

import dsp.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;

/**
 * Steps run one after another on the FX thread, each on its own pulse, so the window stays live
 * between them. A failing step is logged; in sequential mode (each step needs the one before) it
 * also ends the chain. The whenDone handlers run at the end either way.
 */
public class QueuedRunner {

	private final LinkedList<Runnable> steps = new LinkedList<Runnable>();
	private final List<Runnable> doneHandlers = new ArrayList<Runnable>();
	private boolean sequential = false;

	public void add(Runnable step) {
		steps.add(step);
	}

	public void enqueue(Runnable step) {
		add(step);
	}

	/** Puts the step ahead of those already queued. */
	public void addInitial(Runnable step) {
		steps.addFirst(step);
	}

	public void setSequential(boolean sequential) {
		this.sequential = sequential;
	}

	public void whenDone(Runnable handler) {
		doneHandlers.add(handler);
	}

	public void start() {
		// Only posts the first step; with an empty queue the done handlers run at once on the FX
		// thread.
		Platform.runLater(this::next);
	}

	private void next() {
		// Takes the head, so steps added while the chain runs are still picked up, and addInitial
		// ones go first.
		Runnable step = steps.poll();
		if (step == null) {
			done();
			return;
		}
		try {
			step.run();
		} catch (Exception e) {
			Logger.log(e, "Queued step failed");
			if (sequential) {
				// Drops the remaining steps so that none runs after the failure.
				steps.clear();
				done();
				return;
			}
		}
		// The next step goes on a later runLater so that events are handled in between.
		Platform.runLater(this::next);
	}

	private void done() {
		for (Runnable r : doneHandlers) {
			r.run();
		}
	}
}
