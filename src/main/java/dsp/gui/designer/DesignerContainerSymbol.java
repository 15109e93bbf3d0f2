/*
 * Draws a container view in the GUI designer as a shape whose fill follows the model's background
 * colour and whose outline follows the node's border. Child symbols are placed at the front of the
 * stacking order when added, and their controller handlers are removed with them. Mouse events
 * reach the base handlers only when no child symbol lies under the pointer, which leaves presses
 * on a child to that child. A top-level container reports selectable bounds offset by the template
 * origin.
 */
package dsp.gui.designer;

import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.template;
import dsp.gui.schematic.Symbol;
import dsp.runner.Runner;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.paint.Color;

public class DesignerContainerSymbol extends DesignerSymbol {


  public DesignerContainerSymbol(DesignerView designerView) {

    super(designerView);
    setWidth(300);
    setHeight(200);
    this.shape.setStroke(Symbol.boundaryColorNormal);
    // only the filled area takes the mouse: presses on a container without a background start a rubber band
    setPickOnBounds(false);

    // make border responsive to model
    borderProperty().addListener((observable) -> {


      // Copies the top colour and width of the first border stroke onto the drawn shape. With no
      // border or no strokes, the outline is removed.
      Border border = getBorder();
      final List<BorderStroke> strokes = border != null ? border.getStrokes() : null;
      if (strokes == null || strokes.isEmpty()) {
        this.shape.setStroke(null);
        this.shape.setStrokeWidth(0);
      } else {
        this.shape.setStroke(strokes.get(0).getTopStroke());
        this.shape.setStrokeWidth(strokes.get(0).getWidths().getTop());
      }
    });
  }


  @Override public void applyFromModel(property item) {
    super.applyFromModel(item);
    cviewcontainer model = (cviewcontainer) viewObject;

    // Refills the shape on a full reload (null item) or when the background colour itself changed.
    if (item == null || item == model.backgroundcolor) {
      Color color = propHelper.parseColor(model.backgroundcolor.getValue());
      shape.setFill(color);
    }

    requestLayout();
  }

  /**
   * The controller's handlers are registered before the child is added. The new child first gets
   * view order size+1; each other child whose order lies between 1 and that value then moves up by
   * one, and the new child takes 1, which JavaFX draws in front and picks first. For example, with
   * children at 1 and 2, a third child gets 4, the others shift to 2 and 3, and it ends at 1.
   */
  public void addSymbol(DesignerSymbol designerSymbol) {
    DesignerController.getInstance().addSymbolHandlers(designerSymbol);
    this.getChildren().add(designerSymbol);
    designerSymbol.viewOrderProperty().set(getChildren().size() + 1);


    // move the new symbol to view order 1 and shift the others in between
    DesignerSymbol dsymb = designerSymbol;
    DesignerContainerSymbol parent = this;
    double newIndex = dsymb.viewOrderProperty().get();
    for (Node child : parent.getChildren()) {
      Node dschild = child;
      if((int)dschild.viewOrderProperty().get() == ((int)newIndex)) {
        dschild.viewOrderProperty().set(newIndex);
        continue;
      }
      if (dschild.viewOrderProperty().get() >= Math.min(1, newIndex) && dschild.viewOrderProperty().get() <= Math.max(1, newIndex)) {
        if (1 > newIndex) dschild.viewOrderProperty().set(Math.max(1, dschild.viewOrderProperty().get() - 1));
        if (1 < newIndex) dschild.viewOrderProperty().set(dschild.viewOrderProperty().get() + 1);
      }
    }
    dsymb.viewOrderProperty().set(1);
    this.requestLayout();


  }

  /**
   * Handlers are cleared before the child is detached, the reverse of the order in addSymbol.
   */
  public void removeSymbol(DesignerSymbol designerSymbol) {
    DesignerController.getInstance().clearSymbolHandlers(designerSymbol);
    getChildren().remove(designerSymbol);
    this.requestLayout();
  }

  public ObservableList<Node> getChildren() {
    return super.getChildren();
  }

  /**
   * Returns the first DesignerSymbol child, in list order, whose bounds contain the point, or the
   * container itself. Event coordinates are local to this node, the same space that
   * getBoundsInParent uses for its children.
   */
  private DesignerSymbol findChildAt(double x, double y) {
    Point2D p = new Point2D(x, y);
    ObservableList<Node> children = getChildren();
    for (Node child : children) {
      if (child instanceof DesignerSymbol && child.getBoundsInParent().contains(p)) {
        return (DesignerSymbol) child;
      }
    }
    return this;
  }

  /**
   * A container nested in another container uses the base bounds. A top-level container adds the
   * template origin to its own origin and uses its model size, or a 100×10 box at 0,0 when no
   * model is loaded.
   */
  @Override
  public Bounds getSelectableBoundsInParentView() {
    if(getParent() instanceof DesignerContainerSymbol){
       return super.getSelectableBoundsInParentView();
    }

    final VstGuiModel model = (VstGuiModel) designerView.model;
    if (model == null) return new BoundingBox(0, 0, 100, 10);

    Point2D p0 = propHelper.getCoordinates2d(model.getTemplate().origin);
    Point2D p1 = propHelper.getCoordinates2d(viewObject.origin);
    Point2D p2 = propHelper.getCoordinates2d(viewObject.size);

    return new BoundingBox(p0.getX() + p1.getX(), p0.getY() + p1.getY(), p2.getX(), p2.getY());

  }

  /**
   * Left empty so the base class's release handling does not run for containers.
   */
  @Override /* Disabled */ protected final void mouseReleased(MouseEvent event) {
  }


  // the following handlers only act when no child symbol is under the cursor
  @Override protected final void mouseDragged(MouseEvent event) {
    DesignerSymbol childSymbol = findChildAt(event.getX(), event.getY());
    if (childSymbol == this) {
      super.mouseDragged(event);
    }
  }

  /**
   * Outside a run, and while not resizing or dragging, hovering near the border highlights it with
   * a resize cursor; elsewhere the hover state and the default cursor are shown.
   */
  @Override protected final void mouseMoved(MouseEvent event) {
    DesignerSymbol childSymbol = findChildAt(event.getX(), event.getY());
    if (childSymbol == this) {
      if (!Runner.isRunning()) {
        if (resizing || dragging) return;
        if (isNearBorder(event.getX(), event.getY())) {
          borderState = DesignerSymbol.borderstate.HIGHLIGHT;
          setCursor(getResizeCursor(event.getX(), event.getY()));
        } else {
          borderState = DesignerSymbol.borderstate.HOVER;
          setCursor(Cursor.DEFAULT);
        }
        requestLayout();
      }
    }
  }

  @Override protected final void mouseExited(MouseEvent event) {
    super.mouseExited(event);
  }

  @Override protected final void mousePressed(MouseEvent event) {
    DesignerSymbol childSymbol = findChildAt(event.getX(), event.getY());
    if (childSymbol == this) {
      super.mousePressed(event);
    }
  }

  @Override protected final void mouseClicked(MouseEvent event) {
    DesignerSymbol childSymbol = findChildAt(event.getX(), event.getY());
    if (childSymbol == this) {
      super.mouseClicked(event);
    }
  }

  @Override protected final void mouseDoubleClicked(MouseEvent event) {
    DesignerSymbol childSymbol = findChildAt(event.getX(), event.getY());
    if (childSymbol == this) {
      super.mouseDoubleClicked(event);
    }
  }

  @Override protected void layoutChildren() {
    super.layoutChildren();
  }
}
