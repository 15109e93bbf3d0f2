package dsp.graph;

import dsp.DspContext;
import dsp.DspContextListener;
import dsp.func.Function;
import dsp.func.FunctionSource;
import dsp.func.Struct;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.Logger;
import dsp.util.OrderedSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A component is a block with input and output ports that can be connected to other blocks.
 */
public abstract class Component implements DspContextListener, Exportable, FunctionSource {

	/**
	 * Input ports for this component
	 */
	protected OrderedSet<InputPort> inputs = new OrderedSet<InputPort>();
	
	/**
	 * Output ports for this component
	 */
	protected OrderedSet<OutputPort> outputs = new OrderedSet<OutputPort>();
	
	
	/**
	 * User named name for the component.  Multiple components can have the same type but may be named differently.
	 * No two components in the same parent should have the same assigned name.
	 */
	protected String assignedName;
	
	/**
	 * The type name for this component
	 */
	protected String typeName;

	/**
	 * A long description of the role of this component
	 */
	protected String description;
	
	/**
	 * Attributes of the component
	 */
	protected TreeMap<String,String> attributes = null;

	/**
	 * Resources associated with this component
	 */
	protected Set<Resource> resources = null;
	
	/**
	 * The named ports are indexed for fast look up using a map
	 */
	transient HashMap<String, Port> portIndex = new HashMap<String, Port>();
	
	/**
	 * A benchmarking style component, such as an oscilloscope 
	 */
	protected boolean isBenchComponent = false;
	
	/**
	 * Can the bench state be changed for the component.
	 */
	protected boolean canChangeBenchState = true;
	
	/**
	 * True if the component has internal state it must maintain, such as an integrator.
	 */
	protected boolean isClocked = false;
	
	/**
	 * Parent graph for the component.
	 */
	protected Graph parent = null;
	
	/**
	 * A graphics context for drawing.
	 */
	protected gcontext graphicsContext = null;
	
	
	/**
	 * Creates a component with the given type name and assigned name.
	 */
	protected Component(String typeName, String assignedName){
		this.typeName = typeName;
		this.assignedName = assignedName;
	}

	/**
	 * Registers a port with this component.  Throws if a port with the same name is already defined.
	 * @param port
	 */
	protected Port definePort(Port port){
		
		//first check for redefinition
		String portKey = port.getName(); 
		// Port names are unique across inputs and outputs because both share one index. The check
		// runs before anything is stored, so a rejected port leaves no trace.
		if (portIndex.containsKey(portKey)) throw new RuntimeException("Cannot redefine Port " + portKey);
		portIndex.put(portKey, port);
		
		//now add port knowing that we haven't already defined a port with this name
		switch (port.getType()){
		// A port whose type is neither INPUT nor OUTPUT is still indexed by name but is not listed
		// in either collection.
		case INPUT: inputs.add((InputPort)port); break;
		case OUTPUT: outputs.add((OutputPort)port); break;
		default: break;
		}
		return port;
	}
	
	/**
	 * Defines the single viewport of this component with the given size.
	 * @param w
	 * @param h
	 * @return
	 */
	protected gcontext defineViewport(int w, int h){
		// Only one viewport is allowed; a second call throws and leaves the first context in
		// place.
		if (graphicsContext != null) throw new RuntimeException("Only one viewport per component allowed.");
		graphicsContext = new gcontext(w,h);
		// The context keeps a link back to the component that owns it.
		graphicsContext.parent = this;
		return graphicsContext;
	}
	
	/**
	 * Walks up to the outermost graph. Returns null when the component has no parent, and returns
	 * the direct parent when that parent has no parent of its own.
	 */
	public Graph getDesign(){
		Graph parent = getParent();
		if (parent == null) return null;
		do {
			Graph tmp = parent.getParent();
			if (tmp == null) break;
			parent = tmp;
		} while (true);
		return parent;
	}
	
	/**
	 * Remove the port
	 * @param port
	 */
	protected void undefinePort(Port port){

		//disconnect the port if possible
		if (parent != null) parent.disconnect(port);
		
		//remove the port from the index
		portIndex.remove(port.getName());
		
		//remove the port from the list
		switch (port.getType()){
		// The port is removed from the lists only after the parent has disconnected it. Any
		// wrapper is unwrapped last.
		case INPUT: inputs.remove(port); break;
		case OUTPUT: outputs.remove(port); break;
		default: break;
		}
		
		//if we have a port wrapper, unwrap it
		if (port instanceof PortWrapper){
			((PortWrapper)port).unwrap();
		}
		
	}
	
	/**
	 * Defines a control port.  Control ports are a special type of Input port that shows up as a small user interface
	 * drawable in the component.  They can be automatically exported.
	 * @param name port name
	 * @return the newly created port
	 */
	protected ControlPort defineControlPort(String name){
		ControlPort p = new ControlPort(name,this);
		definePort(p);
		return p;
	}
	
	
	/**
	 * Defines an input port.
	 * @param name port name
	 * @return the newly created port
	 */
	protected InputPort defineInputPort(String name){
		InputPort p = new InputPort(name, this);
		definePort(p);
		return p;
	}
	
	
	/**
	 * Defines an output port.
	 * @param name
	 * @return the newly created port
	 */
	protected OutputPort defineOutputPort(String name){
		OutputPort p = new OutputPort(name, this);
		definePort(p);
		return p;
	}
	
	
	/**
	 * The type name of this component.
	 * @return
	 */
	public String getTypeName() {
		return typeName;
	}
	
	/**
	 * The user chosen name for this component
	 */
	public String getAssignedName() {
		return assignedName;
	}

	/**
	 * The input ports for this block.
	 * @return
	 */
	public Collection<InputPort> getInputs() {
		// Returns the live collection itself, not a copy. Ports added or removed through it are
		// not reflected in the name index.
		return inputs;
	}

	
	/**
	 * Selects the inputs ports that are not control ports
	 * @return
	 */
	public Collection<InputPort> getInputsOnly(){
		// A fresh set is built on each call. LinkedHashSet keeps the declaration order of the
		// inputs.
		LinkedHashSet<InputPort> list = new LinkedHashSet<>();
		for (Port p: inputs){
			if (!p.isControl()) list.add((InputPort)p);
		}
		return list;
	}
	
	
	/**
	 * Returns a subset of this block's ports that can provide control.
	 * @return
	 */
	public Collection<ControlPort> getControlsOnly(){
		LinkedHashSet<ControlPort> list = new LinkedHashSet<>();
		for (Port p: inputs){
			if (p.isControl()) list.add((ControlPort)p);
		}
		return list;
	}
	
	
	/**
	 * Get all the modifiable controls, which exclude auto export controls
	 * @return
	 */
	public Collection<ControlPort> getModifiableControlsOnly(){
		LinkedHashSet<ControlPort> list = new LinkedHashSet<>();
		for (Port p: inputs){
			// Together with getAutoExportControls this splits the controls in two: every control
			// falls into exactly one of the two sets.
			if (p.isControl() && ((ControlPort)p).getDisplayMode() != ControlPort.DisplayMode.AUTOEXPORT) list.add((ControlPort)p);
		}
		return list;
	}
	
	
	/**
	 * The controls whose display mode is auto export
	 */
	public Set<ControlPort> getAutoExportControls() {
		LinkedHashSet<ControlPort> list = new LinkedHashSet<>();
		for (Port p: inputs){
			if (p.isControl() && ((ControlPort)p).getDisplayMode() == ControlPort.DisplayMode.AUTOEXPORT ) list.add((ControlPort)p);
		}
		return list;
	}

	/**
	 * The output ports for this block.
	 * @return
	 */
	public Collection<OutputPort> getOutputs() {
		return outputs;
	}
	
	/**
	 * Returns an input port by the given index.
	 * @param index
	 * @return
	 */
	public InputPort getInputPort(int index){
		return inputs.get(index);
	}
	
	/**
	 * Returns an output port by the given index.
	 * @param index
	 * @return
	 */
	public OutputPort getOutputPort(int index){
		return outputs.get(index);
	}
	
	
	/**
	 * Returns the junction of the input port at the given index, or null if there is no port.
	 * @param index
	 */
	public Junction getJunctionAtInput(int index){		
		InputPort ip = getInputPort(index);
		if (ip != null) return ip.getJunction();
		else return null;
	}
	
	
	/**
	 * Returns the junction of the output port at the given index, or null if there is no port.
	 * @param index
	 */
	public Junction getJunctionAtOutput(int index){		
		OutputPort ip = getOutputPort(index);
		if (ip != null) return ip.getJunction();
		else return null;
	}

	
	/**
	 * Gets a value for the attribute on this component.
	 * @param key
	 * @return
	 */
	public String getAttribute(String key){
		if (attributes == null) return null;
		String result = attributes.get(key);
		if (result == null) return null;
		// Backslashes are turned into forward slashes on every read, for any attribute. For
		// example, a stored "a\b" comes back as "a/b". The stored value is not changed.
		return result.replace("\\","/");
	}
	
	
	/**
	 * Sets an attribute for the component.
	 * @param key
	 * @param val
	 */
	public void setAttribute(String key, String val){
		if (attributes == null) {
			// The map is created lazily, so getAttributes returns null until the first attribute
			// is set.
			attributes = new TreeMap<String, String>();
		}
		attributes.put(key,val);
	}
	
	/**
	 * Removes an attribute from the component. Does nothing if the attribute does not exist.
	 * @param key The attribute name to remove
	 */
	public void removeAttribute(String key) {
		if (attributes != null) {
			attributes.remove(key);
		}
	}
	
	/**
	 * Returns a list of string input port names.
	 * @return
	 */
	public List<String> getInputNames(){
		ArrayList<String> inputNames = new ArrayList<>();
		for (Port p: inputs){
			inputNames.add(p.getName());
		}
		return inputNames;
	}
	
	/**
	 * Returns a list of string output port names.
	 * @return
	 */
	public List<String> getOutputNames(){	
		ArrayList<String> outputNames = new ArrayList<>();
		for (Port p: outputs){
			outputNames.add(p.getName());
		}
		return outputNames;
	}
	
	
	/**
	 * Fetch port by name.
	 * @param name
	 * @return
	 */
	public Port getPort(String name){
		return portIndex.get(name);
	}
	
	
	/**
	 * Gets the value of a port by port string name.
	 * @param portKey
	 * @return
	 */
	public float getOutputValue(String portKey){
		// An unknown name gives a NullPointerException on the next line. A name that belongs to a
		// port that is not an OutputPort fails the cast.
		OutputPort p = (OutputPort)portIndex.get(portKey);
		return p.getValue();
	}
	
	
	/**
	 * Reads the value from an input port for this component.
	 * @param name
	 * @return
	 */
	public float getInputValue(String name){
		return getPort(name).getValue();
	}
	
	
	/**
	 * Gets an input port of this component by name.  May return null if the name is not an input port.
	 * @param name
	 * @return
	 */
	public InputPort getInputPort(String name){	
		return (InputPort)getPort(name);
	}
	
	
	/**
	 * Gets an output port of this component by name.  May return null if the name is not an output port.
	 * @param name
	 * @return
	 */
	public OutputPort getOutputPort(String name){
		return (OutputPort)getPort(name);
	}
	
	
	/**
	 * Gets an input value for the component with an explicit default, unevaluated default.
	 * @param name
	 * @param defaultValue  The value to return in case there is an ERROR
	 * @return
	 */
	public float getInputValue(String name, float defaultValue){
		// An unknown name leaves p null. The resulting NullPointerException is caught like any
		// other exception, so the default is returned.
		Port p = getPort(name);
		float result = defaultValue;
		try {
			result = p.getValue();
		} catch (Exception e){
			//do nothing
		}
		return result;
		
	}
	
	
	/**
	 * sets the output value for the component
	 * @param value
	 */
	protected void setOutputValue(String outputName, float value){	
		OutputPort p = (OutputPort)getPort(outputName);
		p.setValue(value);
	}

	/**
	 * The parent graph for this component
	 * @return
	 */
	public Graph getParent() {
		return parent;
	}
	
	
	/**
	 * Sets the parent graph for this component.
	 * @param parent
	 */
	public void setParent(Graph parent){
		this.parent = parent;
	}
	
	
	/**
	 * Is this component clocked or does it have state?
	 * @return
	 */
	public boolean isClocked() {
		return isClocked;
	}
	
	
	/**
	 * Sets if this component is clocked
	 * @param isClocked
	 */
	public void setClocked(boolean isClocked) {
		this.isClocked = isClocked;
	}
	
	/**
	 * Sets the control value
	 * @param controlPortName
	 * @param value
	 */
	public void setControlValue(String controlPortName, float value){
		ControlPort port = (ControlPort)getPort(controlPortName);
		port.setValue(value);
	}
	
	
	/**
	 * The long description for this component.
	 * @return
	 */
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	
	/**
	 * Changes the assigned name of the block
	 * @param assignedName
	 */
	public void setAssignedName(String assignedName) {
		// The index is rebuilt only from the input and output lists. A port of any other type that
		// was indexed by definePort is dropped. If two ports now share a name, the output wins
		// because outputs are put last.
		this.assignedName = assignedName;
		
		//rebuild port index
		portIndex.clear();
		for (Port p: inputs){
			portIndex.put(p.getName(), p);
		}
		for (Port p: outputs){
			portIndex.put(p.getName(), p);
		}
	}

	
	/**
	 * Reinitializes the component when the context changes.
	 * @param ctx
	 */
	@Override
	public void contextChange(DspContext ctx){
		// Every context change goes through a full init.
		init(ctx);
	}
	

	/**
	 * Setup the content of the next block for a new execution.
	 * @param ctx
	 */
	public abstract void init(DspContext ctx);
	
	
	/**
	 * The main action of the block.
	 */
	public abstract void execute();
	
	
	
	/**
	 * Called at the end of the component execution.  It does nothing for most blocks, but
	 * opens up for monitor blocks to put up their data.
	 */
	public void end(DspContext ctx) {
		//intentionally empty, most components do not need this.
	}

	
	/**
	 * All the attributes for the component
	 * @return
	 */
	public Map<String, String> getAttributes() {
		// Returns the live map, or null when no attribute has been set yet.
		return attributes;
	}
	
	
	/**
	 * Implement this to allow editing of this property.  Defaults to yes for assigned name.
	 * @return
	 */
	public boolean isPropertyEditable(String propName){
		// By default only the assigned name is editable; subclasses widen this together with
		// setPropertyValue.
		return "assignedName".equals(propName);
	}
	
	
	/**
	 * Implement this to return a list of choice options for this property name.  The default is null;
	 * @param propName
	 * @return
	 */
	public String[] getChoiceOptionsForProperty(String propName){
		return null;
	}
	
	
	/**
	 * Implement this to set the property name with the given value.
	 * @param propName
	 * @param value
	 */
	public void setPropertyValue(String propName, String value){
		// Names other than assignedName are ignored silently here.
		if ("assignedName".equals(propName)){
			setAssignedName(value);
		}
		//if not this implies a derived class property.
	}
	

	/**
	 * A bench component is part of the bench that drives the environment.
	 * @return true if this component is a bench component.
	 */
	public boolean isBenchComponent() {
		return isBenchComponent;
	}

	
	/**
	 * Sets if a component should or should not be a bench component.
	 * @param isBenchComponent.
	 */
	public void setBenchComponent(boolean isBenchComponent) {
		this.isBenchComponent = isBenchComponent;
	}
	
	/**
	 * Can the component flip from bench to non-bench.
	 * @return
	 */
	public boolean canChangeBenchState() {
		return canChangeBenchState;
	}

	/**
	 * Sets whether the component can change bench state between bench and non-bench.
	 * @param canChangeBenchState
	 */
	public void setCanChangeBenchState(boolean canChangeBenchState) {
		this.canChangeBenchState = canChangeBenchState;
	}
	
	
	/**
	 * Clears out the ports and attributes
	 */
	public void clearAll(){
		// New collections replace the old ones, so any collection handed out earlier by getInputs
		// or getOutputs keeps the old ports. Functions, structs, resources and the graphics
		// context are left untouched.
		inputs = new OrderedSet<InputPort>();
		outputs = new OrderedSet<OutputPort>();
		attributes = null;
		portIndex = new HashMap<String,Port>();
	}

	
	/**
	 * Fetches an float attribute with a given name.
	 * @param attrName The attribute to fetch
	 * @param defaultValue the default value in case the attribute doesn't parse
	 * @return
	 */
	public float getFloatAttribute(String attrName, float defaultValue){
		String attr = getAttribute(attrName);
		float retval = defaultValue;
		if (attr != null) {
			try {
				// The value is parsed as a double and then narrowed to float, so "1e40" becomes
				// Infinity.
				retval = (float)Double.parseDouble(attr);
			}catch (Exception e){
				// On a parse failure the bad value is overwritten with the default. For example,
				// "abc" with default 0.5 is stored as "0.5", and later calls parse that.
				setAttribute(attrName, "" + defaultValue);
			}
		}
		return retval;
	}
	
	/**
	 * The name to display for this component.  Defaults to the type name.
	 * @return
	 */
	public String getDisplayName(){
		return typeName;
	}

	
	/**
	 * Pretty prints the component
	 */
	@Override
	public String toString(){
		// The hash code tells apart instances that share both type name and assigned name.
		return typeName + ":" + assignedName + ":" + hashCode();
	}
	
	
	/**
	 * Gets the icon resource as an in-memory stream, or null if it cannot be read.
	 * @param icon
	 * @return
	 */
	public InputStream iconStream(String icon){
		DataInputStream in = null;
		// The path is resolved by Class.getResourceAsStream, relative to this class's package
		// unless it starts with "/". A missing resource ends in a caught exception, so null is
		// returned. The bytes are copied into memory so the underlying stream can be closed before
		// returning.
		try {
			in = new DataInputStream(getClass().getResourceAsStream(icon));
			byte data[] = in.readAllBytes();
			return new ByteArrayInputStream(data);
		}catch (Exception e){
			return null;
		} finally {
			if (in != null) try { in.close(); } catch (Exception e){};
		}

	}
	
	//keep a set of functions that define this component
	Set<Function> functions = new HashSet<Function>();
	Set<Struct> structs = new HashSet<Struct>();

	
	
	
	/**
	 * Gets a value indicating if this component has or can be compiled from source.
	 * Default is false because it cannot be assumed.
	 * @return
	 */
	public boolean isScripted(){
		return false;
	}
	
	
	
	/**
	 * Draw is intentionally empty.  Drawable versions of scripted components will override.
	 */
	public void draw(){
		//intentionally empty
	}
	
	
	/**
	 * Gets the graphics context for this component. All drawable components have the same type of context,
	 * which has a width and a height while the actual content of the context varies between components.
	 * @return
	 */
	public gcontext getGraphicsContext(){
		return graphicsContext;
	}
	
	
	/**
	 * Sets the graphics context.  All drawable components have the same type of context,
	 * which has a width and a height while the actual content of the context varies between components.
	 * @param viewport
	 */
	public void setGraphicsContext(gcontext viewport){
		this.graphicsContext = viewport;
	}

	public Set<Function> getDefinedFunctions() {
		return functions;
	}
	
	
	public void setDefinedFunctions(Set<Function> functions){
		this.functions = functions;
	}
	
	public void defineFunction(Function f){
		functions.add(f);
	}
	
	public void defineStruct(Struct s){
		structs.add(s);
	}
	
	/**
	 * Get the structs defined by this component only.
	 * @return
	 */
	public Set<Struct> getDefinedStructs() {
		return structs;
	}

	/**
	 * Sets the set of defined structs for this component 
	 * @param structs
	 */
	public void setDefinedStructs(Set<Struct> structs) {
		this.structs = structs;
	}

	@Override
	public Function getFunction(String tribe, String name) throws Exception {
		for (Function s: functions){
			// Returns the first match. If several functions share a tribe and name, HashSet
			// iteration order decides which one is returned. A null tribe or name throws.
			if (tribe.equals(s.getTribe()) && name.equals(s.getName())){
				return s;
			}
		}
		return null;
	}
	
	@Override
	public Function getFunction(String tribe, String name, int version) throws Exception {
		// The version is ignored; this source reports version 1 only, as getFunctionVersions
		// shows.
		return getFunction(tribe,name);
	}

	@Override
	public Struct getStruct(String tribe, String name) throws Exception {
		for (Struct s: structs){
			if (tribe.equals(s.getTribe()) && name.equals(s.getName())){
				return s;
			}
		}
		return null;
	}
	
	@Override
	public Struct getStruct(String tribe, String name, int version) throws Exception {
		return getStruct(tribe, name);
	}

	@Override
	public Set<String> getTribes() {
		Set<String> tribeSet = new HashSet<String>();
		for (Function f: functions){
			tribeSet.add(f.getTribe());
		}
		for (Struct f: structs){
			tribeSet.add(f.getTribe());
		}
		return tribeSet;
	}
	
	
	//cached model
	ComponentModel cached = null;
	
	/**
	 * Exports this function source into a function source model, which has all the pieces of the component
	 * with the scripts translated for compilation.
	 * @return
	 */
	public ComponentModel getComponentModel() throws Exception {

		//setup core fields - name, description, package, bench, canBench
		ComponentModel m = new ComponentModel();
		// Default empty scripts are set before addScripts so that subclasses replace only the
		// scripts they need. The exec script has no default and must come from addScripts.
		m.setName(getTypeName());
		m.setDescription(getDescription());
		m.setPackageName(getClass().getPackageName());
		m.setBench(isBenchComponent);
		m.setCanBench(canChangeBenchState);

		//setup the view elements -- ports and controls
		addPortsToModel(m, getInputs());
		addPortsToModel(m, getOutputs());
		
		//setup implementation elements - viewport context, scripts, resources
		if (graphicsContext != null){
			// Only the size is carried over; the new context shares no content with the
			// component's own.
			m.setGraphicsContext(new gcontext(graphicsContext.w, graphicsContext.h));
		}
		m.setResources(resources);
		
		//add properties
		m.setAttributes(attributes);
		
		//default scripts
		m.setData(new Script("data",""));
		m.setInit(new Script("init",""));
		m.setDraw(new Script("draw",""));
		m.setEnd(new Script("end",""));

		//specialize to address component specific scripts that need to be translated.
		addScripts(m);
		
		//verify we have the exec script
		if (m.getExec() == null) throw new Exception("Component " + typeName + " did not provide exec script.");
		
		//cache it
		cached = m;
		return m;
	}
	
	
	/**
	 * Add the ports to the model
	 * @param m
	 * @param ports
	 */
	private void addPortsToModel(ComponentModel m, Collection<? extends Port> ports){
		for (Port p: ports){
			// ControlPort is tested before InputPort because controls are also input ports (they
			// are stored in inputs). Without this order, controls would be exported as plain
			// inputs.
			if (p instanceof ControlPort){
				addControlPort(m, p);
			} else if (p instanceof OutputPort){
				addOutputPort(m, p);
			} else if (p instanceof InputPort) {
				addInputPort(m, p);
			}
		}
	}
	
	
	/**
	 * Adds a control port to the component model
	 * @param m The model to add the port
	 * @param p The port to add
	 */
	private void addControlPort(ComponentModel m, Port p){
		ComponentModel.Control c = m.new Control(p.getName(),p.getName(), p.getDescription());				
		ControlPort cp = (ControlPort)p;
		c.setDef(cp.getDefaultValue());
		c.setMin(cp.getMinimumValue());
		c.setMax(cp.getMaximumValue());
		c.setMode(cp.getDisplayMode());
		c.setVal(cp.getValue());
		ArrayList<String> sn = cp.getStateNames();
		// Null or empty state names produce no value list.
		if (sn != null && sn.size() > 0){
			ComponentModel.Value[] vls = new ComponentModel.Value[sn.size()];
			int cnt = 0;
			for (String state: sn){
				vls[cnt] = m.new Value();
				vls[cnt].label = state;
				// Values are the zero-based positions of the states. For example, ["off","on"]
				// gives off=0 and on=1.
				vls[cnt].val = cnt++;
			}
			c.setValues(vls);
		}
		if (cp.getDataType() != null) c.setDataType( cp.getDataType().getTypeName() );
		m.addControl(c);
	}
	
	
	/**
	 * Adds an output port to the component model
	 * @param m The model to add the port
	 * @param p The port to add
	 */
	private void addOutputPort(ComponentModel m, Port p){
		ComponentModel.Xput x = m.new Xput(p.getName(),p.getName(), p.getDescription());
		if (p.getDataType() != null) x.setDataType(p.getDataType().getTypeName());			
		m.addOutput(x);
	}
	
	
	/**
	 * Adds an input port to the component model
	 * @param m The model to add the port
	 * @param p The port to add
	 */
	private void addInputPort(ComponentModel m, Port p){
		ComponentModel.Xput x = m.new Xput(p.getName(),p.getName(), p.getDescription());
		if (p.getDataType() != null) x.setDataType(p.getDataType().getTypeName());			
		m.addInput(x);
	}
	
	
	/**
	 * Convert a name into a lowercase identifier by replacing all non-alphanumeric characters with _
	 * @param name
	 * @return
	 */
	protected String cify(String name){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++){
			char ch = name.charAt(i);
			// isLetterOrDigit follows Unicode, so accented letters are kept. For example, "Gain
			// 2-dB" becomes "gain_2_db". A leading digit is kept, and an empty name gives an empty
			// string.
			if (Character.isLetterOrDigit(ch)) sb.append(ch);
			else sb.append('_');
		}
		return sb.toString().toLowerCase();
	}
	
	/**
	 * Convert the name into a camel case identifier: whitespace is dropped and capitalizes the next character,
	 * other non-alphanumeric characters become _
	 * @param name
	 * @return
	 */
	protected String jify(String name){
		StringBuilder sb = new StringBuilder();
		boolean nextCharCap = false;
		for (int i = 0; i < name.length(); i++){
			char ch = name.charAt(i);
			// Whitespace is dropped and the flag stays set until the next letter or digit, even
			// across '_' output. For example, "low pass-filter" becomes "lowPass_filter", and "a
			// -b" becomes "a_B". The case of the first character is kept unless whitespace
			// precedes it.
			if (Character.isWhitespace(ch)) nextCharCap = true;
			else if (Character.isLetterOrDigit(ch)){
				if (nextCharCap){
					sb.append(Character.toUpperCase(ch));
					nextCharCap = false;
				}
				else sb.append(ch);
			}
			else sb.append('_');
		}
		return sb.toString();
	}
	
	/**
	 * This method must be implemented for components that can be exported; it has to provide the exec script
	 * and may replace the other default scripts.
	 * @param m
	 */
	protected void addScripts(ComponentModel m) {
		// getComponentModel calls this, so components that do not override it throw there.
		throw new RuntimeException("Component " +typeName + " does not have scripts and cannot be exported");
	}
	
	public void readAttributes() {
		for (Port p: getInputs()){
			p.readAttributes();
		}
		for (Port p: getOutputs()){
			p.readAttributes();
		}
	}
	
	

	/**
	 * Resolve all resources attached to this component by running each through the transform of the
	 * resource context.  Failures are logged.
	 * @param ctx The loading context
	 */
	public void resolveResources(DspContext ctx){
		// Each resource is transformed on its own; a failure is logged and the remaining resources
		// still run.
		if (resources != null) for (Resource r: resources){
			try {
				ctx.getResourceContext().transform(r, ctx);
			} catch (Exception e){
				Logger.log(e);
			}
		}
	}
	
	//label when this graph is exported
	transient String exportLabel;
	
	@Override
	public void setExportLabel(String label) {
		exportLabel = label;
	}

	@Override
	public String getExportLabel() {
		return exportLabel;
	}
	
	@Override
	public String getExportLabelHierarchy() {
		//no parent labels are included
		return exportLabel;
	}
	
	/**
	 * Set all the attributes for this component
	 * @param attributes2
	 */
	public void setAttributes(Map<String, String> attributes2) {
		if (attributes2 == null) {
			this.attributes = null;
			return;
		}
		// The argument is copied, so later changes to it do not reach this component. Keys are
		// kept in sorted order.
		this.attributes = new TreeMap<String, String>(attributes2);
	}
	
	
	//get the resources
	public Set<Resource> getResources() {
		return resources;
	}
	
	/**
	 * Replaces a backing resource of this component with its edited version, transforms it and reinitializes the component.
	 * @param resource the updated backing resource
	 * @param ctx the context to run tranform on - some resources may require a transform after changes
	 */
	public void editResource(Resource resource, DspContext ctx){

		//first check if resource was defined in this component
		Resource r = findResource(resource.getID());
		// Resources are matched by ID. A resource that is not already defined here is never added
		// by an edit.
		if (r == null) {
			Logger.log("Cannot edit resource " + resource.getName() + " as it is not defined in component " + typeName);
			return;
		}
		
		//redefine the resource here
		defineResource(resource);
		
		//run the transform from the resource context
		try {
			// A failed transform is logged, and init still runs afterwards.
			ctx.getResourceContext().transform(resource, ctx);
		} catch (Exception e){
			Logger.logSevere(e,"Cannot transform resource " + resource.getName() + " after edit in component " + typeName);
		}
		//reinitialize the component
		init(ctx);
	}
	
	/**
	 * Registers the resource.
	 * @param resource
	 */
	public void defineResource(Resource resource){
		if (resources == null){
			resources = new HashSet<Resource>();
		}
		// HashSet.add keeps an existing equal element, so the old one is removed first to make the
		// new instance the one that is stored.
		resources.remove(resource);
		resources.add(resource);
	}
	
	/**
	 * Find resource with a given id
	 * @param id
	 * @return
	 */
	public Resource findResource(int id){
		if (resources == null) return null;
		Optional<Resource> ret = resources.stream().filter(r -> r.getID() == id).findFirst();
		if (ret.isPresent()) return ret.get();
		return null;
	}
	
	public Resource getResource(String name){
		return findResource(name);
	}
	
	
	public Resource findResource(String name){
		if (resources == null) return null;
		Optional<Resource> ret = resources.stream().filter(r -> name.equals(r.getName())).findFirst();
		if (ret.isPresent()) return ret.get();
		return null;
	}
	
	//adapter methods
	
	//cache the version, because it is immutable for this set 
	SortedSet<Integer> versions = null;
	
	@Override
	public Set<Function> getFunctions(String tribeName){
		// Only the tribe equal to the type name is served. Any other tribe gets an immutable empty
		// set.
		if (tribeName.equals(typeName)) return functions;
		else return Collections.emptySet();
	}

	@Override
	public Set<Struct> getStructs(String tribeName) {
		if (tribeName.equals(typeName)) return structs;
		else return Collections.emptySet();
	}

	@Override
	public SortedSet<Integer> getFunctionVersions(String tribeName, String functName) {
		// One lazily built set, containing only 1, is shared by functions and structs. The same
		// mutable set is returned every time.
		if (versions == null){
			versions = new TreeSet<Integer>();
			versions.add(1);
         }
		return versions;
	}
	
	@Override
	public SortedSet<Integer> getStructVersions(String tribe, String structName) {
		if (versions == null){
			versions = new TreeSet<Integer>();
			versions.add(1);
         }
		return versions;
	}
	
	@Override
	public String getHome() {
		// Components always report the "private" home.
		return "private";
	}
	

}
