/*
 * Shows an animation-strip control in the GUI designer. A bitmap of stacked frames is rendered at
 * the view's width, and the frame that matches the bound port's value is shown by shifting the
 * background image upward. A size listener and a deferred first render call refreshImage(), which
 * rescales the bitmap, writes the frame height and frame count back to the model, and hands off to
 * updateFrame() on the JavaFX application thread. While the runner is active, vertical drags on a
 * port in SWITCH display mode change its value and redraw the frame.
 */
package dsp.gui.designer;

import dsp.graph.ControlPort;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.bitmap;
import dsp.gui.designer.model.classes.ccontrol;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;
import dsp.runner.Runner;
import dsp.util.Logger;
import dsp.util.Util;

import java.awt.image.BufferedImage;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;

public class DesignerAniSymbol extends DesignerControlSymbol {
  public DesignerAniSymbol(DesignerView designerView) {
    super(designerView);
  }

  // held frame, the time it was recorded and how long (in nanoseconds) before it is used
  int lastFrame = -1;
  long lastFrameTime = -1;
  /**
   * Half a second in nanoseconds, so it can be compared with differences of System.nanoTime().
   */
  long frameHoldNanos = 500 * 1000 * 1000;
  /**
   * Clears the children the base class made, so the control is drawn only through its background.
   * A size change re-renders only when the text actually changed and parses to a point. The first
   * render is queued with Platform.runLater.
   */
  @Override public void create(final view view) {
    super.create(view);
    getChildren().clear();

    view.size.addListener(new ChangeListener<String>() {
      @Override public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        Point2D newPoint = propHelper.parseCoordinates2d(newValue);
        if (!Util.compare(newValue, oldValue) && newPoint != null) {
          refreshImage(newPoint);

        }
      }
    });

    Platform.runLater(new Runnable() {
      @Override public void run() {
        refreshImage(propHelper.parseCoordinates2d(view.getSize()));
      }
    });


  }

  /**
   * A null size is ignored. If the source bitmap loads with a nonzero width, the height is scaled
   * to keep its aspect ratio, so a 64×640 source at width 32 becomes 32×320. Frames are taken as
   * square: height-of-one-image becomes the width (32), and sub-pixmaps becomes the integer
   * quotient height/width (10). A null render or an exception leaves the previous image in place.
   */
  protected final void refreshImage(Point2D newSize) {
    if (newSize == null) return;
    int width = (int) newSize.getX(), height = (int) newSize.getY();

    final VstGuiModel model = (VstGuiModel) designerView.model;
    final bitmap bitmap = model.findBitmap(this.viewObject.getBitmap());

    final Image source = model.loadBitmapImage(this.viewObject.getBitmap());
    if (source != null && source.getWidth() > 0) {
      double imgwidth = source.getWidth(), imgheight = source.getHeight();
      width = (int) newSize.getX();
      height = (int) (imgheight * width / imgwidth);
    }

    // update property so it can be saved
    final property heightOfOneImage = this.viewObject.getPropertyByXmlTag("height-of-one-image");
    heightOfOneImage.setValue(width + "");
    final property subPixmaps = this.viewObject.getPropertyByXmlTag("sub-pixmaps");
    if (subPixmaps != null) subPixmaps.setValue(height / width + "");

    try {
      BufferedImage resized = DesignerAccordionController.getTheme().renderBitmap(bitmap, true, width, height);

      if (resized == null) return;
      image = SwingFXUtils.toFXImage(resized, null);
      updateFrame(null);
    } catch (Exception e) {
      Logger.log("Unable to set up image " + this.viewObject.getBitmap());
      e.printStackTrace();
    }


  }

  /**
   * Runs on the JavaFX thread. A missing image gets one render attempt and, if it is still
   * missing, a GUI warning. With no port, frame 0 is shown. Otherwise the port's limits are copied
   * into the model, and the frame index scales the value linearly. For example, a 32×320 image has
   * framesTotal 9, so a value of 0.5 in 0..1 gives (int)4.5 = 4 and shifts the image up by 128
   * pixels.
   */
  @Override protected final void updateFrame(final ControlPort control) {
    Platform.runLater(new Runnable() {
      @Override public void run() {
        if (image == null) {
          refreshImage(propHelper.parseCoordinates2d(viewObject.getSize()));
        }
        if (image == null) {
          Logger.logToGuiWarn("Missing graphic " + viewObject.getBitmap() + " for " + viewObject.getClass());
          return;
        }
        double frameSize = image.getWidth();
        int currentFrame = 0;
        if (port != null || control != null) {
          final ControlPort portInUse = control != null ? control : port;

          ((ccontrol) (viewObject)).setMaxvalue(portInUse.getMaximumValue() + "");
          ((ccontrol) (viewObject)).setMinvalue(portInUse.getMinimumValue() + "");
          double range = portInUse.getMaximumValue() - portInUse.getMinimumValue();
          final property heightOfOneImage = viewObject.getPropertyByXmlTag("height-of-one-image");
          if (heightOfOneImage.getValue() != null) {
            frameSize = Double.parseDouble(heightOfOneImage.getValue());
          }
          int framesTotal = (int) (image.getHeight() / frameSize) - 1;
          final double value = portInUse.getValue();
          // A held frame is reused only when one was recorded (index above 0) and more than
          // frameHoldNanos have passed since that time.
          if (lastFrame > 0 && lastFrameTime > 0 && System.nanoTime() - lastFrameTime > frameHoldNanos) {
            currentFrame = lastFrame;
          }else {
            currentFrame = (int) (framesTotal * (value - portInUse.getMinimumValue()) / range);
          }
        }
        // shift the image so that the current frame is visible
        background = new Background(new BackgroundImage(image, null, null,
                new BackgroundPosition(null, 0, false, null, -currentFrame * frameSize, false), null));
        requestLayout();
      }
    });
  }

  @Override public void applyFromModel(property item) {
    super.applyFromModel(item);
    updateFrame(findTargetPort());

    // A null item means a full reload, so the bitmap is re-rendered too, as on a new bitmap.
    if (item == null || item == viewObject.bitmap) {
      refreshImage(propHelper.parseCoordinates2d(viewObject.getSize()));
    }


  }

  /**
   * The port value at the press is the base for dragBy, so drag offsets do not accumulate.
   */
  @Override /*
  Start drag
   */ protected final void mousePressed(final MouseEvent event) {
    super.mousePressed(event);
    if (port != null) dragStartValue = port.getValue();
  }


  /**
   * NEGATIVE_INFINITY means no start value has been recorded yet; dragBy then reads the port's
   * current value.
   */
  private double dragStartValue = Double.NEGATIVE_INFINITY;

  @Override protected void mouseReleased(final MouseEvent event) {
    super.mouseReleased(event);
    if (port != null) dragStartValue = port.getValue();
  }

  /**
   * If the runner is not active or no port is bound, the base drag handler runs. During a run, a
   * missing target port ignores the drag, and a port not in SWITCH mode also goes to the base
   * handler.
   */
  @Override protected final void dragBy(double dx, double dy) {
    if (!Runner.isRunning() || port == null) {
      super.dragBy(dx, dy);
    } else{
      if (dragStartValue == Double.NEGATIVE_INFINITY) dragStartValue = port.getValue();
      final ControlPort portInUse = findTargetPort();
      if (portInUse == null) return;
      if (portInUse.getDisplayMode() != ControlPort.DisplayMode.SWITCH) {
        super.dragBy(dx, dy);
        return;
      }

      double range = portInUse.getMaximumValue() - portInUse.getMinimumValue();

      // 100 units of dy sweep the full range, and a positive dy lowers the value.
      // With range 1, dy 50 drops it by 0.5 from the drag start.
      portInUse.setValue((float) (dragStartValue - range * dy / 100));
      updateFrame(portInUse);
    }
  }


}
