/*
 * Holds an image's ARGB pixels, its size, its source file name and the viewport's host objects,
 * with no behaviour of its own.
 */
package dsp.runtime;

/**
 * An image drawn by component scripts: ARGB pixels row by row, with the host objects of the
 * viewport implementation that shows it.
 */
public class image {

	public int[] data;

	public int w, h;

	/** File the image was loaded from, if any. */
	public String fnameSource;

	public Object java_Host;

	public Object java_Image;

	public image() {
	}
}
