/*
 * Checks the order and completion of QueuedRunner. Steps given through addInitial are expected
 * before those of add and enqueue, and an enqueued step is expected on the FX thread. whenDone
 * must still run after a step throws. With setSequential(true) the failing step ends the queue,
 * while by default the following steps still run.
 */
package dsp.gui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs a display (Xvfb) for the FX thread. */
class QueuedRunnerTest {

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	/**
	 * Registers a whenDone callback that logs "done" and opens the latch, starts the runner, and
	 * fails if the latch does not open within 5 seconds. The log is a CopyOnWriteArrayList because
	 * steps write to it from another thread while this thread reads it.
	 */
	private static List<String> run(QueuedRunner r, List<String> log) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		r.whenDone(() -> { log.add("done"); done.countDown(); });
		r.start();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return log;
	}

	@Test
	void stepsRunInOrderOnTheFxThread() throws InterruptedException {
		List<String> log = new CopyOnWriteArrayList<String>();
		QueuedRunner r = new QueuedRunner();
		r.add(() -> log.add("a"));
		r.enqueue(() -> log.add(Platform.isFxApplicationThread() ? "b" : "off-thread"));
		// addInitial is called last, yet its step must run first.
		r.addInitial(() -> log.add("first"));
		assertEquals(List.of("first", "a", "b", "done"), run(r, log));
	}

	@Test
	void whenDoneRunsAfterAFailingStep() throws InterruptedException {
		List<String> log = new CopyOnWriteArrayList<String>();
		QueuedRunner seq = new QueuedRunner();
		seq.setSequential(true);
		seq.add(() -> log.add("a"));
		seq.add(() -> { throw new RuntimeException("step failed"); });
		seq.add(() -> log.add("not run"));
		assertEquals(List.of("a", "done"), run(seq, log));

		log.clear();
		QueuedRunner independent = new QueuedRunner();
		independent.add(() -> { throw new RuntimeException("step failed"); });
		independent.add(() -> log.add("b"));
		assertEquals(List.of("b", "done"), run(independent, log));
	}
}
