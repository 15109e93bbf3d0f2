/*
 * Builds the right-click menu for one selected designer symbol. After the base class handles a
 * selection change, it rebuilds two submenus from the first selected symbol's view. One lists the
 * theme styles for that view as radio items. The other, only for control views, lists the graph's
 * defined controls to bind to. Choosing an item runs a PropertyChangeAction through the designer's
 * undo manager, so each change can be undone. Cut, copy, paste and delete are sent to the
 * DesignerController singleton and not to the base class.
 */
package dsp.gui.designer.menus;

import dsp.graph.ControlPort;
import dsp.gui.actions.designer.PropertyChangeAction;
import dsp.gui.designer.DesignerAccordionController;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.model.classes.ccontrol;
import dsp.gui.designer.model.view;
import dsp.gui.designer.theme.DesignerTheme;
import dsp.gui.designer.theme.Style;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoManager;
import dsp.gui.schematic.SchematicController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Menu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;

/**
 * Context menu for a single designer symbol. Cut/copy/paste/delete
 * go through the DesignerController; adds menus for setting the
 * style and binding a control.
 */
public class DesignerSymbolContextMenu extends SelectionContextMenu {

    /**
     * Holds the style submenu added last, so the next selection change can remove it before
     * building a new one; null until a style submenu is first built.
     */
    private Menu styleMenu = null;
    private Menu controlMenu = null;

    /**
     * Stores the manager in the inherited undoManager field used by the base menu.
     */
    public DesignerSymbolContextMenu(UndoManager u) {
        undoManager = u;
    }

    /**
     * Needs the DesignerController singleton to exist, since it takes that controller's undo
     * manager.
     */
    public DesignerSymbolContextMenu() {
        this(DesignerController.getInstance().getUndoManager());
    }

    @Override
    public final void onSelectionChanged(Selection selection) {
        super.onSelectionChanged(selection);

        // An empty selection returns here, before the old submenus are removed, so they stay in
        // the menu.
        if (selection.getSymbols().isEmpty()) {
            return;
        }

        // Removing the earlier submenus keeps repeated selection changes from stacking duplicate
        // style and control menus.
        if (styleMenu != null) {
            this.getItems().remove(styleMenu);
        }

        if (controlMenu != null) {
            this.getItems().remove(controlMenu);
        }

        // Only the first symbol from the selection's iterator drives the menu, and the cast throws
        // ClassCastException if that symbol is not a DesignerSymbol.
        DesignerSymbol symbol = (DesignerSymbol) selection.getSymbols().iterator().next();
        final view view = symbol.getCView();
        final DesignerTheme theme = DesignerAccordionController.getTheme();
        HashMap<String, Style> styleHashMap = theme.getStyles(view);
        if (styleHashMap.size() > 0) {
            styleMenu = new Menu("Set style...");
            ArrayList<String> keys = new ArrayList<String>();
            keys.addAll(styleHashMap.keySet());
            // Items come out in the order of the sorted map keys, while each label shows
            // style.getName().
            Collections.sort(keys);
            // The toggle group makes the radio items exclusive, so only one style shows as chosen.
            ToggleGroup toggleGroup = new ToggleGroup();
            for (String key : keys) {
                final Style style = styleHashMap.get(key);
                RadioMenuItem item = new RadioMenuItem(style.getName());
                item.setToggleGroup(toggleGroup);
                // Pre-selects the style whose name exactly equals the view's current style, so the
                // match is case-sensitive.
                item.selectedProperty().set(style.getName().equals(view.getStyle()));
                item.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // Passes the style property's name and the chosen style's name as the new
                        // value, so the undo manager can later restore the previous style.
                        PropertyChangeAction action = new PropertyChangeAction(view,
                                view.style.getName(), style.getName(), DesignerController.getInstance().getView().getCanvas());
                        DesignerController.getInstance().getUndoManager().execute(action);
                    }
                });
                styleMenu.getItems().add(item);
            }
            this.getItems().add(styleMenu);
        }


        if (view instanceof ccontrol) {
            // The controls come from the schematic controller's current document graph; if none
            // are defined, no binding submenu is added.
            Collection<ControlPort> portCollection = SchematicController.getInstance().getDocument().getGraph().getDefinedGraphControls();
            if (!portCollection.isEmpty()) {
                controlMenu = new Menu("Bind to control...");
                ToggleGroup toggleGroup = new ToggleGroup();
                String tag = ((ccontrol) view).getControltag();
                for (final ControlPort p : portCollection) {
                    RadioMenuItem item = new RadioMenuItem(p.getName());
                    item.setToggleGroup(toggleGroup);
                    // Unlike the style items, the current control tag is matched ignoring case.
                    item.selectedProperty().set(p.getName().equalsIgnoreCase(tag));
                    // The binding goes through the undo manager so it can be undone.
                    item.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // Same pattern as the style items, targeting the controltag property
                            // with the chosen control's name.
                            PropertyChangeAction action = new PropertyChangeAction(view,
                                    ((ccontrol) view).controltag.getName(), p.getName(), DesignerController.getInstance().getView().getCanvas());
                            DesignerController.getInstance().getUndoManager().execute(action);
                        }
                    });
                    controlMenu.getItems().add(item);
                }
                this.getItems().add(controlMenu);
            }
        }

    }

    // do not call super of any of these

    @Override
    public final void cut() {
        // The base cut is not called; the controller acts on its own selection.
        DesignerController.getInstance().cutSelection();
    }

    @Override
    public final void copy() {
        DesignerController.getInstance().copySelection();
    }

    @Override
    public final void paste() {
        DesignerController.getInstance().pasteSelection();
    }

    @Override
    public final void delete() {
        DesignerController.getInstance().deleteSelection();
    }
}
