/*
 * Holds interleaved audio samples with their channel count, total sample count and sample rate.
 */
package dsp.runtime;

/**
 * Audio data at run time: interleaved samples of all channels.
 */
public class buffer {

	/** Interleaved samples, len of them. */
	public float[] buffer;

	public int channels;

	/** Number of samples of all channels together. */
	public int len;

	public int sampleRate;

	public buffer() {
	}

	/**
	 * Size of the buffer as a .raw file: three ints (rate, channels, length) and one int per
	 * sample.
	 */
	public int getLenInBytes() {
		// For len 1000 this gives 12 + 4000 = 4012 bytes.
		return 12 + 4 * len;
	}
}
