/*
 * Base for views bound to a control tag. Each subclass passes its native class name up, and it is
 * stored in the inherited vclass property. The tag and the default, min and max values are string
 * properties, read and set through the accessors below.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;

/**
 * DOM model class representing a native UI CControl, the base of every view bound to a control
 * tag
 */
public class ccontrol extends view
{

    /**
     * The display name must stay "controltag": the property editors pick the tag editor by it.
     */
    public property controltag = new property(this, "controltag", "control-tag", property.type.reference);
    public property defaultvalue = new property(this, "Default value", "default-value", property.type.pfloat);
    public property minvalue = new property(this, "Min value", "min-value", property.type.pfloat);
    public property maxvalue = new property(this, "Max value", "max-value", property.type.pfloat);

    public ccontrol(String vclass)
    {
        // vclass belongs to view. The fields of the subclass are not yet initialized when this
        // runs, because Java initializes them only after the super constructor returns.
        this.vclass.setValue(vclass);
    }

    public String getControltag()
    {
        return(controltag.getValue());
    }

    public void setControltag(String controltagValue)
    {
        controltag.setValue(controltagValue);
    }

    /**
     * Values go in as text, as "0.5"; the property's listener passes every real change on to this
     * object's change support.
     */
    public void setMinvalue(String minvalueValue)
    {
        minvalue.setValue(minvalueValue);
    }

    public void setMaxvalue(String maxvalueValue)
    {
        maxvalue.setValue(maxvalueValue);
    }

}
