/*
 * Builds context menus for the design in two forms. The first is the selection menu of the
 * subclass, whose edit items call the abstract cut, copy, paste and delete. The second is a set of
 * fresh per-row menus for the design tree. Row items first bring the row's view on screen by
 * applying its template and selecting its symbol. They then run the same abstract action, or a
 * z-order call, on the designer view, so subclasses always act on the current selection. The
 * designer view is taken from the DesignerController, lazily if init was not called.
 */
package dsp.gui.designer.menus;

import dsp.gui.designer.DesignerController;
import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.template;
import dsp.gui.designer.model.view;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoManager;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Base of the context menus of a selection: the edit items (Cut, Copy, Paste, Delete) call
 * cut/copy/paste/delete, which the subclasses route to their view. The same menu also makes the
 * menus of the rows of the design tree (getForTemplate, getForContainer, getForView), whose items
 * act on the symbol of that row.
 */
public abstract class SelectionContextMenu extends ContextMenu {

    protected UndoManager undoManager;

    private MenuItem cutItem;
    private MenuItem copyItem;
    private MenuItem pasteItem;
    private MenuItem deleteItem;

    /**
     * The designer view the tree-row menus act on, set by init().
     */
    private DesignerView designerView;

    public abstract void cut();

    public abstract void copy();

    public abstract void paste();

    public abstract void delete();

    /**
     * Items that need a selection are disabled without one.
     */
    public void onSelectionChanged(Selection selection) {
        // Before addEditItems has run there are no items to update.
        if (cutItem == null) {
            return;
        }
        boolean empty = !selection.hasSelection();
        cutItem.setDisable(empty);
        copyItem.setDisable(empty);
        // Paste stays enabled because it does not need a selection.
        deleteItem.setDisable(empty);
    }

    /**
     * Appends Cut, Copy, Paste and Delete.
     */
    protected void addEditItems() {
        cutItem = item("Cut", e -> cut());
        copyItem = item("Copy", e -> copy());
        pasteItem = item("Paste", e -> paste());
        deleteItem = item("Delete", e -> delete());
        getItems().addAll(cutItem, copyItem, pasteItem, deleteItem);
    }

    /**
     * The menu of a single symbol: the edit items, then the z-order of the selected symbol.
     */
    public void buildMenu() {
        // Clearing first lets buildMenu run again without duplicating items.
        getItems().clear();
        addEditItems();
        getItems().add(new SeparatorMenuItem());
        Menu arrange = new Menu("Arrange");
        // A null view makes the arrange items act on whichever single symbol is selected at click
        // time.
        addArrangeItems(arrange, null);
        getItems().add(arrange);
    }

    /**
     * Prepares the tree-row menus; the designer view must be attached to the controller.
     */
    public void init() {
        designerView = DesignerController.getInstance().getView();
    }

    public ContextMenu getForTemplate(final template t) {
        ContextMenu menu = new ContextMenu();
        // A fresh menu is built on each call, so each tree row gets its own items bound to its
        // template.
        menu.getItems().add(item("Delete template", e -> {
            VstGuiModel model = DesignerController.getInstance().getModel();
            // the last template stays
            if (model.getTemplates().size() > 1) {
                model.removeTemplate(t);
            }
        }));
        return menu;
    }

    public ContextMenu getForContainer(cviewcontainer c) {
        return getForView(c);
    }

    /**
     * Edit and z-order items for the symbol of the view; each first selects that symbol.
     */
    public ContextMenu getForView(final view v) {
        ContextMenu menu = new ContextMenu();
        // The actions ignore the symbol passed to them. Selecting it in onSymbol is what makes
        // cut, copy, paste and delete act on it.
        menu.getItems().add(item("Cut", e -> onSymbol(v, s -> cut())));
        menu.getItems().add(item("Copy", e -> onSymbol(v, s -> copy())));
        menu.getItems().add(item("Paste", e -> onSymbol(v, s -> paste())));
        menu.getItems().add(item("Delete", e -> onSymbol(v, s -> delete())));
        menu.getItems().add(new SeparatorMenuItem());
        Menu arrange = new Menu("Arrange");
        addArrangeItems(arrange, v);
        menu.getItems().add(arrange);
        return menu;
    }

    /**
     * Bring to front, Bring forward, Send backward, Send to back; for the symbol of the view, or
     * for the selected symbol when v is null.
     */
    private void addArrangeItems(Menu menu, final view v) {
        // Each z-order call receives the target symbol from onSymbol and goes to the designer
        // view.
        menu.getItems().add(item("Bring to front", e -> onSymbol(v, s -> view().bringToFront(s))));
        menu.getItems().add(item("Bring forward", e -> onSymbol(v, s -> view().bringForward(s))));
        menu.getItems().add(item("Send backward", e -> onSymbol(v, s -> view().sendBackward(s))));
        menu.getItems().add(item("Send to back", e -> onSymbol(v, s -> view().sendToBack(s))));
    }

    /**
     * Runs the action on the symbol of the view (selected first), or on the selected symbol when v
     * is null; nothing when there is no such symbol.
     */
    private void onSymbol(view v, Consumer<DesignerSymbol> action) {
        DesignerSymbol s = target(v);
        if (s != null) {
            action.accept(s);
        }
    }

    private DesignerView view() {
        if (designerView == null) {
            // The lazy lookup covers menus that are used before init has been called.
            init();
        }
        return designerView;
    }

    private DesignerSymbol target(view v) {
        if (v != null) {
            return selectSymbol(v);
        }
        Selection selection = view().getSelection();
        // A multi-selection, or a selection that is not a symbol, yields no target, so the action
        // is skipped.
        if (selection.isSingle() && selection.getList().get(0) instanceof DesignerSymbol) {
            return (DesignerSymbol) selection.getList().get(0);
        }
        return null;
    }

    /**
     * Shows the view's template and selects the view's symbol; null when it has none.
     */
    private DesignerSymbol selectSymbol(view v) {
        DesignerView dv = view();
        template t = template.findParentTemplate(v);
        // A view in a template other than the one shown gets its template applied before its
        // symbol is looked up.
        if (t != null && t != dv.getDataModel().getTemplate()) {
            dv.applyTemplate(t);
        }
        DesignerSymbol symbol = dv.findSymbolFor(v);
        // When no symbol is found, the selection is left as it was and null is returned, so
        // onSymbol skips the action.
        if (symbol != null) {
            dv.getSelection().selectOnly(symbol);
        }
        return symbol;
    }

    private static MenuItem item(String text, EventHandler<ActionEvent> handler) {
        MenuItem item = new MenuItem(text);
        item.setOnAction(handler);
        return item;
    }
}
