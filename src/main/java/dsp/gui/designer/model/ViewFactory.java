/*
 * Creates the designer's view model objects. A lazily built map holds one prototype view per
 * palette display name. createView builds a view from its class name and applies an optional style
 * filter, and copyView clones a view through createView. getImage loads a class or filter icon,
 * scales it, and caches it in static state keyed by name and size.
 */
package dsp.gui.designer.model;

import dsp.gui.app.MainWrap;
import org.imgscalr.Scalr;
import dsp.gui.designer.model.classes.canimknob;
import dsp.gui.designer.model.classes.chorizontalswitch;
import dsp.gui.designer.model.classes.cknob;
import dsp.gui.designer.model.classes.cliveview;
import dsp.gui.designer.model.classes.conoffbutton;
import dsp.gui.designer.model.classes.cparamdisplay;
import dsp.gui.designer.model.classes.crockerswitch;
import dsp.gui.designer.model.classes.csegmentbutton;
import dsp.gui.designer.model.classes.cslider;
import dsp.gui.designer.model.classes.ctextlabel;
import dsp.gui.designer.model.classes.cuiviewswitchcontainer;
import dsp.gui.designer.model.classes.cverticalswitch;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.classes.cvumeter;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.util.HashMap;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

public class ViewFactory {

    /**
     * Built on the first getViews call; every later call returns the same map and the same view
     * instances.
     */
    private static HashMap<String, view> views = null;
    /**
     * Keyed by image name plus scale, so "cslider" at 32 is stored under "cslider32".
     */
    private static HashMap<String, Image> imageCache = new HashMap<String, Image>();

    public static HashMap<String, view> getViews() {
        if (views == null) {
            views = new HashMap<String, view>();
            views.put("On/Off Button", new conoffbutton());
            views.put("Horizontal Switch", new chorizontalswitch());
            // Several display names share one class and differ only in the constructor argument.
            views.put("Rotary Switch", new chorizontalswitch("Rotary"));
            views.put("Waveform Switch", new chorizontalswitch("WaveForm"));
            views.put("Rocker Switch", new crockerswitch());
            views.put("Animated Knob", new canimknob());
            views.put("Text Label", new ctextlabel());
            views.put("Slider", new cslider());
            views.put("Segment Button", new csegmentbutton());
            views.put("Container", new cviewcontainer());
            views.put("TabContainer", new cuiviewswitchcontainer());
            views.put("VU meter", new cvumeter());
            views.put("LiveView", new cliveview());
        }
        return views;
    }

    public static view createView(String aClass, String aStyleFilter) {
        view view = null;

        // The literal string "null" is treated the same as no filter.
        if ("null".equals(aStyleFilter)) {
            aStyleFilter = null;
        }

        if ("CViewContainer".equals(aClass)) {
            view = new cviewcontainer();
        } else if ("UIViewSwitchContainer".equals(aClass)) {
            view = new cuiviewswitchcontainer();
        } else if ("COnOffButton".equals(aClass)) {
            view = new conoffbutton();
        } else if ("CVerticalSwitch".equals(aClass)) {
            view = new cverticalswitch();
        } else if ("CHorizontalSwitch".equals(aClass)) {
            view = new chorizontalswitch();
        } else if ("CRockerSwitch".equals(aClass)) {
            // returned without a style filter
            return new crockerswitch();
        } else if ("CKnob".equals(aClass)) {
            view = new cknob();
        } else if ("CAnimKnob".equals(aClass)) {
            view = new canimknob();
        } else if ("CParamDisplay".equals(aClass)) {
            view = new cparamdisplay();
        } else if ("CTextLabel".equals(aClass)) {
            view = new ctextlabel();
        } else if ("CSlider".equals(aClass)) {
            view = new cslider();
        } else if ("CVuMeter".equals(aClass)) {
            view = new cvumeter();
        } else if ("CSegmentButton".equals(aClass)) {
            view = new csegmentbutton();
        } else if ("CLiveView".equals(aClass)) {
            view = new cliveview();
        }

        // An unrecognised class name leaves view null, so this call throws NullPointerException.
        view.setStyleFilter(aStyleFilter);

        return view;
    }

    public static view copyView(view aView) {
        // The copy is built from the source's class and filter and styled first, as a drop is, so
        // its styled properties carry the custom-style listener. Each property is then copied by
        // name.
        view v = createView(aView.getVclass(), aView.getStyleFilter());

        v.setStyle(aView.getStyle());

        for (property property : aView.getProperties()) {
            // Copies each property by name, so the copy ends up with the source's values after
            // styling.
            v.getProperty(property.getName()).setValue(property.getValue());
        }

        return v;
    }

    public static Image getImage(vstobjbase obj, int scale) {

        // The icon name defaults to the object's simple class name.
        String key = obj.getClass().getSimpleName();

        // If stylefilter is set, check for an image with that name
        String stylefilter = null;
        if (obj instanceof view) {
            stylefilter = ((view) obj).getStyleFilter();
        }

        // A view's style filter, when set, replaces the class name as the image name.
        key = stylefilter != null ? stylefilter : key;

        String cacheKey = key + scale;

        if (imageCache.containsKey(cacheKey)) {
            return imageCache.get(cacheKey);
        }

        BufferedImage ret = null;
        try {
            // Loads key + ".png" relative to the object's class. On failure the trace is printed
            // and null is returned below, and nothing is cached, so the next call tries again.
            ret = MainWrap.readImage(obj.getClass().getResourceAsStream(key + ".png"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == null) {
            return null;
        }

        // Scalr's automatic mode fits the image within scale × scale and keeps its aspect ratio.
        BufferedImage scaledImage = Scalr.resize(ret, Scalr.Method.BALANCED, Scalr.Mode.AUTOMATIC, scale, scale, new BufferedImageOp[]{null});

        // Converts the AWT image into a JavaFX image before caching it.
        WritableImage image = SwingFXUtils.toFXImage(scaledImage, null);

        imageCache.put(cacheKey, image);
        return image;
    }

}
