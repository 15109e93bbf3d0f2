/*
 * Writes the PCM it is given into a WAV file, rewriting the 44-byte header after each write.
 * Writes are paced against a clock that runs only between start and stop and never passes the
 * frames written.
 */
package dsp.stubs.sound;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * STAND-IN, not part of the program: a playback line of the stand-in audio device
 * ({@link WavFileMixerProvider}). What is written to it goes into a PCM WAV file named by the
 * system property dsp.sound.out, whose header is kept up to date after every write. Like a device
 * it takes the data in real time once started: a write returns when all but one buffer of what
 * was written has been "played".
 */
public class WavFileSourceDataLine implements SourceDataLine {

	private final WavFileMixer mixer;
	private AudioFormat format;
	private int bufferSize;
	private RandomAccessFile file;

	/** Frames written so far, and the "played" position counted from basePos at startNanos. */
	private long written;
	private long basePos;
	private long startNanos;
	private volatile boolean running;

	WavFileSourceDataLine(WavFileMixer mixer) {
		this.mixer = mixer;
	}

	@Override
	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		if (file != null) {
			return;
		}
		boolean supported = false;
		for (AudioFormat f : WavFileMixer.FORMATS) {
			supported |= format.matches(f);
		}
		if (!supported) {
			throw new IllegalArgumentException("format not supported: " + format);
		}
		String name = System.getProperty(WavFileMixerProvider.OUT_PROPERTY);
		if (name == null) {
			throw new LineUnavailableException("no WAV file set in -D" + WavFileMixerProvider.OUT_PROPERTY);
		}
		this.format = format;
		if (bufferSize == AudioSystem.NOT_SPECIFIED) {
			bufferSize = (int) (format.getSampleRate() / 10) * format.getFrameSize();
		}
		this.bufferSize = bufferSize - bufferSize % format.getFrameSize();
		try {
			file = new RandomAccessFile(name, "rw");
			file.setLength(0);
			written = 0;
			basePos = 0;
			writeHeader();
		} catch (IOException e) {
			file = null;
			LineUnavailableException le = new LineUnavailableException("cannot write " + name);
			le.initCause(e);
			throw le;
		}
	}

	@Override
	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public void open() throws LineUnavailableException {
		open(new AudioFormat(44100, 16, 2, true, false));
	}

	private void writeHeader() throws IOException {
		int frameSize = format.getFrameSize();
		int dataSize = (int) (written * frameSize);
		file.seek(0);
		file.writeBytes("RIFF");
		file.writeInt(Integer.reverseBytes(36 + dataSize));
		file.writeBytes("WAVEfmt ");
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1));
		file.writeShort(Short.reverseBytes((short) format.getChannels()));
		file.writeInt(Integer.reverseBytes((int) format.getSampleRate()));
		file.writeInt(Integer.reverseBytes((int) format.getSampleRate() * frameSize));
		file.writeShort(Short.reverseBytes((short) frameSize));
		file.writeShort(Short.reverseBytes((short) format.getSampleSizeInBits()));
		file.writeBytes("data");
		file.writeInt(Integer.reverseBytes(dataSize));
	}

	@Override
	public int write(byte[] b, int off, int len) {
		int frameSize = format.getFrameSize();
		if (len % frameSize != 0) {
			throw new IllegalArgumentException("not a whole number of frames: " + len);
		}
		synchronized (this) {
			if (file == null) {
				return 0;
			}
			try {
				file.seek(44 + written * frameSize);
				file.write(b, off, len);
				written += len / frameSize;
				writeHeader();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// wait like a device whose buffer is full
		long bufferFrames = bufferSize / frameSize;
		while (running) {
			long ahead = written - bufferFrames - getLongFramePosition();
			if (ahead <= 0) {
				break;
			}
			sleepFrames(ahead);
		}
		return len;
	}

	private void sleepFrames(long frames) {
		try {
			long nanos = (long) (frames * 1e9 / format.getSampleRate());
			Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			running = false;
		}
	}

	@Override
	public synchronized long getLongFramePosition() {
		if (!running) {
			return basePos;
		}
		long now = System.nanoTime();
		long pos = basePos + (long) ((now - startNanos) * format.getSampleRate() / 1e9);
		if (pos >= written) {
			// nothing left to play: the clock waits for the next write
			basePos = written;
			startNanos = now;
			pos = written;
		}
		return pos;
	}

	@Override
	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	@Override
	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / format.getSampleRate());
	}

	@Override
	public synchronized void start() {
		if (!running) {
			startNanos = System.nanoTime();
			running = true;
		}
	}

	@Override
	public synchronized void stop() {
		if (running) {
			basePos = getLongFramePosition();
			running = false;
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return running && getLongFramePosition() < written;
	}

	@Override
	public void drain() {
		while (running && getLongFramePosition() < written) {
			sleepFrames(written - getLongFramePosition());
		}
	}

	@Override
	public synchronized void flush() {
		// what has not been played yet is dropped from the file
		written = getLongFramePosition();
		basePos = written;
		startNanos = System.nanoTime();
		try {
			file.setLength(44 + written * format.getFrameSize());
			writeHeader();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void close() {
		if (file == null) {
			return;
		}
		running = false;
		try {
			writeHeader();
			file.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			file = null;
			mixer.lineClosed(this);
		}
	}

	@Override
	public boolean isOpen() {
		return file != null;
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int available() {
		return (int) (bufferSize - (written - getLongFramePosition()) * format.getFrameSize());
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public Line.Info getLineInfo() {
		return WavFileMixer.SOURCE_INFO;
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

	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}
