/*
 * Tests property rules in the designer model. property.validate accepts or rejects a text value by
 * the property's type. PropertyEditorManager picks the colour editor for slider colours. A setter
 * reports a change to the owner's listeners under the property's display name.
 */
package dsp.gui.designer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.gui.designer.model.classes.cslider;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.classes.cvumeter;
import dsp.gui.properties.ColorPropertyEditor;
import dsp.gui.properties.PropertyEditorManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PropertyValidationTest {

	@Test
	void valuesAreCheckedAgainstTheirType() {
		cvumeter vu = new cvumeter();
		// numled takes a number, and 0 fails. orientation and autosize take listed words only.
		// size needs two comma-separated values. A colour with five hex digits fails, and a null
		// property accepts any value.
		assertTrue(property.validate(vu.numled, "100"));
		assertFalse(property.validate(vu.numled, "0"));
		assertFalse(property.validate(vu.numled, "ten"));
		assertTrue(property.validate(vu.orientation, "horizontal"));
		assertFalse(property.validate(vu.orientation, "diagonal"));
		assertTrue(property.validate(vu.autosize, "left top"));
		assertFalse(property.validate(vu.autosize, "left middle"));
		assertTrue(property.validate(vu.size, "20,100"));
		assertFalse(property.validate(vu.size, "20"));
		assertFalse(property.validate(new color().rgba, "#12345"));
		assertTrue(property.validate(null, "anything"));
	}

	@Test
	void sliderColorsGetTheColorEditor() {
		cslider slider = new cslider();
		assertTrue(PropertyEditorManager.createFactory(slider, slider.drawbackcolor, null) instanceof ColorPropertyEditor);
		assertTrue(PropertyEditorManager.createFactory(slider, slider.drawvaluecolor, null) instanceof ColorPropertyEditor);
	}

	@Test
	void changeReachesOwnerListenersUnderDisplayName() {
		cviewcontainer c = new cviewcontainer();
		List<String> heard = new ArrayList<String>();
		c.addPropertyChangeListener(e -> heard.add(e.getPropertyName() + "=" + e.getNewValue()));
		c.setBackgroundcolor("red");
		// Setting the same value a second time produces no event, so only one entry is heard. It
		// is named "Background color", not after the setter.
		c.setBackgroundcolor("red");
		assertEquals(List.of("Background color=red"), heard);
	}
}
