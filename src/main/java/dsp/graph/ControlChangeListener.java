/*
 * Callback for ControlPort; the port is passed in, so one listener can watch several ports.
 */
package dsp.graph;

/**
 * Told when the value of a control port changes.
 */
public interface ControlChangeListener {
	void valueChanged(ControlPort p);
}
