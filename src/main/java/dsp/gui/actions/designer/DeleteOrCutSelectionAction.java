package dsp.gui.actions.designer;

import dsp.gui.designer.DesignerContainerSymbol;
import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.template;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Parent;

/**
 * {@code UndoableAction} representing the removal of one or more symbols from the design canvas.
 */
public class DeleteOrCutSelectionAction extends UndoableAdapter
	{
	private DesignerView designerView;
	private VstGuiModel model;
	private List<Selectable> cutItems;
	private HashMap<DesignerSymbol, Parent> parents; // the parent node of each symbol (a container symbol, or designerview if root)
	private HashMap<DesignerSymbol, vstobjbase> symbolViews; // the parent of each symbol's view in the view hierarchy


	/**
	 * The cut flag changes only the action message. Execute and undo behave the same either way.
	 */
	public DeleteOrCutSelectionAction(boolean cut, VstGuiModel model, DesignerView designerView, String messageBase)
		{
		super((cut ? "Cut " : "Delete ") + messageBase);
		this.designerView = designerView;
		this.model = model;
		}

	@Override
	public final void execute(UndoContext context)
		{
		// The selection is copied before it is cleared, so the removed items survive and can be
		// reselected on undo.
		Selection sel = designerView.getSelection();
		cutItems = new ArrayList<Selectable>();
		cutItems.addAll(sel.getItems());

		parents = new HashMap<DesignerSymbol, Parent>();
		symbolViews = new HashMap<DesignerSymbol, vstobjbase>();

		sel.clear();
		for (Selectable selectable : cutItems)
			{
			if (selectable instanceof DesignerSymbol)
				{
				DesignerSymbol symbol = (DesignerSymbol) selectable;
				// Both the scene parent and the view parent are recorded before the removal calls
				// below, because undo needs them to reattach the symbol.
				parents.put(symbol, symbol.getParent()); // parent could be designerview or a container symbol
				symbolViews.put(symbol, symbol.getView().getParentView()); // parent in the view hierarchy
				model.removeView(symbol.getView());
				designerView.removeSymbol(symbol);
				}
			}
		// a removed symbol may have had the focus: the keys go back to the canvas
		designerView.requestFocus();
		}

	@Override
	public final void undo(UndoContext context)
		{
		// Requires a prior execute. Symbols are reattached in HashMap order, which is not the
		// order in which they were selected.
		for (Map.Entry<DesignerSymbol, Parent> entry : parents.entrySet())
			{
			DesignerSymbol symbol = entry.getKey();
			Parent parent = entry.getValue();

			if (parent instanceof DesignerView)
				{
				((DesignerView) parent).addSymbol(symbol);
				}
			else if (parent instanceof DesignerContainerSymbol)
				{
				((DesignerContainerSymbol) parent).addSymbol(symbol);
				}

			// Only a template or cviewcontainer view parent is restored. Under a template, the
			// symbol's view must be a cviewcontainer.
			vstobjbase cView = symbolViews.get(symbol);
			if (cView instanceof template)
				{
				((template) cView).addContainer(((cviewcontainer) symbol.getView()));
				}
			else if (cView instanceof cviewcontainer)
				{
				((cviewcontainer) cView).addView(symbol.getView());
				}
			}

		// Reselect cut items
		Selection sel = designerView.getSelection();
		sel.clear();
		sel.selectAll(cutItems);
		}


	@Override
	public final boolean isUndoable()
		{
		return true;
		}
	}
