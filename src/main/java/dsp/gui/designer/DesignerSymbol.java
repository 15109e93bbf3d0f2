/*
 * Base JavaFX node for every design view on the designer canvas. It mirrors a model view's origin
 * and size, draws an outline rectangle whose stroke reflects hover and resize hotspots, and lets
 * the user resize the view from its right and bottom edges. create must bind the model view before
 * setupEvents runs, because setupEvents registers the property listener only when a view is bound.
 * Property changes reach propertyChange, move to the FX thread and are dispatched to
 * applyFromModel, which subclasses extend. A finished resize is written to the model through the
 * designer view, and the model's size is then reapplied to the node.
 */
package dsp.gui.designer;

import dsp.gui.app.infra.Env;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;
import dsp.gui.framework.Selectable;
import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.Symbol;
import dsp.runner.Runner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.application.Platform;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

/**
 * A view of the design on the designer canvas. The symbol follows its model view: every change of
 * a property of the view reaches applyFromModel with that property (null = all of them).
 * Selecting and moving are done by the DesignerController; the symbol itself resizes from its right
 * and bottom edges, and while the graph runs a drag is handed to dragBy.
 */
public abstract class DesignerSymbol extends Pane implements Selectable, PropertyChangeListener {

	/**
	 * The outline state set by the mouse hooks; layoutChildren turns it into a stroke.
	 */
	public enum borderstate {
		NORMAL, HOVER, HIGHLIGHT
	}

	/**
	 * Width of the band inside the right and bottom edges where a press starts a resize.
	 */
	private static final double BORDER = 4;

	/**
	 * Symbols are not grouped in the designer: getGroup gives null.
	 */
	public interface Group {
		Iterable<DesignerSymbol> getMembers();
	}

	protected DesignerView designerView;
	/**
	 * Outline rectangle kept as the back-most child. Subclasses set its stroke and fill.
	 */
	protected Rectangle shape = new Rectangle();

	// The model view. The three names are one object: create sets them together.
	protected view viewObject;
	protected view element;
	protected view modelView;

	/**
	 * resizing is set by a press in the edge band and cleared in endDrag. dragging marks any other
	 * press until release.
	 */
	protected boolean resizing, dragging;
	protected borderstate borderState = borderstate.NORMAL;
	protected Background background;
	protected Background cachedBackground;
	protected String cachedStyle;
	protected double inset = 4;
	/**
	 * Scene point of the last press.
	 */
	protected double originX, originY;

	/**
	 * Prevents a second registration of the property listener if setupEvents runs again.
	 */
	private boolean listening = false;
	/**
	 * The edges the current resize moves, fixed at the press.
	 */
	private boolean resizeX, resizeY;
	/**
	 * The stroke the shape had before a hover or highlight stroke replaced it. stateStroke tells
	 * whether this saved stroke is pending restoration.
	 */
	private Paint normalStroke;
	private boolean stateStroke = false;

	public DesignerSymbol(DesignerView designerView) {
		this.designerView = designerView;
		shape.setFill(Color.TRANSPARENT);
		// Inside strokes keep the symbol's bounds equal to its size.
		shape.setStrokeType(StrokeType.INSIDE);
		// behind the child symbols, whose view orders start at 1
		shape.setViewOrder(Double.MAX_VALUE);
		getChildren().add(shape);
	}

	/**
	 * Binds the symbol to its model view.
	 */
	public void create(view v) {
		viewObject = v;
		element = v;
		modelView = v;
	}

	public view getView() {
		return viewObject;
	}

	public view getCView() {
		return viewObject;
	}

	/**
	 * Places and sizes the symbol from the view's origin and size.
	 */
	public void applyFromModel(property p) {
		if (viewObject == null) {
			return;
		}
		// Only the named property is reapplied; null reapplies both origin and size. A value that
		// cannot be parsed leaves the node as it is.
		if (p == null || p == viewObject.origin) {
			Point2D o = propHelper.parseCoordinates2d(viewObject.getOrigin());
			if (o != null) {
				relocate(o.getX(), o.getY());
			}
		}
		if (p == null || p == viewObject.size) {
			Point2D s = propHelper.parseCoordinates2d(viewObject.getSize());
			if (s != null) {
				setWidth(s.getX());
				setHeight(s.getY());
			}
		}
		// The layout pass resizes the outline to the new size.
		requestLayout();
	}

	/**
	 * A change of the model view; null stands for all properties.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Listeners may fire from any thread, so the event is re-posted to the FX thread and the
		// node is only touched there.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> propertyChange(evt));
			return;
		}
		// A null event, or a symbol with no bound view, falls back to a full refresh.
		if (evt == null || viewObject == null) {
			applyFromModel(null);
			return;
		}
		// Property names the view does not know are ignored.
		property p = viewObject.getProperty(evt.getPropertyName());
		if (p != null) {
			applyFromModel(p);
		}
	}

	/**
	 * Installs the mouse hooks and starts following the model view.
	 */
	public void setupEvents() {
		// filters, so that a container hears the events of its children too
		addEventFilter(MouseEvent.MOUSE_PRESSED, this::mousePressed);
		// endDrag runs before mouseReleased, so subclasses see resizing and dragging already
		// cleared.
		addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
			endDrag(e);
			mouseReleased(e);
		});
		addEventFilter(MouseEvent.MOUSE_DRAGGED, this::mouseDragged);
		addEventFilter(MouseEvent.MOUSE_MOVED, this::mouseMoved);
		addEventHandler(MouseEvent.MOUSE_ENTERED, this::mouseEntered);
		addEventHandler(MouseEvent.MOUSE_EXITED, this::mouseExited);
		addEventFilter(MouseEvent.MOUSE_CLICKED, this::mouseClicked);

		// Only bound symbols listen, and only once.
		if (!listening && viewObject != null) {
			viewObject.addPropertyChangeListener(this);
			listening = true;
		}
	}

	//-------------------------------------------------
	// The mouse hooks; the text symbol hands its field's events on by the handle names
	//-------------------------------------------------

	public void handleMouseMoved(MouseEvent e) {
		mouseMoved(e);
	}

	public void handleMouseEntered(MouseEvent e) {
		mouseEntered(e);
	}

	public void handleMouseExited(MouseEvent e) {
		mouseExited(e);
	}

	/**
	 * A press near the right or bottom edge starts a resize, which the designer's selection and
	 * move do not see.
	 */
	protected void mousePressed(MouseEvent event) {
		// The press point is stored in scene coordinates so that dragBy always gets the total
		// offset from the press.
		originX = event.getSceneX();
		originY = event.getSceneY();
		// Resizing needs the primary button and is off while the graph runs. Consuming the press
		// keeps selection and move handling from seeing it.
		if (!Runner.isRunning() && event.getButton() == MouseButton.PRIMARY && viewObject != null
				&& isNearBorder(event.getX(), event.getY())) {
			resizing = true;
			// In the bottom-right corner both tests are true, and the resize moves both edges.
			resizeX = event.getX() >= getWidth() - BORDER;
			resizeY = event.getY() >= getHeight() - BORDER;
			designerView.selection.selectOnly(this);
			event.consume();
		} else {
			dragging = true;
		}
	}

	protected void mouseDragged(MouseEvent event) {
		if (resizing) {
			// The new size is the mouse position inside the symbol, never below twice the band
			// width (8). An edge that was not grabbed keeps its current size.
			double w = resizeX ? Math.max(BORDER * 2, event.getX()) : getWidth();
			double h = resizeY ? Math.max(BORDER * 2, event.getY()) : getHeight();
			if (Env.getConfig().isSnapToGrid()) {
				// Snapping rounds down to the grid. For example, width 37 with spacing 10 becomes
				// 30.
				w -= w % SchematicView.gridSpacingX;
				h -= h % SchematicView.gridSpacingY;
			}
			setWidth(w);
			setHeight(h);
			requestLayout();
			event.consume();
		} else {
			// Offsets are measured from the press, not from the previous drag event.
			dragBy(event.getSceneX() - originX, event.getSceneY() - originY);
		}
	}

	protected void mouseReleased(MouseEvent event) {
	}

	/**
	 * Ends a drag; a resize gives its size to the model.
	 */
	private void endDrag(MouseEvent event) {
		dragging = false;
		if (resizing) {
			resizing = false;
			// The size reached by the mouse goes to the model. The model's size is then read back,
			// so the node shows whatever the model holds.
			onResize(getWidth(), getHeight());
			// the model decides the size
			applyFromModel(viewObject.size);
			event.consume();
		}
	}

	protected void mouseMoved(MouseEvent event) {
		// There is no hover feedback while running or while a press is in progress.
		if (Runner.isRunning() || resizing || dragging) {
			return;
		}
		if (viewObject != null && isNearBorder(event.getX(), event.getY())) {
			borderState = borderstate.HIGHLIGHT;
			setCursor(getResizeCursor(event.getX(), event.getY()));
		} else {
			borderState = borderstate.HOVER;
			setCursor(Cursor.DEFAULT);
		}
		// layoutChildren turns borderState into a stroke, so a layout pass is needed.
		requestLayout();
	}

	protected void mouseEntered(MouseEvent event) {
		if (!Runner.isRunning()) {
			borderState = borderstate.HOVER;
			requestLayout();
		}
	}

	protected void mouseExited(MouseEvent event) {
		// During a resize the pointer may leave the node; the highlight and cursor stay until
		// release.
		if (!resizing) {
			borderState = borderstate.NORMAL;
			setCursor(Cursor.DEFAULT);
			requestLayout();
		}
	}

	protected void mouseClicked(MouseEvent event) {
		if (event.getClickCount() == 2) {
			mouseDoubleClicked(event);
		}
	}

	protected void mouseDoubleClicked(MouseEvent event) {
	}

	/**
	 * A drag by dx,dy from the press. Moving is the DesignerController's work, so nothing here.
	 */
	protected void dragBy(double dx, double dy) {
	}

	/**
	 * A resize by the mouse ended: the new size goes to the model, undoably.
	 */
	protected void onResize(double width, double height) {
		// The size is written as "width,height" from doubles. For example, a resize to 120 by 40
		// gives 120.0,40.0.
		designerView.applyPropertyValue(viewObject, viewObject.size.getName(), width + "," + height);
	}

	protected boolean isNearBorder(double x, double y) {
		// Only the right and bottom bands count; the left and top edges never start a resize. For
		// example, with width 100, any x from 96 up is near.
		return x >= getWidth() - BORDER || y >= getHeight() - BORDER;
	}

	protected Cursor getResizeCursor(double x, double y) {
		boolean right = x >= getWidth() - BORDER;
		boolean bottom = y >= getHeight() - BORDER;
		if (right && bottom) {
			return Cursor.SE_RESIZE;
		}
		// This is reached only when some edge is near: the right edge alone gives east, otherwise
		// south.
		return right ? Cursor.E_RESIZE : Cursor.S_RESIZE;
	}

	//-------------------------------------------------
	// Layout
	//-------------------------------------------------

	/**
	 * A symbol keeps the size it was given; its parent's layout does not change it.
	 */
	@Override
	protected double computePrefWidth(double height) {
		return getWidth();
	}

	@Override
	protected double computePrefHeight(double width) {
		return getHeight();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// subclasses may have cleared the children: the shape stays at the back
		if (!getChildren().contains(shape)) {
			getChildren().add(0, shape);
		}
		shape.setWidth(getWidth());
		shape.setHeight(getHeight());
		// The stored background is reapplied whenever something else has replaced the node's
		// background.
		if (background != null && background != getBackground()) {
			setBackground(background);
		}
		// On returning to NORMAL, the stroke saved when leaving NORMAL is restored once.
		if (borderState == borderstate.NORMAL) {
			if (stateStroke) {
				shape.setStroke(normalStroke);
				stateStroke = false;
			}
		} else {
			// The normal stroke is saved only on the first change away from NORMAL, so moving
			// between HOVER and HIGHLIGHT never overwrites it with a state stroke.
			if (!stateStroke) {
				normalStroke = shape.getStroke();
				stateStroke = true;
			}
			shape.setStroke(borderState == borderstate.HIGHLIGHT ? SchematicView.highlightColor : Symbol.boundaryColorNormal);
		}
	}

	/**
	 * The symbol's box in the coordinates of the designer view.
	 */
	@Override
	public Bounds getSelectableBoundsInParentView() {
		double x = getLayoutX(), y = getLayoutY();
		// The layout offsets of every ancestor up to the designer view are summed. A symbol
		// outside the designer view adds up all its ancestors.
		for (Parent p = getParent(); p != null && p != designerView; p = p.getParent()) {
			x += p.getLayoutX();
			y += p.getLayoutY();
		}
		return new BoundingBox(x, y, getWidth(), getHeight());
	}

	/**
	 * How many containers this symbol is nested in.
	 */
	public int getLevelInDesign() {
		int level = 0;
		// Every container ancestor counts, all the way to the scene root.
		for (Parent p = getParent(); p != null; p = p.getParent()) {
			if (p instanceof DesignerContainerSymbol) {
				level++;
			}
		}
		return level;
	}

	public void themeChanged() {
		// A theme change reapplies every property.
		applyFromModel(null);
	}

	/**
	 * The designer view shows the selection's menu; symbols have none of their own.
	 */
	public ContextMenu getContextMenu() {
		return null;
	}

	public Group getGroup() {
		return null;
	}

	@Override
	public String toString() {
		return viewObject != null ? viewObject.friendlyString() : getClass().getSimpleName();
	}
}
