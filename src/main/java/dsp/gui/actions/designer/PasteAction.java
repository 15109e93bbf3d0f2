package dsp.gui.actions.designer;

import dsp.gui.designer.DesignerContainerSymbol;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.DesignerSymbol;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.ViewFactory;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.view;
import dsp.gui.framework.Clipboard;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javafx.geometry.Point2D;

/**
 * Pastes copies of the clipboard contents into a target, which is either the designer view or a
 * container symbol.
 */
public class PasteAction extends UndoableAdapter
	{
	private VstGuiModel model;
	private DesignerView designerView;
	private DesignerController controller;

	private Set<DesignerSymbol> pastedSymbols; // symbols created by this paste operation
	private Set<Selectable> previousSelection; // the selection at the time of pasting, restored on undo
	private Object target = null;
	private boolean pasted = false;
	private HashMap<DesignerSymbol, DesignerSymbol> symbolMap = new HashMap<DesignerSymbol, DesignerSymbol>();


	public PasteAction(VstGuiModel model, DesignerView designerView, String message, Object target)
		{
		super(message);
		this.target = target;
		this.designerView = designerView;
		this.model = model;
		controller = DesignerController.getInstance();
		}


	@Override
	public final void execute(UndoContext context)
		{
		if (this.target == null)
			throw new RuntimeException("Nothing to paste into");

		// Each instance makes its copies only once. Executing again, as a redo after undo, puts
		// the same copies back.
		if (pasted == false)
			{
			// Stash the current selection.
			previousSelection = new HashSet<Selectable>();
			Selection selection = designerView.getSelection();
			previousSelection.addAll(selection.getItems());
			// Cleared so that only the pasted copies end up selected.
			selection.clear();

			// Paste the items in the clipboard into the target.
			Clipboard clipboard = designerView.getClipboard();
			Set<Selectable> items = clipboard.getContents();
			pastedSymbols = new HashSet<DesignerSymbol>();

			for (Selectable item : items)
				{
				// Tested before the DesignerSymbol branch so that container symbols take this
				// path.
				if (item instanceof DesignerContainerSymbol)
					{
					DesignerContainerSymbol container = (DesignerContainerSymbol) item;
					// Container copies are always offset, whatever the target.
					container = (DesignerContainerSymbol) copySymbol(container, true);
					symbolMap.put((DesignerSymbol) item, container);
					pastedSymbols.add((DesignerSymbol) container);

					// Put the new symbol into the target
					if (this.target instanceof DesignerView)
						{
						model.getTemplate().addContainer((cviewcontainer) container.getCView());
						designerView.addContainerSymbol((DesignerContainerSymbol) container);
						}
					else if (this.target instanceof DesignerContainerSymbol)
						{
						cviewcontainer viewContainer = (cviewcontainer) ((DesignerContainerSymbol) this.target).getCView();
						viewContainer.addView(container.getCView());
						((DesignerContainerSymbol) this.target).addSymbol((DesignerContainerSymbol) container);
						}

					controller.addSymbolHandlers(container);
					selection.add(container);
					}
				else if (item instanceof DesignerSymbol)
					{
					DesignerSymbol symbol = (DesignerSymbol) item;
					// Plain symbols need a container target. Any other target makes this cast
					// throw ClassCastException.
					DesignerContainerSymbol parent = (DesignerContainerSymbol) this.target;
					// Offset only when pasting back into the source's own parent, so the copy does
					// not sit exactly on top of the original.
					symbol = copySymbol(symbol, symbol.getParent() == parent);
					symbolMap.put((DesignerSymbol) item, symbol);
					pastedSymbols.add((DesignerSymbol) symbol);

					// Put the new symbol into its target - however we do not yet support pasting onto the grid background
					if (parent != null)
						{
						cviewcontainer viewContainer = (cviewcontainer) parent.getCView();
						viewContainer.addView(symbol.getCView());
						parent.addSymbol(symbol);

						controller.addSymbolHandlers(symbol);
						selection.add(symbol);
						}
					else
						{
						throw new RuntimeException("Cannot paste");
						}
					}
				}
			pasted = true;
			setExecuted(true);
			}
		else
			{
			Selection selection = designerView.getSelection();
			selection.clear();
			for (DesignerSymbol symbol : pastedSymbols)
				{
				if (this.target instanceof DesignerView)
					{
					model.getTemplate().addContainer((cviewcontainer) symbol.getCView());
					designerView.addContainerSymbol((DesignerContainerSymbol) symbol);
					}
				else
					{
					((cviewcontainer) ((DesignerContainerSymbol) this.target).getCView()).addView(symbol.getCView());
					((DesignerContainerSymbol) this.target).addSymbol(symbol);
					}
				selection.add(symbol);
				}
			setExecuted(true);
			}
		}

	@Override
	public final void undo(UndoContext context)
		{
		// Removes every copy made by execute, container or plain, from the model and the view,
		// then restores the selection stashed before pasting.
		for (DesignerSymbol symbol : pastedSymbols)
			{
			model.removeView(symbol.getView());
			designerView.removeSymbol(symbol);
			}

		Selection selection = designerView.getSelection();
		selection.clear();
		selection.selectAll(previousSelection);

		setExecuted(false);
		}

	@Override
	public final boolean isUndoable()
		{
		return true;
		}

	/**
	 * Make a deep copy of the symbol.
	 *
	 * @param source  The symbol to copy.
	 * @param offset  If {@code true} move the copied symbol by a constant to avoid directly overlapping with the source symbol.
	 * @return The new, copied symbol.
	 */
	private static DesignerSymbol copySymbol(DesignerSymbol source, boolean offset)
		{
		// Each direct child view of a container source is copied as the source is, and gets a new
		// symbol inside the copied container.
		try
			{
			// Create a new symbol and copy everything into it at the destination
			DesignerSymbol destination = DesignerController.getInstance().createSymbol(ViewFactory.copyView(source.getView()));
			Point2D originalPosition = propHelper.parseCoordinates2d(destination.getView().getOrigin());
			// Example: origin 100,50 with offset becomes "140.0, 90.0".
			Point2D newPosition = offset ? new Point2D(originalPosition.getX() + 40, originalPosition.getY() + 40) : originalPosition;
			destination.getView().setOrigin(newPosition.getX() + ", " + newPosition.getY());

			// We have to deep copy any child views
			view viewContainer = destination.getCView();
			if (viewContainer instanceof cviewcontainer)
				{
				cviewcontainer sourceContainer = (cviewcontainer) source.getCView();
				for (view originalView : sourceContainer.getViews())
					{
					view view = ViewFactory.copyView(originalView);
					((cviewcontainer) viewContainer).addView(view);

					// We have the new, copied view - now we need to create a new symbol to match then add it to the container
					DesignerSymbol symbol = DesignerController.getInstance().createSymbol(view);
					DesignerContainerSymbol container = (DesignerContainerSymbol) destination;
					container.addSymbol(symbol);
					}
				}

			return destination;
			}
		catch (Exception ex)
			{
			// Any failure is logged with the view class and rethrown unchecked, which ends the
			// caller's paste loop at that item.
			Logger.log(ex, "Problem manufacturing symbol for " + source.getView().getVclass());
			throw new RuntimeException(ex);
			}
		}
	}
