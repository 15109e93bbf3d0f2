/*
 * Model entry for a font: its name, font name, size, bold and italic flags, and font file, each
 * held as a typed property and exposed as a string.
 */
package dsp.gui.designer.model;

public class font extends vstobjbase {

    public property name = new property(this, "name");
    public property fontname = new property(this, "fontname");
    /**
     * freeformint, so validation accepts only what Integer.parseInt reads.
     */
    public property size = new property(this, "size", property.type.freeformint);
    public property bold = new property(this, "bold", property.type.pbool);
    public property italic = new property(this, "italic", property.type.pbool);
    /**
     * pprivate, which the validator accepts with any value.
     */
    public property fontfile = new property(this, "fontfile", property.type.pprivate);

    public font() {
        super("font");
        // Gives the font name the XML tag "font-name", which differs from the property name
        // "fontname".
        fontname.xmlTag = "font-name";
    }

    public String getName() {
        return name.getValue();
    }

    public void setName(String val) {
        name.setValue(val);
    }

    public String getFontname() {
        return fontname.getValue();
    }

    public void setFontname(String val) {
        fontname.setValue(val);
    }

    public String getFontfile() {
        return fontfile.getValue();
    }

    public void setFontfile(String val) {
        fontfile.setValue(val);
    }

    public String getSize() {
        return size.getValue();
    }

    public void setSize(String val) {
        size.setValue(val);
    }

    public String getBold() {
        return bold.getValue();
    }

    public void setBold(String val) {
        bold.setValue(val);
    }

    public String getItalic() {
        return italic.getValue();
    }

    public void setItalic(String val) {
        italic.setValue(val);
    }

    /**
     * Copies all six values from f.
     */
    public void copyFrom(font f) {
        name.set(f.name.getValue());
        fontname.set(f.fontname.getValue());
        size.set(f.size.getValue());
        bold.set(f.bold.getValue());
        italic.set(f.italic.getValue());
        fontfile.set(f.fontfile.getValue());
    }

    @Override
    public String toString() {
        // Joins the values with ", ", and a value that is not set prints as "null".
        return getName() + ", " + getFontname() + ", " + getFontfile() + ", " + getBold() + ", " + getItalic() + ", " + getSize();
    }
}
