/*
 * Plays a small graph through Runner and checks the sound written to the WAV file named by
 * dsp.sound.out, which setUp points into each test's temporary directory. The tone test saves the
 * graph as a dgml file, restores it into a SchematicModel, plays about 600 ms and estimates the
 * pitch from zero crossings of the left channel. The other tests check start, stop and clear
 * without a model. tearDown calls Runner.clear so the static Runner state does not carry into the
 * next test.
 */
package dsp.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.graph.Graph;
import dsp.graph.XmlGraphCodec;
import dsp.graph.components.Phaseformer;
import dsp.graph.components.Waveformer;
import dsp.model.SchematicModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays through the stand-in sound device of stubs/ (must be on the test class path), which
 * writes to the WAV file named by -Ddsp.sound.out.
 */
class RunnerTest {

	@TempDir
	Path dir;

	File wav;

	@BeforeEach
	void setUp() {
		wav = dir.resolve("out.wav").toFile();
		System.setProperty("dsp.sound.out", wav.getPath());
	}

	@AfterEach
	void tearDown() {
		Runner.clear();
	}

	@Test
	void playsAToneAtTheFrequencyTheControlsAskForFromAGraphFile() throws Exception {
		Graph g = new Graph("tone");
		Phaseformer osc = new Phaseformer("osc");
		Waveformer wave = new Waveformer("wave");
		g.addComponent(osc);
		g.addComponent(wave);
		g.connect(osc.getOutputPort(Phaseformer.OUTPUT_PHASE), wave.getInputPort(Waveformer.INPUT_PHASE));
		osc.setControlValue(Phaseformer.CONTROL_FREQUENCY, 500);
		osc.setControlValue(Phaseformer.CONTROL_OCTAVE, 9); // one octave up: 1000 Hz
		File file = dir.resolve("tone.dgml").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			XmlGraphCodec.save(g, out);
		}
		SchematicModel model = new SchematicModel();
		try (InputStream in = new FileInputStream(file)) {
			model.restoreFromStream(in);
		}

		Runner.getInstance().setModel(model);
		Runner.start();
		assertTrue(Runner.isRunning());
		// Of these 0.6 s, the check below needs only 0.3 s of frames.
		Thread.sleep(600);
		Runner.stop();
		assertFalse(Runner.isRunning());

		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
			assertEquals(2, in.getFormat().getChannels());
			float rate = in.getFormat().getSampleRate();
			byte[] b = in.readAllBytes();
			// Each frame is counted as 4 bytes, that is, two 16-bit samples.
			int frames = b.length / 4;
			assertTrue(frames > rate * 0.3, "frames " + frames);
			int rising = 0;
			short prev = 0;
			for (int i = 0; i < frames; i++) {
				// The sample is little-endian. The low byte is masked to stop sign extension, and
				// the high byte keeps the sign.
				short left = (short) ((b[i * 4] & 0xff) | (b[i * 4 + 1] << 8));
				// Counts one step from negative to non-negative per cycle of the tone.
				if (prev < 0 && left >= 0) rising++;
				prev = left;
			}
			// Crossings per second are rising × rate / frames. At 44100 Hz, 26460 frames (0.6 s)
			// with 600 crossings give 1000 Hz, which must be matched within 10 Hz.
			assertEquals(1000, rising * rate / frames, 10);
		}
	}

	@Test
	void startWithoutModelAndStopWhenIdleDoNoHarm() {
		Runner.stop();
		Runner.start();
		assertFalse(Runner.isRunning());
		Runner.stop();
	}

	@Test
	void clearStopsAndForgetsTheModel() {
		Runner.getInstance().setModel(new SchematicModel());
		Runner.start();
		assertTrue(Runner.isRunning());
		Runner.clear();
		assertFalse(Runner.isRunning());
		// After clear there is no model, so start must not begin running.
		Runner.start();
		assertFalse(Runner.isRunning());
	}
}
