/*
 * Maps each property to the editor that builds its control, using a registry of editor instances
 * keyed by short names and filled once when the class loads. For designer objects and wrapped bean
 * sets, the property's name is checked first, then its value type; for any other target the editor
 * depends only on whether a range of choices was given. Editors are shared instances, reused for
 * every property that maps to them.
 */
package dsp.gui.properties;

import dsp.gui.designer.model.property;
import dsp.gui.designer.model.vstobjbase;

import java.util.HashMap;

import javafx.beans.property.StringProperty;

public class PropertyEditorManager 
{
	private static PropertyEditorManager instance = null;

    private HashMap<String, PropertyEditorFactory> factories;

    {
    	factories = new HashMap<String, PropertyEditorFactory>();
    }

    /**
     * Looks up the model property by the JavaFX property's name on a designer object, or takes the
     * wrapper's own property; for other targets a range, even an empty one, picks the choice
     * editor.
     */
    public static PropertyEditorFactory createFactory(Object symbol, StringProperty property, String[] range) {
    	if (symbol instanceof vstobjbase) {
    		vstobjbase theSymbol = (vstobjbase)symbol;
    		property prop = theSymbol.getProperty(property.getName());
    		return factoryForProperty(prop);
    	} else if (symbol instanceof DesignerPane.BeanSetWrapper) {
    		DesignerPane.BeanSetWrapper wrapper = (DesignerPane.BeanSetWrapper) symbol;
    		property prop = wrapper.viewProperty;
    		return factoryForProperty(prop);
    	} else {
    		// not a symbol: try default.
        	if (range != null)
        		return instance.factories.get("choice");
        	else
        		return instance.factories.get("default");
    	}
    }

	/**
	 * Names win over types: a property called style is matched here whatever its value type. Names
	 * are compared in lower case, and for viewtag also without spaces, so "View Tag" matches.
	 */
	private static PropertyEditorFactory factoryForProperty(property prop) {
		if ("style".equals(prop.getName().toLowerCase()))
    		return instance.factories.get("style");
    	
    	if ("controltag".equals(prop.getName().toLowerCase()))
    		return instance.factories.get("controltag");

    	if ("viewtag".equals(prop.getName().toLowerCase().replace(" ", "")))
    		return instance.factories.get("viewtag");

    	// Null makes addProperty leave this property out of the grid.
    	if ("stylefilter".equals(prop.getName().toLowerCase())) {
        	return null;
    	}

    	switch (prop.valueType) {
    	case bitmapname:
    		return instance.factories.get("bitmap");
    	case boundedint:
    		return instance.factories.get("default");
    	case colorstring:
    		return instance.factories.get("color");
    	case coordinates2d:
    		return instance.factories.get("default");
    	case coordinates4d:
    		return instance.factories.get("default");
    	case rgba:
    		return instance.factories.get("default");
    	case fontName:
    		return instance.factories.get("font");
    	case freeformint:
    		return instance.factories.get("default");
    	case freeformstring:
    		return instance.factories.get("default");
    	case multistring:
    		return instance.factories.get("default");
    	case multistringfromlist:
    		return instance.factories.get("choice");
    	case gradient:
    		return instance.factories.get("gradient");
    	case pbool:
    		return instance.factories.get("bool");
    	case pfloat:
    		return instance.factories.get("default");
    	case reference:
    		return instance.factories.get("default");
    	case stringfromlist:
    		return instance.factories.get("choice");
    	// Any value type not listed falls back to the plain text editor.
    	default:
        	return instance.factories.get("default");
		}
	}

	private void register(String type, PropertyEditorFactory factory) {
		factories.put(type, factory);
	}
	
	static {
		if (null == instance) {
			instance = new PropertyEditorManager();

			// the default ones.
			instance.register("default", new TextEditPropertyEditor());
			instance.register("choice", new ChoicePropertyEditor());
			instance.register("color", new ColorPropertyEditor());
			instance.register("font", new FontPropertyEditor());
			instance.register("bool", new CheckboxPropertyEditor());
			instance.register("bitmap", new BitmapPropertyEditor());
			instance.register("style", new StylePropertyEditor());
			instance.register("controltag", new ControltagPropertyEditor());
			instance.register("viewtag", new ViewtagPropertyEditor());
			
			instance.register("gradient", new GradientPropertyEditor());
		}
	}
}
