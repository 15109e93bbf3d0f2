/*
 * Common base for signal generators; it adds nothing beyond passing both names to Component.
 */
package dsp.graph;

/**
 * Base of the components that generate a signal, such as oscillators.
 */
public abstract class Generator extends Component {

	protected Generator(String typeName, String assignedName) {
		super(typeName, assignedName);
	}
}
