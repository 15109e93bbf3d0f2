/*
 * Converts property strings into JavaFX points, rectangles, colors and numbers. The get variants
 * check the property's valueType first and throw RuntimeException on a mismatch.
 * parseCoordinates2d, parseRectangle and parseColor return null for null input, and throw on text
 * that is badly formed. parseColor tries the designer's model colors, then the theme's, then a hex
 * literal.
 */
package dsp.gui.designer.model;

import dsp.gui.designer.DesignerAccordionController;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.theme.DesignerTheme;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class propHelper {

    public static Point2D getCoordinates2d(property p) {
        // Throws before parsing if the property is not typed coordinates2d.
        if (p.valueType != property.type.coordinates2d) {
            throw new RuntimeException("Property type isn't coordinates2d");
        }

        String x = p.getValue();
        return parseCoordinates2d(x);
    }

    public static Point2D getCoordinates2d(String value) {
        return parseCoordinates2d(value);
    }

    public static Point2D getPropertyCoordinates2d(property p) {
        return getCoordinates2d(p);
    }

    public static Point2D parseCoordinates2d(property p) {
        return parseCoordinates2d(p.getValue());
    }

    /**
     * "10,20" gives Point2D(10,20). "10" or "1,2,3" throws, and "a,b" throws
     * NumberFormatException. split drops trailing empty parts, so "10," counts as one value.
     */
    public static Point2D parseCoordinates2d(String value) {
        if (value == null) {
            return null;
        }
        String[] a = value.split(",");

        if (a.length != 2) {
            throw new RuntimeException("Property type coordinates2d doesn't have two values");
        }

        return new Point2D(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
    }

    public static Rectangle parseRectangle(String value) {
        if (value == null) {
            return null;
        }
        // "0,0,100,50" gives a rectangle at (0,0) that is 100 wide and 50 high.
        String[] a = value.split(",");

        if (a.length != 4) {
            throw new RuntimeException("Property type coordinates4d doesn't have four values");
        }

        // x,y,w,h
        return new Rectangle(Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
    }

    public static float getFloat(property p) {
        // Checked first, so a non-pfloat property throws even when its value would parse.
        if (p.valueType != property.type.pfloat) {
            throw new RuntimeException("Property type isn't pfloat");
        }
        String x = p.getValue();
        return Float.parseFloat(x);
    }

    public static float parseFloatValue(String x) {
        return Float.parseFloat(x);
    }

    public static Color parseColor(String value) {
        if (value == null) {
            return null;
        }
        // Needs the DesignerController singleton; its model resolves named colors first.
        VstGuiModel model = DesignerController.getInstance().getModel();
        try {
            return model.findJavaFxColor(value);
        } catch (Exception e) {
            // also read the control theme colors
            DesignerTheme theme = DesignerAccordionController.getTheme();
            if (theme != null) {
                try {
                    return theme.getModel().findJavaFxColor(value);
                } catch (Exception ee) {
                }
            }

            // An empty string throws StringIndexOutOfBoundsException here, and non-hex text after
            // '#' throws NumberFormatException.
            if (value.charAt(0) == '#') {
                // Calculation expects an FF in front
                long color = Long.parseLong(value.substring(1), 16);
                // Six digits get full opacity: "#336699" becomes 0xFF336699, giving red 0x33/255 =
                // 0.2 and opacity 1.0. Eight digits are read with alpha first, so "#80FF0000"
                // gives opacity 128/255 ≈ 0.5 and red 1.0.
                if (value.length() == 7) {
                    color = color | 0xFF000000;
                } else if (value.length() != 9) {
                    throw new RuntimeException("Unknown color :" + value);
                }

                // Color of JavaFx is providing color code in ranges of 0-1
                return new Color(
                        ((0x00FF0000 & color) >> 16) / 255.0,
                        ((0x0000FF00 & color) >> 8) / 255.0,
                        (0x000000FF & color) / 255.0,
                        ((0xFF000000L & color) >> 24) / 255.0);
            }

            throw new RuntimeException("colorstring value doesn't start with # :" + value);
        }
    }

    /**
     * Bounds are inclusive and the valueType is not checked. With min 0 and max 1, "1" returns 1
     * and "2" throws.
     */
    public static int getBoundedInt(property p) {
        String x = p.getValue();
        int i = Integer.parseInt(x);

        if (i < p.min || i > p.max) {
            throw new RuntimeException("Int v=" + i + " is out of bounds [" + p.min + "," + p.max + "]");
        }
        return i;
    }

    /**
     * An unset value counts as false; otherwise only "true", in any case, gives true.
     */
    public static boolean getBoolean(property p) {

        if (p.getValue() == null) {
            return false;
        }
        return Boolean.parseBoolean(p.getValue());
    }

    /**
     * Same bounds check as getBoundedInt, applied to a given string; the validator uses it to test
     * values before they are set.
     */
    public static int parseBoundedInt(property p, String s) {
        int i = Integer.parseInt(s);

        if (i < p.min || i > p.max) {
            throw new RuntimeException("Int v=" + i + " is out of bounds [" + p.min + "," + p.max + "]");
        }
        return i;

    }

}
