/*
 * Implements the Viewport drawing calls on an AWT BufferedImage kept in the context's java_Image,
 * painting immediately on the caller's thread. init must run first so the casts to BufferedImage
 * succeed. Standalone images follow makeImage, then edits to their int data, then commitImage,
 * then drawImage. commit copies the finished canvas pixels back into the context's w, h and data
 * fields. Packed ARGB ints are split into channels by makeColor, and named palettes map onto the
 * static PALETTES table.
 */
package dsp.gui.schematic.symbol;

import dsp.graph.Viewport;
import dsp.runtime.color;
import dsp.runtime.gcontext;
import dsp.runtime.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class SpektarAwtViewportImpl implements Viewport {

    // ARGB palettes: Violet, Sky, Rosy, Leafy, Fire, Gray
    private static int[][] PALETTES = new int[][] {
            new int[] {-3851, -1644806, -2572328, -2252579, -2461482, -6737204, -7077677, -65281},
            new int[] {-983041, -5185306, -10510688, -16728065, -14774017, -5192482, -8689426, -5383962},
            new int[] {-6943, -2396013, -18751, -16181, -32944, -1468806, -60269, -3730043},
            new int[] {-655366, -10039894, -5374161, -8388864, -6751336, -6632142, -13726889, -16713062},
            new int[] {-13431296, -10085376, -6739712, -3393792, -43008, -28160, -20736, -13056},
            new int[] {-2302756, -2894893, -8943463, -9868951, -13676721, -9404272, -15724528, -16777216}
    };

    @Override
    public void init(gcontext context) {
        // An existing BufferedImage is kept, so calling init again does not clear what was drawn.
        if(context.java_Image instanceof BufferedImage)
            return;
        int imageWidth = context.w;
        int imageHeight = context.h;
        BufferedImage imageInstance = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        context.java_Image = imageInstance;
    }

    /**
     * The new image starts fully transparent, and its data array is a copy read back from the
     * BufferedImage, not a live view of its pixels.
     */
    public image makeImage(gcontext context, int sizeX, int sizeY) {
        BufferedImage imageInstance = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_INT_ARGB);
        image spektarImageInstance = new image();
        wrapBufferedImage(spektarImageInstance, imageInstance,null);
        return spektarImageInstance;
    }

    public void commitImage(gcontext context, image imageInstance) {
        BufferedImage delegateImageInstance = (BufferedImage) imageInstance.java_Image;
        // Edits to data reach the BufferedImage only here, row by row with stride w; until then
        // drawImage would show the old pixels.
        delegateImageInstance.setRGB(0, 0, imageInstance.w, imageInstance.h, imageInstance.data,0, imageInstance.w);
    }

    public void drawRect(gcontext context, float x1, float y1, float sizeX, float sizeY, int color) {
        // Each draw call takes a fresh Graphics from the image, so color, stroke and font set here
        // never carry over into the next call.
        Graphics g = ((BufferedImage) context.java_Image).getGraphics();
        color col = makeColor(color);
        java.awt.Color awtColor = new java.awt.Color(col.r, col.g, col.b, col.a);
        g.setColor(awtColor);
        // Float coordinates are truncated by the int casts, so 2.9 becomes 2.
        g.drawRect((int) x1, (int) y1, (int) sizeX, (int) sizeY);
    }

    public void fillRect(gcontext context, float x1, float y1, float sizeX, float sizeY, int color) {
        Graphics g = ((BufferedImage) context.java_Image).getGraphics();
        color col = makeColor(color);
        java.awt.Color awtColor = new java.awt.Color(col.r, col.g, col.b, col.a);
        g.setColor(awtColor);
        g.fillRect((int) x1, (int) y1, (int) sizeX, (int) sizeY);
    }

    public void drawRoundRect(gcontext context, float x1, float y1, float sizeX, float sizeY, float arcRadius, int color) {
        Graphics g = ((BufferedImage) context.java_Image).getGraphics();
        color col = makeColor(color);
        java.awt.Color awtColor = new java.awt.Color(col.r, col.g, col.b, col.a);
        g.setColor(awtColor);
        // arcRadius is passed as both the horizontal and vertical arc size of the corners.
        g.drawRoundRect((int) x1, (int) y1, (int) sizeX, (int) sizeY, (int) arcRadius, (int) arcRadius);
    }

    public void fillRoundRect(gcontext context, float x1, float y1, float sizeX, float sizeY, float arcRadius, int color) {
        Graphics g = ((BufferedImage) context.java_Image).getGraphics();
        color col = makeColor(color);
        java.awt.Color awtColor = new java.awt.Color(col.r, col.g, col.b, col.a);
        g.setColor(awtColor);
        g.fillRoundRect((int) x1, (int) y1, (int) sizeX, (int) sizeY, (int) arcRadius, (int) arcRadius);
    }

    public void drawLine(gcontext context, float x1, float y1, float x2, float y2, float lineWidthPx, int color) {
        Graphics2D g = (Graphics2D) ((BufferedImage) context.java_Image).getGraphics();
        color col = makeColor(color);
        java.awt.Color awtColor = new java.awt.Color(col.r, col.g, col.b, col.a);
        g.setColor(awtColor);
        // The stroke width applies because the image's Graphics is a Graphics2D; plain drawRect
        // and drawRoundRect keep the default one-pixel stroke.
        g.setStroke(new BasicStroke(lineWidthPx));
        g.drawLine((int) x1, (int) y1, (int) x2, (int) y2);
    }

    public void drawText(gcontext context, float x1, float y1, String text, float fontSize, int color) {
        Graphics g = ((BufferedImage) context.java_Image).getGraphics();
        color col = makeColor(color);
        java.awt.Color awtColor = new java.awt.Color(col.r, col.g, col.b, col.a);
        g.setColor(awtColor);
        g.setFont(g.getFont().deriveFont(fontSize));
        // AWT places y at the text baseline, not at the top of the glyphs.
        g.drawString(text, (int) x1, (int) y1);
    }

    /**
     * Measures with the same derived font that drawText would use, so widths match what drawText
     * draws; the color argument does not affect the result.
     */
    public int textWidth(gcontext context, String text, float fontSize, int color) {
        Graphics g = ((BufferedImage) context.java_Image).getGraphics();
        g.setFont(g.getFont().deriveFont(fontSize));
        FontMetrics fm2 = g.getFontMetrics();
        return fm2.stringWidth(text);
    }

    public void drawImage(gcontext context, float x1, float y1, image image) {
        Graphics graphicsInstance = ((BufferedImage) context.java_Image).getGraphics();
        // No image observer is needed because a BufferedImage is fully loaded and draws at once.
        graphicsInstance.drawImage((BufferedImage) image.java_Image, (int) x1, (int) y1,null);
    }

    @Override
    public void commit(gcontext context) {
        image imageWrapper = new image();
        wrapBufferedImage(imageWrapper, (BufferedImage) context.java_Image,null);
        context.w = imageWrapper.w;
        context.h = imageWrapper.h;
        context.data = imageWrapper.data;
    }

    /**
     * Each channel is the masked byte of the packed ARGB int; for example 0x80FF0000 gives a=128,
     * r=255, g=0, b=0.
     */
    public color makeColor(int packedColor) {
        color colorInstance = new color();
        colorInstance.a = (0xFF) & (packedColor >> 24);
        colorInstance.r = (0xFF) & (packedColor >> 16);
        colorInstance.g = (0xFF) & (packedColor >> 8);
        colorInstance.b = (0xFF) & packedColor;
        return colorInstance;
    }


    /**
     * Names match case-insensitively; any other name, including null, falls back to the first
     * palette. paletteIndex must be 0 to 7 or the array lookup throws.
     */
    public color makeColorPalS(gcontext context, String paletteName, int paletteIndex) {
        if("Violet".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 0, paletteIndex);
        if("Sky".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 1, paletteIndex);
        if("Rosy".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 2, paletteIndex);
        if("Leafy".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 3, paletteIndex);
        if("Fire".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 4, paletteIndex);
        if("Gray".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 5, paletteIndex);
        return makeColorPal(context, 0, paletteIndex);
    }

    /**
     * paletteNameIndex must be 0 to 5 and paletteIndex 0 to 7; values outside these ranges throw
     * ArrayIndexOutOfBoundsException.
     */
    public color makeColorPal(gcontext context, int paletteNameIndex, int paletteIndex) {
        return makeColor(PALETTES[paletteNameIndex][paletteIndex]);
    }

    /**
     * Uses the same name matching and fallback as makeColorPalS, but returns the packed int that
     * color.get() produces.
     */
    public int makeColorPalSInt(gcontext context, String paletteName, int paletteIndex) {
        if("Violet".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 0, paletteIndex).get();
        if("Sky".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 1, paletteIndex).get();
        if("Rosy".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 2, paletteIndex).get();
        if("Leafy".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 3, paletteIndex).get();
        if("Fire".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 4, paletteIndex).get();
        if("Gray".equalsIgnoreCase(paletteName))
            return makeColorPal(context, 5, paletteIndex).get();
        return makeColorPal(context, 0, paletteIndex).get();
    }

    public int makeColorPalInt(gcontext context, int paletteNameIndex, int paletteIndex) {
        return makeColor(PALETTES[paletteNameIndex][paletteIndex]).get();
    }

    public int makeColorInt(color color) {
        return color.get();
    }

    /**
     * getRGB returns a new array in default ARGB form, with row stride equal to the width, so
     * later writes to data need commitImage to take effect.
     */
    private static image wrapBufferedImage(image imageInstance, BufferedImage bufferedImageInstance, String fName)
    {
        imageInstance.java_Image = bufferedImageInstance;
        imageInstance.w = bufferedImageInstance.getWidth();
        imageInstance.h = bufferedImageInstance.getHeight();
        int[] rgbData = bufferedImageInstance.getRGB(0, 0, imageInstance.w, imageInstance.h, null,0, imageInstance.w);
        imageInstance.data = rgbData;
        imageInstance.fnameSource = fName;
        return imageInstance;
    }

    /**
     * The gradient runs from (x1, y1) to (x2, y2) in image pixels and keeps the end colors beyond
     * those points. The rectangle is filled after truncating its coordinates to ints.
     */
    public void gradientFillRoundRect(gcontext context, float x, float y, float w, float h, float r, float x1, float y1, int color1, float x2, float y2, int color2) {
        Graphics2D g = (Graphics2D) ((BufferedImage) context.java_Image).getGraphics();
        color col1 = makeColor(color1);
        color col2 = makeColor(color2);
        java.awt.Color awtColor1 = new java.awt.Color(col1.r, col1.g, col1.b, col1.a);
        java.awt.Color awtColor2 = new java.awt.Color(col2.r, col2.g, col2.b, col2.a);
        GradientPaint gradient = new GradientPaint(x1,y1,awtColor1, x2,y2,awtColor2);
        g.setPaint(gradient);
        g.fillRoundRect((int) x, (int) y, (int) w, (int) h, (int) r, (int) r);
    }

}
