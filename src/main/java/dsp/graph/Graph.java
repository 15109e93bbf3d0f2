package dsp.graph;

import dsp.DspContext;
import dsp.func.Function;
import dsp.func.Struct;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.OrderedSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A component made of components wired together. Wires run from an output port to input ports
 * through junctions. The children run in signal order: a component runs after the components
 * feeding it, except that a clocked component does not wait for its inputs, which breaks feedback
 * loops.
 * <p>
 * The interface of the graph is made of the children's controls and of their inputs and outputs
 * that no wire of this graph connects. Controls are wrapped by GraphControlPort and outputs by
 * GraphOutputPort; other inputs are shown as they are. These ports are the graph's own ports, so a
 * graph can be wired like any component.
 */
public class Graph extends Component {

	public static final String GRAPH_TYPE_NAME = "Graph";

	/**
	 * The child components in the order they were added.
	 */
	protected OrderedSet<Component> components = new OrderedSet<Component>();

	/**
	 * The junctions of the wires inside this graph.
	 */
	protected Set<Junction> junctions = new LinkedHashSet<Junction>();

	/**
	 * The interface: each exposed port of a child, and the port that stands for it on this graph.
	 */
	protected LinkedHashMap<Port, Port> graphPorts = new LinkedHashMap<Port, Port>();

	/**
	 * The children in execution order, or null when it has to be worked out again.
	 */
	protected List<Component> order = null;

	/**
	 * The name the graph exports itself under, or null.
	 */
	protected String overrideName = null;

	public Graph(String name) {
		super(GRAPH_TYPE_NAME, name);
	}

	/**
	 * The child components in the order they were added.
	 */
	public Collection<Component> getComponents() {
		return components;
	}

	/**
	 * The child with the given assigned name, or null.
	 */
	public Component getComponent(String assignedName) {
		for (Component c : components) {
			if (c.getAssignedName().equals(assignedName)) return c;
		}
		return null;
	}

	public void addComponent(Component c) {
		components.add(c);
		c.setParent(this);
		structureChanged();
	}

	/**
	 * Removes the child and all wires of its ports.
	 */
	public void removeComponent(Component c) {
		if (!components.contains(c)) return;
		for (Port p : new ArrayList<Port>(c.getInputs())) {
			disconnect(p);
		}
		for (Port p : new ArrayList<Port>(c.getOutputs())) {
			disconnect(p);
		}
		components.remove(c);
		c.setParent(null);
		structureChanged();
	}

	/**
	 * Removes all children and wires.
	 */
	public void clear() {
		for (Component c : new ArrayList<Component>(components)) {
			removeComponent(c);
		}
	}

	/**
	 * Wires the output to the input. An input has one source, so an earlier wire to it is removed.
	 */
	public void connect(OutputPort out, InputPort in) {
		disconnect(in);
		Junction j = out.getJunction();
		if (j == null || !junctions.contains(j)) {
			j = new Junction(out);
			junctions.add(j);
		}
		j.addTarget(in);
		structureChanged();
	}

	/**
	 * Removes the wire from the output to the input, if there is one.
	 */
	public void disconnect(OutputPort out, InputPort in) {
		Junction j = out.getJunction();
		if (j == null || !junctions.contains(j)) return;
		InputPort target = findTarget(j, in);
		if (target == null) return;
		j.removeTarget(target);
		if (!j.hasTargets()) {
			junctions.remove(j);
			out.setJunction(null);
		}
		structureChanged();
	}

	/**
	 * Removes all wires of the port in this graph.
	 */
	public void disconnect(Port p) {
		Junction j = p.getJunction();
		if (j == null || !junctions.contains(j)) return;
		if (p instanceof InputPort) {
			disconnect(j.getSource(), (InputPort) p);
		} else {
			for (InputPort in : new ArrayList<InputPort>(j.getTargets())) {
				disconnect(j.getSource(), in);
			}
		}
	}

	/**
	 * The output wired to the input inside this graph, or null.
	 */
	public OutputPort getSource(InputPort in) {
		Junction j = in.getJunction();
		if (j == null || !junctions.contains(j)) return null;
		return j.getSource();
	}

	/**
	 * The junctions of the wires of this graph.
	 */
	public Collection<Junction> getJunctions() {
		return junctions;
	}

	/**
	 * The target of the junction that is the input itself or wraps the same port.
	 */
	private InputPort findTarget(Junction j, InputPort in) {
		for (InputPort t : j.getTargets()) {
			if (t == in || t.getTargetPort() == in.getTargetPort()) return t;
		}
		return null;
	}

	/**
	 * True when a wire of this graph connects the port.
	 */
	protected boolean isWired(Port p) {
		Junction j = p.getJunction();
		return j != null && junctions.contains(j);
	}

	protected void structureChanged() {
		order = null;
		updateGraphPorts();
	}

	/**
	 * Brings the interface in line with the children: ports of children that became wired or left
	 * the graph are dropped, newly exposed ones get a graph port. A graph port keeps its name and
	 * overrides as long as its port stays exposed. It is named like the port it stands for, or
	 * "assigned name.port name" when another graph port already has that name.
	 */
	protected void updateGraphPorts() {
		LinkedHashMap<Port, Port> next = new LinkedHashMap<Port, Port>();
		Set<String> names = new HashSet<String>();
		for (Map.Entry<Port, Port> e : graphPorts.entrySet()) {
			if (isExposed(e.getKey())) {
				next.put(e.getKey(), e.getValue());
				names.add(e.getValue().getName());
			}
		}
		for (Component c : components) {
			for (Port p : portsOf(c)) {
				if (next.containsKey(p) || isWired(p)) continue;
				String name = names.contains(p.getName()) ? c.getAssignedName() + "." + p.getName() : p.getName();
				names.add(name);
				if (p.isControl()) next.put(p, new GraphControlPort(name, this, (ControlPort) p));
				else if (p instanceof OutputPort) next.put(p, new GraphOutputPort(name, this, (OutputPort) p));
				else next.put(p, new GraphInputPort(name, this, (InputPort) p));
			}
		}
		for (Map.Entry<Port, Port> e : graphPorts.entrySet()) {
			if (next.containsKey(e.getKey())) continue;
			Port gp = e.getValue();
			if (parent != null) parent.disconnect(gp);
			if (gp instanceof PortWrapper) ((PortWrapper) gp).unwrap();
		}

		//rebuild the ports of this graph in the order of the children
		graphPorts = new LinkedHashMap<Port, Port>();
		inputs.clear();
		outputs.clear();
		portIndex.clear();
		for (Component c : components) {
			for (Port p : portsOf(c)) {
				Port gp = next.get(p);
				if (gp == null) continue;
				graphPorts.put(p, gp);
				if (gp instanceof InputPort) inputs.add((InputPort) gp);
				else outputs.add((OutputPort) gp);
				portIndex.putIfAbsent(gp.getName(), gp);
			}
		}
	}

	/**
	 * The inputs, then the outputs of the component.
	 */
	private static List<Port> portsOf(Component c) {
		List<Port> ports = new ArrayList<Port>(c.getInputs());
		ports.addAll(c.getOutputs());
		return ports;
	}

	private boolean isExposed(Port p) {
		Component c = p.getParent();
		return components.contains(c) && (c.getInputs().contains(p) || c.getOutputs().contains(p)) && !isWired(p);
	}

	/**
	 * The controls of the interface: the children's controls that no wire of this graph connects.
	 */
	public Collection<ControlPort> getDefinedGraphControls() {
		updateGraphPorts();
		return getControlsOnly();
	}

	/**
	 * The inputs of the interface other than controls.
	 */
	public Collection<InputPort> getDefinedGraphInputs() {
		updateGraphPorts();
		return getInputsOnly();
	}

	/**
	 * The outputs of the interface.
	 */
	public Collection<OutputPort> getDefinedGraphOutputs() {
		updateGraphPorts();
		return new ArrayList<OutputPort>(outputs);
	}

	/**
	 * The graph port standing for the given port of a child, or null when it is not exposed.
	 */
	public Port getGraphPort(Port p) {
		return graphPorts.get(p);
	}

	/**
	 * The children in execution order: each component comes after the components wired into it,
	 * except that a clocked component does not wait for its inputs. Where a loop remains, the
	 * first waiting component in the order of addition runs first and reads the values of the
	 * previous sample.
	 */
	public List<Component> getExecutionOrder() {
		if (order != null) return order;
		LinkedHashMap<Component, Set<Component>> deps = new LinkedHashMap<Component, Set<Component>>();
		for (Component c : components) {
			deps.put(c, new HashSet<Component>());
		}
		for (Junction j : junctions) {
			Component from = childOf(j.getSource().getParent());
			for (InputPort in : j.getTargets()) {
				Component to = childOf(in.getParent());
				if (from != null && to != null && from != to && !to.isClocked()) deps.get(to).add(from);
			}
		}
		List<Component> result = new ArrayList<Component>();
		while (!deps.isEmpty()) {
			Component next = null;
			for (Map.Entry<Component, Set<Component>> e : deps.entrySet()) {
				if (result.containsAll(e.getValue())) {
					next = e.getKey();
					break;
				}
			}
			if (next == null) next = deps.keySet().iterator().next();
			deps.remove(next);
			result.add(next);
		}
		order = result;
		return order;
	}

	/**
	 * The child of this graph that holds the component, the component itself when it is a child.
	 */
	Component childOf(Component c) {
		while (c != null && c.getParent() != this) {
			c = c.getParent();
		}
		return c;
	}

	@Override
	public void init(DspContext ctx) {
		for (Component c : getExecutionOrder()) {
			c.init(ctx);
		}
	}

	@Override
	public void execute() {
		List<Component> o = getExecutionOrder();
		for (int i = 0; i < o.size(); i++) {
			o.get(i).execute();
		}
	}

	@Override
	public void end(DspContext ctx) {
		for (Component c : getExecutionOrder()) {
			c.end(ctx);
		}
	}

	@Override
	public void readAttributes() {
		super.readAttributes();
		for (Component c : components) {
			c.readAttributes();
		}
	}

	@Override
	public void resolveResources(DspContext ctx) {
		super.resolveResources(ctx);
		for (Component c : components) {
			c.resolveResources(ctx);
		}
	}

	/**
	 * The resources of the graph and of all components in it, nested graphs included.
	 */
	public Set<Resource> getGraphResources() {
		Set<Resource> result = new LinkedHashSet<Resource>();
		if (resources != null) result.addAll(resources);
		for (Component c : components) {
			if (c instanceof Graph) result.addAll(((Graph) c).getGraphResources());
			else if (c.getResources() != null) result.addAll(c.getResources());
		}
		return result;
	}

	/**
	 * The viewport of the component with the given assigned name, searched in nested graphs too;
	 * null when there is none.
	 */
	public gcontext getViewport(String tag) {
		for (Component c : components) {
			if (c.getGraphicsContext() != null && c.getAssignedName().equals(tag)) return c.getGraphicsContext();
			if (c instanceof Graph) {
				gcontext g = ((Graph) c).getViewport(tag);
				if (g != null) return g;
			}
		}
		return null;
	}

	/**
	 * Makes the viewport with the given tag the one of this graph, which is the viewport the graph
	 * has when exported.
	 */
	public void setActiveViewport(String tag) {
		gcontext g = getViewport(tag);
		if (g != null) {
			g.viewTag = tag;
			graphicsContext = g;
		}
	}

	/**
	 * Sets the name the graph is exported under; it stands in for the type name.
	 */
	public void setOverrideName(String name) {
		overrideName = name;
	}

	@Override
	public String getTypeName() {
		if (overrideName != null) return overrideName;
		return super.getTypeName();
	}

	/**
	 * A copy of this graph made by saving and loading it, so it shares no component or port with
	 * this one; the ports of the copy do not stand in for the ports of this graph.
	 */
	public Graph cloneWithPortsHidden() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlGraphCodec.save(this, out);
		Graph copy = XmlGraphCodec.load(new ByteArrayInputStream(out.toByteArray()));
		copy.overrideName = overrideName;
		return copy;
	}


	/**
	 * Variables a script uses without declaring them: the sample rate everywhere, the drawing
	 * context and its size in draw scripts, the new value in change scripts.
	 */
	private static final Set<String> BUILT_INS = new HashSet<String>(Arrays.asList("sampleRate"));
	private static final Set<String> DRAW_BUILT_INS = new HashSet<String>(Arrays.asList("sampleRate", "context", "w", "h"));
	private static final Set<String> CHANGE_BUILT_INS = new HashSet<String>(Arrays.asList("sampleRate", "controlValue", "value"));

	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)");

	/**
	 * Flattens the graph into one script component. The scripts of the children are joined per
	 * section in execution order. In each child's scripts, a port wired in this graph becomes the
	 * junction variable "&lt;graph&gt;_junc_&lt;n&gt;" (declared in data, zeroed at the end of init),
	 * a port of the interface becomes the graph port, and every other variable "x" becomes
	 * "v_&lt;child&gt;_x". The joined text is both the raw script and its "graph" translation.
	 * Only the draw script of the child whose viewport is the graph's own is kept.
	 */
	@Override
	protected void addScripts(ComponentModel m) {
		String prefix = cify(getTypeName()) + "_junc_";
		Map<Junction, String> junctionNames = new LinkedHashMap<Junction, String>();
		StringBuilder data = new StringBuilder();
		StringBuilder init = new StringBuilder();
		StringBuilder exec = new StringBuilder();
		StringBuilder draw = new StringBuilder();
		StringBuilder end = new StringBuilder();
		for (Junction j : junctions) {
			String name = prefix + junctionNames.size();
			junctionNames.put(j, name);
			data.append(" float $" + name + " ;\n");
		}
		Set<Function> functions = new HashSet<Function>();
		Set<Struct> structs = new HashSet<Struct>();
		Map<String, String> attrs = new TreeMap<String, String>();

		for (Component c : getExecutionOrder()) {
			ComponentModel cm;
			try {
				cm = c.getComponentModel();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException("Component " + c.getAssignedName() + " cannot be exported: " + e.getMessage(), e);
			}
			Map<String, String> names = new HashMap<String, String>();
			for (Port p : portsOf(c)) {
				if (junctionNames.containsKey(p.getJunction())) names.put(cify(p.getName()), junctionNames.get(p.getJunction()));
				else if (graphPorts.get(p) != null) names.put(cify(p.getName()), cify(graphPorts.get(p).getName()));
			}
			String local = "v_" + cify(c.getAssignedName()) + "_";
			String label = "\t// " + c.getTypeName() + ", " + c.getAssignedName() + "\n";

			data.append(rename(cm.getData(), names, local, BUILT_INS)).append("\n");
			init.append(label).append(rename(cm.getInit(), names, local, BUILT_INS)).append("\n");
			exec.append(label).append(rename(cm.getExec(), names, local, BUILT_INS)).append("\n");
			if (c.getGraphicsContext() != null && c.getGraphicsContext() == graphicsContext) {
				draw.append(rename(cm.getDraw(), names, local, DRAW_BUILT_INS)).append("\n");
			}
			end.append(rename(cm.getEnd(), names, local, BUILT_INS)).append("\n");

			//a change script goes with the control to the graph control standing for it
			for (ComponentModel.Control cc : cm.getControls()) {
				if (cc.getChange() == null || cc.getChange().getRaw() == null || cc.getChange().getRaw().isEmpty()) continue;
				Port gp = graphPorts.get(c.getPort(cc.getName()));
				ComponentModel.Control gc = gp == null ? null : m.getControl(gp.getName());
				if (gc != null) gc.setChange(graphScript("change", rename(cc.getChange(), names, local, CHANGE_BUILT_INS)));
			}
			functions.addAll(cm.getFunctions(cify(cm.getName())));
			structs.addAll(cm.getStructs(cify(cm.getName())));
			if (cm.getAttributes() != null) attrs.putAll(cm.getAttributes());
		}
		for (String name : junctionNames.values()) {
			init.append("\t$" + name + " = 0.f ;\n");
		}

		m.setData(graphScript("data", data.toString()));
		m.setInit(graphScript("init", init.toString()));
		m.setExec(graphScript("exec", exec.toString()));
		m.setDraw(graphScript("draw", draw.toString()));
		m.setEnd(graphScript("end", end.toString()));
		m.setFunctions(functions);
		m.setStructs(structs);
		m.setResources(getGraphResources());
		if (getAttributes() != null) attrs.putAll(getAttributes());
		m.setAttributes(attrs);
	}

	private static Script graphScript(String name, String text) {
		Script s = new Script(name, text);
		s.addTranslation("graph", text);
		return s;
	}

	/**
	 * The script of a child with its variables renamed for the flattened graph; a child graph's
	 * script is taken from its "graph" translation.
	 */
	private static String rename(Script script, Map<String, String> names, String local, Set<String> builtIns) {
		String text = script.getTranslation("graph") != null ? script.getTranslation("graph") : script.getRaw();
		if (text == null) return "";
		Matcher mt = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (mt.find()) {
			String name = mt.group(1);
			String renamed = builtIns.contains(name) ? name : names.containsKey(name) ? names.get(name) : local + name;
			mt.appendReplacement(sb, Matcher.quoteReplacement("$" + renamed));
		}
		mt.appendTail(sb);
		return sb.toString();
	}

}
