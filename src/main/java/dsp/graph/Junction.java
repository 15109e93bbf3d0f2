/*
 * Holds one wire node: a single source output, an ordered set of input targets and the last value
 * the source wrote. The constructor, addTarget and removeTarget also set the ports' junction
 * fields, so ports and junction stay linked both ways. OutputPort.setValue pushes new values here,
 * and InputPort.getValue reads them.
 */
package dsp.graph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The node of a wire: carries the value of one output port to the input ports connected to it.
 */
public class Junction {

	private final OutputPort source;

	/**
	 * LinkedHashSet keeps connection order and ignores a second add of the same port.
	 */
	private final Set<InputPort> targets = new LinkedHashSet<InputPort>();

	/**
	 * volatile, so a value written on one thread is seen by readers on another.
	 */
	private volatile float value;

	/**
	 * Creates the junction of the output port and sets it on the port.
	 */
	public Junction(OutputPort source) {
		this.source = source;
		// Starts from the source's current value, so inputs wired before the first write read that
		// value and not 0.
		this.value = source.getValue();
		source.setJunction(this);
	}

	public OutputPort getSource() {
		return source;
	}

	/** The connected inputs, in connection order. */
	public Set<InputPort> getTargets() {
		return Collections.unmodifiableSet(targets);
	}

	/**
	 * Connects the input port to this junction.
	 */
	public void addTarget(InputPort port) {
		targets.add(port);
		port.setJunction(this);
	}

	/**
	 * Disconnects the input port from this junction; it keeps reading its own value afterwards.
	 */
	public void removeTarget(InputPort port) {
		// Only a port that really was a target is unlinked, so removing any other port leaves its
		// junction alone.
		if (targets.remove(port)) {
			port.setJunction(null);
		}
	}

	public boolean hasTargets() {
		return !targets.isEmpty();
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
