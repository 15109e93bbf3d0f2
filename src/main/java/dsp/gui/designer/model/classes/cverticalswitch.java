/*
 * Describes a CVerticalSwitch view with the same two frame-strip values as the horizontal switch,
 * both starting null, and a starting size of "20,40".
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

/**
 * DOM model class representing a native UI CVerticalSwitch: a switch drawn from a strip of frames, one per
 * position
 */
public class cverticalswitch extends ccontrol
{

    public property heightofoneimage = new property(this, "Height of one image", "height-of-one-image", property.type.freeformint);
    public property subpixmaps = new property(this, "Sub pixmaps", "sub-pixmaps", property.type.freeformint);

    public cverticalswitch()
    {
        super("CVerticalSwitch");
        setSize("20,40");
    }

}
