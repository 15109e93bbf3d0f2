/*
 * Keeps the last percent and passes updates and completion to listeners synchronously; the
 * copy-on-write list lets listeners be added or removed while a notification loop runs.
 */
package dsp.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Progress of a long task in percent (0..100) with a message, passed on to its listeners on the
 * calling thread.
 */
public class Progress {

	public interface Listener {
		void update(int percent, String msg);

		void complete(String msg);
	}

	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private int percent = 0;

	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	public void update(int percent, String msg) {
		this.percent = percent;
		for (Listener l : listeners) {
			l.update(percent, msg);
		}
	}

	/** Advances by delta percent, at most up to 100. */
	public void increment(int delta, String msg) {
		// At 95, increment(10) reports 100, not 105; only the upper bound is clamped.
		update(Math.min(100, percent + delta), msg);
	}

	public void complete(String msg) {
		percent = 100;
		for (Listener l : listeners) {
			l.complete(msg);
		}
	}
}
