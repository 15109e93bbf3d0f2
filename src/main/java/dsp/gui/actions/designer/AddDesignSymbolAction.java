package dsp.gui.actions.designer;

import dsp.gui.designer.DesignerContainerSymbol;
import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.model.DataModel;

import javafx.scene.Parent;

/**
 * This action represents an undoable action to add a new symbol to the design.
 */
public class AddDesignSymbolAction extends UndoableAdapter
	{
	private DataModel dataModel;
	private DesignerSymbol symbol;
	private DesignerView designerView;
	private Parent parent;


	public AddDesignSymbolAction(DataModel dataModel, DesignerView designerView, Parent parent, String message, DesignerSymbol symbol)
		{
		super(message);
		this.dataModel = dataModel;
		this.designerView = designerView;
		this.symbol = symbol;
		this.parent = parent;
		}

	/**
	 * A container parent takes the symbol in both its view tree and its symbol tree. The designer
	 * view itself accepts only container symbols. Any other combination adds nothing, yet still
	 * selects the symbol and marks the action executed.
	 */
	@Override
	public final void execute(UndoContext context)
		{
		// Throws ClassCastException if the data model is not a VstGuiModel.
		VstGuiModel model = (VstGuiModel) dataModel;

		if (parent instanceof DesignerContainerSymbol)
			{
			DesignerContainerSymbol parentSymbol = (DesignerContainerSymbol) parent;
			cviewcontainer parentView = ((cviewcontainer) parentSymbol.getCView());
			parentView.addView(symbol.getCView());
			parentSymbol.addSymbol(symbol);
			designerView.requestLayout();
			}
		else if (parent instanceof DesignerView && symbol instanceof DesignerContainerSymbol)
			{
			// Add symbol view to underlying model
			model.addView(symbol.getView());

			// Add symbol to gui designer view
			designerView.addContainerSymbol(((DesignerContainerSymbol) symbol));
			designerView.requestLayout();
			}
		designerView.getSelection().selectOnly(symbol);
		setExecuted(true);
		}


	@Override
	public final void undo(UndoContext context)
		{
		VstGuiModel model = (VstGuiModel) dataModel;

		// If the symbol is part of a group, undo the add on all members of the group together.
		if (symbol.getGroup() != null)
			{
			// A grouped symbol is undone together with every member of its group. Each is removed
			// from the model first, then from the view.
			for (DesignerSymbol groupSymbol : symbol.getGroup().getMembers())
				{
				model.removeView(groupSymbol.getView());
				designerView.removeSymbol(groupSymbol);
				}
			}
		else
			{
			// Remove symbol view from underlying model
			model.removeView(symbol.getView());

			// Remove symbol from designer view
			designerView.removeSymbol(symbol);
			}

		setExecuted(false);
		context.getSelection().clear();
		}


	@Override
	public final boolean isUndoable()
		{
		return true;
		}
	}
