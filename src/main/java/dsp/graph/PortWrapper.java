/*
 * Links a graph interface port to the inner port it stands for, and lets that link be released.
 */
package dsp.graph;

/**
 * A port on the interface of a graph that stands for a port of one of its components.
 */
public interface PortWrapper {

	Port getWrappedPort();

	/** Releases the wrapped port from this wrapper. */
	void unwrap();
}
