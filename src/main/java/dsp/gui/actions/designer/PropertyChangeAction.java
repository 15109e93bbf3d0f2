/*
 * Records one change to a named property of a vstobjbase target so that the change can be undone.
 * execute reads the property's current value and stores it before writing the new value, and undo
 * writes that stored value back. When the named property is the view's own style property, both
 * directions go through setStyle rather than setProperty. Exceptions thrown while setting are
 * logged and are not rethrown.
 */
package dsp.gui.actions.designer;

import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.util.Logger;

/**
 * An undoable action which records a property change.
 */
public class PropertyChangeAction extends UndoableAdapter
	{
	private Object target;
	private String propertyName;
	private String newValue;
	/**
	 * Replaced by each execute with the value read just before the write; undo writes back
	 * whatever this holds.
	 */
	private String oldValue = "";
	private boolean showWarnings = true;


	public PropertyChangeAction(Object target, String propertyName, String newValue, boolean showWarnings)
		{
		// A null new value appears as "none" in the action's label.
		super("Property change : " + propertyName + ": " + (newValue == null ? "none" : newValue));
		this.target = target;
		this.propertyName = propertyName;
		this.newValue = newValue;
		this.showWarnings = showWarnings;
		}


	@Override
	public final void execute(UndoContext context)
		{
		// The target must be a vstobjbase, or this cast throws ClassCastException.
		vstobjbase vstobj = (vstobjbase) target;
		property property = vstobj.getProperty(propertyName);
		// The value is captured before the write, so it is kept even when setProperty then throws.
		this.oldValue = property.getValue();

		// Combined view/style
		if (vstobj instanceof view && ((view) vstobj).style == property)
			{
			((view) vstobj).setStyle(newValue);
			}
		else
			{
			try
				{
				vstobj.setProperty(propertyName, newValue); // sets the value in the vstguiobj it refers to
				}
			catch (Exception ex)
				{
				// showWarnings only selects where the failure is reported: a GUI warning or the
				// plain log.
				if (showWarnings)
					Logger.logToGuiWarn(ex);
				else
					Logger.log(ex);
				}
			}
		}


	@Override
	public final void undo(UndoContext context)
		{
		// The style property goes back through setStyle, so the old style's values return too.
		vstobjbase vstobj = (vstobjbase) target;
		try
			{
			// Compares by identity with the view's style field, matching the check in execute.
			if (vstobj instanceof view && ((view) vstobj).style == vstobj.getProperty(propertyName))
				((view) vstobj).setStyle(oldValue);
			else
				vstobj.setProperty(propertyName, oldValue);
			}
		catch (Exception ex)
			{
			if (showWarnings)
				Logger.logToGuiWarn(ex);
			else
				Logger.log(ex);
			}
		}


	@Override
	public final boolean isUndoable()
		{
		return true;
		}
	}
