/*
 * Shows a graph viewport inside the designer as an image redrawn every 200 ms. findTargetContext
 * resolves the viewport context named by the model view's tag in the active schematic's graph,
 * makes it the active viewport and starts the redraw timer. The timer thread posts each frame to
 * the JavaFX thread, where the static shared viewport draws the context and the result is set on
 * the image view. applyFromModel re-resolves the context when the tag changes and maps the redraw
 * mode. layoutChildren retries the lookup while no context is held, and the scene listener starts
 * or cancels the timer as the symbol enters or leaves a scene.
 */
package dsp.gui.designer;

import dsp.graph.Graph;
import dsp.graph.Viewport;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.classes.cliveview;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;
import dsp.gui.schematic.SchematicController;
import dsp.gui.schematic.symbol.SpektarAwtViewportImpl;
import dsp.runtime.gcontext;
import dsp.util.Util;

import java.awt.image.BufferedImage;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

public class DesignerViewportSymbol extends DesignerSymbol {
    
    /**
     * Drawing context of the viewport named by the view tag; while it is null the timer stops
     * itself and layoutChildren keeps retrying the lookup.
     */
    gcontext context;
    ImageView imageView = new ImageView();
    /**
     * Static, so every viewport symbol draws through the same instance; each redraw sets it as the
     * context's drawing object before drawing. It draws as the schematic's viewport symbols do,
     * which draw into the same context.
     */
    static Viewport sharedViewport = new SpektarAwtViewportImpl();
    /**
     * At most one per symbol, because startRedrawTimer cancels the old timer before making a new
     * one.
     */
    Timer timer;

    public DesignerViewportSymbol(DesignerView parentController) {
        super(parentController);
        getChildren().add(imageView);
        // The timer redraws only while the symbol is on a canvas: it stops when the symbol is
        // removed or the design closed, and starts again when the symbol comes back.
        sceneProperty().addListener((ov, oldScene, newScene) -> {
            if (newScene != null) {
                startRedrawTimer();
            } else if (timer != null) {
                timer.cancel();
                timer = null;
            }
        });
    }
    
    @Override
    public void create(view v) {
        super.create(v);
        context = findTargetContext();
        
        ((cliveview)v).viewtag.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, final String oldV, final String newV) {
                if (Util.compare(newV, oldV))
                    return;
                requestLayout();
            }
        });
        requestLayout();
    }

    /**
     * Each call switches the graph's active viewport to this symbol's and restarts the timer.
     * Returns null, and leaves the field as it was, when the view is not a cliveview or has no
     * tag.
     */
    public gcontext findTargetContext() {
        if (!(modelView instanceof cliveview))
            return null;
        
        cliveview cl = (cliveview)modelView;
        String tag = cl.getViewtag();
        if (tag == null)
            return null;
        Graph g = SchematicController.getInstance().getActiveSchematic().getGraph();
        context = g.getViewport(tag);
        
        g.setActiveViewport(tag);
        startRedrawTimer();
        
        return context;
    }

    // periodically redraws the viewport into the image view while it is visible
    private void startRedrawTimer() {
        
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        
        if (timer == null && context != null) {
            // A daemon timer, so it does not keep the JVM running; the first run starts at once.
            timer = new Timer(true);

            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The visibility test runs on the timer thread, but all drawing is posted to
                    // the JavaFX thread, where node and image changes must happen.
                    if (context != null && DesignerViewportSymbol.this.isVisible()) {
                        Platform.runLater(() -> {
                            // Checked again because the posted task runs later, and context may
                            // have changed in the meantime.
                            if (context != null) {
                                // The shared viewport is bound to this context before each draw,
                                // since other symbols may have bound it to theirs.
                                context.drawingObject = sharedViewport;
                                sharedViewport.init(context);
                                context.parent.draw();
                                if (context != null) {
                                    // An AWT image is converted into a new JavaFX image on every
                                    // frame; otherwise the viewport commits its drawing into the
                                    // context's writable image, which is shown directly.
                                    if(context.java_Image instanceof BufferedImage)
                                        imageView.setImage(SwingFXUtils.toFXImage((BufferedImage)context.java_Image, null));
                                    else {
                                        sharedViewport.commit(context);
                                        imageView.setImage((WritableImage)context.java_Image);
                                    }
                                }
                            }
                            requestLayout();
                        });
                    } else {
                        // With no context the timer cancels itself; an invisible symbol that has a
                        // context keeps its timer but skips drawing.
                        if (context == null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            }, new Date(), 200);
        }

    }

    @Override
    public void applyFromModel(property p) {
        super.applyFromModel(p);
        
        if (p == ((cliveview)modelView).viewtag) {
            context = findTargetContext();
        }
        
        // Properties are matched by identity; the value "lazyredraw" selects lazy redraw and any
        // other value selects automatic redraw.
        if (p == ((cliveview)modelView).redrawmode && context != null) {
            if (p.getValue().equals("lazyredraw"))
                context.redraw = gcontext.mode.lazyredraw;
            else 
                context.redraw = gcontext.mode.autoredraw;
        }
        // Every applied property restarts the timer, so a context found above starts being drawn.
        startRedrawTimer();
      
        requestLayout();
    }
    
    @Override
    public boolean isResizable() {
        // Not resizable, so parent layouts leave its size to the model.
        return false;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        if (context == null)
            context = findTargetContext();
        
        // The image is stretched to the symbol's size, whatever the pixel size of the viewport
        // image.
        imageView.resize(getWidth(), getHeight());
        imageView.setFitHeight(getHeight());
        imageView.setFitWidth(getWidth());
        
        cachedBackground = null;
    }
}
