/*
 * Narrows a selection view into the context that undoable actions run on, adding getModel as
 * another name for getDataModel.
 */
package dsp.gui.framework;

import dsp.model.DataModel;

/**
 * The view an UndoManager runs its actions on.
 */
public interface UndoContext extends ViewWithSelection {

	default DataModel getModel() {
		return getDataModel();
	}
}
