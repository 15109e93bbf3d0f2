/*
 * Describes a CHorizontalSwitch view with two frame-strip values kept as integer text, both
 * starting null, and a starting size of "40,40"; the second constructor also applies a style
 * filter.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

/**
 * DOM model class representing a native UI CHorizontalSwitch: a switch drawn from a strip of frames, one per
 * position
 */
public class chorizontalswitch extends ccontrol
{

    public property heightofoneimage = new property(this, "Height of one image", "height-of-one-image", property.type.freeformint);
    public property subpixmaps = new property(this, "Sub pixmaps", "sub-pixmaps", property.type.freeformint);

    public chorizontalswitch()
    {
        super("CHorizontalSwitch");
        setSize("40,40");
    }

    /**
     * The style filter picks the theme styles of this kind of switch, for example "Rotary".
     */
    public chorizontalswitch(String styleFilter)
    {
        // this() runs first, so the class name and size are already set when the filter is
        // applied.
        this();
        setStyleFilter(styleFilter);
    }

}
