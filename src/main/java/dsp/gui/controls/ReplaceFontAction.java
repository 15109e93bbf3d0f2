/*
 * Keeps the target font plus two fonts of its own, filled by copyFrom at construction from the old
 * and the new font. execute and undo copy one or the other back into the target, so they can
 * alternate any number of times.
 */
package dsp.gui.controls;

import dsp.gui.designer.model.font;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;

/**
 * An undoable action which gives a font of the design the values of another font; undo puts the
 * old values back. The font chooser's list shows the change.
 */
public class ReplaceFontAction extends UndoableAdapter {

	private FontChooser.Controller controller;
	private font target;
	private font oldValues = new font();
	private font newValues = new font();

	public ReplaceFontAction(FontChooser.Controller controller, String message, font oldFont, font newFont) {
		super(message);
		this.controller = controller;
		this.target = oldFont;
		oldValues.copyFrom(oldFont);
		newValues.copyFrom(newFont);
	}

	@Override
	public final void execute(UndoContext context) {
		target.copyFrom(newValues);
		// The target stays the same list item, so the list is refreshed to redraw it with its new
		// values.
		controller.lFonts.refresh();
		setApplied(true);
	}

	@Override
	public final void undo(UndoContext context) {
		target.copyFrom(oldValues);
		controller.lFonts.refresh();
		setApplied(false);
	}

	@Override
	public final boolean isUndoable() {
		return true;
	}
}
