/*
 * Describes a CVuMeter view. Besides the control properties it names an off bitmap, an LED count
 * and an orientation. Its constructor sets the bounds of the count and the orientation choices.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

import java.util.Arrays;

/**
 * DOM model class representing a native UI CVuMeter: the off bitmap is covered by the on bitmap
 * up to the level
 */
public class cvumeter extends ccontrol
{

    public property offbitmap = new property(this, "Off bitmap", "off-bitmap", property.type.bitmapname);
    /**
     * The default "20" lies within the 1 to 100 bounds set in the constructor.
     */
    public property numled = new property(this, "Number of LEDs", "num-led", property.type.boundedint, "20");
    public property orientation = new property(this, "Orientation", "orientation", property.type.stringfromlist, "vertical");

    /**
     * Allowed values of orientation, registered in the constructor.
     */
    private String[] orientationValues = new String[] {
            "vertical",
            "horizontal"
    };

    public cvumeter()
    {
        super("CVuMeter");
        setSize("20,100");

        // The property constructor takes no bounds, so they are set here; until then min and max
        // span the whole int range.
        numled.min = 1;
        numled.max = 100;
        orientation.setStringValues(Arrays.asList(orientationValues));
    }

    public String getOffbitmap()
    {
        return(offbitmap.getValue());
    }

    public String getOrientation()
    {
        return(orientation.getValue());
    }

    public void setOrientation(String orientationValue)
    {
        orientation.setValue(orientationValue);
    }

}
