package dsp.graph;

/**
 * Input on the interface of a graph that stands for an input of one of its components. Value
 * and junction are those of the wrapped port, so wiring this port wires the wrapped one.
 */
public class GraphInputPort extends InputPort implements PortWrapper {

	InputPort wrappedPort;

	public GraphInputPort(String name, Graph graph, InputPort portToWrap) {
		super(name, graph);
		this.wrappedPort = portToWrap;
		this.wrappedPort.peer = this;
		setDescription(portToWrap.getDescription());
	}

	@Override
	public float getValue() {
		return wrappedPort.getValue();
	}

	@Override
	public void setValue(float v) {
		wrappedPort.setValue(v);
	}

	@Override
	public Junction getJunction() {
		return wrappedPort.getJunction();
	}

	@Override
	public void setJunction(Junction junction) {
		wrappedPort.setJunction(junction);
	}

	@Override
	public PortDataType<?> getDataType() {
		return wrappedPort.getDataType();
	}

	@Override
	public Port getWrappedPort() {
		return wrappedPort;
	}

	@Override
	public Component getParentComponent() {
		return wrappedPort.getParent();
	}

	@Override
	public Port getTargetPort() {
		return wrappedPort;
	}

	@Override
	public void unwrap() {
		wrappedPort.peer = null;
	}
}
