/*
 * Holds a live view's viewport reference and its redraw mode. Unlike the control classes, it
 * extends view directly and sets its class name itself.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;

import java.util.Arrays;

/**
 * DOM model class of a live view: shows the drawing of the graph viewport named by its view tag
 */
public class cliveview extends view
{

    /**
     * The display name must stay "viewtag": the property editors pick the viewport editor by it.
     */
    public property viewtag = new property(this, "viewtag", "view-tag", property.type.reference);
    /**
     * The default is the first of the allowed values, so a new view starts with a valid choice.
     */
    public property redrawmode = new property(this, "Redraw mode", "redraw-mode", property.type.stringfromlist, "lazyredraw");

    /**
     * Allowed values of redrawmode, registered in the constructor.
     */
    private String[] redrawModeValues = new String[] {
            "lazyredraw",
            "autoredraw"
    };

    public cliveview()
    {
        vclass.setValue("CLiveView");
        setSize("200,100");

        // Field initializers have run before this body, so redrawModeValues is filled;
        // Arrays.asList wraps that array without copying it.
        redrawmode.setStringValues(Arrays.asList(redrawModeValues));
    }

    public String getViewtag()
    {
        return(viewtag.getValue());
    }

}
