/*
 * Defines the state every port shares: name, owning component, description, a stored float value,
 * an optional data type, the junction it is wired to and the peer wrapper. Subclasses fix the
 * direction and decide how value and junction are read and written. Wrappers override
 * getParentComponent and getTargetPort to point at the wrapped port. getParent always names the
 * component the port was defined on.
 */
package dsp.graph;

/**
 * A named connection point of a component. Wires between ports go through a Junction.
 */
public abstract class Port {

	/** Direction of a port. */
	public enum PortType { INPUT, OUTPUT }

	protected final String name;

	protected final Component parent;

	protected String description;

	/**
	 * What an unwired input returns, and what an output holds before any write.
	 */
	protected float value = 0.f;

	protected PortDataType<?> dataType = null;

	/**
	 * Set by Junction's constructor and addTarget, and reset to null by removeTarget.
	 */
	protected Junction junction = null;

	/**
	 * The port that stands in for this one on the interface of a graph (a PortWrapper), or null.
	 */
	Port peer = null;

	protected Port(String name, Component parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public abstract PortType getType();

	/** True for control ports. */
	public boolean isControl() {
		return false;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public PortDataType<?> getDataType() {
		return dataType;
	}

	public void setDataType(PortDataType<?> dataType) {
		this.dataType = dataType;
	}

	/** The junction this port is wired to, or null when not connected. */
	public Junction getJunction() {
		return junction;
	}

	public void setJunction(Junction junction) {
		this.junction = junction;
	}

	/** The graph interface port wrapping this port, or null. */
	public Port getPeer() {
		return peer;
	}

	/** The component this port was defined on. */
	public Component getParent() {
		return parent;
	}

	/** The component the port belongs to; for a wrapper, the component of the wrapped port. */
	public Component getParentComponent() {
		return parent;
	}

	/** The port that wires really attach to: the port itself, or the wrapped port of a wrapper. */
	public Port getTargetPort() {
		return this;
	}

	/**
	 * Re-reads settings kept in the parent's attributes after the parent was loaded. Plain ports keep
	 * none.
	 */
	public void readAttributes() {
	}

	@Override
	public String toString() {
		// Gives componentName.portName when there is a parent, else the bare name.
		return (parent != null ? parent.getAssignedName() + "." : "") + name;
	}
}
