/*
 * Mutable colour whose channels are masked to eight bits each when packed.
 */
package dsp.runtime;

/**
 * A colour with 0..255 channels.
 */
public class color {

	public int a, r, g, b;

	public color() {
	}

	/** The colour packed as ARGB. */
	public int get() {
		return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}
}
