/*
 * Moves the selected non-container symbols out of their current container symbol into a target
 * container symbol as an undoable step, rewriting each symbol's origin so it keeps its place. The
 * first redo records a copy of the selection, each symbol's origin as parsed from its view model,
 * and each parent that is a container symbol. Undo reads those records to put symbols back in
 * their recorded parents and origins, and later redos reuse them instead of recording again. Every
 * move updates both the symbol tree and the view model.
 */
package dsp.gui.actions.designer;

import dsp.gui.designer.DesignerContainerSymbol;
import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.view;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javafx.geometry.Point2D;

public class SymbolsSelectionMoveAction extends UndoableAdapter
{
	private DesignerContainerSymbol targetContainer;
	
	// "state keeping"
	private Set<Selectable> originalSelection;
	private HashMap<Selectable, Point2D> originalPositions;
	/**
	 * Holds an entry only for symbols whose parent was a container symbol, so undo gets null for
	 * any other symbol.
	 */
	private HashMap<Selectable, DesignerContainerSymbol> originalParents;
	private DesignerView designerView;
	/**
	 * Set by the first redo; it tells later redos that recorded origins exist and must be
	 * reapplied before moving.
	 */
	private boolean initialized;
	
	public SymbolsSelectionMoveAction(DesignerView designerView, DesignerContainerSymbol targetContainer)
	{
		this.designerView = designerView;
		this.targetContainer = targetContainer;
	}
	
	@Override
	public final void redo(UndoContext context)
	{
		// on a repeated redo, first restore the recorded origins
		if(initialized)
		{
			Point2D originalPosition;
			for(Selectable selectable : selection)
			{
				if(selectable instanceof DesignerSymbol)
				{
					DesignerSymbol symbol = (DesignerSymbol) selectable;
					// Reapplying the origin recorded at the first redo makes the move below start
					// from the same place it did the first time.
					originalPosition = originalPositions.get(selectable);
					view v = symbol.getCView();
					v.setOrigin(originalPosition.getX() + "," + originalPosition.getY());
				}
			}
		}
		
		initialized = true;
		
		/**
		 * Keep track of the selection.
		 */
		if(originalSelection == null)
		{
			originalSelection = new HashSet<>();
			originalSelection.addAll(selection);		
		}
		
		// record the origin of each selected symbol
		if (originalPositions == null)
		{
			originalPositions = new HashMap<>();
			for(Selectable selectable : selection)
			{
				if(selectable instanceof DesignerSymbol)
				{
					DesignerSymbol symbol = (DesignerSymbol) selectable;
					view v = symbol.getCView();
					// The origin comes from the view model's origin string, not from the node's
					// layout position.
					Point2D origin = propHelper.getCoordinates2d(v.origin);
					originalPositions.put(selectable, origin);
				}
			}
		}
		
		// note original parent
		if(originalParents == null)
		{
			originalParents = new HashMap<>();
			for(Selectable selectable : selection)
			{
				if(selectable instanceof DesignerSymbol && ((DesignerSymbol) selectable).getParent() instanceof DesignerContainerSymbol)
				{
					originalParents.put(selectable, (DesignerContainerSymbol) ((DesignerSymbol) selectable).getParent());
				}
			}
		}

		// move the non-container symbols into the target container
		for(Selectable selectable : originalSelection)
		{
			// Container symbols are never reparented here; they stay where they are, and undo only
			// writes back their recorded origin.
			if(selectable instanceof DesignerSymbol && !(selectable instanceof DesignerContainerSymbol))
			{
				DesignerSymbol symbol = (DesignerSymbol) selectable;
				// The parent is cast to a container symbol, so every moved symbol is expected to
				// sit inside one.
				DesignerContainerSymbol originalParent = (DesignerContainerSymbol) symbol.getParent();
				DesignerContainerSymbol currentParent = originalParent;
				
				if(currentParent != targetContainer && targetContainer != null)
				{
					currentParent.removeSymbol(symbol);			// remove from parent symbol
					cviewcontainer currentParentView = (cviewcontainer) currentParent.getCView();	
					view symbolView = symbol.getCView();
					currentParentView.removeView(symbolView);	// remove from parent view

					// The old parent's layout offset is added and the target's is subtracted,
					// which keeps the symbol in place when both containers share a parent; e.g.
					// parent at x 50, symbol at 10, target at 30 gives an origin x of 30.
					symbolView.setOrigin(
							currentParent.getLayoutX() + symbol.getLayoutX() - targetContainer.getLayoutX() +
							", "+
							(currentParent.getLayoutY() + symbol.getLayoutY() - targetContainer.getLayoutY()
							)
						);
					cviewcontainer targetContainerView = (cviewcontainer) targetContainer.getCView();
					targetContainerView.addView(symbolView);
					targetContainer.addSymbol(symbol);	
				}
			}
		}

		
		designerView.getSelection().select(getSelectedItems());
		designerView.requestLayout();
		
		
		try
		{
			// A model backup is attempted after every redo; an exception is only printed, and the
			// move is still marked done.
			context.getModel().backupToString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		setDone(true);
	}
	

	@Override
	public final void undo(UndoContext context)
	{
		// move each symbol back to its original parent and origin
		for(Selectable selectable : selection)
		{
			if(selectable instanceof DesignerSymbol)
			{
				DesignerSymbol symbol = (DesignerSymbol) selectable;
				DesignerContainerSymbol originalParent = (DesignerContainerSymbol) originalParents.get(selectable);
				
				// the current parent counts only if it is a container symbol
				DesignerContainerSymbol currentParent = originalParent;
				if(symbol.getParent() != null)
				{
					if (symbol.getParent() instanceof DesignerContainerSymbol)
						currentParent = (DesignerContainerSymbol) symbol.getParent();
				}
				
				// Equal parents mean the symbol was not reparented, either because it was already
				// in the target or because there was no target, so only its origin is restored.
				if(originalParent != currentParent)
				{
					currentParent.removeSymbol(symbol);			// remove from parent symbol
					cviewcontainer currentParentView = (cviewcontainer) currentParent.getCView();	
					
					view symbolView = symbol.getCView();
					currentParentView.removeView(symbolView);	// remove from parent view
					
					Point2D orig = originalPositions.get(selectable);
					symbolView.setOrigin(orig.getX() + "," + orig.getY());

					cviewcontainer originalParentView = (cviewcontainer) originalParent.getCView();
					originalParentView.addView(symbolView);
					originalParent.addSymbol(symbol);	

					// request layout on the symbol and both parents
					symbol.requestLayout();
					originalParent.requestLayout();
					currentParent.requestLayout();

				}
				else
				{
					Point2D orig = originalPositions.get(selectable);
					view v = symbol.getCView();
					v.setOrigin(orig.getX() + "," + orig.getY());
					symbol.requestLayout();
				}
			}
		}

		// The recorded copy of the selection is reselected, not the current selection items.
		designerView.getSelection().select(originalSelection);
		designerView.requestLayout();
	}

	@Override
	public final boolean isUndoable()
	{
		return true;
	}

}
