/*
 * Models a named gradient with two color stops, each made of an rgba color and a start value.
 * write serializes it as an element whose name attribute is escaped, with two nested color-stop
 * elements. The color and start properties are package-private and are only reachable inside this
 * package.
 */
package dsp.gui.designer.model;

/**
 * A gradient with a name and two color stops, each made of an rgba
 * color and a start value.
 */
public class gradient extends vstobjbase {

    private property nameProp = new property(this, "name", property.type.freeformstring);
    property color1 = new property(this, "color1", property.type.rgba);
    property color2 = new property(this, "color2", property.type.rgba);
    property start1 = new property(this, "start1", property.type.boundedint);
    property start2 = new property(this, "start2", property.type.boundedint);


    public gradient() {
        super("gradient");
        // Bounds of 0 to 1 on a boundedint property mean only "0" or "1" pass validation, since
        // the value must be an integer.
        start1.min = 0;
        start1.max = 1;
        start2.min = 0;
        start2.max = 1;
    }

    public String getName() {
        return nameProp.getValue();
    }

    public void setName(String val) {
        nameProp.setValue(val);
    }

    /*
    Written as a tag containing two nested color-stop tags.
    */
    @Override
    public String write(int indent) {
        // With indent 2, the opening tag starts after 2 spaces, the two color-stop lines after 4,
        // and the closing tag after 2 again.
        StringBuilder sb = new StringBuilder();


        // Write us as a tag
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
        sb.append('<');
        sb.append(this.tagName);
        sb.append(" name=\"");
        // Only the name is escaped; the rgba and start values below are appended as they are.
        sb.append(escape(this.nameProp.getValue()));
        sb.append("\"");


        // close tag
        sb.append(">\n");
        indent += 2;

        // write color stops
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
        sb.append("<color-stop ");
        sb.append("rgba=\"");
        sb.append(color1.getValue());
        sb.append("\"");
        sb.append(" start=\"");
        sb.append(start1.getValue());
        sb.append("\"");
        sb.append(" />\n");


        // write color stops
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
        sb.append("<color-stop ");
        sb.append("rgba=\"");
        sb.append(color2.getValue());
        sb.append("\"");
        sb.append(" start=\"");
        sb.append(start2.getValue());
        sb.append("\"");
        sb.append(" />\n");


        // Restores the caller's indent so the closing tag lines up with the opening tag.
        indent -= 2;
        // Write close tag
        for (int i = 0; i < indent; i++) {
            sb.append(' ');
        }
        sb.append("</");
        sb.append(this.tagName);
        sb.append(">\n");


        return sb.toString();
    }

    public String getStart1() {
        return start1.getValue();
    }

    public void setStart1(String val) {
        start1.setValue(val);
    }

    public String getStart2() {
        return start2.getValue();
    }

    public void setStart2(String val) {
        start2.setValue(val);
    }
}
