/*
 * Holds one component's control values as text keyed by port name. readFrom copies them in from
 * live ports and apply pushes them back. write and read convert the map to and from a flat
 * name=value, string. The getNormalisedValueString methods rescale stored values into 0..1 using
 * each port's minimum and maximum from the component given at construction, parsing the stored
 * text again each time.
 */
package dsp.graph;

import dsp.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A named set of control values for a single component.
 */
public class Preset {

    String name;

    /**
     * Maps port name to value text such as "0.5", produced by concatenating the float into a
     * string.
     */
    HashMap<String, String> controls = new HashMap<>();

    HashMap<String, String> attrs = new HashMap<>();

    Component component;

    File file;

    public Preset(String name, Component component) {
        // The backing file is a child named after the preset, under the store that
        // PresetManager.getStore returns for the component.
        this(name, component, new File(PresetManager.getStore(component), name));
    }

    Preset(String name, Component component, File file) {
        this.name = name;
        this.component = component;
        this.file = file;
    }

    public void readFrom(Component component) {
        // read settings
        controls.clear();
        attrs.clear();
        for (ControlPort port : component.getControlsOnly()) {
            // Ports shown in PORT mode are skipped, so their values are never stored and apply
            // cannot restore them from a preset captured here.
            if (port.getDisplayMode() == ControlPort.DisplayMode.PORT) {
                continue;
            }
            // TODO store only changed?
            controls.put(port.getName(), "" + port.getValue());
        }
        // TODO attrs
    }

    public void apply(Component component) {
        // apply settings
        for (ControlPort port : component.getControlsOnly()) {
            String v = controls.get(port.getName());
            // Ports with no stored entry keep their current value.
            if (v != null) {
                port.setValue(Float.parseFloat(v));
            }
        }
    }

    public String write() {
        StringBuilder sb = new StringBuilder();
        // Order follows HashMap iteration and every entry ends with a comma, e.g.
        // gain=0.5,mix=1.0, which read accepts because split drops the trailing empty piece.
        for (Map.Entry<String, String> e : controls.entrySet()) {
            sb.append(e.getKey());
            sb.append('=');
            sb.append(e.getValue());
            sb.append(',');
        }
        // TODO attrs
        return sb.toString();
    }

    public void read(String data) {
        controls = new HashMap<>();
        String[] entries = data.split(",");
        for (String e : entries) {
            String[] kv = e.split("=");
            // Pieces without exactly one '=', such as "gain=" or "a=b=c", are dropped silently.
            if (kv.length == 2) {
                controls.put(kv[0], kv[1]);
            }
        }
        // TODO attrs
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNormalisedValueString() {
        StringBuilder result = new StringBuilder();

        for (ControlPort port : component.getControlsOnly()) {
            String v = controls.get(port.getName());
            if (v != null) {

                float val = ControlPort.transform(Float.parseFloat(v), port.getMinimumValue(),
                        port.getMaximumValue(), 0, 1.0f);
                result.append(val);
                result.append(",");
            }
        }

        String ret = result.toString();
        // Strips the final separator, so "0.1,0.5," becomes "0.1,0.5"; with no stored values the
        // result stays empty.
        if (ret.indexOf(',') != -1) {
            ret = ret.substring(0, ret.lastIndexOf(','));
        }

        return ret;
    }

    /**
     * <p>
     * Generates a comma-separated string of normalised control values from the preset.
     * </p>
     * <p>
     * The translation map determines where in the string output the control value will be placed.
     * Controls without a stored value use their default value.
     * </p>
     * 
     * @param controlTagTranslations
     * @return
     */
    public String getNormalisedValueString(HashMap<String, Integer> controlTagTranslations) {
        StringBuilder result = new StringBuilder();
        Float[] vals = new Float[component.getControlsOnly().size()];
        int count = 0;
        for (ControlPort port : component.getControlsOnly()) {
            if (port.getDisplayMode() == ControlPort.DisplayMode.PORT) {
                continue;
            }
            count++;
            // The lookup key is the capitalised port name, while the preset map itself stays keyed
            // by the raw name.
            String strTag = Util.capitaliseC(port.getName());
            Object idObj = controlTagTranslations.get(strTag);
            String v = controls.get(port.getName());
            if (idObj != null) {
                int id = (int) idObj;
                // A control with no stored value falls back to the port default before rescaling.
                float vv = port.getDefaultValue();
                if (v != null) {
                    vv = Float.parseFloat(v);
                }
                vals[id] = ControlPort.transform(vv, port.getMinimumValue(), port.getMaximumValue(),
                        0, 1.0f);
            }
        }
        // Only the first count slots are printed, where count is the number of non-PORT controls,
        // so translated ids are expected to lie in 0..count-1.
        for (int i = 0; i < count; i++) {
            result.append(vals[i]);
            if (i < count - 1) {
                result.append(",");
            }
        }

        String ret = result.toString();
        return ret;
    }

}
