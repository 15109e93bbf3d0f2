/*
 * Describes a CTextLabel: the text styling of cparamdisplay plus a title that defaults to "Label",
 * under its own class name.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

/**
 * DOM model class representing a native UI CTextLabel: a parameter display showing a fixed title
 */
public class ctextlabel extends cparamdisplay
{

    public property title = new property(this, "Title", "title", property.type.freeformstring, "Label");

    public ctextlabel()
    {
        super("CTextLabel");
        // Replaces the "60,20" size set by the cparamdisplay constructor, since this call comes
        // later.
        setSize("80,20");
    }

    public String getTitle()
    {
        return(title.getValue());
    }

    public void setTitle(String titleValue)
    {
        title.setValue(titleValue);
    }

}
