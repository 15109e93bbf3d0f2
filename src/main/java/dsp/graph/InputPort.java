/*
 * Gives a component input that reads its junction when wired and its own stored value otherwise.
 */
package dsp.graph;

/**
 * An input of a component. When wired it reads the value of its junction, otherwise its own value.
 */
public class InputPort extends Port {

	public InputPort(String name, Component parent) {
		super(name, parent);
	}

	@Override
	public PortType getType() {
		return PortType.INPUT;
	}

	@Override
	public float getValue() {
		Junction j = getJunction();
		// After Junction.removeTarget sets the junction to null, the stored value is read again.
		if (j != null) {
			return j.getValue();
		}
		return value;
	}
}
