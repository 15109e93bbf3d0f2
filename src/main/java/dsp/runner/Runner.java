/*
 * Owns the single audio engine. startEngine prepares the resource context, opens a 16-bit stereo
 * little-endian line and initializes the graph. A daemon audio thread then runs play, which
 * executes the graph once per frame and writes each filled buffer to the line until running turns
 * false. stopEngine clears running and joins that thread, whose finally block closes the line and
 * ends the graph. Start and stop are synchronized on the instance, and running, sampleTime and
 * line are volatile because other threads read them.
 */
package dsp.runner;

import dsp.DspContext;
import dsp.DspContextListener;
import dsp.graph.Graph;
import dsp.graph.OutputPort;
import dsp.model.SchematicModel;
import dsp.res.ResourceContext;
import dsp.res.ResourceManager;
import dsp.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The one DspContext of the running program. It runs the graph of the schematic model in real
 * time on an audio thread: sample by sample the graph executes, and its graph outputs (in order:
 * left, right; a single output plays on both) go to the Java Sound output line. Control changes
 * made while it runs take effect on the next sample.
 */
public class Runner implements DspContext {

	private static Runner instance;

	/**
	 * Used for the line format and reported to components; nothing in this class changes it.
	 */
	private double sampleRate = 44100;
	// frames computed between two writes to the line
	private int bufferSize = 512;
	/**
	 * Only stored and reported; the engine itself does not use it.
	 */
	private double tempo = 120;

	private SchematicModel model;
	private ResourceContext resourceContext;
	private String projectFolder;
	private final List<DspContextListener> listeners = new CopyOnWriteArrayList<DspContextListener>();

	private volatile boolean running = false;
	private volatile long sampleTime = 0;
	/**
	 * stopEngine clears this field, and getSamplePosition reads it without locking, so that method
	 * copies it first.
	 */
	private volatile SourceDataLine line;
	private Thread audioThread;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized Runner getInstance() {
		if (instance == null) {
			instance = new Runner();
		}
		return instance;
	}

	public static boolean isRunning() {
		return getInstance().running;
	}

	/**
	 * Starts running the model's graph through the audio output. Nothing happens without a
	 * model; a start that fails is logged.
	 */
	public static void start() {
		getInstance().startEngine();
	}

	/**
	 * Stops the audio thread and waits for it to end; does nothing when nothing runs.
	 */
	public static void stop() {
		getInstance().stopEngine();
	}

	/**
	 * Stops and forgets the model.
	 */
	public static void clear() {
		Runner r = getInstance();
		r.stopEngine();
		// The engine is stopped first, so the audio thread finishes with the old graph before the
		// model is dropped.
		r.model = null;
	}

	private synchronized void startEngine() {
		if (running) {
			return;
		}
		if (model == null) {
			Logger.logToGuiWarn("Nothing to run.");
			return;
		}
		Graph graph = model.getGraph();
		// The output list is copied at start, so outputs defined later take effect only on the
		// next start.
		List<OutputPort> outputs = new ArrayList<OutputPort>(graph.getDefinedGraphOutputs());
		// Signed 16-bit samples on 2 channels, little-endian, give 4 bytes per frame, matching
		// putSample's byte order.
		AudioFormat format = new AudioFormat((float) sampleRate, 16, 2, true, false);
		try {
			if (resourceContext == null) {
				// ResourceManager is asked only when no context was set, so a context given
				// through setResourceContext is kept.
				resourceContext = ResourceManager.getContext();
			}
			resourceContext.setCurrentStage(ResourceContext.ExecutionStage.Run);
			line = AudioSystem.getSourceDataLine(format);
			// The line's buffer holds four compute buffers; for example, 4*512*4 gives 8192 bytes.
			line.open(format, 4 * bufferSize * format.getFrameSize());
			sampleTime = 0;
			for (DspContextListener l : listeners) {
				// Listeners are told before graph.init, so they see the new context first.
				l.contextChange(this);
			}
			graph.init(this);
		} catch (Exception e) {
			// On failure the line is closed and running stays false, so a later start can try
			// again.
			if (line != null) {
				line.close();
				line = null;
			}
			Logger.logToGuiWarn(e, "Unable to start the audio output");
			return;
		}
		running = true;
		// The thread keeps its own reference because stopEngine sets the field to null.
		SourceDataLine out = line;
		audioThread = new Thread(() -> play(graph, outputs, out), "Runner");
		audioThread.setDaemon(true);
		audioThread.setPriority(Thread.MAX_PRIORITY);
		audioThread.start();
	}

	/**
	 * The audio thread: executes the graph one buffer at a time and writes its outputs to the line
	 * as 16-bit stereo.
	 */
	private void play(Graph graph, List<OutputPort> outputs, SourceDataLine out) {
		// Each frame takes two channels of two bytes, so 512 frames fill 2048 bytes.
		byte[] bytes = new byte[bufferSize * 4];
		try {
			out.start();
			while (running) {
				int b = 0;
				for (int i = 0; i < bufferSize; i++) {
					graph.execute();
					// With no graph outputs, both channels are silent.
					float left = outputs.size() > 0 ? outputs.get(0).getValue() : 0;
					float right = outputs.size() > 1 ? outputs.get(1).getValue() : left;
					b = putSample(bytes, b, left);
					b = putSample(bytes, b, right);
					sampleTime++;
				}
				// write blocks while the line's buffer is full, which paces the loop to the sample
				// rate.
				out.write(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			// An exception ends playback; a later stop still joins the finished thread.
			running = false;
			Logger.logToGuiWarn(e, "Audio stopped");
		} finally {
			out.stop();
			out.flush();
			out.close();
			// graph.end runs on the audio thread after the line closes, whether the loop ended
			// through stop or through an error.
			graph.end(this);
		}
	}

	private static int putSample(byte[] bytes, int pos, float value) {
		// The value is clamped to -1..1 and then scaled; for example, 0.5 gives 16383, which is
		// written low byte first.
		int s = (int) (Math.max(-1f, Math.min(1f, value)) * 32767);
		bytes[pos] = (byte) s;
		bytes[pos + 1] = (byte) (s >> 8);
		return pos + 2;
	}

	private synchronized void stopEngine() {
		// Clearing running lets play leave its loop once the buffer it is writing is done.
		running = false;
		if (audioThread != null) {
			try {
				// Waits until play has closed the line and ended the graph, so a following start
				// never overlaps the old thread.
				audioThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			audioThread = null;
		}
		line = null;
	}

	public void setModel(SchematicModel model) {
		this.model = model;
	}

	/**
	 * The folder of the current project; file choosers start there.
	 */
	public void setProjectFolder(String projectFolder) {
		this.projectFolder = projectFolder;
	}

	@Override
	public ResourceContext getResourceContext() {
		return resourceContext;
	}

	public void setResourceContext(ResourceContext resourceContext) {
		this.resourceContext = resourceContext;
	}

	@Override
	public double getSampleRate() {
		return sampleRate;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Samples computed since the start.
	 */
	@Override
	public long getSampleTime() {
		return sampleTime;
	}

	/**
	 * Samples the audio output has played since the start.
	 */
	@Override
	public long getSamplePosition() {
		// Returns 0 before the first start and after stop.
		SourceDataLine l = line;
		return l != null ? l.getLongFramePosition() : 0;
	}

	@Override
	public int getNumberOfInputChannels() {
		// Only output is used; no input line is opened.
		return 0;
	}

	@Override
	public int getNumberOfOutputChannels() {
		return 2;
	}

	@Override
	public void addDspContextListener(DspContextListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeDspContextListener(DspContextListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Shows a file chooser on the JavaFX thread and waits for the choice; null when cancelled.
	 */
	@Override
	public File promptForFile(boolean open, String title, Set<String> validExtensions) {
		FutureTask<File> task = new FutureTask<File>(() -> {
			FileChooser chooser = new FileChooser();
			chooser.setTitle(title);
			if (projectFolder != null && new File(projectFolder).isDirectory()) {
				chooser.setInitialDirectory(new File(projectFolder));
			}
			if (validExtensions != null && !validExtensions.isEmpty()) {
				List<String> patterns = new ArrayList<String>();
				for (String ext : validExtensions) {
					patterns.add("*." + ext);
				}
				// A single filter lists every extension; for example, 'wav' and 'aif' give the
				// description '*.wav, *.aif'.
				chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(String.join(", ", patterns), patterns));
			}
			return open ? chooser.showOpenDialog(null) : chooser.showSaveDialog(null);
		});
		if (Platform.isFxApplicationThread()) {
			// On the JavaFX thread the task runs in place, because waiting on runLater there would
			// block the very thread that must run it.
			task.run();
		} else {
			Platform.runLater(task);
		}
		try {
			// Blocks the caller until the dialog closes, and a cancelled dialog gives null.
			return task.get();
		} catch (Exception e) {
			Logger.logSevere(e, "File selection failed");
			return null;
		}
	}

	@Override
	public double getTempo() {
		return tempo;
	}

	@Override
	public void setTempo(double tempo) {
		this.tempo = tempo;
	}
}
