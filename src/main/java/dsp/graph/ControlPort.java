/*
 * Holds a control input's range, default, steps and presentation settings, and decides the value
 * reads see. A connected junction comes first, then the value set, then the default. setValue
 * clamps to the current range and notifies listeners only on a real change. An explicit display
 * mode is kept apart from the preferred one, and setting either adds it to the supported set.
 */
package dsp.graph;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An input that is also a control of the component: it has a range, a default value, optional
 * steps with state names, and a display mode saying how the control is shown (as a wired port, a
 * knob, a switch, a property, or exported automatically). When wired it reads its junction like
 * any input; otherwise its own value, which is the default value until a value is set.
 * The constructor only initialises fields, since wrappers override the accessors.
 */
public class ControlPort extends InputPort {

	public enum DisplayMode { PORT, POT, SWITCH, PROPERTY, AUTOEXPORT }

	protected float minimumValue = 0.f;
	protected float maximumValue = 1.f;
	protected float defaultValue = 0.f;
	/**
	 * Tells "never set" apart from "set to the default", so the first setValue always notifies.
	 */
	protected boolean valueInitialised = false;
	protected int steps = 0;
	protected ArrayList<String> stateNames = new ArrayList<String>();
	protected ArrayList<Object> stateIcons = new ArrayList<Object>();
	/** Null until set: the preferred mode is shown until then. */
	protected DisplayMode displayMode = null;
	protected DisplayMode preferredDisplayMode = DisplayMode.POT;
	/**
	 * A mutable set that setDisplayMode and setPreferredDisplayMode add to.
	 */
	protected Set<DisplayMode> supportedDisplayModes = EnumSet.of(DisplayMode.PORT, DisplayMode.POT);
	protected boolean forceExport = false;
	/**
	 * Copy-on-write lets listeners be added or removed, even from inside valueChanged, while a
	 * notification loop runs.
	 */
	protected final List<ControlChangeListener> listeners = new CopyOnWriteArrayList<ControlChangeListener>();

	public ControlPort(String name, Component parent) {
		super(name, parent);
	}

	/**
	 * Maps v linearly from the range fromMin..fromMax to toMin..toMax.
	 */
	public static float transform(float v, float fromMin, float fromMax, float toMin, float toMax) {
		// A zero-width source range maps every value to toMin instead of dividing by zero.
		// Otherwise, e.g. v = 0.5 mapped from 0..1 to 20..20000 gives 20 + 0.5 * 19980 = 10010.
		if (fromMax == fromMin) {
			return toMin;
		}
		return toMin + (v - fromMin) * (toMax - toMin) / (fromMax - fromMin);
	}

	@Override
	public boolean isControl() {
		return true;
	}

	@Override
	public float getValue() {
		// A connected junction overrides both the stored value and the default.
		Junction j = getJunction();
		if (j != null) {
			return j.getValue();
		}
		return valueInitialised ? value : defaultValue;
	}

	/**
	 * Sets the value, limited to the range; listeners are told when it changes.
	 */
	@Override
	public void setValue(float v) {
		// Clamps with the limits in force at call time; changing the limits later leaves a stored
		// value as it is.
		if (v < minimumValue) {
			v = minimumValue;
		}
		if (v > maximumValue) {
			v = maximumValue;
		}
		// For example, with range 0..1, setting 1.5 and then 2 stores 1 both times and notifies
		// only on the first call.
		boolean changed = !valueInitialised || v != value;
		// The value is stored even while a junction is connected, and getValue shows it only once
		// getJunction returns null.
		value = v;
		valueInitialised = true;
		if (changed) {
			for (ControlChangeListener l : listeners) {
				l.valueChanged(this);
			}
		}
	}

	public boolean isValueInitialised() {
		return valueInitialised;
	}

	public float getMinimumValue() {
		return minimumValue;
	}

	public void setMinimumValue(float minimumValue) {
		this.minimumValue = minimumValue;
	}

	public float getMaximumValue() {
		return maximumValue;
	}

	public void setMaximumValue(float maximumValue) {
		this.maximumValue = maximumValue;
	}

	public float getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(float defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public ArrayList<String> getStateNames() {
		return stateNames;
	}

	public void setStateNames(List<String> stateNames) {
		// Stores a copy, so later changes to the caller's list do not reach the port.
		this.stateNames = new ArrayList<String>(stateNames);
	}

	/**
	 * The state names with the labels given in the parent's attribute "&lt;port name&gt;-labels"
	 * (comma separated, in state order); states without a label keep their name.
	 */
	public List<String> getRelabelStateNames() {
		ArrayList<String> names = getStateNames();
		Component c = getParentComponent();
		// With no parent component or no such attribute, the port's own list is returned, not a
		// copy.
		String labels = c != null ? c.getAttribute(getName() + "-labels") : null;
		if (labels == null) {
			return names;
		}
		String[] labelData = labels.split(",");
		ArrayList<String> result = new ArrayList<String>(names.size());
		for (int i = 0; i < names.size(); i++) {
			// Labels are not trimmed and extra ones are ignored, e.g. states On, Off and Auto with
			// "A, B" give "A", " B" and "Auto".
			result.add(i < labelData.length ? labelData[i] : names.get(i));
		}
		return result;
	}

	public ArrayList<Object> getStateIcons() {
		return stateIcons;
	}

	public void setStateIcons(ArrayList<Object> stateIcons) {
		// Keeps the given list itself, unlike setStateNames.
		this.stateIcons = stateIcons;
	}

	public DisplayMode getDisplayMode() {
		// An explicit mode wins, and null falls back to the preferred mode.
		return displayMode != null ? displayMode : preferredDisplayMode;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		// Passing null clears the explicit choice and leaves the supported set alone.
		if (displayMode != null) {
			supportedDisplayModes.add(displayMode);
		}
	}

	public DisplayMode getPreferredDisplayMode() {
		return preferredDisplayMode;
	}

	public void setPreferredDisplayMode(DisplayMode preferredDisplayMode) {
		this.preferredDisplayMode = preferredDisplayMode;
		if (preferredDisplayMode != null) {
			supportedDisplayModes.add(preferredDisplayMode);
		}
	}

	public boolean supportsDisplayMode(DisplayMode mode) {
		return supportedDisplayModes.contains(mode);
	}

	public void addDisplayMode(DisplayMode mode) {
		supportedDisplayModes.add(mode);
	}

	public Set<DisplayMode> getSupportedDisplayModes() {
		return supportedDisplayModes;
	}

	public void setSupportedDisplayModes(Set<DisplayMode> supportedDisplayModes) {
		// The given set is kept as is, not copied, and the mode setters above add to it.
		this.supportedDisplayModes = supportedDisplayModes;
	}

	public void addControlChangeListener(ControlChangeListener ccl) {
		listeners.add(ccl);
	}

	public void removeControlChangeListener(ControlChangeListener ccl) {
		listeners.remove(ccl);
	}

	/** True when the control is exported even where it would otherwise be left out. */
	public boolean isForceExport() {
		return forceExport;
	}

	public void setForceExport(boolean forceExport) {
		this.forceExport = forceExport;
	}
}
