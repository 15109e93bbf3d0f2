package dsp.gui.designer.model;

/**
 * Marks a class that checks whether a string is a valid value for a property. The check itself is
 * the implementor's static validate(property, String), see SpektarPropertyValidator.
 */
public interface propertyValidator {

}
