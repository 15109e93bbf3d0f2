/*
 * Carries one viewport's size, redraw mode, owning component and drawing object; scripted
 * components cast the drawing object to a Viewport whenever they draw.
 */
package dsp.runtime;

import dsp.graph.Component;

/**
 * Graphics context of a component viewport: its size, the component drawing into it, the
 * drawing object (a dsp.graph.Viewport) its draw code calls, and the host objects of that
 * implementation.
 */
public class gcontext {

	public enum mode { autoredraw, lazyredraw }

	public int w, h;

	/**
	 * Starts in autoredraw until a caller changes it.
	 */
	public mode redraw = mode.autoredraw;

	/** Tag of the designer view showing this viewport. */
	public String viewTag;

	public Component parent;

	/** The dsp.graph.Viewport that does the drawing. */
	public Object drawingObject;

	public Object java_Host;

	public Object java_Image;

	/** Pixels (ARGB) of the last commit. */
	public int[] data;

	public gcontext() {
	}

	public gcontext(int w, int h) {
		this.w = w;
		this.h = h;
	}
}
