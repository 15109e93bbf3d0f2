package dsp.gui.designer;

import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.gui.actions.designer.AddDesignSymbolAction;
import dsp.gui.actions.designer.DeleteOrCutSelectionAction;
import dsp.gui.actions.designer.PasteAction;
import dsp.gui.actions.designer.SelectionMoveAction;
import dsp.gui.app.DspAppController;
import dsp.gui.app.infra.Env;
import dsp.gui.designer.model.ViewFactory;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.bitmap;
import dsp.gui.designer.model.classes.canimknob;
import dsp.gui.designer.model.classes.chorizontalswitch;
import dsp.gui.designer.model.classes.cknob;
import dsp.gui.designer.model.classes.cliveview;
import dsp.gui.designer.model.classes.conoffbutton;
import dsp.gui.designer.model.classes.cparamdisplay;
import dsp.gui.designer.model.classes.crockerswitch;
import dsp.gui.designer.model.classes.csegmentbutton;
import dsp.gui.designer.model.classes.cslider;
import dsp.gui.designer.model.classes.ctextlabel;
import dsp.gui.designer.model.classes.cuiviewswitchcontainer;
import dsp.gui.designer.model.classes.cverticalswitch;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.classes.cvumeter;
import dsp.gui.designer.model.controltag;
import dsp.gui.designer.model.font;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.view;
import dsp.gui.designer.theme.DesignerTheme;
import dsp.gui.designer.theme.Style;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoManager;
import dsp.gui.schematic.SchematicController;
import dsp.gui.schematic.SchematicView;
import dsp.runner.Runner;
import dsp.util.Logger;
import dsp.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

/**
 * Connects a DesignerView to the model, the undo manager and the schematic graph. Every user edit
 * goes through undoManager.execute so it can be undone.
 */
public class DesignerController {

    // a singleton
    private static DesignerController instance = null;
    private DesignerView view;
    UndoManager undoManager;

    // key combinations
    private KeyCombination copyKey = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
    private KeyCombination pasteKey = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
    private KeyCombination cutKey = new KeyCodeCombination(KeyCode.X, KeyCombination.CONTROL_DOWN);
    private KeyCombination saveKey = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);
    private KeyCombination undoKey = new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);


    /**
     * Created on first call; every later call returns the same object.
     */
    public static DesignerController getInstance() {
        if (instance==null) {
            instance = new DesignerController();
        }

        return instance;
    }

    DesignerController(){}


    //-------------------------------------------------
    //region Model
    //-------------------------------------------------
    public final void attachView(DesignerView _view) {
        // The view gets a back-reference to this controller. Keys are taken with an event filter
        // so shortcuts are seen during the capture phase, before a focused child symbol can
        // consume them.
        this.view = _view;
        this.view.controller = this;

        this.view.setOnDragDropped(this::handleDrop);
        this.view.setOnDragOver(this::handleDragOver);
        this.view.setOnMouseClicked(this::onViewClicked);
        this.view.setOnMouseMoved(this::onViewMouseMoved);
        this.view.setOnMouseDragged(this::onViewMouseDragged);
        this.view.setOnMousePressed(this::onViewPressed);

        // add key handler as a filter
        view.addEventFilter(KeyEvent.KEY_PRESSED, this::handleKeyPressed);
    }

    private void onViewMouseMoved(MouseEvent mouseEvent) {
    }

    public final void cutSelection() {
        // copy current selection to clipboard
        view.clipboard.copy();

        // now cut the selection
        DeleteOrCutSelectionAction action = new DeleteOrCutSelectionAction(true, getModel(), view, "Cut selection");
        // The copy above must come first, while the items are still selected and present; the cut
        // action then removes them as a single undo step.
        undoManager.execute(action);
    }

    public final void copySelection() {
        // copy current selection to clipboard
        view.clipboard.copy();
    }

    public final void pasteSelection() {
        // the clipboard contents are pasted into a single target container
        int conts = 0;
        int docount = 0;
        DesignerContainerSymbol mySelection = null;
        DesignerContainerSymbol target_container = view.getRootContainer(); // default

        // see if one container, or shapes are selected
        for(Selectable item : view.selection.getItems()) {
            if(item instanceof DesignerContainerSymbol) {
                conts++;
                mySelection = (DesignerContainerSymbol) item;

            } else if(item instanceof DesignerSymbol) {
                DesignerSymbol fs = (DesignerSymbol) item;

                // set the parent as the target container
                Parent parent = fs.getParent();
                // The nearest DesignerContainerSymbol ancestor is the target.
                while(parent!=null) {
                    if(parent instanceof DesignerContainerSymbol) {
                        target_container = (DesignerContainerSymbol) parent;
                        break;
                    }
                    parent = parent.getParent();
                }
            }
        }

        Set<Selectable> clipboard = view.clipboard.getItems();

        // An empty clipboard returns without creating an undo step.
        if(clipboard.size()==0) {
            Logger.logToGui("Clipboard is empty");
            return;
        }

        for(Selectable item : clipboard) {
            if(item instanceof DesignerContainerSymbol) {

            } else if(item instanceof DesignerSymbol) {
                docount++;
            }
        }

        // docount counts only non-container symbols on the clipboard. If more than one container
        // is selected and the clipboard holds such symbols, the paste is refused. A clipboard of
        // containers alone is pasted into the last selected container.
        if(mySelection==null) {
            // no container selected, use the parent of the
            // selected shape as the target
            mySelection = target_container;
        }

        // shapes on the clipboard need a single target container
        if((mySelection==null || conts>1) && docount>0) {
            Logger.logToGui("Please select a single container to paste into");
            return;

        } else {
            // paste clipboard items to selection
            PasteAction action = new PasteAction(getModel(), view, "Paste", mySelection);
            undoManager.execute(action);
        }
    }

    public final void deleteSelection() {
        DeleteOrCutSelectionAction action = new DeleteOrCutSelectionAction(false, getModel(), view, "Delete selection");
        undoManager.execute(action);
    }

    public final void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    public final UndoManager getUndoManager() {
        return undoManager;
    }

    public final VstGuiModel getModel() {
        // Returns null until attachView has been called.
        if(this.view == null) {
            return null;
        }

        return (VstGuiModel) this.view.model;
    }

    public final Selection getSelection() { return this.view.selection; }

    public final DesignerView getView() {
        return this.view;
    }

    public final void loadModel(VstGuiModel model) {
        // History is cleared first so undo cannot reach into the design being replaced.
        undoManager.clear();

        // If the model names a theme, that theme is also pushed to the editor. If the name is
        // unknown, theme stays null and the model keeps its own styles. If no name is stored, the
        // current editor theme is used.
        String theme_name = model.getProperty("spektar.theme",(String)null);

        // if theme is attached to the model, use it initially
        DesignerTheme theme = null;
        if(theme_name!=null) {
            theme = DesignerTheme.forName(theme_name);
            if(theme!=null) {
                // make the editor use the loaded theme
                DesignerAccordionController accordionController = DesignerAccordionController.getInstance();
                accordionController.setTheme(theme,true);
            }

        } else {
            // if nothing specified, use the current editor theme
            theme = DesignerAccordionController.getTheme();
        }

        view.dragActive = true;

        if(theme!=null) {
            // apply the theme to the model styles so it will be used when we create symbols
            model.applyTheme(theme);
        }

        view.dragActive = false;

        // set initial model
        this.view.setModel(model);

        // create symbols from containers 1st level
        for(cviewcontainer cc : model.getContainers()) {
            addContainerSymbols(model,null,cc);
        }
    }

    private void addContainerSymbols(VstGuiModel model,DesignerContainerSymbol parent_cs,cviewcontainer cview_container) {
        // create the container
        DesignerContainerSymbol container_symbol = new DesignerContainerSymbol(view);
        container_symbol.create(cview_container);
        container_symbol.applyFromModel(null); // no parent point in this context
        container_symbol.setupEvents();

        if(parent_cs==null) {
            // Only top-level containers are added to the view. Nested ones are added to
            // their parent symbol, so recursion depth equals container nesting depth.
            view.addContainerSymbol(container_symbol);
        } else {
            // recursive entry
            parent_cs.addSymbol(container_symbol);
        }

        // add children of all view types
        ObservableList<view> cviews = cview_container.getViews();
        for(view cview_child : cviews) {

            // create symbol for the view and add to container
            DesignerSymbol child_symbol = createSymbol(cview_child);

            // For a nested container, the symbol made by createSymbol above is not used; the
            // recursive call builds its own DesignerContainerSymbol and attaches it to this
            // container.
            if(cview_child instanceof cviewcontainer) {
                // nest into container
                cviewcontainer cview_child_container = (cviewcontainer) cview_child;
                addContainerSymbols(model,container_symbol,cview_child_container);

            } else {
                // add to current container
                container_symbol.addSymbol(child_symbol);
            }
        }
    }

    // remove everything from design canvas and reset it
    public final void resetDesign() {
        view.selection.clear();
        undoManager.clear();
        view.selection.clear();
        view.getChildren().clear();
        view.setModel(null);


        // get & apply the default theme for now
        DesignerTheme theme = DesignerAccordionController.getTheme();

        view.dragActive = true;

        if(theme!=null) {
            // apply the theme so it will be used when we create symbols
            getModel().applyTheme(theme);
        }

        view.dragActive = false;
    }

    //endregion

    //-------------------------------------------------
    //region Symbols
    //-------------------------------------------------
    // create symbol
    public final DesignerSymbol createSymbol(view view) {
        DesignerSymbol symbol = null;

        // The first matching branch wins, so a subclass must be tested before any class it
        // extends.
        if(view instanceof conoffbutton) {
            symbol = new DesignerOnOffSymbol(this.view);
        } else if(view instanceof crockerswitch) {
            symbol = new DesignerRockerSymbol(this.view);

        } else if(view instanceof chorizontalswitch) {
            symbol = new DesignerAniSymbol(this.view);
        } else if(view instanceof cverticalswitch) {
            symbol = new DesignerAniSymbol(this.view);

        } else if(view instanceof cslider) {
            symbol = new DesignerSliderSymbol(this.view);
        } else if(view instanceof canimknob) {
            symbol = new DesignerAniSymbol(this.view);
        } else if(view instanceof cvumeter) {
            symbol = new DesignerVuSymbol(this.view);
        } else if(view instanceof cliveview) {
            symbol = new DesignerViewportSymbol(this.view);

        } else if(view instanceof cknob) {
            cknob knob = (cknob) view;
            String control_name = knob.getControltag();

            // now find the port in graph
            Graph the_graph = SchematicController.getInstance().getSchematic().getGraph();
            // The port named by the knob's control tag must be a ControlPort, or this cast throws
            // ClassCastException.
            ControlPort control_port = (ControlPort) the_graph.getPort(control_name);

            symbol = new DesignerPotSymbol(this.view, control_port);

        } else if(view instanceof ctextlabel) {
            symbol = new DesignerEditableTextSymbol(this.view);
        } else if(view instanceof cparamdisplay) {
            symbol = new DesignerParamDisplaySymbol(this.view);
        } else if(view instanceof cuiviewswitchcontainer) {
            symbol = new DesignerUiViewSwitchSymbol(this.view);
        } else if(view instanceof cviewcontainer) {
            symbol = new DesignerContainerSymbol(this.view);
        } else if(view instanceof csegmentbutton) {
            symbol = new DesignerSegmentButtonSymbol(this.view);
        }

        // Every view passed in must match one of the branches above. Any other type leaves symbol
        // null and this call throws NullPointerException.
        symbol.create(view);
        symbol.applyFromModel(null);
        symbol.setupEvents();

        return symbol;
    }

    public final void addSymbolHandlers(DesignerSymbol symbol) {
        symbol.setOnMouseClicked((mouseEvent) -> {
            if(!Runner.isRunning()) {
                handleSymbolClick(mouseEvent);
            }
            // Events are consumed even while the runner is active, so they never bubble to the
            // container or the view beneath, where a press would start a rubber band or clear the
            // selection.
            mouseEvent.consume();
        });

        symbol.setOnMousePressed((mouseEvent) -> {
            if(!Runner.isRunning()) {
                handleSymbolPressed(mouseEvent);
            }
            mouseEvent.consume();
        });

        symbol.setOnMouseReleased((mouseEvent) -> {
            if(!Runner.isRunning()) {
                handleSymbolReleased(mouseEvent);
            }
            mouseEvent.consume();
        });

        symbol.setOnMouseDragged((mouseEvent) -> {
            if(!Runner.isRunning()) {
                handleSymbolDragged(mouseEvent);
            }
            mouseEvent.consume();
        });

        // context menu for the symbol
        symbol.setOnContextMenuRequested((ContextMenuEvent menuEvent) -> {
            // While running, the request is returned without being consumed, so it continues to
            // propagate.
            if(Runner.isRunning()) {
                return;
            }

            if(symbol.getContextMenu()!=null) {
                symbol.getContextMenu().show(symbol,
                        menuEvent.getScreenX(),
                      menuEvent.getScreenY());
            }

            menuEvent.consume();
        });
    }


    public static void clearSymbolHandlers(DesignerSymbol symbol) {
        symbol.setOnMouseClicked(null);
        symbol.setOnMousePressed(null);
        symbol.setOnMouseReleased(null);
        symbol.setOnMouseDragged(null);
        symbol.setOnContextMenuRequested(null);
    }
    //endregion

    //-------------------------------------------------
    //region View events
    //-------------------------------------------------
    // mouse click on *view*, which is beneath a symbol
    final void onViewClicked(MouseEvent mouseEvent) {
        // ensure all keys go to the view
        this.view.requestFocus();

        // handle selecting shape in model
        Node node = (Node) mouseEvent.getPickResult().getIntersectedNode();

        // A click that ends a rubber-band drag only drops the band outline and keeps the selection
        // it produced.
        if(view.isRubberBanding()) {
            view.selectionBounds = null;
            view.selection.notifyChanged();
            view.requestLayout();
            
        } else if(node instanceof DesignerContainerSymbol) {
            // nothing to do here

        } else {
            // clicked on empty view -> clear selection
            if(mouseEvent.getButton()== MouseButton.PRIMARY) {
                view.selection.clear();
                view.hideContextMenus();

            } else if(mouseEvent.getButton()==MouseButton.SECONDARY) {
                // context menu
            }
        }

        mouseEvent.consume();
    }

    private void handleDrop(DragEvent dragEvent) {
        Dragboard dragboard = dragEvent.getDragboard();

        try {
            String view_data = dragboard.getString();
            // The dragboard string is expected as three colon-separated fields: the second is the
            // view class and the third is the control tag, so "x:cknob:gain" gives class "cknob"
            // and tag "gain". The first field is not read.
            String[] parts = view_data.split(":"); // contains view type class
            DesignerSymbol designerSymbol = null;
            Parent view_parent = null;
            String undoText = "";

            // Any other field count, including a control tag that itself holds a colon, leaves
            // designerSymbol null, so the drop adds nothing and records no undo step.
            if(parts.length==3) {
                String view_class = parts[1];
                String control_tag = parts[2];

                view new_child_view = ViewFactory.createView(view_class, control_tag);

                //region Apply Theme to the new drop
                //-------------------------------------------------
                // apply the theme styles to the view on drop
                //-------------------------------------------------
                DesignerTheme theme = DesignerAccordionController.getTheme();
                if(new_child_view.getStyleFilter()!=null) {
                    // apply filtered
                    Style new_filtered = Style.filtered(new_child_view, theme.getStyles(),
                                                    new_child_view.getStyleFilter());
                    new_child_view.setStyle(new_filtered.toStyleString());
                } else {
                    // apply default theme for the view type
                    new_child_view.setStyle(theme.getDefaultStyle(new_child_view).toStyleString());
                }
                //endregion

                // create the designer symbol
                designerSymbol = createSymbol(new_child_view);

                // find a container below the drop
                Point2D scene_pt = new Point2D(dragEvent.getSceneX(), dragEvent.getSceneY());

                DesignerContainerSymbol container = view.findContainerAtScene(scene_pt);

                Point2D origin;
                // A drop over a container is placed relative to that container's origin. Over
                // empty canvas, only container symbols are accepted; they are placed against the
                // template origin and added directly to the view.
                if(container!=null) {
                    // use when dropped on top: the container's place on the canvas
                    Bounds container_bounds = container.getSelectableBoundsInParentView();
                    origin = new Point2D(container_bounds.getMinX(), container_bounds.getMinY());
                    view_parent = container;

                } else if(designerSymbol instanceof DesignerContainerSymbol==false) {
                    // this is a view, not container
                    Logger.logToGui("No containers at drop location!");
                    return;

                } else {
                    // top-level container uses the template origin
                    origin = propHelper.getCoordinates2d(getModel().getTemplate().getOrigin());
                    view_parent = view;
                }

                // The drop point is converted into coordinates local to the parent by subtracting
                // the parent's origin.
                double localx = dragEvent.getX() - origin.getX();
                double localy = dragEvent.getY() - origin.getY();

                // set view origin & snap values
                if(Env.getSettings().isSnapToGrid()) {
                    // The integer part is cut down to a multiple of the grid spacing and the
                    // fraction is kept. With a spacing of 10, 37.0 becomes 30.0 and 37.6 becomes
                    // 30.6. Negative values move toward zero, so -13 becomes -10.
                    localx -= (int) localx % SchematicView.gridSpacingX;
                    localy -= (int) localy % SchematicView.gridSpacingY;
                    origin = new Point2D(localx,localy);
                }

                // set drop view position within it's container (top-level=0,0)
                new_child_view.setOrigin(localx+","+localy);

                // now apply the position to the symbol
                designerSymbol.applyFromModel(new_child_view.origin);

                undoText = "Drop "+parts[1]+" to container "+view_parent.getId();
            }

            if(designerSymbol!=null) {
                // do an undoable action to add the view/container to parent
                AddDesignSymbolAction action = new AddDesignSymbolAction(view.model, view, view_parent, undoText,designerSymbol);

                // The action runs last, so an exception in any earlier step leaves no undo step
                // behind.
                undoManager.execute(action);
                // the keys go to the canvas, where the dropped symbol is selected
                view.requestFocus();
            }

        } catch( Exception ex) {
            // Any failure during a drop is printed and the drop is discarded.
            ex.printStackTrace();
        }
    }

    // mouse pressed on *view*, which is beneath a symbol
    final void onViewPressed(MouseEvent mouseEvent) {
        // was clicked on a child selectable item?
        Node selectable = this.view.findNodeAt(new Point2D(mouseEvent.getX(), mouseEvent.getY()));

        // only handle presses on the empty view background
        if(mouseEvent.getSource()!=view || selectable!=null) {
            return;
        }

        if(mouseEvent.getButton()==MouseButton.PRIMARY) {
            // left-click on view background - create start-point for selection square
            view.hideContextMenus();

            // The rubber band starts as a 1x1 rectangle at the press point, and the old selection
            // is cleared.
            view.dragStartPoint = new Point2D(mouseEvent.getX(), mouseEvent.getY());
            view.selectionBounds = new Rectangle2D(mouseEvent.getX(), mouseEvent.getY(),
                    1, 1);
            view.selection.clear();
            mouseEvent.consume();

        } else if(mouseEvent.isSecondaryButtonDown()) {
            // context menu

        }
    }

    private void scrollBy(double x, double y) {
        view.resizeSelectionRect(x, y);
    }

    // mouse drag while pressed on *view*, which is beneath a symbol
    final void onViewMouseDragged(MouseEvent mouseEvent) {
        if(mouseEvent.isConsumed()) {
            return;
        }

        // drag the selection rectangle
        double x = mouseEvent.getX();
        double y = mouseEvent.getY();

        // The band spans from the press point, which stays fixed, to the pointer. A drag with
        // no recorded start point begins here.
        if (view.dragStartPoint == null) {
            view.dragStartPoint = new Point2D(x, y);
        }

        scrollBy(x, y);

        view.requestLayout();
    }


    //endregion

    //-------------------------------------------------
    //region Key events
    //-------------------------------------------------
    // key presses on the view
    protected final void handleKeyPressed(KeyEvent keyEvent)  {

        // disable keys if text field has focus
        if(DesignerEditableTextSymbol.editing) {
            // The editing flag is static, so while any text symbol is being edited, every shortcut
            // below, including Delete and the arrows, is left to the text field.
            return; // so keys don't interfere in text field
        }

        // Only one shortcut combination is handled per key press. Delete and the arrow keys below
        // are tested separately and ignore modifiers, so Ctrl+Down also moves the selection.
        if(undoKey.match(keyEvent)) {
            undoManager.undo();
            keyEvent.consume();
            
        } else if(copyKey.match(keyEvent)) {
            copySelection();
            keyEvent.consume();
            
        } else if(pasteKey.match(keyEvent)) {

            pasteSelection();
            keyEvent.consume();

        } else if(cutKey.match(keyEvent)) {
            cutSelection();
            keyEvent.consume();

        } else if(saveKey.match(keyEvent)) {
            // support ctrl+s to save
            DspAppController.getInstance().doFileSave(null);
            keyEvent.consume();
        }


        //-------------------------------------------------
        if(keyEvent.getCode()== KeyCode.DELETE) {

            deleteSelection();
            keyEvent.consume();

        }

        //-------------------------------------------------
        // keyboard moving of selection by grid spacing
        if(keyEvent.getCode()== KeyCode.DOWN) {

            // Each arrow press is a separate undo step that moves the selection by one grid
            // spacing. No target container or dragged symbol is passed.
            SelectionMoveAction action = new SelectionMoveAction(view, getModel(), null, null,
                    0,0,
                    0,SchematicView.gridSpacingY);
            undoManager.execute(action);
            keyEvent.consume();
        }

        if(keyEvent.getCode()== KeyCode.UP) {
            SelectionMoveAction action = new SelectionMoveAction(view, getModel(), null, null,
                    0,0,
                    0,-SchematicView.gridSpacingY);
            undoManager.execute(action);
            keyEvent.consume();
        }

        if(keyEvent.getCode()==KeyCode.LEFT) {
            SelectionMoveAction action = new SelectionMoveAction(view, getModel(), null, null,
                    0,0,
                    -SchematicView.gridSpacingX,0);
            undoManager.execute(action);
            keyEvent.consume();
        }

        if(keyEvent.getCode()==KeyCode.RIGHT) {
            SelectionMoveAction action = new SelectionMoveAction(view, getModel(), null, null,
                    0,0,
                    SchematicView.gridSpacingX,0);

            undoManager.execute(action);
            keyEvent.consume();
        }
    }

    private void handleDragOver(DragEvent dragEvent) {
        // only library tiles ("view:...") may be dropped on the canvas
        if(dragEvent.getDragboard().hasString() && dragEvent.getDragboard().getString().startsWith("view:")) {
            dragEvent.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        dragEvent.consume();
    }

    //endregion

    //-------------------------------------------------
    //region Symbol events
    //-------------------------------------------------

    // click symbol to select
    private void handleSymbolClick(MouseEvent mouseEvent) {
        if(!(mouseEvent.getSource() instanceof DesignerSymbol)) {
            return;
        }

        // to close the open in-place editors
        DesignerSymbol clicked = (DesignerSymbol) mouseEvent.getSource();
        clicked.requestFocus();


        if(mouseEvent.getButton()== MouseButton.SECONDARY) {
            // right-button context menu
            if (!view.selection.hasItems()) {
                // A right-click with nothing selected first selects the clicked symbol so the menu
                // has a target. An existing selection is kept even if it does not include the
                // clicked symbol.
                view.selection.selectOnly(clicked);
            }

            view.showContextMenu(mouseEvent);

        } else {
            if(!view.canMoveSymbol(clicked)) {
                view.hideContextMenus();
            }
        }

        mouseEvent.consume();
    }

    // mouse press on symbol
    // allow dragging symbol or selection of items
    final void handleSymbolPressed(MouseEvent mouseEvent) {
        // primary mouse button on a symbol
        if(mouseEvent.getSource() instanceof DesignerSymbol && mouseEvent.getButton()==MouseButton.PRIMARY) {
            DesignerSymbol pressedObj = (DesignerSymbol) mouseEvent.getSource();

            // Ctrl or Shift toggles the pressed symbol in or out of the selection.
            if (mouseEvent.isControlDown() || mouseEvent.isShiftDown()) {
                // multi-selection

                if (view.selection.contains(pressedObj)) {
                    // deselect the item
                    view.selection.remove(pressedObj);

                } else {
                    // select the item
                    view.selection.add(pressedObj);
                }

            } else {
                // if this item isn't selected, make it the only selection
                if (!view.selection.contains(pressedObj)) {
                    // A plain press on a symbol that is already selected keeps the whole
                    // multi-selection, so a drag moves the group.
                    view.selection.selectOnly(pressedObj);
                }
            }
        }

        // Runs for every button and source, not only primary presses on symbols.
        view.beginDrag(mouseEvent);
    }


    final void handleSymbolReleased(MouseEvent mouseEvent) {
        if(mouseEvent.isConsumed()) {
            return;
        }

        if(!(mouseEvent.getSource() instanceof DesignerSymbol)) {
            return;
        }

        DesignerSymbol clicked = (DesignerSymbol) mouseEvent.getSource();
        view.selectionBounds = null;

        // filter tool and container symbols
        if (!view.canMoveSymbol(clicked)) {
            return;
        }

        // This is the total displacement since the drag began, measured against the origin stored
        // in the view.
        double dx = clicked.getLayoutX() - view.dragOriginX;
        double dy = clicked.getLayoutY() - view.dragOriginY;

        double droppedX = mouseEvent.getSceneX();
        double droppedY = mouseEvent.getSceneY();

        // find container beneath
        DesignerContainerSymbol container = view.findContainerAtScene(new Point2D(droppedX,droppedY));

        // container is null when the release point is not over any container.
        SelectionMoveAction action = new SelectionMoveAction(view, view.model, container, clicked,
                mouseEvent.getX(), mouseEvent.getY(),
                dx, dy);

        // move the shape to the new container in model
        undoManager.execute(action);

        mouseEvent.consume();
    }

    final void handleSymbolDragged(MouseEvent mouseEvent) {
        // only drag when the selection can be moved
        if(!getSelection().canMove()) {
            return;
        }

        if(!(mouseEvent.getSource() instanceof DesignerSymbol)) {
            return;
        }

        view.dragSelection(mouseEvent);

        // prevent bubbling to the container beneath
        mouseEvent.consume();
    }

    //endregion

    //-------------------------------------------------
    //region Saving
    //-------------------------------------------------
    // write to a .des designer file according to a filename only
    public final void saveDesign(File designFolder, String filename) {

        // get file
        File designFile = new File(designFolder,filename+".des");

        FileOutputStream fops = null;
        try {
            // Opening the stream truncates an existing file of the same name. If backupToStream
            // fails, the file is left partly written, and the error is only logged.
            fops = new FileOutputStream(designFile);
            getModel().backupToStream(fops);
            fops.flush();

        } catch (Exception e) {
            Logger.logSevere(e, "Error saving design to " + designFile.getAbsolutePath());

        } finally {
            if(fops!=null) {
                try {
                    fops.close();
                } catch( Exception e2) {}
            }
        }
    }

    /**
     * Load design from a .des file in the given folder
     */
    public final void loadDesign(File designFolder, String filename) {
        // The current model is captured before resetDesign. If reading the file throws, this model
        // is passed to loadModel, so the previous design is rebuilt rather than leaving an empty
        // canvas.
        VstGuiModel model = getModel();
        resetDesign();

        // get file
        File designFile = new File(designFolder,filename+".des");
        // A missing file returns before loadModel, so the canvas stays reset with no symbols.
        if(!designFile.exists()) {
            Logger.logToGui("No designer file found for file "+filename);
            return;

        } else {
            // load from a stream
            FileInputStream fips = null;
            try {
                fips = new FileInputStream(designFile);
                VstGuiModel loaded = new VstGuiModel();
                loaded.restoreFromStream(fips);
                model = loaded;

            } catch (Exception e) {
                Logger.logSevere(e, "Error loading design to " + designFile.getAbsolutePath());

            } finally {

                if(fips!=null) {
                    try {
                        fips.close();
                    } catch( Exception e2) {}
                }
            }
        }

        // initial push to view after load
        loadModel(model);
    }

    //endregion

    //-------------------------------------------------
    //region Update
    //-------------------------------------------------
    public static void refreshAllControls() {
        if(instance==null) {
            return;
        }

        if(instance.view==null) {
            return;
        }

        // refresh control symbols, including those nested in containers
        instance.refreshSymbols();
    }

    public final void buildControlTags() {
        VstGuiModel vstuimodel = (VstGuiModel) view.model;
        Graph the_graph = SchematicController.getInstance().getSchematic().getGraph();

        // build new list control tags from graph
        ArrayList<controltag> model_controls = new ArrayList<>();
        // The model's tag list is replaced, not merged: one tag per defined graph control,
        // carrying only its name.
        for(ControlPort control_port : (Collection<ControlPort>) (Collection) the_graph.getDefinedGraphControls()) {
            controltag ct = new controltag();
            ct.setName(control_port.getName());
            model_controls.add(ct);
        }
        vstuimodel.setControlTags(model_controls);
    }


    public final void refreshSymbols() {
        // update all control symbols from their ports
        updatePortsRecursive(view.getChildren());
    }

    private void updatePortsRecursive(ObservableList<Node> children) {
        for(Node child : children) {
            // A container is always descended into and never updated itself, even if it is also a
            // control symbol.
            if(child instanceof DesignerContainerSymbol) {
                DesignerContainerSymbol container = (DesignerContainerSymbol) child;
                updatePortsRecursive(container.getChildren());
            } else
            if(child instanceof DesignerControlSymbol) {
                DesignerControlSymbol cs = (DesignerControlSymbol) child;
                cs.updateFromPort();
            }
        }
    }

    //endregion

    //-------------------------------------------------
    //region Properties
    //-------------------------------------------------


    public final void showContextMenu(DesignerSymbol symbol,ContextMenuEvent menuEvent) {
        // treat the context menu request as a right-click on the symbol
        MouseEvent event = new MouseEvent(symbol, symbol,
                MouseEvent.MOUSE_CLICKED, menuEvent.getX(), menuEvent.getY(), menuEvent.getScreenX(),
                menuEvent.getScreenY(), MouseButton.SECONDARY, 1,
                 false, false, false, false,
                false, false, true, false, false, true, true, false, null);

        // The synthetic event uses the symbol as both source and target, with SECONDARY as the
        // button and popupTrigger set, so handleSymbolClick takes its right-click branch.
        handleSymbolClick(event);
    }

    //endregion

    //-------------------------------------------------
    //region Assets
    //-------------------------------------------------
    // save referenced assets (bitmaps,fonts) to a folder
    public final void saveAssets(File folder) {

        if(!folder.exists()) {
            // The folder and any missing parent folders are created.
            folder.mkdirs();
        }

        VstGuiModel vstuimodel = (VstGuiModel) view.model;

        ObservableList<bitmap> bitmaps = vstuimodel.getBitmaps();
        ObservableList<font> fonts = vstuimodel.getFonts();

        // save each bitmap and update the filepath
        for(bitmap bitmap : bitmaps) {

            // lookup the image file
            File background_file = vstuimodel.resolveBitmapFile(bitmap);

            // Assets that cannot be resolved are skipped and keep their path. Resolved ones have
            // their path set to the bare file name after the copy attempt, whether or not the copy
            // succeeded.
            if(background_file!=null) {
                // copy file to new folder
                try {
                    // Assets are copied by bare file name into one flat folder, so two files with
                    // the same name from different folders overwrite each other.
                    Util.copyFile(background_file,new File(folder,background_file.getName()));
                } catch (IOException e) {
                    Logger.logToGuiWarn(e,"Unable to save "+background_file+" to folder "+folder);
                    e.printStackTrace();
                }

                // switch filepath to new file
                bitmap.setPath(background_file.getName());
            }
        }

        // save each font and update the filepath
        for(font the_font : fonts) {
            // lookup the font file
            File font_file = vstuimodel.resolveFontFile(the_font);
            if(font_file!=null) {
                // copy file to new folder
                try {
                    Util.copyFile(font_file,new File(folder,font_file.getName()));
                } catch (IOException e) {
                    Logger.logToGuiWarn(e,"Unable to save "+font_file+" to folder "+folder);
                    e.printStackTrace();
                }
                // switch filepath to new file
                the_font.setFontfile(font_file.getName());
            }
        }
    }

    //endregion
}
