/*
 * Describes a CRockerSwitch view: it differs from ccontrol only by its class name and a starting
 * size of "20,40".
 */
package dsp.gui.designer.model.classes;

/**
 * DOM model class representing a native UI CRockerSwitch: a three-frame bitmap
 */
public class crockerswitch extends ccontrol
{

    public crockerswitch()
    {
        super("CRockerSwitch");
        setSize("20,40");
    }

}
