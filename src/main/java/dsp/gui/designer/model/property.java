/*
 * Adds to a JavaFX string property what the designer needs to edit and save a value: an attribute
 * name for files, a value kind, optional choices or integer bounds, and a default. Model objects
 * create one as a field for each attribute and pass themselves as owner. The constructor adds a
 * listener that forwards real changes to the owner, and validate hands checks to
 * SpektarPropertyValidator.
 */
package dsp.gui.designer.model;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;

/**
 * One named string value of a model object. getName() is the display name, xmlTag the attribute
 * name written to and read from files, getBean() the owning object. Every change of the value is
 * passed on to the owner's property change listeners under the display name.
 */
public class property extends SimpleStringProperty {

	/**
	 * Kind of value the string holds; decides validation and the editor.
	 */
	public enum type {
		bitmapname, boundedint, colorstring, coordinates2d, coordinates4d, rgba, fontName, pprivate, freeformint,
		freeformstring, multistring, multistringfromlist, pbool, pfloat, gradient, reference, stringfromlist
	}

	public String xmlTag;
	public type valueType;
	/**
	 * Allowed values for stringfromlist and multistringfromlist, null when any value goes.
	 */
	public List<String> choices;
	/**
	 * Inclusive bounds of a boundedint.
	 */
	public int min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;
	public String defaultValue;

	/**
	 * The short constructors make the xml tag equal to the display name and the default null, and
	 * use freeformstring unless a kind is given.
	 */
	public property(vstobjbase owner, String name) {
		this(owner, name, name, type.freeformstring, null);
	}

	public property(vstobjbase owner, String name, type t) {
		this(owner, name, name, t, null);
	}

	public property(vstobjbase owner, String name, String xmlTag) {
		this(owner, name, xmlTag, type.freeformstring, null);
	}

	public property(vstobjbase owner, String name, String xmlTag, type t) {
		this(owner, name, xmlTag, t, null);
	}

	/**
	 * The default value is also the starting value.
	 */
	public property(vstobjbase owner, String name, String xmlTag, type t, String defaultValue) {
		// The starting value is set here, before the listener is added, so it is never reported as
		// a change.
		super(owner, name, defaultValue);
		this.xmlTag = xmlTag;
		this.valueType = t;
		this.defaultValue = defaultValue;
		// JavaFX calls a change listener only when the new value differs from the old one by
		// equals, so setting the same text again reports nothing.
		addListener((ov, o, n) -> {
			// The change is forwarded only when both the owner and its changeSupport are non-null.
			if (owner != null && owner.changeSupport != null) {
				owner.changeSupport.firePropertyChange(getName(), o, n);
			}
		});
	}

	public void setStringValues(List<String> values) {
		// The list itself is kept, not a copy, so later changes to it also change the choices.
		this.choices = values;
	}

	/**
	 * A null property has nothing to check against, so any value passes.
	 */
	public static boolean validate(property p, String value) {
		if (p == null) {
			return true;
		}
		return SpektarPropertyValidator.validate(p, value);
	}

	/**
	 * Only the text "true" reads as true.
	 */
	public boolean getBoolean() {
		// Null and any other text, such as "TRUE" or "1", read as false.
		return "true".equals(getValue());
	}

	public boolean isEnabled() {
		return getBoolean();
	}

	public void setBoolean(boolean b) {
		setValue(Boolean.toString(b));
	}
}
