/*
 * Provides the shared menu for a multi-symbol selection. populateMenu appends the edit items, an
 * Align submenu with one item per Align type and per Distribute type, and a "Reset to defaults"
 * item. Each item runs a fresh undoable command through the undoManager field that the constructor
 * sets. The reset command records every property it changes together with that property's old
 * value, in order, and undo walks the records backwards.
 */
package dsp.gui.designer.menus;

import dsp.gui.actions.common.Align;
import dsp.gui.actions.common.Distribute;
import dsp.gui.designer.DesignerAccordionController;
import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;
import dsp.gui.designer.theme.DesignerTheme;
import dsp.gui.designer.theme.Style;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoManager;
import dsp.gui.framework.UndoableAdapter;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public abstract class MultiSymbolContextMenu extends SelectionContextMenu {

    public MultiSymbolContextMenu(UndoManager u) {
        // Must be set before any item fires, because every handler executes its command through
        // it.
        undoManager = u;
    }

    /**
     * Appends to the existing items without clearing them, so each call adds another full set.
     */
    public void populateMenu(Selection aSelection) {
        addEditItems();

        this.getItems().add(new SeparatorMenuItem());


        // Layout
        Menu layout = new Menu("Align");
        this.getItems().add(layout);

        // Adds one item per type, labelled "Align " plus the enum constant's name.
        for (final Align.type lt : Align.type.getTypes()) {
            MenuItem item = new MenuItem("Align " + lt.name());
            item.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Align c = new Align(lt);
                    undoManager.execute(c);
                }
            });
            layout.getItems().add(item);
        }
        // Separates the align entries from the distribute entries inside the same submenu.
        layout.getItems().add(new SeparatorMenuItem());

        for (final Distribute.type lt : Distribute.type.getTypes()) {
            MenuItem item = new MenuItem("Distribute " + lt.name());
            item.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Distribute c = new Distribute(lt);
                    undoManager.execute(c);
                }
            });
            layout.getItems().add(item);
        }


        MenuItem reset = new MenuItem("Reset to defaults");
        reset.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A new command per click, so each execution's recorded changes belong only to
                // that one undo entry.
                undoManager.execute(new ResetToDefaults());
            }
        });
        this.getItems().add(reset);

    }

    /**
     * Gives each selected view the values of its theme style (its own, or for "custom" the style
     * a dropped view gets) and the declared default of every property the style leaves out.
     */
    private static class ResetToDefaults extends UndoableAdapter {

        /**
         * Parallel to oldValues: index i pairs a changed property with its value from before
         * execute.
         */
        private List<property> changed = new ArrayList<property>();
        private List<String> oldValues = new ArrayList<String>();

        ResetToDefaults() {
            super("Reset to defaults");
        }

        @Override
        public void execute(UndoContext context) {
            // Clearing first means a repeated execute records fresh old values and does not mix
            // them with an earlier run.
            changed.clear();
            oldValues.clear();
            DesignerTheme theme = DesignerAccordionController.getTheme();
            for (Selectable item : getSelectedItems()) {
                // Skips selected items that are not designer symbols, or symbols that have no
                // view.
                if (!(item instanceof DesignerSymbol) || ((DesignerSymbol) item).getView() == null) {
                    continue;
                }
                view v = ((DesignerSymbol) item).getView();
                // Looks up the view's current style name among the theme's styles for it; with no
                // theme, style stays null and only declared defaults apply.
                Style style = theme == null ? null : theme.getStyles(v).get(v.getStyle());
                if (style == null && theme != null) {
                    style = v.getStyleFilter() != null ? Style.filtered(v, theme.getStyles(), v.getStyleFilter())
                            : theme.getDefaultStyle(v);
                }
                // the style name first: set directly, it applies nothing by itself
                if (style != null) {
                    set(v.style, style.getName());
                }
                // Each property takes the style's value for its xmlTag, or else its defaultValue.
                // A property with neither is left untouched. For example, a tag the style omits,
                // with a default of "0", is set to "0".
                for (property p : v.getProperties()) {
                    String value = style == null ? null : style.getValue(p.xmlTag);
                    if (value == null) {
                        value = p.defaultValue;
                    }
                    // Skips the style property because its name was already set above.
                    if (value != null && p != v.style) {
                        set(p, value);
                    }
                }
            }
        }

        private void set(property p, String value) {
            // Records the property and its current value before changing it, so undo can restore
            // exactly this step.
            changed.add(p);
            oldValues.add(p.getValue());
            p.setValue(value);
        }

        /**
         * In reverse, so that the style name comes back last.
         */
        @Override
        public void undo(UndoContext context) {
            // Restores old values from the last change back to the first.
            for (int i = changed.size() - 1; i >= 0; i--) {
                changed.get(i).setValue(oldValues.get(i));
            }
        }

        @Override
        public boolean isUndoable() {
            // Always reports undoable, even when no property was changed.
            return true;
        }
    }
}
