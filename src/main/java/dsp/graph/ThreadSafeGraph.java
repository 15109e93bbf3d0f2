/*
 * Makes each structural change, and each init, execute and end call, synchronized on the graph
 * object. An edit from another thread therefore waits until a running execute finishes, and an
 * execute waits for an edit in progress. Only the overridden methods take the lock; all other
 * methods are inherited unchanged.
 */
package dsp.graph;

import dsp.DspContext;

/**
 * A graph whose changes and runs exclude each other, so it can be edited while the engine thread
 * executes it.
 */
public class ThreadSafeGraph extends Graph {

	public ThreadSafeGraph(String name) {
		super(name);
	}

	@Override
	public synchronized void addComponent(Component c) {
		super.addComponent(c);
	}

	@Override
	public synchronized void removeComponent(Component c) {
		super.removeComponent(c);
	}

	@Override
	public synchronized void connect(OutputPort out, InputPort in) {
		super.connect(out, in);
	}

	@Override
	public synchronized void disconnect(OutputPort out, InputPort in) {
		super.disconnect(out, in);
	}

	@Override
	public synchronized void disconnect(Port p) {
		super.disconnect(p);
	}

	@Override
	public synchronized void init(DspContext ctx) {
		super.init(ctx);
	}

	@Override
	public synchronized void execute() {
		super.execute();
	}

	@Override
	public synchronized void end(DspContext ctx) {
		super.end(ctx);
	}
}
