/*
 * Acts as a playback-only javax.sound.sampled Mixer whose lines are WavFileSourceDataLine objects.
 * getLine records each line, lineClosed drops it, and close closes every recorded line.
 */
package dsp.stubs.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * STAND-IN, not part of the program: the mixer of {@link WavFileMixerProvider}, standing in for
 * the audio device these machines lack. It has only source lines (playback); each one writes to
 * the WAV file named by the system property dsp.sound.out.
 */
public class WavFileMixer implements Mixer {

	static final Mixer.Info INFO = new Mixer.Info("WAV file output", "dsp stubs",
			"Stand-in audio device: writes playback to the file named by -Ddsp.sound.out", "1.0") {
	};

	/** Signed little-endian PCM as a WAV file holds it; rate and channels are free. */
	static final AudioFormat[] FORMATS = {
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
				AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 24, AudioSystem.NOT_SPECIFIED,
				AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 32, AudioSystem.NOT_SPECIFIED,
				AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)
	};

	static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	private final List<Line> sourceLines = new ArrayList<Line>();
	private boolean open;

	@Override
	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCE_INFO };
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return info.matches(SOURCE_INFO) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info) {
		return info.matches(SOURCE_INFO);
	}

	@Override
	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (!isLineSupported(info)) {
			throw new IllegalArgumentException("line not supported: " + info);
		}
		WavFileSourceDataLine line = new WavFileSourceDataLine(this);
		synchronized (sourceLines) {
			sourceLines.add(line);
		}
		return line;
	}

	void lineClosed(Line line) {
		synchronized (sourceLines) {
			sourceLines.remove(line);
		}
	}

	@Override
	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	@Override
	public Line[] getSourceLines() {
		synchronized (sourceLines) {
			return sourceLines.toArray(new Line[0]);
		}
	}

	@Override
	public Line[] getTargetLines() {
		return new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	@Override
	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open() {
		open = true;
	}

	@Override
	public void close() {
		for (Line l : getSourceLines()) {
			l.close();
		}
		open = false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no controls");
	}

	/**
	 * The listener is dropped, so no OPEN or CLOSE LineEvent ever reaches it. The Line contract
	 * differs: it calls update on each registered listener whenever the status changes.
	 */
	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}
