/*
 * Describes a CKnob view, which adds a start angle, an angle range and handle colors to the
 * control properties. The package-private constructor lets canimknob reuse them under another
 * class name.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

/**
 * DOM model class representing a native UI CKnob
 */
public class cknob extends ccontrol
{

    /**
     * Angles are in degrees; the knob symbol parses them as floats, so they always hold a value.
     */
    public property anglestart = new property(this, "Angle start", "angle-start", property.type.pfloat, "135");
    public property anglerange = new property(this, "Angle range", "angle-range", property.type.pfloat, "270");
    /**
     * The handle colors have no default and start out null.
     */
    public property handlecolor = new property(this, "Handle color", "handle-color", property.type.colorstring);
    public property handleshadowcolor = new property(this, "Handle shadow color", "handle-shadow-color", property.type.colorstring);

    public cknob()
    {
        super("CKnob");
        setSize("40,40");
    }

    /**
     * Sets no size; a caller such as canimknob sets its own after this returns.
     */
    cknob(String vclass)
    {
        super(vclass);
    }

}
