/*
 * Models a segmented button control in the designer: each visual attribute is held in its own
 * property object bound to this instance, and the paired getters and setters only pass strings to
 * and from those objects. The constructor fills the two pick-list properties with their allowed
 * choices and sets a default size. No value is parsed or checked here, so a width, colour or
 * alignment is stored exactly as the caller gives it.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

import java.util.Arrays;

/**
 * DOM model class representing a native UI CSegmentButton
 */
public class csegmentbutton extends ccontrol
{
    /**
     * Each property is created with this object as owner, a display label, a hyphenated key and a
     * type tag; the tag describes what kind of value the property holds, while the getters here
     * always hand the value back as a String.
     */
    public property font = new property(this, "Font", "font", property.type.fontName);
    public property textalignment = new property(this, "Text alignment", "text-alignment", property.type.stringfromlist);
    public property textcolor = new property(this, "Text color", "text-color", property.type.colorstring);
    public property textcolorhighlighted = new property(this, "Text color highlighted", "text-color-highlighted", property.type.colorstring);
    public property framecolor = new property(this, "Frame color", "frame-color", property.type.colorstring);
    public property framecolorhighlighted = new property(this, "Frame color highlighted", "frame-color-highlighted", property.type.colorstring);
    public property framewidth = new property(this, "Frame width", "frame-width", property.type.pfloat);
    public property roundradius = new property(this, "Round radius", "round-radius", property.type.pfloat);
    public property gradient = new property(this, "Gradient", "gradient", property.type.gradient);
    public property gradienthighlighted = new property(this, "Gradient highlighted", "gradient-highlighted", property.type.gradient);
    public property truncatemode = new property(this, "Truncate mode", "truncate-mode", property.type.stringfromlist);
    /**
     * Segment names are a multistring property, so the whole list of names travels through
     * getSegmentnames and setSegmentnames as one string value.
     */
    public property segmentnames = new property(this, "Segment names", "segment-names", property.type.multistring);

    /**
     * Allowed choices for the two stringfromlist properties; instance initializers run before the
     * constructor body, so these arrays are already filled when the constructor hands them to the
     * properties.
     */
    private String[] textAlignmentValues = new String[] {
            "left",
            "right",
            "center"
    };
    private String[] truncateModeValues = new String[] {
            "head",
            "tail",
            "none"
    };


    /**
     * Sets the native class name through the superclass first, then a 120 by 20 default size
     * which, running after super, replaces any size set there, then the two choice lists.
     */
    public csegmentbutton()
    {
        super("CSegmentButton");
        setSize("120,20");

        // Arrays.asList wraps the array as a fixed-size list backed by it rather than copying the
        // entries.
        textalignment.setStringValues(Arrays.asList(textAlignmentValues));
        truncatemode.setStringValues(Arrays.asList(truncateModeValues));

    }

    public String getFont()
    {
        return(font.getValue());
    }

    public void setFont(String fontValue)
    {
        font.setValue(fontValue);
    }

    public String getTextalignment()
    {
        return(textalignment.getValue());
    }

    public void setTextalignment(String textalignmentValue)
    {
        textalignment.setValue(textalignmentValue);
    }

    public String getTextcolor()
    {
        return(textcolor.getValue());
    }

    public void setTextcolor(String textcolorValue)
    {
        textcolor.setValue(textcolorValue);
    }

    public String getTextcolorhighlighted()
    {
        return(textcolorhighlighted.getValue());
    }

    public void setTextcolorhighlighted(String textcolorhighlightedValue)
    {
        textcolorhighlighted.setValue(textcolorhighlightedValue);
    }

    public String getFramecolor()
    {
        return(framecolor.getValue());
    }

    public void setFramecolor(String framecolorValue)
    {
        framecolor.setValue(framecolorValue);
    }

    public String getFramecolorhighlighted()
    {
        return(framecolorhighlighted.getValue());
    }

    public void setFramecolorhighlighted(String framecolorhighlightedValue)
    {
        framecolorhighlighted.setValue(framecolorhighlightedValue);
    }

    public String getFramewidth()
    {
        return(framewidth.getValue());
    }

    public void setFramewidth(String framewidthValue)
    {
        framewidth.setValue(framewidthValue);
    }

    public String getRoundradius()
    {
        return(roundradius.getValue());
    }

    public void setRoundradius(String roundradiusValue)
    {
        roundradius.setValue(roundradiusValue);
    }

    public String getGradient()
    {
        return(gradient.getValue());
    }

    public void setGradient(String gradientValue)
    {
        gradient.setValue(gradientValue);
    }

    public String getGradienthighlighted()
    {
        return(gradienthighlighted.getValue());
    }

    public void setGradienthighlighted(String gradienthighlightedValue)
    {
        gradienthighlighted.setValue(gradienthighlightedValue);
    }

    public String getTruncatemode()
    {
        return(truncatemode.getValue());
    }

    /**
     * The string is passed through unchanged; nothing here compares it with truncateModeValues, so
     * any text is stored.
     */
    public void setTruncatemode(String truncatemodeValue)
    {
        truncatemode.setValue(truncatemodeValue);
    }

    public String getSegmentnames()
    {
        return(segmentnames.getValue());
    }

    public void setSegmentnames(String segmentnamesValue)
    {
        segmentnames.setValue(segmentnamesValue);
    }

}
