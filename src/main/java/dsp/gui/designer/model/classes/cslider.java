/*
 * Models a slider control for the designer, keeping each attribute in a property object owned by
 * this instance and exposing most of them through string getters and setters. The constructor
 * supplies the choice lists for mode and orientation, a 20 by 100 default size and explicit
 * "false" values for drawing the frame, background and value. getAutoscaleBitmaps reports the two
 * bitmaps this control uses, the main bitmap and the handle bitmap, so both are included wherever
 * that set is consulted.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

import java.util.Arrays;
import java.util.Set;

/**
 * DOM model class representing a native UI CSlider
 */
public class cslider extends ccontrol
{

    /**
     * pbool properties still take their values as strings, which is why the constructor stores the
     * text "false" rather than a boolean.
     */
    public property transparenthandle = new property(this, "Handle transparency", "transparent-handle", property.type.pbool);
    public property freeclick = new property(this, "Free click", "free-click", property.type.pbool);
    public property handlebitmap = new property(this, "Handle bitmap", "handle-bitmap", property.type.bitmapname);
    /**
     * Offsets are coordinates2d properties, so both axes are kept together in a single property
     * value.
     */
    public property handleoffset = new property(this, "Handle offset", "handle-offset", property.type.coordinates2d);
    public property mode = new property(this, "Mode", "mode", property.type.stringfromlist);
    public property zoomfactor = new property(this, "Zoom factor", "zoom-factor", property.type.pfloat);
    public property orientation = new property(this, "Orientation", "orientation", property.type.stringfromlist);
    public property reverseorientation = new property(this, "Reverse orientation", "reverse-orientation", property.type.pbool);
    public property bitmapoffset = new property(this, "Bitmap offset", "bitmap-offset", property.type.coordinates2d);
    public property drawframe = new property(this, "Draw frame", "draw-frame", property.type.pbool);
    public property drawback = new property(this, "Draw back", "draw-back", property.type.pbool);
    public property drawvalue = new property(this, "Draw value", "draw-value", property.type.pbool);
    public property drawvalueinverted = new property(this, "Draw value inverted", "draw-value-inverted", property.type.pbool);
    public property drawvaluefromcenter = new property(this, "Draw value from center", "draw-value-from-center", property.type.pbool);
    public property drawbackcolor = new property(this, "Draw backcolor", "draw-back-color", property.type.colorstring);
    public property drawvaluecolor = new property(this, "Draw value color", "draw-value-color", property.type.colorstring);

    /**
     * Choices for the mode property; the "free click" entry is a list value and is separate from
     * the freeclick boolean property declared above.
     */
    private String[] modeValues = new String[] {
            "touch",
            "relative touch",
            "free click"
    };
    private String[] orientationValues = new String[] {
            "vertical",
            "horizontal"
    };


    /**
     * The size is set after super, so 20 by 100 overrides any default size from the superclass
     * constructor.
     */
    public cslider()
    {
        super("CSlider");
        setSize("20,100");

        mode.setStringValues(Arrays.asList(modeValues));
        orientation.setStringValues(Arrays.asList(orientationValues));

        // Only these three drawing flags are given an explicit starting value; the other drawing
        // flags keep whatever value their property starts with.
        drawframe.setValue("false");
        drawback.setValue("false");
        drawvalue.setValue("false");

    }

    public String getTransparenthandle()
    {
        return(transparenthandle.getValue());
    }

    public void setTransparenthandle(String transparenthandleValue)
    {
        transparenthandle.setValue(transparenthandleValue);
    }

    public String getFreeclick()
    {
        return(freeclick.getValue());
    }

    public void setFreeclick(String freeclickValue)
    {
        freeclick.setValue(freeclickValue);
    }

    public String getHandlebitmap()
    {
        return(handlebitmap.getValue());
    }

    public void setHandlebitmap(String handlebitmapValue)
    {
        handlebitmap.setValue(handlebitmapValue);
    }

    public String getHandleoffset()
    {
        return(handleoffset.getValue());
    }

    public void setHandleoffset(String handleoffsetValue)
    {
        handleoffset.setValue(handleoffsetValue);
    }

    public String getMode()
    {
        return(mode.getValue());
    }

    public void setMode(String modeValue)
    {
        mode.setValue(modeValue);
    }

    public String getOrientation()
    {
        return(orientation.getValue());
    }

    public void setOrientation(String orientationValue)
    {
        orientation.setValue(orientationValue);
    }

    public String getReverseorientation()
    {
        return(reverseorientation.getValue());
    }

    public void setReverseorientation(String reverseorientationValue)
    {
        reverseorientation.setValue(reverseorientationValue);
    }

    public String getDrawframe()
    {
        return(drawframe.getValue());
    }

    public void setDrawframe(String drawframeValue)
    {
        drawframe.setValue(drawframeValue);
    }

    public String getDrawvalue()
    {
        return(drawvalue.getValue());
    }

    /**
     * The parameter shares the field's name, so this. is needed to reach the property; without it
     * the name would resolve to the String argument, which has no setValue.
     */
    public void setDrawvalue(String drawvalue)
    {
        this.drawvalue.setValue(drawvalue);
    }

    public String getDrawvalueinverted()
    {
        return(drawvalueinverted.getValue());
    }

    public void setDrawvalueinverted(String drawvalueinvertedValue)
    {
        drawvalueinverted.setValue(drawvalueinvertedValue);
    }

    public String getDrawvaluefromcenter()
    {
        return(drawvaluefromcenter.getValue());
    }

    public void setDrawvaluefromcenter(String drawvaluefromcenterValue)
    {
        drawvaluefromcenter.setValue(drawvaluefromcenterValue);
    }

    public String getDrawvaluecolor()
    {
        return(drawvaluecolor.getValue());
    }

    public void setDrawvaluecolor(String drawvaluecolorValue)
    {
        drawvaluecolor.setValue(drawvaluecolorValue);
    }

    /**
     * Builds an immutable set from the main bitmap and handle bitmap values. Set.of throws on a
     * null element and on duplicate elements, so a slider whose handle bitmap is unset, or whose
     * two bitmaps carry the same name, makes this call throw rather than return a smaller set.
     */
    @Override
    public Set<String> getAutoscaleBitmaps()
    {
        return(Set.of(bitmap.getValue(), handlebitmap.getValue()));
    }

}
