/*
 * Checks the designer themes. Every tile in ViewFactory's library must resolve a style from the
 * Default theme, found either through its style filter or as the theme's default for that view.
 * Applying a theme to a model must give a styled knob its bitmap, with the bitmap file present on
 * disk. The theme's name must also be recorded in the model's spektar.theme property.
 */
package dsp.gui.designer.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.ViewFactory;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.view;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DesignerThemeTest {

	/**
	 * Every library tile must find its style in the shipped theme, as a drop does.
	 */
	@Test
	void everyDroppedViewHasAStyle() {
		DesignerTheme theme = DesignerTheme.forName("Default");
		for (Map.Entry<String, view> tile : ViewFactory.getViews().entrySet()) {
			view v = ViewFactory.createView(tile.getValue().getVclass(), tile.getValue().getStyleFilter());
			// A tile with a style filter picks among the theme's styles by that filter; any other
			// tile falls back to the theme's default style for the view.
			Style s = v.getStyleFilter() != null ? Style.filtered(v, theme.getStyles(), v.getStyleFilter())
					: theme.getDefaultStyle(v);
			// The tile key is the failure message, so a failure names the tile that found no
			// style.
			assertNotNull(s, tile.getKey());
		}
	}

	@Test
	void applyingThemeRestylesViewsAndIsRecorded() {
		DesignerTheme theme = DesignerTheme.forName("default");
		VstGuiModel m = new VstGuiModel();
		cviewcontainer c = m.getContainers().get(0);
		view knob = ViewFactory.createView("CAnimKnob", null);
		// The knob is given style "default" before it is added, so applyTheme has a style to
		// resolve, and that style sets its bitmap to "knob".
		knob.style.setValue("default");
		c.addView(knob);

		m.applyTheme(theme);

		assertEquals("knob", knob.getBitmap());
		assertTrue(VstGuiModel.getBitmapFile(theme.getModel().findBitmap("knob")).exists());
		assertEquals("default", m.getProperty("spektar.theme", null));
	}
}
