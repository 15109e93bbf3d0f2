/*
 * Gives a component output that stores each value it is given and forwards it to its junction, if
 * any.
 */
package dsp.graph;

/**
 * An output of a component. Its value is passed on to the junction it is wired to.
 */
public class OutputPort extends Port {

	public OutputPort(String name, Component parent) {
		super(name, parent);
	}

	@Override
	public PortType getType() {
		return PortType.OUTPUT;
	}

	@Override
	public void setValue(float value) {
		this.value = value;
		// Read into a local once, so the null check and the call use the same junction.
		Junction j = junction;
		if (j != null) {
			j.setValue(value);
		}
	}
}
