/*
 * Models a container that switches between named templates, adding four properties to those of a
 * plain view container. The constructor passes its class name to the package-private
 * cviewcontainer constructor, which stores it and sets a 200 by 100 size, then gives the two
 * animation properties their choice lists.
 */
package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;

import java.util.Arrays;

public class cuiviewswitchcontainer extends cviewcontainer
{
    public property templatenames = new property(this, "template-names", "template-names", property.type.multistring);
    public property templateswitchcontrol = new property(this, "template-switch-control", "template-switch-control");
    /**
     * The last argument is the starting value; "none" and "linear" are also the first entries of
     * the matching choice arrays.
     */
    public property animationstyle = new property(this, "animation-style", "animation-style", property.type.stringfromlist, "none");
    public property animationtimingfunction = new property(this, "animation-timing-function", "animation-timing-function", property.type.stringfromlist, "linear");

    private String[] animationStyleValues = new String[] {
            "none",
            "fade",
            "move",
            "push"
    };
    private String[] animationTimingFunctionValues = new String[] {
            "linear",
            "easy-in",
            "easy-out",
            "easy-in-out",
            "easy"
    };

    public cuiviewswitchcontainer()
    {
        super("UIViewSwitchContainer");

        animationstyle.setStringValues(Arrays.asList(animationStyleValues));
        animationtimingfunction.setStringValues(Arrays.asList(animationTimingFunctionValues));

    }

    /**
     * Setters and getters pass values to and from the properties unchanged, so a style outside
     * animationStyleValues is stored as given.
     */
    public void setTemplateNames(String tn)
    {
        templatenames.setValue(tn);
    }

    public void setTemplateSwitchControl(String tsc)
    {
        templateswitchcontrol.setValue(tsc);
    }

    public void setAnimationStyle(String as)
    {
        animationstyle.setValue(as);
    }

    public void setAnimationTimingFunction(String atf)
    {
        animationtimingfunction.setValue(atf);
    }

    public String getTemplateNames()
    {
        return(templatenames.getValue());
    }

    public String getTemplateSwitchControl()
    {
        return(templateswitchcontrol.getValue());
    }

    public String getAnimationStyle()
    {
        return(animationstyle.getValue());
    }

    public String getAnimationTimingFunction()
    {
        return(animationtimingfunction.getValue());
    }

}
