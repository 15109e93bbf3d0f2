package dsp.gui.actions.designer;

import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;

/**
 * An undoable action representing the move of a selection of containers and symbols together.
 */
public class MixedSelectionMoveAction extends UndoableAdapter
	{

	@Override
	public final void execute(UndoContext context)
		{
		}
	}
