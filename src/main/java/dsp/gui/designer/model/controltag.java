/*
 * A named control tag with its numeric tag held as integer text; friendlyString shows the name.
 */
package dsp.gui.designer.model;

/**
 * Names a control of the graph that views can bind to. The numeric tag is given only on export.
 */
public class controltag extends vstobjbase {

    public property name = new property(this, "name");
    public property tag = new property(this, "tag", property.type.freeformint);

    public controltag() {
        super("control-tag");
    }

    public String getName() {
        return name.getValue();
    }

    public void setName(String val) {
        name.setValue(val);
    }

    /**
     * Takes text, as "3"; the text is not parsed here.
     */
    public void setTag(String val) {
        tag.setValue(val);
    }

    @Override
    public String friendlyString() {
        return getName();
    }
}
