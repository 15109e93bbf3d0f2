/*
 * Model entry for a bitmap: a name, a path, and four nine-part offsets held as a coordinates4d
 * property, each read and written as a string.
 */
package dsp.gui.designer.model;

public class bitmap extends vstobjbase {

    public property name = new property(this, "name");
    public property path = new property(this, "path");
    /**
     * Typed coordinates4d, so validation expects four comma-separated numbers that parseRectangle
     * can read.
     */
    public property ninepart = new property(this, "ninepart", "nineparttiled-offsets", property.type.coordinates4d);


    public bitmap() {
        super("bitmap");
    }

    public String getName() {
        return name.getValue();
    }

    public void setName(String val) {
        name.setValue(val);
    }

    public String getPath() {
        return path.getValue();
    }

    public void setPath(String val) {
        path.setValue(val);
    }

    public String getNinePart() {
        return ninepart.getValue();
    }

    public void setNinePart(String val) {
        ninepart.setValue(val);
    }

    /**
     * Copies all three values from b into this bitmap's own properties.
     */
    public void copyFrom(bitmap b) {
        name.set(b.name.getValue());
        path.set(b.path.getValue());
        ninepart.set(b.ninepart.getValue());
    }


}
