/*
 * Checks whether a string is acceptable for a property by switching on the property's value type.
 * Some types, such as rgba, multistringfromlist and stringfromlist, test the string's form or
 * membership in the property's choices. Others try the matching propHelper or JDK parse and report
 * whether it threw, and the rest accept any string. validate is static and does not use the lazily
 * created shared instance.
 */
package dsp.gui.designer.model;

import dsp.gui.designer.DesignerAccordionController;
import dsp.gui.designer.theme.DesignerTheme;

/**
 * This class is responsible for checking if a string
 * value is a valid value for a property.
 */

public class SpektarPropertyValidator implements dsp.gui.designer.model.propertyValidator {

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static SpektarPropertyValidator instance;

    public static SpektarPropertyValidator getInstance() {
        if (instance == null) {
            instance = new SpektarPropertyValidator();
        }
        return instance;
    }

    /**
     * Package-private, so code outside this package obtains it only through getInstance.
     */
    SpektarPropertyValidator() {
    }

    public static boolean validate(property aProperty, String aString) {

        // Read once here, but only the colorstring case uses it.
        DesignerTheme theme = DesignerAccordionController.getTheme();

        // A null valueType makes the switch throw NullPointerException.
        switch (aProperty.valueType) {
            case bitmapname:
                return true;

            // parseBoundedInt throws for a non-integer or a value outside the inclusive range
            // [min,max]. For a gradient start with bounds 0 to 1, "1" passes and "2" fails.
            case boundedint:
                try {
                    propHelper.parseBoundedInt(aProperty, aString);
                } catch (Exception e) {
                    return false;
                }

                return true;

            case colorstring:
                try {
                    // parseColor tries the designer model, then the theme model, then a hex
                    // literal; if any of these succeeds, the value is valid.
                    propHelper.parseColor(aString);
                    return true;
                } catch (Exception e) {
                }

                // Reached only after parseColor failed. With no theme, any string is accepted;
                // with a theme, the string must name a theme color.
                if (theme != null && theme.getModel().findColor(aString) == null) {
                    return false;
                }

                return true;
            case coordinates2d:
                try {
                    propHelper.parseCoordinates2d(aString);
                } catch (Exception e) {
                    return false;
                }

                return true;
            case coordinates4d:
                try {
                    propHelper.parseRectangle(aString);
                } catch (Exception e) {
                    return false;
                }

                return true;
            case rgba:
                // '#' followed by six or eight hex digits
                if (!aString.startsWith("#")) {
                    return false;
                }

                if (aString.length() != 7 && aString.length() != 9) {
                    return false;
                }

                // Check for hex digits
                for (char c : aString.substring(1).toCharArray()) {
                    // Character.digit with radix 16 returns -1 for any character that is not a hex
                    // digit.
                    if (Character.digit(c, 16) == -1) {
                        return false;
                    }
                }

                return true;

            case fontName:
                return true;

            case pprivate:
                return true;        // can be anything

            case freeformint:
                try {
                    // Whole integers only: "12" passes, while "1.5" and "" fail.
                    Integer.parseInt(aString);
                } catch (Exception e) {
                    return false;
                }

                return true;

            case freeformstring:
                return true;        // can be anything

            case multistring:
                // Any string is accepted for this type.
                aString.split(",");
                return true;

            case multistringfromlist:
                // Every space-separated token must be in the choices. Two adjacent spaces yield an
                // empty token, which must then also be a choice.
                String[] strings = aString.split(" ");
                for (int i = 0; i < strings.length; i++) {
                    if (!aProperty.choices.contains(strings[i])) {
                        return false;
                    }
                }

                return true;
            case pbool:
                try {
                    // Boolean.parseBoolean does not throw, so every string is accepted here.
                    Boolean.parseBoolean(aString);
                } catch (Exception e) {
                    return false;
                }

                return true;

            case pfloat:
                try {
                    // A null string throws NullPointerException inside parseFloat, which is caught
                    // and gives false.
                    Float.parseFloat(aString);
                } catch (Exception e) {
                    return false;
                }

                return true;
            case gradient:
                return true;
            case reference:
                return true;
            case stringfromlist:
                // Requires an exact, case-sensitive member of the property's choices.
                return aProperty.choices.contains(aString);

            default:
                // Any value type not listed above is rejected.
                return false;
        }
    }
}
