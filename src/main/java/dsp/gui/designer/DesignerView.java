/*
 * A zoomable JavaFX canvas for editing a VstGuiModel: it shows a template symbol and nested
 * container and view symbols over a themed background that may carry a tiled grid. Mouse handlers
 * outside this class call beginDrag and then dragSelection to move the selection, or
 * resizeSelectionRect to rubber-band select; moved symbols write their positions back to their
 * model views through updateOrigin. Z-order commands update both the model's ordering and each
 * symbol's viewOrder. Property edits on model objects run through the controller's undo manager.
 * Model load events and template changes make the controller rebuild the symbols. The controller
 * field is never assigned in this class, so it must be set before setModel(null), registerSymbol,
 * applyPropertyValue or modelLoaded run.
 */
package dsp.gui.designer;

import dsp.gui.actions.designer.PropertyChangeAction;
import dsp.gui.app.DspAppController;
import dsp.gui.app.ThemeChangeListener;
import dsp.gui.app.infra.Env;
import dsp.gui.designer.menus.DesignerMultiSymbolContextMenu;
import dsp.gui.designer.menus.DesignerSymbolContextMenu;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.template;
import dsp.gui.designer.model.view;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.Clipboard;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.SelectionListener;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.ViewWithSelection;
import dsp.gui.properties.DesignerPane;
import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.SymbolChangeListener;
import dsp.model.DataModel;
import dsp.model.DataModelChangeListener;
import dsp.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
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
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;

/**
 * Acts as the pane, the theme and model listener, and the undo and selection context for the
 * designer; hit-testing, z-order and drag state all live here.
 */
public class DesignerView extends Pane implements ThemeChangeListener, UndoContext, ViewWithSelection, SymbolChangeListener, DataModelChangeListener {

    /**
     * Background parts: the grid picture is loaded once, while the fill and the combined
     * Background are rebuilt by layoutChildren when the theme colour or the grid setting changes.
     */
    private BackgroundImage backgroundImage;
    private BackgroundFill backgroundFill;
    private Background background;
    private Image backgroundPicture;

    /**
     * Survives setModel's clearing of the children and sits at viewOrder 100, behind the symbols.
     */
    private DesignerTemplateSymbol templateSymbol;
    /**
     * Dashed outline drawn around the rubber band, or else around the current selection's bounds.
     */
    private Rectangle selectionRectangle = new Rectangle();

    /**
     * Swapped by setModel, which also moves this view's change listener from the old model to the
     * new one.
     */
    VstGuiModel model = null;
    DesignerController controller;

    /**
     * Its listener clears and refills the properties pane on every change.
     */
    Selection selection;
    Clipboard clipboard;

    /**
     * Pointer position at press, divided by zoom; dragSelection advances it only by the distance
     * it actually applied, so motion smaller than one grid step keeps adding up.
     */
    private double pressSceneX;
    private double pressSceneY;

    /**
     * Layout position of the symbol under the pointer when beginDrag ran.
     */
    double dragOriginX;
    double dragOriginY;

    /**
     * Top-left of the selection bounds at press, which canMoveSymbol compares with the current
     * bounds.
     */
    private double startMinX;
    private double startMinY;

    /**
     * Last grid setting applied to the background, compared with the config on each layout.
     */
    private boolean gridEnabled = true;

    /**
     * zoom mirrors the scale transform and divides scene coordinates in toSceneX and toSceneY.
     */
    private Scale zoomScale = null;
    private double zoom = 1;

    /**
     * Fixed corner of the rubber band; resizeSelectionRect measures the band from it.
     */
    Point2D dragStartPoint = null;
    /**
     * Non-null only while rubber banding; while set, layoutChildren draws it in place of the
     * selection's own bounds.
     */
    Rectangle2D selectionBounds = null;
    /**
     * Passed to every PropertyChangeAction created in applyPropertyValue.
     */
    boolean dragActive = false;

    private DesignerSymbolContextMenu symbolMenu = null;
    private DesignerMultiSymbolContextMenu multiSymbolMenu = null;

    public DesignerView() {
        // Large fixed minimum so symbols can be placed far from the origin before dragSelection
        // has to grow the pane.
        setMinSize(6400, 1800);

        // The grid tile is loaded from a resource next to SchematicView and repeats in both
        // directions.
        backgroundPicture = new Image(SchematicView.class.getResourceAsStream("bg.png"));
        backgroundImage = new BackgroundImage(
                backgroundPicture,
                BackgroundRepeat.REPEAT,
                BackgroundRepeat.REPEAT,
                BackgroundPosition.DEFAULT,
                BackgroundSize.DEFAULT);

        backgroundFill = new BackgroundFill(SchematicView.backgroundColorForTheme(),
                CornerRadii.EMPTY, Insets.EMPTY);

        // The fill is painted under the tiled grid image.
        background = new Background(new BackgroundFill[]{backgroundFill}, new BackgroundImage[]{backgroundImage});

        templateSymbol = new DesignerTemplateSymbol(this);

        setBackground(background);
        getChildren().add(selectionRectangle);
        getChildren().add(templateSymbol);

        // A lower viewOrder is drawn in front, so -1 keeps the outline above every symbol.
        selectionRectangle.viewOrderProperty().set(-1);

        selection = new Selection();
        clipboard = new Clipboard(this);

        // Order 100 keeps the template symbol behind the child symbols, though setModel puts the
        // default root container even further back.
        templateSymbol.viewOrderProperty().set(100);
        setCache(false);
        // Only the dashed stroke is drawn, so the symbols inside the outline stay visible.
        selectionRectangle.setFill(null);

        // Both cases first empty the properties pane; a non-empty selection then fills it again
        // from the selected objects.
        selection.addSelectionListener(new SelectionListener() {
            public void selectionChanged(Selection selection) {
                switch (selection.getList().size()) {
                    case 0:
                        DspAppController.getInstance().getPropertiesPaneController().removeAllProperties();
                        break;

                    default:
                        DspAppController.getInstance().getPropertiesPaneController().removeAllProperties();
                        selection.fillProperties();
                        break;
                }
            }
        });

        // Theme switches reach applyTheme through this registration.
        DspAppController.getInstance().addThemeChangeListener(this);

        // Pivot at the origin, so zoom grows the canvas toward the right and bottom while layout
        // coordinates stay unscaled.
        zoomScale = new Scale(1, 1, 0, 0);
        getTransforms().add(zoomScale);
    }

    /**
     * Stores z for the coordinate conversions and sets both axes of the transform; with zoom 2, a
     * scene x of 300 becomes 150.
     */
    public final void setZoom(double z) {
        zoom = z;
        zoomScale.setX(z);
        zoomScale.setY(z);
    }

    /**
     * Detaches from the old model, resets the children and the selection, and attaches to the new
     * model last.
     */
    public final void setModel(VstGuiModel model) {

        // Stops the previous model from triggering reloads into this view.
        if (this.model != null) {
            this.model.removeChangeListener(this);
        }

        // Removes every node but the template symbol; the selection rectangle comes back on the
        // next layout.
        getChildren().clear();
        getChildren().add(templateSymbol);

        // A null argument creates a new model, and the code relies on that model already holding
        // at least one container, because iterator().next() would throw otherwise.
        if (model == null) {
            model = new VstGuiModel();
            this.model = model;

            // create a default model with a symbol for its root container
            DesignerContainerSymbol rootContainerSymbol = new DesignerContainerSymbol(this);
            // The first container of the new model becomes the root; its symbol is filled from the
            // model and given its event setup before it is registered.
            rootContainerSymbol.create(this.model.getContainers().iterator().next());
            rootContainerSymbol.applyFromModel(null);
            rootContainerSymbol.setupEvents();

            addContainerSymbol(rootContainerSymbol);

            // Overrides the order that addContainerSymbol just set and puts the root behind every
            // other child, including the template symbol.
            rootContainerSymbol.viewOrderProperty().set(Double.MAX_VALUE);

        } else {
            this.model = model;
        }

        // The parameter has been reassigned in the null case, so this always reads the model now
        // in use.
        templateSymbol.setTemplate(model.getTemplate());

        // The old selection refers to symbols that were just removed.
        selection.clear();
        requestLayout();

        this.model.addChangeListener(this);
    }

    @Override
    protected void layoutChildren() {

        // The colours are read on each layout, so a theme switch takes effect at the next layout
        // pass.
        Color bgColor = SchematicView.backgroundColorForTheme();
        Color fontColor = SchematicView.foregroundColorForTheme();

        // The background is rebuilt only when the fill colour or the grid setting differs from
        // what is cached, so an ordinary layout reuses it.
        if (!backgroundFill.getFill().equals(bgColor) || gridEnabled != Env.getConfig().viewgrid.isEnabled()) {

            gridEnabled = Env.getConfig().viewgrid.isEnabled();

            // With the grid off, the background keeps an empty image array and shows the plain
            // fill.
            BackgroundImage[] bgimages = {};

            if (gridEnabled) {
                backgroundImage = new BackgroundImage(
                        backgroundPicture,
                        BackgroundRepeat.REPEAT,
                        BackgroundRepeat.REPEAT,
                        BackgroundPosition.DEFAULT,
                        BackgroundSize.DEFAULT);

                bgimages = new BackgroundImage[]{backgroundImage};

            }

            backgroundFill = new BackgroundFill(bgColor,
                    CornerRadii.EMPTY, Insets.EMPTY);
            background = new Background(new BackgroundFill[]{backgroundFill}, bgimages);

            setBackground(background);
        }

        // Rubber-band bounds take priority over the selection's bounds.
        Rectangle2D sel = selectionBounds;

        if (sel == null) {
            sel = selection.getBounds();
        }

        // The rectangle is added back here if setModel cleared it from the children.
        if (sel != null) {
            if (!getChildren().contains(selectionRectangle)) {
                getChildren().add(selectionRectangle);
            }

            selectionRectangle.setLayoutX(sel.getMinX());
            selectionRectangle.setLayoutY(sel.getMinY());
            selectionRectangle.setWidth(sel.getWidth());
            selectionRectangle.setHeight(sel.getHeight());

            selectionRectangle.setVisible(true);
            selectionRectangle.setStroke(fontColor);
            selectionRectangle.setStrokeWidth(1.0);
            selectionRectangle.getStrokeDashArray().setAll(10d, 10d);

        } else {
            selectionRectangle.setVisible(false);
        }
    }

    /**
     * Spans the rubber band from dragStartPoint to the pointer, selects the symbols it touches,
     * and then lays out again to redraw the outline.
     */
    public final void resizeSelectionRect(double x, double y) {

        // Only acts while rubber banding, which also means dragStartPoint has been set.
        if (selectionBounds == null) {
            return;
        }

        // Normalises the band whatever the drag direction: a start at (100,50) and a pointer at
        // (40,80) give minimum (40,50), width 60 and height 30.
        double minx = Math.min(x, dragStartPoint.getX());
        double miny = Math.min(y, dragStartPoint.getY());
        double width = Math.abs(x - dragStartPoint.getX());
        double height = Math.abs(y - dragStartPoint.getY());

        selectionBounds = new Rectangle2D(minx, miny, width, height);

        List<Selectable> fl = new ArrayList<>();

        // isRoot set to true means the view's direct children are searched inside but never picked
        // themselves.
        collectSymbols(getChildren(), fl, true);

        // go back up the tree and remove multiple children of the same parent
        flattenSelection(fl);

        // Replaces the whole selection, so symbols outside the band drop out as it shrinks.
        selection.setSelected(fl);
        requestLayout();
    }

    /**
     * Groups the found symbols by tree level and, scanning from the shallowest level, replaces the
     * list with the first level holding more than one symbol. With levels 1 {A}, 2 {B,C} and 3
     * {D}, the result is {B,C}. The deepest level is never the one chosen, so the list stays as
     * found when only that level has several symbols.
     */
    private void flattenSelection(List<Selectable> fl) {

        // Does nothing while the current selection is empty.
        if (selection.getList().isEmpty()) {
            return;
        }

        // Maps each level to its set of symbols; top and bottom track the shallowest and deepest
        // levels seen.
        Map<Integer, Set<DesignerSymbol>> treeLevels = new HashMap<>();

        int top = Integer.MAX_VALUE;
        int bottom = -1;
        for (Selectable item : fl) {
            if (item instanceof DesignerSymbol) {
                DesignerSymbol ds = (DesignerSymbol) item;
                int treeLevel = ds.getLevelInDesign();

                if (treeLevel < top) {
                    top = treeLevel;
                }
                if (treeLevel > bottom) {
                    bottom = treeLevel;
                }

                Set<DesignerSymbol> levelSet = treeLevels.get(treeLevel);
                if (levelSet == null) {
                    levelSet = new HashSet<>();
                    treeLevels.put(treeLevel, levelSet);
                }
                levelSet.add(ds);
            }
        }
        // bottom stays below top only when no DesignerSymbol was found, and then the list is
        // emptied.
        if (bottom < top) {
            fl.clear();
            Logger.log("DesignerView: flattenSelection: wtf bottom < top ");
            return;
        }
        for (int i = top; i < bottom; i++) {
            Set<DesignerSymbol> ds = treeLevels.get(i);
            if (ds.size() > 1) {
                fl.clear();
                fl.addAll(ds);
                break;
            }
        }
    }

    /**
     * Depth-first walk: a container's own children are searched, and, below the root level, the
     * container itself is also tested against the band.
     */
    private void collectSymbols(final ObservableList<Node> children, final List<Selectable> foundList, boolean isRoot) {

        for (Node x : children) {

            if (x instanceof DesignerContainerSymbol) {
                final DesignerContainerSymbol cont = (DesignerContainerSymbol) x;
                collectSymbols(cont.getChildren(), foundList, false);
            }

            if ((x instanceof DesignerSymbol) && !isRoot) {

                final DesignerSymbol sym = (DesignerSymbol) x;

                // These bounds are in the view's coordinates, the same space as selectionBounds.
                Bounds b = sym.getSelectableBoundsInParentView();

                if (selectionBounds.intersects(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight())) {
                    foundList.add(sym);
                }
            }
        }
    }

    /**
     * True while a rubber band is being drawn.
     */
    public final boolean isRubberBanding() {
        return (selectionBounds != null);
    }

    /**
     * Looks up the property on a model object or on a bean wrapper and leaves the decision to
     * property.validate; any other target passes a null property.
     */
    @Override
    public final boolean validatePropertyValue(final Object targetObj, final String propName, final String propValue) {

        property prop = null;

        if (targetObj instanceof vstobjbase) {
            vstobjbase obj = (vstobjbase) targetObj;
            prop = obj.getProperty(propName);
        } else if (targetObj instanceof DesignerPane.BeanSetWrapper) {
            DesignerPane.BeanSetWrapper wrapper = (DesignerPane.BeanSetWrapper) targetObj;
            prop = wrapper.getViewProperty();
        }

        return property.validate(prop, propValue);
    }

    /**
     * Changes to model objects become undoable actions run by the controller's undo manager, while
     * bean wrappers get the value written directly, outside the undo history.
     */
    @Override
    public final void applyPropertyValue(final Object targetObj, final String propName, final String propValue) {

        if (targetObj instanceof vstobjbase) {
            PropertyChangeAction action = new PropertyChangeAction(targetObj, propName, propValue, dragActive);
            controller.undoManager.execute(action);
        } else if (targetObj instanceof DesignerPane.BeanSetWrapper) {
            DesignerPane.BeanSetWrapper wrapper = (DesignerPane.BeanSetWrapper) targetObj;
            wrapper.getValue().setValue(propValue);
        }
    }

    @Override
    public final VstGuiModel getDataModel() {
        return model;
    }

    @Override
    public final Selection getSelection() {
        return selection;
    }

    /**
     * Updates every symbol at any depth and then lays out again, so layoutChildren rebuilds the
     * background in the new colours.
     */
    @Override
    public final void applyTheme(boolean isDarkTheme) {

        Set<Node> ll = new HashSet<>();
        ll.addAll(getChildren());

        // Iterates a copy so the loop is unaffected if a theme update changes the child list.
        themeChanged(ll);

        requestLayout();
    }

    /**
     * Descends into containers first, so a container that is also a DesignerSymbol is updated
     * after its children.
     */
    private void themeChanged(Collection<Node> ll) {
        for (Node n : ll) {
            if (n instanceof DesignerContainerSymbol) {
                DesignerContainerSymbol p = (DesignerContainerSymbol) n;
                themeChanged(new ArrayList<>(p.getChildren()));
            }

            if (n instanceof DesignerSymbol) {
                DesignerSymbol ds = (DesignerSymbol) n;
                ds.themeChanged();
            }
        }
    }

    /**
     * Only schedules a refresh of the design tree; the properties pane is handled by the selection
     * listener.
     */
    @Override
    public final void onSelectionChanged(Selectable selectedObj) {
        DesignerAccordionController.getInstance().refreshDesignTreeLater();
    }

    /**
     * Hit-tests two levels: the children of top-level containers, and top-level symbols that are
     * not containers. A top-level container is never returned itself, and the first match in
     * child-list order wins.
     */
    public final Node findNodeAt(final Point2D treePoint) {

        List<Node> ll = new ArrayList<>();
        ll.addAll(getChildren());

        for (Node n : ll) {
            if (n instanceof DesignerContainerSymbol) {
                DesignerContainerSymbol p = (DesignerContainerSymbol) n;
                // A child's box is offset by its container's position: a container at (20,30) with
                // a child at (5,5) sized 40×10 gives the box (25,35,40,10).
                for (Node ch : p.getChildren()) {
                    if (ch instanceof DesignerSymbol) {
                        DesignerSymbol ds = (DesignerSymbol) ch;

                        BoundingBox bb = new BoundingBox(p.getBoundsInParent().getMinX() + ds.getBoundsInParent().getMinX(), p.getBoundsInParent().getMinY() + ds.getBoundsInParent().getMinY(), ds.getWidth(), ds.getHeight());
                        if (bb.contains(treePoint)) {
                            return ds;
                        }
                    }
                }
                continue;
            }

            if (n instanceof DesignerSymbol) {
                DesignerSymbol ds = (DesignerSymbol) n;
                if (ds.getBoundsInParent().contains(treePoint)) {
                    return ds;
                }
            }

        }

        return null;
    }

    /**
     * Adds the container, gives it a viewOrder equal to the new child count so later containers
     * sit further back, and registers its handlers through the controller.
     */
    public final void addContainerSymbol(DesignerContainerSymbol rootContainerSymbol) {
        getChildren().add(rootContainerSymbol);
        rootContainerSymbol.viewOrderProperty().set(getChildren().size());

        rootContainerSymbol.toFront();
        registerSymbol(rootContainerSymbol);

        requestLayout();
    }

    /**
     * Puts a removed top-level symbol back on the canvas; its handlers are still installed.
     */
    public final void addSymbol(DesignerSymbol symbol) {
        if (!getChildren().contains(symbol)) {
            getChildren().add(symbol);
        }
        requestLayout();
    }

    /**
     * Whether property changes made now report their failures as warnings.
     */
    public final boolean getCanvas() {
        return dragActive;
    }

    /**
     * Handler setup is delegated to the controller, so this needs the controller to be set.
     */
    public final void registerSymbol(DesignerSymbol cont) {
        controller.addSymbolHandlers(cont);
    }

    /**
     * Finds the first top-level container under the point and then the deepest container nested
     * inside it.
     */
    private DesignerContainerSymbol findContainerAt(final Point2D pt) {

        for (Node n : getChildren()) {
            if (n instanceof DesignerContainerSymbol) {
                DesignerContainerSymbol p = (DesignerContainerSymbol) n;
                // The box takes its size from the model's size property instead of the node's
                // current bounds.
                Point2D size = propHelper.getCoordinates2d(p.getCView().size);
                BoundingBox bb = new BoundingBox(p.getBoundsInParent().getMinX(), p.getBoundsInParent().getMinY(), size.getX(), size.getY());

                if (bb.contains(pt)) {
                    return findDeepestContainer(p, pt);
                }
            }
        }
        return null;
    }

    /**
     * Converts the point into p's coordinates, moves into the first child container that holds it
     * and repeats from there; p at (100,100) turns the point (150,130) into (50,30), if p has no
     * other transform.
     */
    private DesignerContainerSymbol findDeepestContainer(final DesignerContainerSymbol p, final Point2D pt) {

        boolean isDeeper = false;
        DesignerContainerSymbol result = p;
        // The children's bounds are in p's own coordinates.
        Point2D local = p.parentToLocal(pt);

        for (Node n : p.getChildren()) {
            if (n instanceof DesignerContainerSymbol) {
                DesignerContainerSymbol p2 = (DesignerContainerSymbol) n;
                Point2D size = propHelper.getCoordinates2d(p2.getCView().size);
                BoundingBox bb = new BoundingBox(p2.getBoundsInParent().getMinX(), p2.getBoundsInParent().getMinY(), size.getX(), size.getY());

                if (bb.contains(local)) {
                    result = p2;
                    isDeeper = true;
                    break;
                }
            }
        }

        if (isDeeper) {
            result = findDeepestContainer(result, local);
        }
        return result;
    }

    /**
     * sceneToLocal undoes the zoom scale before the search.
     */
    public final DesignerContainerSymbol findContainerAtScene(final Point2D pt) {
        Point2D treePoint = sceneToLocal(pt);
        return findContainerAt(treePoint);
    }

    /**
     * Nested symbols are removed through their container; top-level ones are removed from this
     * pane.
     */
    public final void removeSymbol(DesignerSymbol node) {
        if (node.getParent() instanceof DesignerContainerSymbol) {
            ((DesignerContainerSymbol) node.getParent()).removeSymbol(node);
        } else {
            getChildren().remove(node);
        }
        requestLayout();
    }

    /**
     * True only when the symbol is selected and the selection's top-left differs from the one
     * recorded by beginDrag.
     */
    public final boolean canMoveSymbol(DesignerSymbol sym) {

        if (!selection.isSelected(sym)) {
            return false;
        }

        Rectangle2D selBounds = selection.getBounds();
        if (selBounds == null) {
            return false;
        }

        if (startMinX == selBounds.getMinX() && startMinY == selBounds.getMinY()) {
            return false;
        }

        return true;
    }

    /**
     * Must run before dragSelection: it records the press point in zoom-divided coordinates, the
     * pressed symbol's origin and the selection's top-left.
     */
    public final void beginDrag(MouseEvent event) {

        pressSceneX = toSceneX(event) ;
        pressSceneY = toSceneY(event) ;

        if (event.getSource() instanceof DesignerSymbol) {
            DesignerSymbol sym = (DesignerSymbol) event.getSource();
            dragOriginX = sym.getLayoutX();
            dragOriginY = sym.getLayoutY();
        }

        // With no selection, the start corner keeps its value from the previous drag.
        Rectangle2D selBounds = selection.getBounds();

        if (selBounds == null) {
            return;
        }
        startMinX = selBounds.getMinX();
        startMinY = selBounds.getMinY();
    }

    /**
     * Moves every selected symbol by the pointer's offset since the last applied step. The move is
     * clamped at the left and top edges, the pane is widened or heightened when the selection
     * passes its size, and the offset is snapped to the grid when that option is on.
     */
    public final void dragSelection(MouseEvent event) {

        Rectangle2D selBounds = selection.getBounds();

        if (selBounds == null) {
            return;
        }

        // Pressing an unselected symbol adds it to the selection before the move.
        if (event.getSource() instanceof DesignerSymbol) {
            DesignerSymbol sym = (DesignerSymbol) event.getSource();
            if (!selection.getList().contains(sym)) {
                selection.select(sym);
            }
        }

        // Both values are divided by zoom, so the offset is in unscaled canvas units.
        double xOffset = toSceneX(event) - pressSceneX;
        double yOffset = toSceneY(event) - pressSceneY;

        double newMinX = selBounds.getMinX() + xOffset;
        double newMinY = selBounds.getMinY() + yOffset;

        // Stops at the edge: a selection at minX 10 dragged by -25 would land at -15, so the
        // offset becomes -10.
        if (newMinX < 0 && xOffset < 0) {
            xOffset = -selBounds.getMinX();
        }
        if (newMinY < 0 && yOffset < 0) {
            yOffset = -selBounds.getMinY();
        }

        // Grows the pane so the selection stays inside it.
        if (selBounds.getMaxX() + xOffset > getWidth()) {
            setWidth(newMinX + selBounds.getWidth());
        }
        if (selBounds.getMaxY() + yOffset > getHeight()) {
            setHeight(newMinY + selBounds.getHeight());
        }

        // calculate grid values
        double movedX = xOffset;
        double movedY = yOffset;

        // Snapping uses the schematic's horizontal grid spacing on both axes.
        double factor = SchematicView.gridSpacingX;

        // Rounds the offset toward zero to whole grid steps: with spacing 10, -23 becomes -20 and
        // 7 becomes 0.
        if (Env.getConfig().isSnapToGrid()) {
            movedX = Math.copySign(factor * Math.floor(Math.abs(xOffset) / factor), xOffset);
            movedY = Math.copySign(factor * Math.floor(Math.abs(yOffset) / factor), yOffset);
        }

        // With a zero step nothing moves and the press point stays put, so small motions build up
        // until they reach a full step.
        if (movedX != 0 || movedY != 0) {
            // Advances the press point by only the applied amount: a press at 100 and a pointer at
            // 123 that move 20 leave the press point at 120.
            pressSceneX = toSceneX(event) - (xOffset - movedX);
            pressSceneY = toSceneY(event) - (yOffset - movedY);

            for (Selectable item : selection.getList()) {
                if (item instanceof DesignerSymbol) {
                    DesignerSymbol sym = (DesignerSymbol) item;
                    // Skips symbols whose parent is also selected, since moving the parent already
                    // carries them.
                    if (!selection.getList().contains(sym.getParent())) {

                        if (Env.getConfig().isSnapToGrid()) {
                            // Snaps the resulting position down to the grid: a layout x of 37
                            // moved by 20 gives 57, and 57 % 10 = 7, so the symbol lands at 50.
                            sym.relocate(sym.getLayoutX() + movedX - (int) (sym.getLayoutX() + movedX) % factor,
                                    sym.getLayoutY() + movedY - (int) (sym.getLayoutY() + movedY) % factor);
                        } else {
                            sym.relocate(sym.getLayoutX() + movedX, sym.getLayoutY() + movedY);
                        }

                        updateOrigin(sym);
                    }
                }
            }
        }
    }

    /**
     * Only differences of these values are used, so the pane's offset in the scene cancels out
     * while the pane stays in place.
     */
    private double toSceneX(MouseEvent event) {
        DspAppController.getInstance();
        return event.getSceneX() / zoom;
    }

    private double toSceneY(MouseEvent event) {
        DspAppController.getInstance();
        return event.getSceneY() / zoom;
    }

    /**
     * Opens the multi-selection or single-selection menu at the pointer; each menu is built once,
     * reused afterwards and refreshed from the selection before it is shown.
     */
    public final void showContextMenu(MouseEvent event) {

        if (!selection.hasSelection()) {
            return;
        }

        if (selection.isMultiple()) {

            // The multi menu is populated from the selection present when it is first built; later
            // selections reach it through onSelectionChanged.
            if (multiSymbolMenu == null) {

                multiSymbolMenu = new DesignerMultiSymbolContextMenu(controller.undoManager);
                multiSymbolMenu.populateMenu(selection);
            }

            multiSymbolMenu.onSelectionChanged(selection);
            multiSymbolMenu.show(this, event.getScreenX(), event.getScreenY());

        } else if (selection.isSingle()) {

            if (symbolMenu == null) {
                symbolMenu = new DesignerSymbolContextMenu(controller.undoManager);
                symbolMenu.buildMenu();
            }

            symbolMenu.onSelectionChanged(selection);
            symbolMenu.show(this, event.getScreenX(), event.getScreenY());
        }
    }

    /**
     * Either menu may never have been created, hence the null checks.
     */
    public final void hideContextMenus() {
        if (symbolMenu != null) {
            symbolMenu.hide();
        }
        if (multiSymbolMenu != null) {
            multiSymbolMenu.hide();
        }
    }

    public final Clipboard getClipboard() {
        return clipboard;
    }

    public final boolean isDragActive() {
        return dragActive;
    }

    /**
     * Symbols with no view, such as the template symbol, are not written back.
     */
    @Override
    public final void updateOrigin(Selectable se) {

        if (se instanceof DesignerSymbol && ((DesignerSymbol) se).getView() != null) {
            // Every symbol of a view writes its position back, as "x,y" built from doubles, for
            // example "40.0,20.0".
            DesignerSymbol sym = (DesignerSymbol) se;
            view cv = sym.getView();
            cv.setOrigin(sym.getLayoutX() + "," + sym.getLayoutY());
        }
    }

    /**
     * Moves the symbol one step toward the front: in the model through its parent container or
     * template, on screen by lowering its viewOrder by one, but not below 1.
     */
    public final void bringForward(Selectable selection) {

        if (selection instanceof DesignerSymbol) {
            DesignerSymbol sym = (DesignerSymbol) selection;

            // A lower viewOrder means drawn in front, so the step forward subtracts one.
            double newOrder = sym.viewOrderProperty().get() - 1;
            if (newOrder < 1) {
                newOrder = 1;
            }

            view vv = sym.getView();

            // A parent that is a template implies the view is a container, which the cast depends
            // on.
            vstobjbase parent = vv.getParentView();
            if (parent instanceof cviewcontainer) {
                ((cviewcontainer) vv.getParentView()).toFrontOne(vv);
            } else if (parent instanceof template) {
                template t = (template) parent;
                t.toFrontOne((cviewcontainer) vv);
            }

            reorderSymbol(sym, newOrder);

            requestLayout();
        }
    }

    /**
     * Shifts the other direct children of this pane whose order lies between the old and new
     * values by one step in the opposite direction, then gives the symbol the new order. Moving
     * from 3 to 2 turns a sibling at 2 into 3. Children nested inside containers are not adjusted.
     */
    private void reorderSymbol(DesignerSymbol sym, double newOrder) {
        double oldOrder = sym.viewOrderProperty().get();

        // Nodes whose order has the same integer part as the old order are set to exactly the old
        // order, which includes the symbol itself before its final assignment.
        for (Node n : getChildren()) {
            if ((int) n.viewOrderProperty().get() == (int) oldOrder) {
                n.viewOrderProperty().set(oldOrder);
            } else {
                double o = n.viewOrderProperty().get();
                // The range is inclusive at both ends; shifts toward the front stop at 1.
                if (o >= Math.min(newOrder, oldOrder) && o <= Math.max(newOrder, oldOrder)) {

                    if (newOrder > oldOrder) {
                        n.viewOrderProperty().set(Math.max(1, o - 1));
                    }
                    if (newOrder < oldOrder) {
                        n.viewOrderProperty().set(o + 1);
                    }
                }
            }
        }
        // The symbol's final assignment comes after the loop, which may have changed its order.
        sym.viewOrderProperty().set(newOrder);
    }

    /**
     * Moves the symbol one step back in the model and raises its viewOrder by one, with no upper
     * limit.
     */
    public final void sendBackward(Selectable selection) {

        if (selection instanceof DesignerSymbol) {
            DesignerSymbol sym = (DesignerSymbol) selection;
            // A higher viewOrder means drawn further back.
            double newOrder = sym.viewOrderProperty().get() + 1;

            view vv = sym.getView();

            vstobjbase parent = vv.getParentView();
            if (parent instanceof cviewcontainer) {
                ((cviewcontainer) vv.getParentView()).toBackOne(vv);
            } else if (parent instanceof template) {
                template t = (template) parent;
                t.toBackOne((cviewcontainer) vv);
            }

            reorderSymbol(sym, newOrder);

            requestLayout();
        }
    }

    /**
     * Sends the view to the back of its parent and uses the parent's size as the new order; the
     * order stays 10 when the parent is neither a container nor a template.
     */
    public final void sendToBack(Selectable selection) {

        if (selection instanceof DesignerSymbol) {
            DesignerSymbol sym = (DesignerSymbol) selection;
            int newOrder = 10;

            view vv = sym.getView();

            vstobjbase parent = vv.getParentView();
            if (parent instanceof cviewcontainer) {
                ((cviewcontainer) vv.getParentView()).toBack(vv);
                // The count is taken after the move.
                newOrder = ((cviewcontainer) vv.getParentView()).getViews().size();
            } else if (parent instanceof template) {
                template t = (template) parent;
                // For a template, the count is taken before the move.
                newOrder = t.getContainers().size();
                t.toBack((cviewcontainer) vv);
            }

            reorderSymbol(sym, newOrder);
            requestLayout();
        }
    }

    /**
     * Moves the view to the front of its parent and gives the symbol order 1, the front-most value
     * reorderSymbol uses.
     */
    public final void bringToFront(Selectable selection) {
        if (selection instanceof DesignerSymbol) {
            DesignerSymbol sym = (DesignerSymbol) selection;
            view vv = sym.getView();

            vstobjbase parent = vv.getParentView();
            if (parent instanceof cviewcontainer) {
                ((cviewcontainer) vv.getParentView()).toFront(vv);
            } else if (parent instanceof template) {
                template t = (template) parent;
                t.toFront((cviewcontainer) vv);
            }

            // Sibling orders from 1 up to the old order are shifted back by one to make room.
            reorderSymbol(sym, 1);

            requestLayout();
        }
    }

    /**
     * Searches the whole symbol tree for the symbol whose view object is this model object,
     * returning null if none matches.
     */
    public final DesignerSymbol findSymbolFor(final vstobjbase container) {
        return findSymbolFor(getChildren(), container);
    }

    private DesignerSymbol findSymbolFor(final List<Node> children, final vstobjbase container) {

        for (Node n : children) {
            if (n instanceof DesignerContainerSymbol) {
                DesignerContainerSymbol p = (DesignerContainerSymbol) n;
                // Matches by identity, at any depth of containers.
                if (p.getCView() == container) {
                    return p;
                }

                DesignerSymbol sym = findSymbolFor(p.getChildren(), container);
                if (sym != null) {
                    return sym;
                }
            }

            // Non-container symbols match the same way; a container that is also a DesignerSymbol
            // is tested twice, with the same result.
            if (n instanceof DesignerSymbol) {
                DesignerSymbol sym = (DesignerSymbol) n;
                if (sym.getCView() == container) {
                    return sym;
                }
            }
        }
        return null;
    }

    /**
     * Reads the transform, which setZoom keeps in step with the zoom field.
     */
    public final double getZoom() {
        return zoomScale.getX();
    }

    /**
     * On a model load, the controller rebuilds the symbols from the current model.
     */
    @Override
    public void modelLoaded() {
        controller.loadModel(model);
    }

    /**
     * A template change triggers the same full rebuild as a model load.
     */
    public void templateChanged() {
        controller.loadModel(model);
    }

    /**
     * Shows the template, selects only its symbol so the properties pane shows the template, and
     * then marks it as the model's selected template by name.
     */
    public final void applyTemplate(template template) {
        templateSymbol.setTemplate(template);
        selection.selectOnly(templateSymbol);
        model.selectTemplate(template.getName());
    }

    /**
     * the container symbol that is associated to the root container of the
     * currently selected template
     *
     * @return the root container symbol, or null if there is none
     */
    public final DesignerContainerSymbol getRootContainer() {

        template t = templateSymbol.getTemplate();
        if (t == null) {
            return null;
        }
        if (t.getContainers().isEmpty()) {
            return null;
        }

        // The template's first container is taken as the root; the cast relies on that container
        // being shown by a container symbol, and a missing symbol yields null.
        return (DesignerContainerSymbol) findSymbolFor(t.getContainers().iterator().next());
    }
}
