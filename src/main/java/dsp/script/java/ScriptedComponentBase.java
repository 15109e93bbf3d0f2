/*
 * Gives generated script components their runtime calls. Memory helpers return fresh Java arrays,
 * and the frees do nothing. Attribute readers parse the component's string attributes. Tempo and
 * resource calls go through the DspContext in ctx, and drawing calls forward to the Viewport held
 * in each gcontext. getTempo and dsp_getresource_audio dereference ctx, so it must be set before
 * they are called.
 */
package dsp.script.java;

import java.util.ArrayList;
import java.util.Arrays;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.Viewport;
import dsp.res.ResourceManager;
import dsp.runtime.buffer;
import dsp.runtime.gcontext;
import dsp.runtime.image;

/**
 * Base of the components generated from scripts (see ScriptedComponent.template). It holds the
 * DSP context and gives the generated code the runtime calls of the script language: memory
 * (#makeX / #makeFree), attributes (#attr:), resources (#resource:), the tempo and the drawing
 * calls (#draw:), which go to the Viewport bound to the graphics context.
 */
public abstract class ScriptedComponentBase extends Component {

	/**
	 * The context of the last init.
	 */
	protected DspContext ctx;

	protected ScriptedComponentBase(String typeName, String assignedName) {
		super(typeName, assignedName);
	}

	@Override
	public boolean isScripted() {
		return true;
	}

	/**
	 * Releases what init allocated, without a context.
	 */
	public void end() {
		end(null);
	}

	public ArrayList<String> makeArrayList(String... names) {
		// Returns a modifiable ArrayList copy, unlike the fixed-size list from Arrays.asList; with
		// no names it is empty.
		return new ArrayList<String>(Arrays.asList(names));
	}

	// memory: Java collects garbage, so the frees only drop nothing

	public float[] makeFloat(int size) {
		// Java zero-fills new arrays, so generated code sees zeros; a negative size throws
		// NegativeArraySizeException.
		return new float[size];
	}

	public double[] makeDouble(int size) {
		return new double[size];
	}

	public int[] makeInt(int size) {
		return new int[size];
	}

	public buffer makeBuffer() {
		// The new buffer is empty: its array is null, and channels, len and sampleRate stay 0
		// until the caller sets them.
		return new buffer();
	}

	public void makeFree(Object o) {
	}

	public void makeFreeBuffer(buffer b) {
	}

	public void makeFreeImage(image i) {
	}

	// attributes

	/**
	 * @return the attribute as an int, 0 when it is not set
	 */
	public int readAttr_int(String name) {
		String v = getAttribute(name);
		// Blank or unset gives 0; parsing as a double accepts "2.7" and truncates it to 2, while
		// non-numeric text throws NumberFormatException.
		if (v == null || v.trim().length() == 0) return 0;
		return (int) Double.parseDouble(v.trim());
	}

	/**
	 * Reads an attribute holding numbers separated by commas or blanks into a one channel buffer;
	 * an attribute that is not set gives an empty buffer.
	 */
	public buffer readAttr_floatArray(String name) {
		String v = getAttribute(name);
		buffer b = new buffer();
		b.channels = 1;
		b.buffer = new float[0];
		if (v != null && v.trim().length() > 0) {
			// Commas and whitespace both separate values, so "1, 2 3" gives the three samples 1, 2
			// and 3; trimming first keeps leading blanks from producing an empty first part.
			String[] parts = v.trim().split("[,\\s]+");
			b.buffer = new float[parts.length];
			for (int i = 0; i < parts.length; i++) b.buffer[i] = Float.parseFloat(parts[i]);
		}
		b.len = b.buffer.length;
		// Without a context the sample rate stays 0; otherwise the context's rate is truncated to
		// an int.
		if (ctx != null) b.sampleRate = (int) ctx.getSampleRate();
		return b;
	}

	// context

	public double getTempo() {
		return ctx.getTempo();
	}

	/**
	 * @return the audio of the resource with the given id, as resolved for the run stage
	 */
	public buffer dsp_getresource_audio(int id) {
		try {
			// The id is looked up with findResource and read through ResourceManager; any failure
			// is rethrown unchecked with the id and type name, so generated code needs no throws
			// clause.
			return ResourceManager.getResourceAudio(ctx.getResourceContext(), findResource(id));
		} catch (Exception e) {
			throw new RuntimeException("Cannot read audio resource " + id + " of " + getTypeName(), e);
		}
	}

	// drawing

	private static Viewport viewport(gcontext context) {
		// drawingObject must hold a Viewport: a null value fails at the call that follows, and any
		// other type fails this cast.
		return (Viewport) context.drawingObject;
	}

	public image makeImage(gcontext context, int w, int h) {
		return viewport(context).makeImage(context, w, h);
	}

	public void commitImage(gcontext context, image img) {
		viewport(context).commitImage(context, img);
	}

	public void drawImage(gcontext context, float x, float y, image img) {
		viewport(context).drawImage(context, x, y, img);
	}

	public int makeColorPalInt(gcontext context, int palette, int index) {
		return viewport(context).makeColorPalInt(context, palette, index);
	}

	public void drawLine(gcontext context, float x1, float y1, float x2, float y2, float width, int argb) {
		viewport(context).drawLine(context, x1, y1, x2, y2, width, argb);
	}

	public void drawRect(gcontext context, float x, float y, float w, float h, int argb) {
		viewport(context).drawRect(context, x, y, w, h, argb);
	}

	public void fillRect(gcontext context, float x, float y, float w, float h, int argb) {
		viewport(context).fillRect(context, x, y, w, h, argb);
	}

	public void fillRoundRect(gcontext context, float x, float y, float w, float h, float arc, int argb) {
		viewport(context).fillRoundRect(context, x, y, w, h, arc, argb);
	}

	public void gradientFillRoundRect(gcontext context, float x, float y, float w, float h, float arc, float x2, float y2, int c1, float x3, float y3, int c2) {
		viewport(context).gradientFillRoundRect(context, x, y, w, h, arc, x2, y2, c1, x3, y3, c2);
	}

	public void drawText(gcontext context, float x, float y, String text, float size, int argb) {
		viewport(context).drawText(context, x, y, text, size, argb);
	}
}
