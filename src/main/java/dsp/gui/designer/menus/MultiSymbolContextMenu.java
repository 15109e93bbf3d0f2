package dsp.gui.designer.menus;

import dsp.gui.actions.common.Align;
import dsp.gui.actions.common.Distribute;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoManager;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public abstract class MultiSymbolContextMenu extends SelectionContextMenu {

    public MultiSymbolContextMenu(UndoManager u) {
        undoManager = u;
    }

    /**
     * Appends items without clearing the menu first, so each call adds a full set.
     */
    public void populateMenu(Selection aSelection) {
        addEditItems();

        this.getItems().add(new SeparatorMenuItem());


        // Layout
        Menu layout = new Menu("Align");
        this.getItems().add(layout);

        // One undoable Align command per type; each handler captures its own type through the
        // final loop variable.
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
        layout.getItems().add(new SeparatorMenuItem());

        // The Distribute entries follow the separator in the same Align submenu.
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
            }
        });
        this.getItems().add(reset);

    }
}
