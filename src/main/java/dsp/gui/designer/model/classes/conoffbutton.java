/*
 * Describes a COnOffButton view: it differs from ccontrol only by its class name and a starting
 * size of "40,20".
 */
package dsp.gui.designer.model.classes;

/**
 * DOM model class representing a native UI COnOffButton: a two-frame bitmap, off above on
 */
public class conoffbutton extends ccontrol
{

    public conoffbutton()
    {
        super("COnOffButton");
        setSize("40,20");
    }

}
