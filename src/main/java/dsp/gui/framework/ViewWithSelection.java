/*
 * Declares what a view with a selection offers the property editors: its Selection, an optional
 * data model, and a check-then-apply path for property values. setProperty calls isValid and, when
 * that is true, setValue. Each default passes the call down its chain, which ends in a check that
 * accepts everything and an apply that does nothing.
 */
package dsp.gui.framework;

import dsp.model.DataModel;

/**
 * A view holding a selection whose items the property editors change. Views name the check and
 * the change of a property in their own words (isValid/setValue, validatePropertyValue/
 * applyPropertyValue, isValidNameChange/applyNameChange); each pair falls through to the next, so
 * a view overrides one pair, and editors call setProperty.
 */
public interface ViewWithSelection {

	Selection getSelection();

	default DataModel getDataModel() {
		return null;
	}

	default void select(Selectable object) {
		getSelection().selectOnly(object);
	}

	default boolean isValid(Object target, String property, String value) {
		return validatePropertyValue(target, property, value);
	}

	default boolean validatePropertyValue(Object target, String property, String value) {
		return isValidNameChange(target, property, value);
	}

	default boolean isValidNameChange(Object target, String property, String value) {
		return true;
	}

	default void setValue(Object target, String property, String value) {
		applyPropertyValue(target, property, value);
	}

	default void applyPropertyValue(Object target, String property, String value) {
		applyNameChange(target, property, value);
	}

	default void applyNameChange(Object target, String property, String value) {
	}

	/**
	 * Checks the value and, if it is valid, applies it.
	 */
	default void setProperty(Object target, String property, String value) {
		// Example: a view that overrides only validatePropertyValue and applyPropertyValue gets
		// isValid to validatePropertyValue, then setValue to applyPropertyValue. A rejected value
		// is dropped without notice.
		if (isValid(target, property, value)) {
			setValue(target, property, value);
		}
	}

	void requestLayout();

	void requestFocus();
}
