/*
 * Declares the drawing calls a component's draw code makes on a viewport. These cover colour
 * conversion between packed ARGB ints, palette entries and color objects; off-screen images; and
 * drawing of rectangles, lines, images and text. Every call except makeColor and makeColorInt
 * takes the gcontext that carries the host objects.
 */
package dsp.graph;

import dsp.runtime.color;
import dsp.runtime.gcontext;
import dsp.runtime.image;

/**
 * Drawing API of a component viewport. The draw code of a component calls it through the
 * drawingObject of its gcontext; colours are packed ARGB ints.
 */
public interface Viewport {

	/** Prepares the host objects of the context; does nothing when already done. */
	void init(gcontext context);

	/** Makes what was drawn visible. */
	void commit(gcontext context);

	color makeColor(int packedColor);

	/**
	 * Selects the palette by an index into a name list; the S variants take the palette name
	 * directly, and the Int variants return a packed int instead of a color.
	 */
	color makeColorPal(gcontext context, int paletteNameIndex, int paletteIndex);

	color makeColorPalS(gcontext context, String paletteName, int paletteIndex);

	int makeColorPalInt(gcontext context, int paletteNameIndex, int paletteIndex);

	int makeColorPalSInt(gcontext context, String paletteName, int paletteIndex);

	int makeColorInt(color color);

	image makeImage(gcontext context, int sizeX, int sizeY);

	void commitImage(gcontext context, image imageInstance);

	/**
	 * Rectangles are given by a corner and a size, not by two corners.
	 */
	void drawRect(gcontext context, float x1, float y1, float sizeX, float sizeY, int color);

	void fillRect(gcontext context, float x1, float y1, float sizeX, float sizeY, int color);

	void drawRoundRect(gcontext context, float x1, float y1, float sizeX, float sizeY, float arcRadius, int color);

	void fillRoundRect(gcontext context, float x1, float y1, float sizeX, float sizeY, float arcRadius, int color);

	void gradientFillRoundRect(gcontext context, float x1, float y1, float sizeX, float sizeY, float arcRadius,
			float x2, float y2, int color1, float x3, float y3, int color2);

	void drawLine(gcontext context, float x1, float y1, float x2, float y2, float lineWidthPx, int color);

	/**
	 * Returns a width as an int, for laying out text before drawing it.
	 */
	int textWidth(gcontext context, String text, float fontSize, int color);

	void drawImage(gcontext context, float x1, float y1, image image);

	void drawText(gcontext context, float x1, float y1, String text, float fontSize, int color);
}
