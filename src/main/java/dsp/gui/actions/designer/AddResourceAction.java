/*
 * Adds one resource object to the model list for its kind and removes it again on undo. Both steps
 * go through resourceList, which picks the list by the resource's runtime class.
 */
package dsp.gui.actions.designer;

import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.bitmap;
import dsp.gui.designer.model.color;
import dsp.gui.designer.model.font;
import dsp.gui.designer.model.gradient;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;

import java.util.List;

/**
 * An undoable action which adds a resource (bitmap, font, color or gradient) to the design.
 */
public class AddResourceAction extends UndoableAdapter
	{
	private VstGuiModel model;
	private vstobjbase resource;


	public AddResourceAction(VstGuiModel model, vstobjbase resource)
		{
		super("Add resource " + resource.getClassName());
		this.model = model;
		this.resource = resource;
		}


	@Override
	public final void execute(UndoContext context)
		{
		// add appends, so the resource ends up last in its list.
		resourceList(model, resource).add(resource);
		setApplied(true);
		}


	@Override
	public final void undo(UndoContext context)
		{
		// remove drops the first equal element, so undo works even if other entries were added in
		// the meantime.
		resourceList(model, resource).remove(resource);
		setApplied(false);
		}


	@Override
	public final boolean isUndoable()
		{
		return true;
		}


	/**
	 * The model's list that holds resources of this kind.
	 */
	@SuppressWarnings("unchecked")
	public static List<vstobjbase> resourceList(VstGuiModel model, vstobjbase resource)
		{
		// Bitmap is tested first, so an object of several kinds goes to the first matching list;
		// any other object throws IllegalArgumentException.
		List<?> list;
		if (resource instanceof bitmap)
			list = model.getBitmaps();
		else if (resource instanceof font)
			list = model.getFonts();
		else if (resource instanceof color)
			list = model.getColors();
		else if (resource instanceof gradient)
			list = model.getGradients();
		else
			throw new IllegalArgumentException("Not a resource: " + resource.getClassName());
		// The unchecked cast lets callers add a vstobjbase to a list typed to one resource kind;
		// the instanceof test above keeps the element's kind matching the list.
		return (List<vstobjbase>) list;
		}
	}
