package dsp.gui.schematic;

import dsp.graph.Component;
import dsp.graph.GraphOutputPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.gui.app.DspAppController;
import dsp.gui.app.ThemeChangeListener;
import dsp.gui.app.infra.Env;
import dsp.gui.framework.Clipboard;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.SelectionListener;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.ViewWithSelection;
import dsp.gui.schematic.router.GridRouter;
import dsp.gui.schematic.router.LabelledTagRouter;
import dsp.gui.schematic.router.MultiSplineRouter;
import dsp.gui.schematic.router.SchematicRouter;
import dsp.gui.schematic.router.SignalLabelRouter;
import dsp.gui.schematic.router.SimpleRouter;
import dsp.gui.schematic.router.SimpleSplineRouter;
import dsp.model.DataModel;
import dsp.model.SchematicModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * Schematic representation of a DSP Graph.
 *
 */
public class SchematicView extends Pane 
	implements ThemeChangeListener, UndoContext, ViewWithSelection, SymbolChangeListener {
	/**
	 * Any theme value other than "Light" gets the dark background, and foregroundColorForTheme
	 * below uses the inverse grays, so text and lines keep their contrast.
	 */
	public static Color backgroundColorForTheme()
	{
		if("Light".equals(Env.getInstance().lightTheme.getValue()))
		{
			return Color.gray(0.8);
		} else {
			return Color.gray(0.2);
		}
	}

	public static Color foregroundColorForTheme()
	{
		if("Light".equals(Env.getInstance().lightTheme.getValue()))
		{
			return Color.gray(0.2);
		} else {
			return Color.gray(0.8);
		}
	}

	/**
	 * These are set when the class loads and are read by symbols and wires; layoutChildren and
	 * onThemeChanged overwrite them when the theme changes.
	 */
	public static Color themeBackground = SchematicView.backgroundColorForTheme();
	public static Color themeForeground = SchematicView.foregroundColorForTheme();
	public static Color highlightColor = Color.DARKORANGE;
	public static Color accentColor = Color.BLANCHEDALMOND;
	public static Paint probePaint = Color.AQUA;
	
	/**
	 * Model units per grid step; both snapping methods and the drag snapping round positions to
	 * multiples of these.
	 */
	public static double gridSpacingX = 5.0;
	public static double gridSpacingY = 5.0;
	
	private BackgroundImage backgroundImage;
	private BackgroundFill backgroundFill;
	private Background background;
	private Image backgroundSourceImage;
	
	/**
	 * Rectangle showing the current selection area when it is drawn by the mouse
	 */
	private Rectangle selectionRectangle = new Rectangle();
	
	/**
	 * Graph data model
	 */
	SchematicModel model;
	
	/**
	 * Graph view controller
	 */
	SchematicController controller;
	
	/**
	 * Wire connection router
	 */
	private SchematicRouter router = null;
	
	/**
	 * Selection model
	 */
	Selection selection;
	
	/**
	 * Clipboard
	 */
	Clipboard clipboard;
	
	/**
	 * Cache of wire connections, to speed up frequent element searches
	 */
	private HashMap<String,List<WireConnection>> wireConnectionsByName = new HashMap<String,List<WireConnection>>();
	
	/**
	 * Mouse press X position when moving symbols
	 */
	private double pressX;
	/**
	 * Mouse press Y position when moving symbols
	 */
	private double pressY;

	/**
	 * Initial X position of moved symbol when drag starts
	 */
	double symbolStartX;
	
	/**
	 * Initial Y position of moved symbol when drag starts
	 */
	double symbolStartY;

	/**
	 * Initial X position of selection rectangle when drag starts
	 */
	private double selectionStartX;
	/**
	 * Initial Y position of selection rectangle when drag starts
	 */
	private double selectionStartY;

	/**
	 * When dragging to create a wire connection, the connection will be shown 
	 * with this line until it is confirmed with mouse release
	 */
	private Line dragLine = null;
	
	/**
	 * On I/O port click this indicates the port that was first clicked when
	 * dragging the connection to another port
	 */
	IoPortView startPort;
	
	/**
	 * On I/O port mouse enter this indicates the port that is first hit when
	 * dragging the connection to another port
	 */
	IoPortView endPort;
	
	private boolean gridVisible = true;
	
	Point2D anchorPoint = null;
	
	Rectangle2D selectionBounds = null;
	
	ContextMenu contextMenu = new ContextMenu();
	
	/**
	 * The minimum size sets the drawable area to 6400 x 1800. The selection rectangle becomes the
	 * first child. A completed selection clears the cached bounds so the next layout pass redraws
	 * the rectangle.
	 */
	public SchematicView() {
		super();
		this.setMinSize(6400, 1800);
		backgroundSourceImage = new Image(getClass().getResourceAsStream("bg.png"));
		backgroundImage = new BackgroundImage(backgroundSourceImage, BackgroundRepeat.REPEAT, BackgroundRepeat.REPEAT, BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
		backgroundFill = new BackgroundFill(backgroundColorForTheme(), CornerRadii.EMPTY, Insets.EMPTY);
		background = new Background(new BackgroundFill[] {backgroundFill}, new BackgroundImage[] {backgroundImage});
		this.setBackground(background);
		this.getChildren().add(selectionRectangle);
		model = new SchematicModel();
		selection = new Selection();
		clipboard = new Clipboard(this);
		this.setCache(false);
		selectionRectangle.setFill(null);
		selection.addSelectionListener(new SelectionListener() {

			@Override
			public void gainedSelection(Selectable sel) {
			}

			@Override
			public void lostSelection(Selectable sel) {
			}

			@Override
			public void selectionComplete() {
				resetSelectionBounds();
				requestLayout();
				
			}

			@Override
			public void focusGained(Selectable sel) {
			}

			@Override
			public void focusLost(Selectable sel) {
			}});
		
		DspAppController.getInstance().addThemeChangeListener(this);
	}
	
	/**
	 * Override default layout logic. This is called when the view elements are
	 * laid out when all the constituent symbols already have the required size
	 */
	protected void layoutChildren()
	{
		themeBackground = backgroundColorForTheme();
		themeForeground = foregroundColorForTheme();
		boolean lightTheme = "Light".equals(Env.getInstance().lightTheme.getValue());
		// The Background is rebuilt only when the theme fill or the grid setting has changed, not
		// on every layout pass.
		if(!backgroundFill.getFill().equals(themeBackground)
			|| gridVisible != Env.getInstance().viewgrid.isEnabled()
			)
		{
			gridVisible = Env.getInstance().viewgrid.isEnabled();
			// An empty image array leaves only the plain fill when the grid is hidden.
			BackgroundImage images[] = {};
			if(gridVisible)
			{
				backgroundImage = new BackgroundImage(backgroundSourceImage, BackgroundRepeat.REPEAT, BackgroundRepeat.REPEAT, BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
				images = new BackgroundImage[] {backgroundImage};
			}
			backgroundFill = new BackgroundFill(backgroundColorForTheme(), CornerRadii.EMPTY, Insets.EMPTY);
			background = new Background(new BackgroundFill[] {backgroundFill}, images);
			setBackground(background);
		}
				
		// Bounds cached in selectionBounds take precedence over the selection's own bounds.
		Rectangle2D bounds = selectionBounds;
		if(bounds == null)
			bounds = selection.getBounds();
		
		if(bounds != null)
		{
			// clearAll removes every child, including this rectangle, so it is added back here.
			if(!this.getChildren().contains(selectionRectangle))
				getChildren().add(selectionRectangle);
			selectionRectangle.setLayoutX(bounds.getMinX());
			selectionRectangle.setLayoutY(bounds.getMinY());
			selectionRectangle.setWidth(bounds.getWidth());
			selectionRectangle.setHeight(bounds.getHeight());
			selectionRectangle.setVisible(true);
			selectionRectangle.setStroke(themeForeground);
			selectionRectangle.setStrokeWidth(1);
			selectionRectangle.getStrokeDashArray().setAll(10.0,10.0);
		} else {
			selectionRectangle.setVisible(false);
		}
	}

	/**
	 * A router must be set through setRouter before the first wire arrives. Every call reroutes
	 * the wire so it follows moved symbols. Bringing the wire to the front draws it over symbols.
	 * It is registered only once, so repeated calls don't duplicate cache entries.
	 */
	public final void addWireConnection(WireConnection c)
	{
		router.route(this,c);
		c.toFront();
		if(!this.isWireAdded(c))
		{
			this.registerWire(c);
		}
	}
	
	/**
	 * Start displaying a line for a new connection
	 * 
	 * @param ioView where the new connection line starts
	 */
	final void startWireDrag(IoPortView ioView)
	{
		// The line starts with zero length at the port anchor, and updateWireDrag stretches its
		// end.
		this.startPort = ioView;
		this.dragLine = new Line();
		double startX = ioView.getAnchorX();
		double startY = ioView.getAnchorY();
		
		this.dragLine.setStartX(startX);
		this.dragLine.setStartY(startY);
		this.dragLine.setEndX(startX);
		this.dragLine.setEndY(startY);
		this.dragLine.setStroke(themeForeground);
		this.getChildren().add(this.dragLine);
	}
	
	/**
	 * Cancel displaying a line for a new connection
	 */
	final void cancelWireDrag()
	{
		// This does nothing unless a drag line exists. The startPort and endPort fields keep their
		// values and only lose their highlight.
		if(dragLine != null)
		{
			if(startPort != null)
				startPort.setHighlighted(false);
			if(endPort != null)
				endPort.setHighlighted(false);
			this.getChildren().remove(dragLine);
			this.dragLine = null;
		}
	}
	
	
	public final void updateWireDrag(double x, double y)
	{
		if(dragLine != null)
		{
			dragLine.setEndX(x);
			dragLine.setEndY(y);
		}
	}
	
	public final boolean isWireDragging()
	{
		return dragLine != null;
	}
	
	public final void resetSelectionBounds()
	{
		// Clearing the cache makes layoutChildren fall back to the live selection bounds.
		selectionBounds = null;
		selection.getBounds();
	}
	
	public final boolean hasSelectionBounds()
	{
		return selectionBounds != null;
	}
	
	/**
	 * Scene coordinates are divided by the zoom level; for example, scene x 300 at scale 1.5 gives
	 * model x 200.
	 */
	private static double toModelX(MouseEvent event)
	{
		return event.getSceneX()/DspAppController.getInstance().scaleLevel;
	}
	
	private static double toModelY(MouseEvent event)
	{
		return event.getSceneY()/DspAppController.getInstance().scaleLevel;
	}
	
	/**
	 * The press point and the selection's top-left corner are recorded so later drag events and
	 * isSymbolMoved can compare against them. With no selection the previous corner values stay.
	 */
	public final void beginDrag(MouseEvent event)
	{
		pressX = toModelX(event);
		pressY = toModelY(event);
		Object o = event.getSource();
		if(o instanceof Symbol)
		{
			Symbol s = (Symbol)o;
			symbolStartX = s.getLayoutX();
			symbolStartY = s.getLayoutY();
		}		
		Rectangle2D sm = selection.getBounds();
		if(sm == null)
			return;
		this.selectionStartX = sm.getMinX();
		this.selectionStartY = sm.getMinY();
	}
	
	/**
	 * Based on the current active symbol mouse drag event, compute the new positions 
	 * of selected symbols based on snapping to grid, etc. Reset mouse drag and move 
	 * symbols accordingly.
	 * 
	 * @param event mouse drag event
	 */
	public final void dragSelection(MouseEvent event)
	{
		Rectangle2D r = selection.getBounds();
		if(r == null)
			return;
		double dx = toModelX(event) - pressX;
		double dy = toModelY(event) - pressY;
		
		// Don't resize when moving vertex to 0
		double newX = r.getMinX() + dx;
		double newY = r.getMinY() + dy;
		// Moving left or up is blocked once the selection would pass 0, but moving back toward
		// positive values still works.
		if(newX < 0 && dx < 0)
			dx = 0;
		if(newY < 0 && dy < 0)
			dy = 0;

		// Resize when moving past right or bottom edge (but not past left or top)
		if(r.getMaxX() + dx > getWidth())
			this.setWidth(newX + r.getWidth());
		if(r.getMaxY() + dy > getHeight())
			this.setHeight(newY + r.getHeight());
		
		// Movement is truncated to whole grid steps, keeping its sign. With spacing 5, dx 12.3
		// gives 10, dx -7 gives -5, and any dx between -5 and 5 gives 0, so nothing moves yet.
		double dxsnap = gridSpacingX*Math.floor(Math.abs(dx)/gridSpacingX);
		dxsnap = Math.copySign(dxsnap, dx);
		double dysnap = gridSpacingY*Math.floor(Math.abs(dy)/gridSpacingY);
		dysnap = Math.copySign(dysnap, dy);
		
		// dx and dy need to reset to 0 if it makes them past grid boundary, 
		// or the snap will have no effect
		if(dxsnap != 0 || dysnap != 0)
		{
			// Only the snapped part is consumed; the remainder carries into the next event. For
			// example, an event at 112.3 with remainder 2.3 moves pressX to 110.
			pressX = toModelX(event) - (dx - dxsnap);
			pressY = toModelY(event) - (dy - dysnap);
			
			for(Selectable s : selection.getSelected())
			{
				Selectable s1 = s;
				if(s1 instanceof Symbol)
				{
					Symbol sl = (Symbol)s1;
					sl.relocate(sl.getLayoutX() + dxsnap, sl.getLayoutY() + dysnap);
					refreshSelectable(sl);
				}
			}
		}
	}
	
	/**
	 * Indicates if the given symbol needs to be updated in the schematic view by virtue 
	 * of having been moved in the last drag action.
	 */
	public final boolean isSymbolMoved(Symbol sm)
	{
		if(!selection.isSelected(sm))
			return false;
		Rectangle2D r;
		r = selection.getBounds();
		if(r == null)
			return false;
		if(this.selectionStartX == r.getMinX()
			&& this.selectionStartY == r.getMinY())
			return false;
		return true;
	}
	
	/**
	 * Rebuild all symbol's connections
	 */
	@Override
	public final void refreshSelectable(Selectable obj)
	{
		// obj must be a Symbol, or the cast throws ClassCastException.
		Symbol sl = (Symbol)obj;
		{
			List<WireConnection> conList = getConnections(sl);
			if(conList != null)
			{
				// The list is iterated over a copy because addWireConnection works on the same
				// cache.
				ArrayList<WireConnection> addedConnections = new ArrayList<WireConnection>();
				addedConnections.addAll(conList);
				for(WireConnection wc : addedConnections)
				{
					addWireConnection(wc);
				}
			}
			
			// Keep Symbol position in sync with component's visualCues property so it 
			// can be persisted whenever a compiled graph is saved
			sl.getComponent().setAttribute("visualcues", sl.getLayoutX() + " " + sl.getLayoutY());
		}
	}
	
	
	public final boolean snapSymbolToGrid(Symbol sl)
	{
		if(!Env.getInstance().viewgridsnap.isEnabled())
			return false;
		boolean moved = false;
		// Snap to grid
		double newX = gridSpacingX * (int)(sl.getLayoutX() / gridSpacingX);
		double newY = gridSpacingY * (int)(sl.getLayoutY() / gridSpacingY);
		if(newX != sl.getLayoutX())
		{
			sl.setLayoutX(newX);
			moved = true;
		}
		if(newY != sl.getLayoutY())
		{
			sl.setLayoutY(newY);
			moved = true;
		}
		// Wires are rerouted only when the position actually changed.
		if(moved)
			refreshSelectable(sl);
		return moved;
		
	}

	@Override
	public final DataModel getDataModel()
	{
		return model;
	}
	
	public final SchematicModel getSchematicModel() {
		return model;
	}

	public final SchematicController getController() {
		return controller;
	}

	@Override
	public final Selection getSelection()
	{
		return selection;
	}
	
	public final Clipboard getClipboard() {
		return clipboard;
	}

	public final void setRouter(SchematicRouter router) {
		this.router = router;
		List<Node> wireList = new LinkedList<Node>();
		// toFront inside addWireConnection reorders the child list, so the loop runs over a copy.
		wireList.addAll(getChildren());
		wireList.stream()
			.forEach(n -> {
				if(n instanceof WireConnection)
				{
					this.addWireConnection((WireConnection)n);
				}
				}
			);
	}
	
	

	private boolean isWireAdded(WireConnection c) {
		return getChildren().contains(c);
	}

	/**
	 * A wire is listed under both its source and its target component names. When both ends are on
	 * one component, it appears twice in that list.
	 */
	public final void registerWire(WireConnection c)
	{
		getChildren().add(c);
		List<WireConnection> clist1 = connectionsFor(c.sourceView.symbol.getComponent().getAssignedName());
		List<WireConnection> clist2 = connectionsFor(c.targetView.symbol.getComponent().getAssignedName());
		clist1.add(c);
		clist2.add(c);
	}
	
	public final void unregisterWire(WireConnection c)
	{
		c.sourceView.requestLayout();
		c.targetView.requestLayout();
		getChildren().remove(c);
		// connectionsFor creates an empty list for a name with none, so unregistering also leaves
		// entries behind.
		List<WireConnection> clist1 = connectionsFor(c.sourceView.symbol.getComponent().getAssignedName());
		List<WireConnection> clist2 = connectionsFor(c.targetView.symbol.getComponent().getAssignedName());
		if(clist1 != null)
			clist1.remove(c);
		if(clist2 != null)
			clist2.remove(c);
	}
	
	public final void addSymbol(Symbol sl)
	{
		getChildren().add(sl);
	}

	/**
	 * This returns the live cached list, or null if no wire was ever registered under that name.
	 */
	public final List<WireConnection> getConnections(Symbol sl)
	{
		return wireConnectionsByName.get(sl.getComponent().getAssignedName());
	}
	
	public final WireConnection findInputConnection(Symbol sl, InputPort ip)
	{
		List<WireConnection> clist = wireConnectionsByName.get(sl.getComponent().getAssignedName());
		if(clist == null)
			return null;
		for(WireConnection wc : clist)
		{
			// A wire can be attached to the port itself or to its peer, so both count as a match.
			if(wc.inputPort == ip || wc.inputPort == ip.getPeer())
				return wc;
		}
		return null;
	}
	
	public final Set<WireConnection> getOutputConnections(Component comp, OutputPort op)
	{
		Set<WireConnection> wires = new HashSet<WireConnection>();
		List<WireConnection> clist = wireConnectionsByName.get(comp.getAssignedName());
		// A component with no list falls back to the component inside a graph output port.
		// connectionsFor makes sure a list exists under the name being read.
		if(clist == null)
		{
			if(op instanceof GraphOutputPort)
			{
				// When source output is a graph interface output, then collect all connections 
				// that are set to the targeted output component
				GraphOutputPort gop = (GraphOutputPort)op;
				Component internalComponent = gop.getWrappedPort().getParent();
				connectionsFor(internalComponent.getAssignedName());
				clist = wireConnectionsByName.get(internalComponent.getAssignedName());
			} else {
				connectionsFor(comp.getAssignedName());
				clist = wireConnectionsByName.get(comp.getAssignedName());
			}
			if(clist == null)
				return wires;
		}
		for(WireConnection wc : clist)
		{
			if(wc.outputPort == op || wc.outputPort == op.getPeer())
				wires.add(wc);
		}
		// A fresh set is returned, empty when nothing matches, so callers may modify it.
		return wires;
	}

	public final void removeConnections(Symbol sl)
	{
		// Only the cache entry is dropped; the wires themselves stay children of the view.
		wireConnectionsByName.remove(sl.getComponent().getAssignedName());
	}
	
	public final void removeSymbol(Symbol sl)
	{
		getChildren().remove(sl);
		sl.removed();
	}
	
	public final void removeWires(Set<WireConnection> wcList)
	{
		if(wcList != null)
		{
			for(WireConnection wc : wcList)
			{
				this.unregisterWire(wc);
			}
		}
	}

	/**
	 * Extract a private cache that makes it easier to search connections for 
	 * a given symbol
	 * 
	 * @param componentName assigned name of the symbol's component
	 * @return connection list for the component, created if missing
	 */
	private List<WireConnection> connectionsFor(String componentName)
	{
		List<WireConnection> conns = wireConnectionsByName.get(componentName);
		
		if(conns == null)
		{
			conns = new ArrayList<WireConnection>();
			wireConnectionsByName.put(componentName, conns);
		}
		return conns;
	}
		
	/**
	 * Remove all symbols and wires from this view
	 */
	public final void clearAll()
	{
		selection.clear();
		getChildren().clear();
		wireConnectionsByName.clear();
	}
	
	/**
	 * Get the first symbol or wire connection, in children order, whose bounds 
	 * contain a given model point.
	 * 
	 * @param p point at which to query the model
	 * @return first node found at the given point, or null if nothing found
	 */
	public final Node findNodeAt(Point2D p)
	{
		List<Node> l = new ArrayList<Node>();
		l.addAll(getChildren());
		// A copy is iterated. Earlier children are drawn beneath later ones, so the first match in
		// list order is returned.
		for(Node n : l)
		{
			if(n instanceof Symbol)
			{
				Symbol sl = (Symbol)n;
				if(sl.getBoundsInParent().contains(p))
				{
					return sl;
				}
			}
			if(n instanceof WireConnection)
			{
				WireConnection wir = (WireConnection)n;
				if(wir.getBoundsInParent().contains(p))
				{
					return wir;
				}
			}
		}
		return null;
	}
	
	@Override
	public final void onThemeChanged(boolean lightTheme)
	{
		// The colors are read from the Env setting, not the parameter, with the same grays as the
		// static helpers.
		themeBackground = "Light".equals(Env.getInstance().lightTheme.getValue())?Color.gray(0.8):Color.gray(0.2);
		themeForeground = "Light".equals(Env.getInstance().lightTheme.getValue())?Color.gray(0.2):Color.gray(0.8);
		highlightColor = Color.DARKORANGE;
		accentColor = Color.BLANCHEDALMOND;
		
		// Children are visited through a copy, in no fixed order.
		Set<Node> childSet = new HashSet<Node>();
		childSet.addAll(getChildren());
		for(Node n : childSet)
		{
			if(n instanceof Symbol)
			{
				Symbol sl = (Symbol)n;
				sl.themeChanged();
			} else if(n instanceof WireConnection)
			{
				WireConnection conn = (WireConnection)n;
				conn.themeChanged(lightTheme);
			}
		}
		requestLayout();
	}

	/**
	 * Determine bounds for whole graph.
	 * 
	 * @return union of model bounds
	 */
	public final Rectangle2D getContentBounds()
	{
		// Minimums start at the view size and maximums at 0, so the result is the union of symbol
		// bounds only.
		double minX = getWidth();
		double maxX = 0;
		double minY = getHeight();
		double maxY = 0;
		
		for(Iterator<Node> it = getChildren().iterator(); it.hasNext(); )
		{
			Node n = it.next();
			if(n instanceof Symbol)
			{
				Symbol sl = (Symbol)n;
				minX = Math.min(minX, sl.getBoundsInParent().getMinX());
				minY = Math.min(minY, sl.getBoundsInParent().getMinY());
				maxX = Math.max(maxX, sl.getBoundsInParent().getMaxX());
				maxY = Math.max(maxY, sl.getBoundsInParent().getMaxY());
			}
		}
		
		Rectangle2D r = new Rectangle2D(minX, minY, Math.max(0, maxX-minX), Math.max(0, maxY-minY));
		return r;
	}


	@Override
	public final void selectableChanged(Selectable s)
	{
		refreshSelectable(s);
		selectionBounds = null;
		selection.getBounds();
		requestLayout();
	}

	@Override
	public final boolean isValidNameChange(Object target, String property, String newValue)
	{
		// Only "assignedName" can be changed. Null, empty, or already used names are rejected, as
		// is any other property.
		if("assignedName".equals(property))
		{
			if(newValue == null)
				return false;
			if(newValue.length() <= 0)
				return false;
			Symbol other = findSymbol(newValue);
			return other == null;
		}
		return false;
	}
	
	@Override
	public final void applyNameChange(Object target, String property, String newValue)
	{
		Component futureTarget = (Component)target;
		if("assignedName".equals(property))
		{
			// The symbol and the cached wire list are looked up under the old name, before
			// setAssignedName. The list is then stored under the new name so wire lookups keep
			// working.
			Symbol other = findSymbol(futureTarget.getAssignedName());
			List<WireConnection> otherConnections = wireConnectionsByName.get(futureTarget.getAssignedName());
			wireConnectionsByName.remove(futureTarget.getAssignedName());
			futureTarget.setAssignedName(newValue);
			wireConnectionsByName.put(futureTarget.getAssignedName(), otherConnections);
			other.requestLayout();
		}
	}
	
	public final Symbol findSymbol(String componentName)
	{
		for(Node n : this.getChildren())
		{
			if(n instanceof Symbol)
			{
				Symbol sl = (Symbol)n;
				if(componentName.equals(sl.getComponent().getAssignedName()))
				{
					return sl;
				}
			}
		}
		return null;
	}
	
	public final void showContextMenu(MouseEvent event)
	{
		// The menu appears only if there is a selection or clipboard content. It is rebuilt on
		// every call, and each item is enabled through its property binding.
		if(!selection.hasSelection())
		{
			if(!clipboard.hasContent())
				return;
		}
		contextMenu.getItems().clear();
		MenuItem cmiCut = new MenuItem("Cut");
		cmiCut.disableProperty().bind(selection.copyableProperty().not());
		cmiCut.setOnAction(ev -> {
			controller.cut();
		});
		MenuItem cmiCopy = new MenuItem("Copy");
		cmiCopy.disableProperty().bind(selection.copyableProperty().not());
		cmiCopy.setOnAction(ev -> {
			controller.copy();
		});
		MenuItem cmiPaste = new MenuItem("Paste");
		cmiPaste.disableProperty().bind(clipboard.pasteableProperty().not());
		cmiPaste.setOnAction(ev -> {
			controller.paste();
		});
		MenuItem cmiDelete = new MenuItem("Delete");
		cmiDelete.disableProperty().bind(selection.deletableProperty().not());
		cmiDelete.setOnAction(ev -> {
			controller.delete();
		});
		MenuItem cmiWrapGraph = new MenuItem("Wrap in a graph");
		cmiWrapGraph.disableProperty().bind(selection.wrappableProperty().not());
		cmiWrapGraph.setOnAction(ev -> {
			controller.wrapSelection();
		});
		contextMenu.getItems().add(cmiCut);
		contextMenu.getItems().add(cmiCopy);
		contextMenu.getItems().add(cmiPaste);
		contextMenu.getItems().add(cmiDelete);
		contextMenu.getItems().add(cmiWrapGraph);
		// Symbol-specific entries are added only when exactly one item is selected and it is a
		// Symbol.
		if(selection.getSelected().size() == 1)
		{
			Selectable sum = selection.getSelected().iterator().next();
			if(sum instanceof Symbol)
			{
				Symbol s = (Symbol)sum;
				s.addSymbolContextMenuItems(contextMenu);
			}
		}
		contextMenu.show(this, event.getScreenX(), event.getScreenY());
	}
	
	public final void selectAll()
	{
		selection.clear();
		for(Iterator<Node> it = getChildren().iterator(); it.hasNext(); )
		{
			Node n = it.next();
			if(n instanceof Selectable)
			{
				Selectable s = (Selectable)n;
				selection.add(s);
			}
		}
	}
	
	public final void invertSelection()
	{
		// The unselected set is built before clear so the comparison sees the old selection.
		Set<Selectable> unselected = new HashSet<Selectable>();
		Set<Selectable> original = selection.getSelected();
		for(Iterator<Node> it = getChildren().iterator(); it.hasNext(); )
		{
			Node n = it.next();
			if(n instanceof Selectable)
			{
				Selectable s = (Selectable)n;
				if(!original.contains(s))
					unselected.add(s);
			}
		}
		selection.clear();
		for(Selectable s : unselected)
		{
			selection.add(s);
		}
	}
	
	private List<SchematicRouter> routers;
	
	/**
	 * The router list is built once and its instances are reused. The routers cycle in this fixed
	 * order and wrap around. If the current router's class is not in the list, nothing changes.
	 */
	public final void nextRouter()
	{
		if(routers == null)
		{
			routers = new ArrayList<SchematicRouter>();
			routers.add(new GridRouter());
			routers.add(new LabelledTagRouter());
			routers.add(new MultiSplineRouter());
			routers.add(new SignalLabelRouter());
			routers.add(new SimpleRouter());
			routers.add(new SimpleSplineRouter());
		}
		System.out.println("nextRouter");
		for(int i = 0; i < routers.size(); i++)
		{
			if(router.getClass().equals(routers.get(i).getClass()))
			{
				// With six routers, index 5 wraps to 0.
				int next = (i + 1) % routers.size();
				setRouter(routers.get(next));
				System.out.println("  Router: " + router.getClass());
				requestLayout();
				break;
			}
		}
	}

}
