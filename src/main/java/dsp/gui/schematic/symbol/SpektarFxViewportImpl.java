/*
 * Implements the Viewport drawing calls on a JavaFX Canvas kept in the context's java_Host. Every
 * drawing call is queued with Platform.runLater and runs later on the FX application thread, in
 * the order it was submitted. textWidth, init and makeImage run at once on the caller's thread.
 * commit snapshots the canvas into the WritableImage in java_Image. Standalone images go through
 * makeImage, their int data, commitImage onto their own canvas, and then drawImage. Packed ARGB
 * ints are split by makeColor, and named palettes map onto the static PALETTES table.
 */
package dsp.gui.schematic.symbol;

import dsp.graph.Viewport;
import dsp.runtime.color;
import dsp.runtime.gcontext;
import dsp.runtime.image;

import java.util.Arrays;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class SpektarFxViewportImpl implements Viewport {

    // ARGB palettes: Violet, Sky, Rosy, Leafy, Fire, Gray
    private static int[][] PALETTES = new int[][] {
            new int[] {-3851, -1644806, -2572328, -2252579, -2461482, -6737204, -7077677, -65281},
            new int[] {-983041, -5185306, -10510688, -16728065, -14774017, -5192482, -8689426, -5383962},
            new int[] {-6943, -2396013, -18751, -16181, -32944, -1468806, -60269, -3730043},
            new int[] {-655366, -10039894, -5374161, -8388864, -6751336, -6632142, -13726889, -16713062},
            new int[] {-13431296, -10085376, -6739712, -3393792, -43008, -28160, -20736, -13056},
            new int[] {-2302756, -2894893, -8943463, -9868951, -13676721, -9404272, -15724528, -16777216}
    };

    // utility fn
    public color makeColor(int packedColor) {
        // Each channel is the masked byte of the packed ARGB int; for example 0x80FF0000 gives
        // a=128, r=255, g=0, b=0.
        color colorInstance = new color();
        colorInstance.a = (0xFF) & (packedColor >> 24);
        colorInstance.r = (0xFF) & (packedColor >> 16);
        colorInstance.g = (0xFF) & (packedColor >> 8);
        colorInstance.b = (0xFF) & packedColor;
        return colorInstance;
    }


    /**
     * Names match case-insensitively; any other name, including null, falls back to the first
     * palette. paletteIndex must be 0 to 7 or the lookup throws.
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
     * Uses the same matching and fallback as makeColorPalS, but returns the packed int from
     * color.get().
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

    @Override
    public void init(gcontext context ) {
        // A context that already has a canvas is left untouched, so its drawing survives repeated
        // init calls.
        if(context.java_Host != null)
            return;

        context.java_Host = new Canvas(context.w, context.h);
        context.java_Image = new WritableImage(context.w, context.h);
        GraphicsContext g = ((Canvas)context.java_Host).getGraphicsContext2D();
        // The new canvas is painted opaque dark gray (0x1F in each channel) so that undrawn areas
        // are not transparent.
        Color color = new Color(0x1F/255.0, 0x1F/255.0, 0x1F/255.0, 1.0);
        g.setFill(color);
        g.fillRect(0, 0, context.w, context.h);
    }

    public image makeImage(gcontext context, int sizeX, int sizeY) {
        image imageInstance = new image();
        imageInstance.w = sizeX;
        imageInstance.h = sizeY;

//        image is virtualized as a raw memory cluster while having an image instance as a delegate representative

        // raw data (as int array)
        imageInstance.data = new int[sizeX*sizeY];

        // host (as Canvas graphic context instance) and associated image delegate instance
        imageInstance.java_Host = new Canvas(sizeX, sizeY);
        imageInstance.java_Image = new WritableImage(sizeX, sizeY);

        return imageInstance;
    }

    public void commitImage(gcontext context, image imageInstance) {
        if(imageInstance.java_Image == null)
            imageInstance.java_Image = new WritableImage(imageInstance.w, imageInstance.h);
        // The copy runs later on the FX thread, so any writes made to data before the task runs
        // are included. The pixels are written with IntArgb format and stride w, then painted onto
        // the image's own canvas at its origin.
        Platform.runLater(() -> {
            ((WritableImage) imageInstance.java_Image).getPixelWriter().setPixels(
                    0, 0,
                    imageInstance.w, imageInstance.h,
                    PixelFormat.getIntArgbInstance(), imageInstance.data, 0, imageInstance.w);
            ((Canvas) imageInstance.java_Host).getGraphicsContext2D().drawImage((WritableImage) imageInstance.java_Image,
                    0, 0);
        });
    }

    public void drawRect(gcontext context, float x1, float y1, float sizeX, float sizeY, int colorBit) {
        Platform.runLater(() -> {
            GraphicsContext g = ((Canvas) context.java_Host).getGraphicsContext2D();
            color color = makeColor(colorBit);
            g.setStroke(new Color(color.r / 255.0, color.g / 255.0, color.b / 255.0, color.a / 255.0));
            // This only outlines the rectangle, using the current line width of the shared
            // graphics context.
            g.strokeRect(x1, y1, sizeX, sizeY);
        });
    }

    public void fillRect(gcontext context, float x1, float y1, float sizeX, float sizeY, int colorBit) {
        Platform.runLater(() -> {
            GraphicsContext g = ((Canvas) context.java_Host).getGraphicsContext2D();
            color color = makeColor(colorBit);
            g.setStroke(new Color(color.r / 255.0, color.g / 255.0, color.b / 255.0, color.a / 255.0));
            g.setFill(new Color(color.r / 255.0, color.g / 255.0, color.b / 255.0, color.a / 255.0));
            // Only the fill color is used by fillRect; the stroke color set just before it stays
            // in effect for later stroke calls.
            g.fillRect(x1, y1, sizeX, sizeY);
        });
    }

    public void drawRoundRect(gcontext context, float x1, float y1, float sizeX, float sizeY, float arcRadius, int colorBit) {
        Platform.runLater(() -> {
            GraphicsContext g = ((Canvas) context.java_Host).getGraphicsContext2D();
            color color = makeColor(colorBit);
            g.setStroke(new Color(color.r / 255.0, color.g / 255.0, color.b / 255.0, color.a / 255.0));
            g.strokeRoundRect(x1, y1, sizeX, sizeY, arcRadius, arcRadius);
        });
    }

    public void fillRoundRect(gcontext context, float x1, float y1, float sizeX, float sizeY, float arcRadius, int colorBit) {
        Platform.runLater(() -> {
            GraphicsContext g = ((Canvas) context.java_Host).getGraphicsContext2D();
            color color = makeColor(colorBit);
            g.setStroke(new Color(color.r / 255.0, color.g / 255.0, color.b / 255.0, color.a / 255.0));
            g.setFill(new Color(color.r / 255.0, color.g / 255.0, color.b / 255.0, color.a / 255.0));
            g.fillRoundRect(x1, y1, sizeX, sizeY, arcRadius, arcRadius);
        });
    }

    public void gradientFillRoundRect(gcontext context, float x1, float y1, float sizeX, float sizeY, float arcRadius,
                                      float x2, float y2, int color1,
                                      float x3, float y3, int color2) {

        Platform.runLater(() -> {
            GraphicsContext g = ((Canvas) context.java_Host).getGraphicsContext2D();
            color color1Instance = makeColor(color1);
            color color2Instance = makeColor(color2);
            Color jfxColor1 = new Color(color1Instance.r / 255.0, color1Instance.g / 255.0, color1Instance.b / 255.0, color1Instance.a / 255.0);
            Color jfxColor2 = new Color(color2Instance.r / 255.0, color2Instance.g / 255.0, color2Instance.b / 255.0, color2Instance.a / 255.0);
            Stop[] stops = new Stop[] { new Stop(0, jfxColor1), new Stop(1, jfxColor2)};
            // proportional is false, so the gradient endpoints are absolute canvas coordinates.
            // NO_CYCLE extends the end colors past them.
            g.setFill(new LinearGradient(x2,y2,x3,y3,false, CycleMethod.NO_CYCLE, Arrays.asList(stops)));
            // Unlike the other shapes, the rectangle coordinates are truncated to ints before
            // filling.
            g.fillRoundRect((int) x1, (int) y1, (int) sizeX, (int) sizeY, (int) arcRadius, (int) arcRadius);
        });
    }

    public void drawLine(gcontext context, float x1, float y1, float x2, float y2, float lineWidthPx, int colorBit) {
        Platform.runLater(() -> {
            GraphicsContext g = ((Canvas) context.java_Host).getGraphicsContext2D();
            color color = makeColor(colorBit);
            g.setStroke(new Color(color.r / 255.0, color.g / 255.0, color.b / 255.0, color.a / 255.0));
            // getGraphicsContext2D returns the same context on every call, so this line width also
            // applies to later strokeRect and strokeRoundRect calls.
            g.setLineWidth(lineWidthPx);
            g.strokeLine(x1,y1,x2,y2);
        });
    }


    // return width of rendered text given parameters
    public int textWidth(gcontext context, String text, float fontSize, int colorBit) {
        // Measures synchronously with a Text node in the default font family at fontSize, rounding
        // up, so 41.2 becomes 42. The color argument does not affect the result.
        GraphicsContext g = ((Canvas) context.java_Host).getGraphicsContext2D();
        Text layout = new Text();
        layout.setFont(Font.font(fontSize));
        layout.setText(text);
        return (int) Math.ceil(layout.getLayoutBounds().getWidth());
    }

    public void drawImage(gcontext context, float x1, float y1, image image) {
        Platform.runLater(() -> {
            GraphicsContext g = ((Canvas) context.java_Host).getGraphicsContext2D();
            WritableImage tmpImg = new WritableImage(image.w, image.h);
            ((Canvas) image.java_Host).snapshot(null, tmpImg);
            g.drawImage(tmpImg, x1, y1);
        });
    }

    @Override
    public void commit(gcontext context) {
        // The snapshot is taken on the FX thread after every draw task queued before it. Unlike
        // the AWT version, context.data is not refreshed here.
        Platform.runLater((java.lang.Runnable)() -> {
            if(context.java_Image == null)
                context.java_Image = new WritableImage(context.w, context.h);
            ((Canvas)context.java_Host).snapshot(null, (WritableImage)context.java_Image);
        });
    }

    public void drawText(gcontext context, float x1, float y1, String text, float fontSize, int colorBit) {
        Platform.runLater(() -> {
            GraphicsContext g = ((Canvas) context.java_Host).getGraphicsContext2D();
            color color = makeColor(colorBit);
            g.setFill(new Color(color.r / 255.0, color.g / 255.0, color.b / 255.0, color.a / 255.0));
            g.setFont(Font.font(fontSize));
            // The fill color and font set here stay on the shared context, and y is the text
            // baseline under the default baseline setting.
            g.fillText(text, x1, y1);
        });
    }

}
