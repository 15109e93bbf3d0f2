/*
 * Draws a VU meter from two bitmaps sized to the model's size: the lit bitmap fills the symbol,
 * and the off bitmap laid over it covers the share above the current level. The level is read from
 * the control port found by the base class and mapped through a logarithm onto the meter's LED
 * count. The size and style listeners and applyFromModel drop the loaded bitmaps and call
 * refreshLayout, which hands rendering to the RunOnce helper; port changes render at once. A
 * horizontal meter is laid out as a vertical one with width and height swapped, then turned a
 * quarter turn.
 */
package dsp.gui.designer;

import dsp.graph.ControlPort;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cvumeter;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;
import dsp.gui.util.RunOnce;
import dsp.util.Util;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

public class DesignerVuSymbol extends DesignerControlSymbol {

    /**
     * Both bitmaps are reloaded together whenever either one is null, so clearing them forces a
     * reload on the next render.
     */
    Image offBitmap = null;
    private ImageView offImageView = null;
    Image bitmap = null;
    private ImageView bitmapImageView = null;

    private RunOnce runOnce = new RunOnce();

    public DesignerVuSymbol(DesignerView controller) {
        super(controller);
    }

    @Override
    public void create(view v) {
        super.create(v);
        cachedBackground = null;
        setBackground(null);

        refreshLayout();

        // bind layout to model:
        v.size.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String oldV, String newV) {
                if (Util.compare(newV, oldV))
                    return;
                offBitmap = null;
                bitmap = null;

                refreshLayout();
            }
        });

        v.style.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String oldV, String newV) {
                if (Util.compare(newV, oldV))
                    return;
                offBitmap = null;
                bitmap = null;
                refreshLayout();
            }
        });

        // One more render after the current JavaFX event has finished, once the listeners are in
        // place.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                refreshLayout();
            }
        });

    }

    /**
     * The size comes from the model's "width,height" string, not from the node's current size.
     */
    final void refreshLayout() {
        Point2D p = propHelper.getCoordinates2d(modelView.getSize());
        renderAsync(p);
    }

    private void renderAsync(final Point2D p) {
        // Rendering goes through the RunOnce helper rather than running here.
        runOnce.submit(new Runnable() {
            @Override
            public void run() {
                renderLayout(p);
            }
        });
    }

    private void renderLayout(Point2D p) {
        if (p == null)
            return;
        cvumeter vu = (cvumeter) modelView;

        setWidth(p.getX());
        setHeight(p.getY());

        if (offBitmap == null || bitmap == null) {

            {
                VstGuiModel model = DesignerController.getInstance().getModel();
                DesignerAccordionController.getTheme();
                offBitmap = model.loadBitmapImage(vu.getOffbitmap());
                offImageView = new ImageView(offBitmap);
                offImageView.setSmooth(true);
            }
            {
                VstGuiModel model = DesignerController.getInstance().getModel();
                DesignerAccordionController.getTheme();
                bitmap = model.loadBitmapImage(vu.getBitmap());
                bitmapImageView = new ImageView(bitmap);
                bitmapImageView.setPreserveRatio(false);
                bitmapImageView.setSmooth(true);
            }
                

            // Children are rebuilt with the lit bitmap first, so the off bitmap is drawn over it.
            getChildren().clear();
            getChildren().add(bitmapImageView);
            getChildren().add(offImageView);
        }

        ControlPort port = findTargetPort();

        // With no port the meter shows a middle value of 0.5; any value is clamped to the range 0
        // to 2.
        double value = 0.5;
        if (port != null)
            value = port.getValue();

        if (value < 0)
            value = 0;
        if (value > 2)
            value = 2;

        // Twenty times the natural logarithm: 0 at a value of 1, about -13.9 at 0.5, about 13.9 at
        // 2, and negative infinity at 0.
        double valueInDb = 20 * Math.log(value);

        int ledCount = propHelper.getBoundedInt(vu.numled);

        // A value of 1 lights 95% of the LEDs, truncated, and each LED step covers 100 / ledCount
        // on the log scale.
        double rledCount = ((int) (ledCount * 0.95d));

        // With 20 LEDs the base is 19 and the step 5, so 0.5 gives 19 + (int)(-2.77) = 17 and uv
        // 0.85, while 2 gives 21 and uv 1.05, clamped to 1. At 0 the cast of negative infinity
        // gives Integer.MIN_VALUE, and uv is clamped to 0.
        int leds = (int) rledCount + (int) (valueInDb / (100d / ledCount));

        double uv = leds / (double) ledCount;

        if (uv < 0)
            uv = 0;
        if (uv > 1)
            uv = 1;

        if ("horizontal".equals(vu.getOrientation())) {
            // The off bitmap's viewport keeps the top (1 - uv) share of the source height, so it
            // shrinks as the level rises; uv 0.85 keeps the top 15%.
            Rectangle2D rect = new Rectangle2D(
                    0,
                    0,
                    offBitmap.getWidth(),
                    offBitmap.getHeight() * (1 - uv));

            offImageView.setViewport(rect);

            offImageView.setFitWidth(p.getY());

            double height = (1 - uv) * p.getX();
            // At full level the off view would have zero height, so it is hidden instead.
            if (height > 0) {
                offImageView.setFitHeight(height);
                offImageView.setVisible(true);
            } else
                offImageView.setVisible(false);

            // The views are sized portrait, Y wide and X high. The translate moves them up by X
            // and the quarter turn maps that onto X wide and Y high, so the off part lands at the
            // right end.
            Rotate r = new Rotate(90);
            Translate t = new Translate(0, -p.getX());

            offImageView.getTransforms().clear();
            bitmapImageView.getTransforms().clear();
            offImageView.getTransforms().addAll(r, t);
            bitmapImageView.getTransforms().addAll(r, t);

            offImageView.setX(0);
            offImageView.setY(0);

            bitmapImageView.setFitWidth(p.getY());
            bitmapImageView.setFitHeight(p.getX());
            
        } else {
            Rectangle2D rect = new Rectangle2D(
                    0,
                    0,
                    offBitmap.getWidth(),
                    offBitmap.getHeight() * (1 - uv));
            offImageView.setViewport(rect);
            offImageView.setFitWidth(p.getX());

            // Vertically the off view covers the top (1 - uv) of the height, measured down from
            // the origin.
            double height = (1 - uv) * p.getY();
            if (height > 0) {
                offImageView.setFitHeight(height);
                offImageView.setVisible(true);
            } else
                offImageView.setVisible(false);

            offImageView.getTransforms().clear();
            offImageView.setX(0);
            offImageView.setY(0);

            bitmapImageView.setFitWidth(p.getX());
            bitmapImageView.setFitHeight(p.getY());
        }

        cachedBackground = null;
        requestLayout();
    }

    @Override
    protected final void onResize(double width, double height) {
    }

    @Override
    public void setControltag(String controltag) {
        super.setControltag(controltag);
    }

    @Override
    protected final void onPortChanged(ControlPort port) {
        // Port changes render at once on the calling thread instead of going through RunOnce.
        Point2D p = propHelper.getCoordinates2d(modelView.getSize());
        renderLayout(p);
    }

    @Override
    public void applyFromModel(property p) {
        super.applyFromModel(p);
        cvumeter vu = (cvumeter) modelView;
        // A style change, or a null property, drops the bitmaps and the cached style and
        // background so that the next render reloads them.
        if (p == vu.style || p == null) {
            bitmap = null;
            offBitmap = null;
            cachedStyle = null;
            cachedBackground = null;
        }
        if (p == vu.orientation) {
            // Switching orientation swaps the stored size, so "20,100" becomes "100,20".
            Point2D size = propHelper.getPropertyCoordinates2d(vu.size);
            vu.setSize(size.getY() + "," + size.getX());
        }

        refreshLayout();
    }

}
