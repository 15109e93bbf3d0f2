/*
 * Describes a CParamDisplay view: text styling (font, colors, alignment) on top of ccontrol, read
 * and written through the accessors below. The package-private constructor holds the shared setup,
 * so ctextlabel can reuse it under its own class name.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

import java.util.Arrays;

/**
 * DOM model class representing a native UI CParamDisplay: shows the value of its control as text
 */
public class cparamdisplay extends ccontrol
{

    public property font = new property(this, "Font", "font", property.type.fontName);
    public property fontcolor = new property(this, "Font color", "font-color", property.type.colorstring);
    public property backcolor = new property(this, "Back color", "back-color", property.type.colorstring);
    public property framecolor = new property(this, "Frame color", "frame-color", property.type.colorstring);
    /**
     * No default, so getTextalignment returns null until a value is chosen.
     */
    public property textalignment = new property(this, "Text alignment", "text-alignment", property.type.stringfromlist);

    /**
     * Allowed values of textalignment, registered in the constructor.
     */
    private String[] textAlignmentValues = new String[] {
            "left",
            "right",
            "center"
    };

    public cparamdisplay()
    {
        // Delegates so that this class and ctextlabel run the same setup.
        this("CParamDisplay");
    }

    cparamdisplay(String vclass)
    {
        super(vclass);
        // A subclass that sets its own size afterwards replaces this one, because the last setSize
        // wins.
        setSize("60,20");

        // The field initializers have already run, so textAlignmentValues is filled; the list
        // wraps that array rather than copying it.
        textalignment.setStringValues(Arrays.asList(textAlignmentValues));
    }

    public String getFont()
    {
        return(font.getValue());
    }

    public void setFont(String fontValue)
    {
        font.setValue(fontValue);
    }

    public String getFontcolor()
    {
        return(fontcolor.getValue());
    }

    public String getBackcolor()
    {
        return(backcolor.getValue());
    }

    public String getFramecolor()
    {
        return(framecolor.getValue());
    }

    public String getTextalignment()
    {
        return(textalignment.getValue());
    }

}
