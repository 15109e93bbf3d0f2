/*
 * Finds the design's font with the new font's name in the chooser's list and hands it, with the
 * new font, to ReplaceFontAction, so the change edits that existing font in place rather than
 * adding one.
 */
package dsp.gui.controls;

import dsp.gui.designer.model.font;

/**
 * An undoable action which gives the design's font of the same name the values of the new font.
 */
public class ChangeFontAction extends ReplaceFontAction {

	public ChangeFontAction(FontChooser.Controller controller, String message, font newFont) {
		// The lookup runs before the action exists and throws IllegalArgumentException if no font
		// has that name; if names repeat, the first match wins.
		super(controller, message, findByName(controller, newFont.getName()), newFont);
	}

	/**
	 * The font of that name in the chooser's list, which holds the design's fonts.
	 */
	private static font findByName(FontChooser.Controller controller, String name) {
		for (font f : controller.lFonts.getItems()) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		throw new IllegalArgumentException("No font " + name + " in the design");
	}
}
