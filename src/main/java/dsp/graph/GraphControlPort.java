package dsp.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Control port that wraps other control ports, and allows to alter display modes, etc.
 */
public class GraphControlPort extends ControlPort implements PortWrapper {

    /**
     * Set once in the constructor; most delegating methods below dereference it without a null
     * check.
     */
    ControlPort wrappedPort; // any port can be wrapped!

    /**
     * Each override is null when unused, and the matching getter then falls through to the wrapped
     * port.
     */
    DisplayMode overrideDisplayMode = null;
    DisplayMode overridePreferredDisplayMode = null;
    Float overrideMinimumValue = null;
    Float overrideMaximumValue = null;
    Float overrideDefaultValue = null;

    /**
     * Creates a port that wraps the given control port and registers itself as its peer.
     *
     * @param name
     * @param graph
     * @param portToWrap
     */
    public GraphControlPort(String name, Graph graph, ControlPort portToWrap) {

        super(name, graph);

        this.wrappedPort = portToWrap;
        // Makes this wrapper the wrapped port's peer; unwrap clears the link again.
        this.wrappedPort.peer = this;
        setDescription(portToWrap.getDescription());

    }

    @Override
    public final float getValue() {
        // Overrides are not applied on read, so a value set directly on the wrapped port can lie
        // outside the override range.
        return wrappedPort.getValue();
    }

    @Override
    public final void setValue(float v) {
        // apply "global" min/max as well
        // but wrapped port should apply its own semantics too
        if ((overrideMinimumValue != null) && (v < overrideMinimumValue)) {
            v = overrideMinimumValue;
        }
        if ((overrideMaximumValue != null) && (v > overrideMaximumValue)) {
            v = overrideMaximumValue;
        }
        // Override limits clamp before delegating. With an override maximum of 0.8, setValue(1.0f)
        // passes 0.8 on, and the wrapped port may clamp further to its own range.
        wrappedPort.setValue(v);
    }

    @Override
    public final Junction getJunction() {
        if (wrappedPort == null) {
            return null;
        }
        return wrappedPort.getJunction();
    }

    @Override
    public void setJunction(Junction junction) {
        if (wrappedPort != null) {
            wrappedPort.setJunction(junction);
        }
    }

    @Override
    public final float getMinimumValue() {
        if (overrideMinimumValue != null) {
            return overrideMinimumValue;
        }
        return wrappedPort.getMinimumValue();
    }

    @Override
    public final void setMinimumValue(float minimumValue) {
        // Only the override is stored; the wrapped port's own minimum is unchanged, but setValue
        // clamps against this value from now on.
        overrideMinimumValue = minimumValue;
    }

    @Override
    public final float getMaximumValue() {
        if (overrideMaximumValue != null) {
            return overrideMaximumValue;
        }
        return wrappedPort.getMaximumValue();
    }

    @Override
    public void setMaximumValue(float maximumValue) {
        overrideMaximumValue = maximumValue;
    }

    @Override
    public final float getDefaultValue() {
        if (overrideDefaultValue != null) {
            return overrideDefaultValue;
        }
        return wrappedPort.getDefaultValue();
    }

    @Override
    public void setDefaultValue(float defaultValue) {
        // This cannot clear the override, since a float is boxed and never null; use
        // setOverrideDefaultValue(null) to revert.
        overrideDefaultValue = defaultValue;
    }

    /**
     * Steps, state lists, icons and supported display modes have no override and are changed on
     * the wrapped port itself.
     */
    @Override
    public final int getSteps() {
        return wrappedPort.getSteps();
    }

    @Override
    public void setSteps(int steps) {
        wrappedPort.setSteps(steps);
    }

    @Override
    public ArrayList<String> getStateNames() {
        return wrappedPort.getStateNames();
    }

    @Override
    public List<String> getRelabelStateNames() {
        return wrappedPort.getRelabelStateNames();
    }

    @Override
    public void setStateNames(List<String> stateNames) {
        wrappedPort.setStateNames(stateNames);
    }

    @Override
    public ArrayList<Object> getStateIcons() {
        return wrappedPort.getStateIcons();
    }

    @Override
    public void setStateIcons(ArrayList<Object> stateIcons) {
        wrappedPort.setStateIcons(stateIcons);
    }

    @Override
    public boolean supportsDisplayMode(DisplayMode mode) {
        return wrappedPort.supportsDisplayMode(mode);
    }

    @Override
    public void addDisplayMode(DisplayMode mode) {
        wrappedPort.addDisplayMode(mode);
    }

    @Override
    public Set<DisplayMode> getSupportedDisplayModes() {
        return wrappedPort.getSupportedDisplayModes();
    }

    @Override
    public void setSupportedDisplayModes(Set<DisplayMode> supportedDisplayModes) {
        wrappedPort.setSupportedDisplayModes(supportedDisplayModes);
    }

    @Override
    public boolean isValueInitialised() {
        return wrappedPort.isValueInitialised();
    }

    @Override
    public DisplayMode getDisplayMode() {

        if (overrideDisplayMode != null) {
            return overrideDisplayMode;
        }
        return wrappedPort.getDisplayMode();
    }

    @Override
    public void setDisplayMode(DisplayMode displayMode) {
        // Writes the same field as setOverrideDisplayMode, so passing null reverts to the wrapped
        // port's mode.
        overrideDisplayMode = displayMode;
    }

    @Override
    public DisplayMode getPreferredDisplayMode() {
        if (overridePreferredDisplayMode != null) {
            return overridePreferredDisplayMode;
        }
        return wrappedPort.getPreferredDisplayMode();
    }

    @Override
    public void setPreferredDisplayMode(DisplayMode preferredDisplayMode) {
        overridePreferredDisplayMode = preferredDisplayMode;
    }

    @Override
    public void addControlChangeListener(ControlChangeListener ccl) {
        // Listeners are held by the wrapped port, so they fire for its changes whichever object
        // set the value.
        wrappedPort.addControlChangeListener(ccl);
    }

    /**
     * Return the override display mode, or null if overriding is turned off.
     * 
     * @return
     */
    public DisplayMode getOverrideDisplayMode() {
        return overrideDisplayMode;
    }

    /**
     * Set the override display mode to the specified mode, or null to turn off.
     * 
     * @param overrideDisplayMode
     */
    public void setOverrideDisplayMode(DisplayMode overrideDisplayMode) {
        this.overrideDisplayMode = overrideDisplayMode;
    }

    /**
     * Return the override preferred display mode, or null if overriding is turned off.
     * 
     * @return
     */
    public DisplayMode getOverridePreferredDisplayMode() {
        return overridePreferredDisplayMode;
    }

    /**
     * Set the override preferred display mode to the specified mode, or null to turn off.
     * 
     * @param overridePreferredDisplayMode
     */
    public void setOverridePreferredDisplayMode(DisplayMode overridePreferredDisplayMode) {
        this.overridePreferredDisplayMode = overridePreferredDisplayMode;
    }

    /**
     * Return the override minimum, which is applied locally to this control only.
     * 
     * @return
     */
    public Float getOverrideMinimumValue() {
        return overrideMinimumValue;
    }

    /**
     * Set the override minimum for this control. Set to null to turn off.
     * 
     * @param overrideMinimumValue
     */
    public void setOverrideMinimumValue(Float overrideMinimumValue) {
        this.overrideMinimumValue = overrideMinimumValue;
    }

    /**
     * Return the override maximum, which is applied locally to this control only.
     * 
     * @return
     */
    public Float getOverrideMaximumValue() {
        return overrideMaximumValue;
    }

    /**
     * Set the override maximum for this control. Set to null to turn off.
     * 
     * @param overrideMaximumValue
     */
    public void setOverrideMaximumValue(Float overrideMaximumValue) {
        this.overrideMaximumValue = overrideMaximumValue;
    }

    /**
     * Return the override default value, or null if overriding is not being used.
     * 
     * @return
     */
    public Float getOverrideDefaultValue() {
        return this.overrideDefaultValue;
    }

    /**
     * Set the override default value to the specified value.
     * 
     * @param overrideDefaultValue
     */
    public void setOverrideDefaultValue(Float overrideDefaultValue) {
        this.overrideDefaultValue = overrideDefaultValue;
    }

    @Override
    public void removeControlChangeListener(ControlChangeListener ccl) {
        wrappedPort.removeControlChangeListener(ccl);
    }

    @Override
    public Port getWrappedPort() {
        return wrappedPort;
    }

    @Override
    public Component getParentComponent() {
        // Reports the wrapped port's parent, not the graph this wrapper was created in.
        return wrappedPort.getParent();
    }

    @Override
    public Port getTargetPort() {
        return wrappedPort;
    }

    @Override
    public void unwrap() {
        if (wrappedPort != null) {
            // Only the peer link is cleared; wrappedPort is kept, so this wrapper still delegates
            // after unwrapping.
            wrappedPort.peer = null;
        }
    }

    @Override
    public boolean isForceExport() {
        return wrappedPort.isForceExport();
    }

    @Override
    public void setForceExport(boolean forceExport) {
        wrappedPort.setForceExport(forceExport);
    }

}
