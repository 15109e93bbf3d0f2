/*
 * Describes a CAnimKnob view by extending cknob, so it keeps the knob's angle and handle-color
 * properties and their defaults, and adds two frame-strip values held as integer text.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

/**
 * DOM model class representing a native UI CAnimKnob: a knob drawn from a strip of frames
 */
public class canimknob extends cknob
{

    public property heightofoneimage = new property(this, "Height of one image", "height-of-one-image", property.type.freeformint);
    public property subpixmaps = new property(this, "Sub pixmaps", "sub-pixmaps", property.type.freeformint);

    public canimknob()
    {
        super("CAnimKnob");
        setSize("40,40");
    }

}
