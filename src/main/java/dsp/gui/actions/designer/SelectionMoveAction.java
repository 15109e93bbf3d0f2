package dsp.gui.actions.designer;

import dsp.gui.designer.DesignerContainerSymbol;
import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.template;
import dsp.gui.designer.model.view;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.Undoable;
import dsp.gui.framework.UndoableAdapter;
import dsp.model.DataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Parent;

/**
 * 
 * Move a set of selected symbols around in X/Y
 * 
 * A symbol whose parent container is also selected is not re-parented, it stays
 * with its parent.
 *
 */
public class SelectionMoveAction extends UndoableAdapter implements Undoable
{
	/**
	 * The target can be replaced during redo by its own parent when the target is itself selected.
	 */
	private DesignerContainerSymbol targetContainer;
	private double deltaX, deltaY;
	private double anchorX, anchorY;
	
	// "state keeping"
	private Set<Selectable> originalSelection;
	private HashMap<Selectable, Point2D> originalPositions;
	private HashMap<DesignerSymbol, Parent> originalParents;
	private DesignerView designerView;
	private boolean targetIsRoot = false;
	
	
		public SelectionMoveAction(DesignerView designerView, DataModel dataModel, DesignerContainerSymbol targetContainer, Selectable selection, double anchorX, double anchorY, double deltaX, double deltaY)
	{
		super("Selection move " + (selection != null ? selection.toString() : "key event"));
		
		this.designerView = designerView;
		
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.targetContainer = targetContainer;
	}


	@Override
	public final void redo(UndoContext context)
	{
		/**
		 * Keep track of the selection.
		 */
		if(originalSelection == null)
		{
			// The selection is captured on the first redo only, so later redos and undos work on
			// the same set.
			originalSelection = new HashSet<>();
			originalSelection.addAll(selection);
		}

		// position before the move: current bounds minus the delta
		if (originalPositions == null)
		{
			originalPositions = new HashMap<>();
			for(Selectable selectable : selection)
			{
				if(selectable instanceof DesignerSymbol)
				{
					DesignerSymbol symbol = (DesignerSymbol) selectable;
					// A mouse drag has already displaced the symbol by the delta when redo first
					// runs (x 120 with deltaX 20 records 100); arrow keys move it below.
					boolean displaced = targetContainer != null || anchorX != 0.0 || anchorY != 0.0;
					Point2D origin = displaced ? new Point2D(symbol.getLayoutX() - deltaX, symbol.getLayoutY() - deltaY)
							: new Point2D(symbol.getLayoutX(), symbol.getLayoutY());
					originalPositions.put(selectable, origin);
				}
			}
		}
		else if (targetContainer != null || anchorX != 0.0 || anchorY != 0.0)
		{
			// a redo after undo: the symbols go back to where the drag left them
			for(Map.Entry<Selectable, Point2D> entry : originalPositions.entrySet())
				((DesignerSymbol) entry.getKey()).getCView().setOrigin((entry.getValue().getX() + deltaX) + ", " + (entry.getValue().getY() + deltaY));
		}

		// note original parent
		if(originalParents == null)
		{
			// Parents are recorded once, before any reparenting below, so undo can return each
			// symbol to where it started.
			originalParents = new HashMap<>();
			for(Selectable selectable : getSelectedItems())
			{
				if(selectable instanceof DesignerSymbol)
				{
					DesignerSymbol symbol = (DesignerSymbol) selectable;
					originalParents.put(symbol, symbol.getParent());
				}
			}
		}
		
		/**
		 * Grab a list of all selected container symbols.
		 * If a child of these is selected then we must not 
		 * apply "reparenting"
		 */
		List<DesignerContainerSymbol> selectedContainerSymbols = new ArrayList<>();
		for(Selectable selectable : getSelectedItems())
			if(selectable instanceof DesignerContainerSymbol)
				selectedContainerSymbols.add((DesignerContainerSymbol) selectable);
		
		// Without a target and with the anchor at 0,0, each origin is shifted in place. For
		// example, "10, 20" with delta 5, -3 becomes "15.0, 17.0". A null target with a non-zero
		// anchor moves nothing and only reselects.
		if(targetContainer == null && this.anchorX == 0.0 && anchorY == 0.0) // no target and no anchor: shift by the delta in place
		{
			for(Selectable selectable : getSelectedItems())
			{
				if(selectable instanceof DesignerSymbol)
				{
					DesignerSymbol symbol = (DesignerSymbol) selectable;
					view v = symbol.getCView();
					Point2D origin = propHelper.getCoordinates2d(v.getOrigin());
					v.setOrigin(origin.getX() + deltaX + ", " + (origin.getY() + deltaY));
					designerView.updateOrigin(symbol);
				}
			}
		}
		else if(targetContainer != null)
		{
			// a target inside a selected container moves with it, so that container is the target
			for(Parent p = targetContainer.getParent(); p instanceof DesignerContainerSymbol; p = p.getParent())
				if(selection.contains(p))
					targetContainer = (DesignerContainerSymbol) p;
			// a selected target moves itself, so its parent container becomes the target
			if(selection.contains(targetContainer))
			{
				// A selected target with no container parent sets targetIsRoot, which skips all
				// reparenting and makes undo take the origin-only path.
				if(targetContainer.getParent() instanceof DesignerContainerSymbol)
					targetContainer = (DesignerContainerSymbol) targetContainer.getParent();
				else
					targetIsRoot = true;
			}
			
			if(!targetIsRoot)
			{
				for (Selectable selectable : getSelectedItems())
				{
					if (selectable instanceof DesignerSymbol)
					{
						DesignerSymbol symbol = (DesignerSymbol) selectable;
						
						if (symbol.getParent() instanceof DesignerView)
						{
							System.out.println();
						}
						Parent parent = symbol.getParent();
						
						/** 
						 * if the parent is not selected...
						 * 
						 * remove it from it's present parent
						 * change it's coordinates to be within the new parent
						 * add it to the new parent
						 */
						if (!selectedContainerSymbols.contains(parent))
						{
							// A symbol already inside the target keeps its parent, and only its
							// displayed origin is refreshed.
							if (parent != targetContainer)
							{
								Bounds dragLocation = symbol.getSelectableBoundsInParentView();
								// a top-level container leaves the designer view and the template
								designerView.removeSymbol(symbol);
								view itemView = symbol.getCView();
								designerView.getDataModel().removeView(itemView);
								Bounds containerLocation = targetContainer.getSelectableBoundsInParentView();
								// The new origin is relative to the target. For example, a drag
								// minX of 150 inside a container at minX 100 gives 50.
								itemView.setOrigin(dragLocation.getMinX() - containerLocation.getMinX() + ", " +  (dragLocation.getMinY() - containerLocation.getMinY()));
								cviewcontainer newParentView = (cviewcontainer) targetContainer.getCView();
								newParentView.addView(itemView);
								targetContainer.addSymbol(symbol);
							}
							else
								designerView.updateOrigin(symbol);
						}
					}
				}
			}
		}
		
		// The action's selection is applied to the view again after the move.
		designerView.getSelection().select(getSelectedItems());
		designerView.requestLayout();
		setDone(true);
	}
	

	@Override
	public final void undo(UndoContext context)
	{
		// No reparenting happened in the root case, so only the recorded origins are written back.
		if (targetIsRoot)
		{
			for(Selectable selectable : selection)
			{
				DesignerSymbol symbol = (DesignerSymbol)selectable;
				view v = symbol.getCView();
				Point2D originalPosition = originalPositions.get(symbol);
				v.setOrigin(originalPosition.getX() + ", " + originalPosition.getY());
				designerView.updateOrigin(symbol);
			}
		}
		else
		{
		// move every symbol back to its original parent and position
		
			for(Map.Entry<DesignerSymbol, Parent> entry : originalParents.entrySet())
			{
				DesignerSymbol symbol = entry.getKey();
				Parent originalParent = entry.getValue();
				Parent currentParent = symbol.getParent(); 
				view symbolView = symbol.getCView();
				{
					vstobjbase currentParentView = null;
					vstobjbase originalParentView = null;
					
					if(currentParent instanceof DesignerView)
					{
						((DesignerView) currentParent).removeSymbol(symbol);
						currentParentView = ((VstGuiModel)((DesignerView)currentParent).getDataModel()).getTemplate();
					}
					else if(currentParent instanceof DesignerContainerSymbol)
					{
						((DesignerContainerSymbol) currentParent).removeSymbol(symbol);
						currentParentView = ((DesignerContainerSymbol) currentParent).getCView();
					}
					
					
					if(originalParent instanceof DesignerView)
					{
						((DesignerView) originalParent).addContainerSymbol((DesignerContainerSymbol) symbol);
						originalParentView = ((VstGuiModel)((DesignerView)originalParent).getDataModel()).getTemplate();
					}
					else if(originalParent instanceof DesignerContainerSymbol)
					{
						((DesignerContainerSymbol) originalParent).addSymbol(symbol);
						originalParentView = ((DesignerContainerSymbol) originalParent).getCView();
					}
					
					// Template parents hold containers, so they need the container calls rather
					// than the view calls.
					if(currentParentView instanceof template)
						((template)currentParentView).removeContainer((cviewcontainer)symbolView);
					else
						((cviewcontainer)currentParentView).removeView(symbolView);
					
					if(originalParentView instanceof template)
						((template)originalParentView).addContainer((cviewcontainer)symbolView);
					else
						((cviewcontainer)originalParentView).addView(symbolView);
					
					Point2D originalPosition = originalPositions.get(symbol);
					symbolView.setOrigin(originalPosition.getX() + ", " + originalPosition.getY());
				}
			}
		}
		
		designerView.getSelection().select(getSelectedItems());
		designerView.requestLayout();
		// Marks the action as not done, so it can be redone.
		setDone(false);
	}

	@Override
	public final boolean isUndoable()
	{
		return true;
	}
}
