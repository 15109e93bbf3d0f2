package dsp.gui.designer.menus;

import dsp.gui.designer.DesignerController;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoManager;

/**
 * Same behavior as MultiSymbolContextMenu, except that
 * cut/copy/paste/delete go through the DesignerController.
 */
public class DesignerMultiSymbolContextMenu extends MultiSymbolContextMenu {

    /**
     * The undo manager is handed to the base class, which runs the Align and Distribute commands
     * through it.
     */
    public DesignerMultiSymbolContextMenu(UndoManager u) {
        super(u);
    }

    /**
     * Declared final so subclasses keep the inherited Align/Distribute layout unchanged.
     */
    @Override
    public final void populateMenu(Selection aSelection) {
        super.populateMenu(aSelection);
    }

    // do not call super of any of these

    @Override
    public final void cut() {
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
