/*
 * Builds a choice box of style names for a view's style property, taking the styles the active
 * theme offers for that view. Targets that are not views get an empty pane instead.
 */
package dsp.gui.properties;

import dsp.gui.designer.DesignerAccordionController;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.view;
import dsp.gui.designer.theme.DesignerTheme;
import dsp.gui.designer.theme.Style;
import dsp.gui.framework.ViewWithSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

public class StylePropertyEditor extends ChoicePropertyEditor {
	
	@Override
	public final Node createEditor(final ViewWithSelection actionClient, Object symbol, GridPane grid, String name, final StringProperty theProperty, String[] range, boolean editable) {
		if (!(symbol instanceof view))
			return new Pane();
		view vst = (view)symbol;
		
		addCustom = false;
		String[] values = range;
		
		DesignerTheme activeTheme = DesignerAccordionController.getTheme();
		HashMap<String, Style> themeMap = activeTheme.getStylesFor(vst);
		
		String stylefilter = vst.getStyleFilter();
		
		// For a view edited outside a designer view, the range passed in is used unchanged.
		if (actionClient instanceof DesignerView) {
			List<String> styleNames = new ArrayList<String>();
			// custom always comes first; the theme styles follow in HashMap order, unsorted, and
			// are kept only when they match the view's style filter, if it has one.
			styleNames.add("custom");
			
			for (Style s : themeMap.values()) {
				if (stylefilter != null) {
					if (Style.matchesFilter(s.getStyleClass(), stylefilter))
						styleNames.add(s.getName());
				} else {
					styleNames.add(s.getName());
				}
			}
			
			values = new String[styleNames.size()];
			styleNames.toArray(values);
		}
		
		return (ChoiceBox) super.createEditor(actionClient, symbol, grid, name, theProperty, values, editable);
	}
}
