package dsp.gui.actions.designer;

import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.view;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javafx.geometry.Point2D;

/**
 * A simple undoable action representing the move of a selection of containers.
 */
public class ContainerSelectionMoveAction extends UndoableAdapter
	{
	private DesignerView designerView;
	private HashMap<Selectable, Point2D> originalPositions;
	private HashMap<Selectable, Point2D> movedPositions = new HashMap<Selectable, Point2D>();
	private Set<Selectable> selectables;
	/**
	 * Set by the first execute. Every later execute first puts the symbols back at the positions
	 * recorded by undo.
	 */
	private boolean moved = false;

	public ContainerSelectionMoveAction(DesignerView designerView)
		{
		this.designerView = designerView;
		}

	@Override
	public final void execute(UndoContext context)
		{
		// If we have been around and done this before, move things back before we execute again (do-undo-do)
		if (moved)
			{
			for (Selectable selectable : selectedItems)
				{
				if (selectable instanceof DesignerSymbol)
					{
					DesignerSymbol symbol = (DesignerSymbol) selectable;
					Point2D pos = movedPositions.getOrDefault(selectable, originalPositions.get(selectable));
					view currentView = symbol.getCView();
					// The origin is stored as an "x,y" string. The node is also relocated so the
					// display matches at once.
					currentView.setOrigin(pos.getX() + "," + pos.getY());
					symbol.relocate(pos.getX(), pos.getY());
					}
				}
			}
		moved = true;

		// Snapshot the selection and the positions from which we are moving them. Form of "x,y".
		if (selectables == null)
			{
			selectables = new HashSet<>();
			selectables.addAll(selectedItems);
			}

		// Positions are recorded only on the first execute, so later runs keep the origins from
		// before the first move. Only DesignerSymbol items get an entry.
		if (originalPositions == null)
			{
			originalPositions = new HashMap<Selectable, Point2D>();
			for (Selectable selectable : selectedItems)
				{
				if (selectable instanceof DesignerSymbol)
					{
					DesignerSymbol symbol = (DesignerSymbol) selectable;
					view currentView = symbol.getCView();
					Point2D originalPosition = propHelper.parseCoordinates2d(currentView.origin);
					originalPositions.put(selectable, originalPosition);
					}
				}
			}

		// Restore the selection, which may have been reset.
		designerView.getSelection().selectAll(getSelectedItems());
		designerView.requestLayout();
		setExecuted(true);
		}


	@Override
	public final void undo(UndoContext context)
		{
		// Requires a prior execute, because originalPositions is null until then. Only the model
		// origin is rewritten here, and a layout is requested.
		for (Selectable selectable : selectedItems)
			{
			if (selectable instanceof DesignerSymbol)
				{
				DesignerSymbol symbol = (DesignerSymbol) selectable;

				Point2D pos = originalPositions.get(selectable);
				view currentView = symbol.getCView();
				movedPositions.put(selectable, propHelper.parseCoordinates2d(currentView.origin));
				currentView.setOrigin(pos.getX() + "," + pos.getY());
				symbol.requestLayout();
				}
			}
		}

	@Override
	public final boolean isUndoable()
		{
		return true;
		}
	}
