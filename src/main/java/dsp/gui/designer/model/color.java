/*
 * A named color resource whose rgba text is normalized on reading: toHashHex upper-cases it and
 * adds full alpha to the six-digit form, and toHashHexNoAlpha cuts that result back to the color
 * alone.
 */
package dsp.gui.designer.model;

/**
 * A named color resource. rgba holds '#' and eight hex digits, red, green, blue and alpha, as in
 * "#FF8000FF"; six digits mean full alpha.
 */
public class color extends vstobjbase {

    public property name = new property(this, "name");
    public property rgba = new property(this, "rgba", property.type.rgba);

    public color() {
        super("color");
    }

    public String getName() {
        return name.getValue();
    }

    public void setName(String val) {
        name.setValue(val);
    }

    public void setRgba(String val) {
        rgba.setValue(val);
    }

    /**
     * "#RRGGBBAA", upper case.
     */
    public String toHashHex() {
        String v = rgba.getValue().toUpperCase();
        // Only length 7, "#" plus six digits, gets alpha added: "#ff8000" becomes "#FF8000FF"; any
        // other length comes back as it is.
        if (v.length() == 7) {
            v += "FF";
        }
        return v;
    }

    /**
     * "#RRGGBB", upper case, the alpha dropped.
     */
    public String toHashHexNoAlpha() {
        // Takes the first seven characters of the full form, so "#FF8000FF" gives "#FF8000".
        return toHashHex().substring(0, 7);
    }

    @Override
    public String friendlyString() {
        return getName();
    }
}
