/*
 * Represents a scripted component loaded from and saved to XML. fromXml reads the root attributes,
 * the inputs, outputs and controls, five script sections, resources, structs and functions, then
 * notifies change listeners; toXml writes the same layout back. The model also serves as a
 * function source under one tribe, Util.cify(name), at version 1, exposing the private functions
 * and structs it defined. resolveDependencies merges those private definitions with what the
 * required functions pull in. Backup and restore go through the same XML, and name must be set
 * first because script ids and the tribe are built from it.
 */
package dsp.script;

import dsp.func.Function;
import dsp.func.FunctionDependent;
import dsp.func.FunctionManager;
import dsp.func.FunctionSource;
import dsp.func.ScriptCodeSource;
import dsp.func.Struct;
import dsp.graph.ControlPort.DisplayMode;
import dsp.model.DataModel;
import dsp.model.DataModelChangeListener;
import dsp.res.Resource;
import dsp.res.ResourceContext;
import dsp.res.ResourceContextBase;
import dsp.res.ResourceException;
import dsp.res.ResourceManager;
import dsp.runtime.gcontext;
import dsp.util.Logger;
import dsp.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComponentModel implements FunctionSource,  FunctionDependent, DataModel {
	
	/**
	 * Only the getter and setter use this; neither fromXml nor toXml reads or writes it.
	 */
	String source;
	
	/**
	 * Set from the root name attribute; it prefixes the five script ids, and passed through
	 * Util.cify it is the only tribe this model answers to as a function source.
	 */
	String name = null, description, symbol;
	String category, packageName, iconLocation;

	List<Xput> inputs = new ArrayList<>();
	List<Xput> outputs = new ArrayList<>();
	List<Control> controls = new ArrayList<>();

	/**
	 * The five top-level script sections; after fromXml all five exist, holding empty text when a
	 * section is absent, so toXml can call getRaw on each.
	 */
	Script data, init, exec, draw, end;
	/**
	 * Holds the private functions and structs read from the XML plus whatever resolveDependencies
	 * adds; the getters hand out these live sets.
	 */
	Set<Function> requiredFunctions = new HashSet<>();
	Set<Struct> requiredStructs = new HashSet<>();
	
	/**
	 * Functions and structs defined inline in this component's XML, registered with
	 * FunctionManager under this model's tribe and written back by writeCode.
	 */
	Set<Function> functions = new HashSet<>();
	Set<Struct> structs = new HashSet<>();
	
	/**
	 * fromXml changes these only on the literal strings "true" or "false", so any other attribute
	 * value keeps the current setting.
	 */
	boolean isBench = false;
	boolean canBench = true;
	

	/**
	 * Null until readResources or setResources assigns it; writeResources leaves out the resources
	 * section while it is null.
	 */
	Set<Resource> resources;
	/**
	 * Only setAttributes assigns this, and it stores a copy of the given map.
	 */
	Map<String, String> attributes;
	/**
	 * Created by fromXml only when the viewport attribute has at least two comma-separated parts;
	 * otherwise left as it was.
	 */
	gcontext graphicsContext;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }
	public void setCategory(String category) { this.category = category; }
	/**
	 * These getters return the live lists, so callers' edits change what toXml writes.
	 */
	public List<Xput> getInputs() { return inputs; }
	public void setInputs(List<Xput> inputs) { this.inputs = inputs; }
	public List<Xput> getOutputs() { return outputs; }
	public void setOutputs(List<Xput> outputs) { this.outputs = outputs; }
	public List<Control> getControls() { return controls; }
	public void setControls(List<Control> controls) { this.controls = controls; }
	public Script getData() { return data; }
	public void setData(Script data) { this.data = data; }
	public Script getInit() { return init; }
	public void setInit(Script init) { this.init = init; }
	public Script getExec() { return exec; }
	
	public String getSymbol() { return symbol; }
	public void setSymbol(String symbol) { this.symbol = symbol; }
	
	public void setExec(Script exec) { this.exec = exec; }
	public Script getEnd() { return end; }
	public void setEnd(Script end) { this.end = end; }
	public Script getDraw(){return draw;}
	public void setDraw(Script d){this.draw = d;}
	public boolean isBench() {
		return isBench;
	}
	public void setBench(boolean isBench) {
		this.isBench = isBench;
	}


	public boolean isCanBench() {
		return canBench;
	}
	public void setCanBench(boolean canBench) {
		this.canBench = canBench;
	}
	@Override
	public Set<Function> getRequiredFunctions() {
		return requiredFunctions;
	}
	
	
	/**
	 * A named port with an optional data type; the label constructor argument is not stored, and
	 * getLabel returns the name.
	 */
	public class Xput {
		String name;
		String description;
		String dataType;
	
		public Xput(String xputName, String label, String xputDescription) { name = xputName; description = xputDescription;}
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getLabel() { return name; }
		public String getDescription() { return description; }
		public void setDescription(String description) { this.description = description; }
		public String getDataType() { return dataType; }
		public void setDataType(String dataType) { this.dataType = dataType; }

	}
	
	public class Control extends Xput {
		/**
		 * Field initialisers run in order, so val takes def's initial value: max 1, min 0, def 1,
		 * val 1; a later setDef does not move val.
		 */
		float max = 1, min = 0, def = 1, val=def;
		DisplayMode mode = DisplayMode.POT;
		Value[] values;
		Script change;
		public Control(String xputName, String label, String xputDescription) { super(xputName, label, xputDescription); }
		public float getMax() { return max; }
		public void setMax(float max) { this.max = max; }
		public float getMin() { return min; }
		public void setMin(float min) { this.min = min; }
		public float getDef() { return def; }
		public void setDef(float def) { this.def = def; }
		public DisplayMode getMode() { return mode; }
		public void setMode(DisplayMode mode) { this.mode = mode; }
		/**
		 * Replaces a null array with an empty one on first call, so callers such as writeControls
		 * always get an array.
		 */
		public Value[] getValues() {
			if(values == null) values = new Value[0];
			return values;
		}
		public void setValues(Value[] values) { this.values = values; }
		public Script getChange() { return change; }
		public void setChange(Script change) { this.change = change; }
		public float getVal() { return val; }
		public void setVal(float val) { this.val = val; }
	}
	
	/**
	 * One labelled integer choice of a control, read from a value child element.
	 */
	public class Value {
		public int val;
		public String label;
	}
	
	/**
	 * Parses the stream into a DOM and copies the root element's attributes and child sections
	 * into this model. Lists are appended to rather than replaced, so restoreFromString clears
	 * them before calling this.
	 */
	public void fromXml(InputStream xml) throws IOException, ParseException, Exception {
		DocumentBuilderFactory	 factory = DocumentBuilderFactory.newInstance();
		// An empty string for these JAXP properties denies every protocol for external DTD and
		// schema access during parsing.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		factory.setIgnoringElementContentWhitespace(false);
		DocumentBuilder 		builder = factory.newDocumentBuilder();
		Document 				doc = builder.parse(xml);
		Element 				compNode = doc.getDocumentElement();

		// DOM getAttribute returns an empty string for a missing attribute, which is why later
		// checks test the length.
		name = compNode.getAttribute("name");
		description = compNode.getAttribute("description");
		category = compNode.getAttribute("category");
		packageName = compNode.getAttribute("package");
		// Expected as "width,height" with an optional third part; for example "320,240,autoredraw"
		// gives w 320, h 240 and autoredraw mode, while "320" alone creates no context. A
		// non-integer part throws NumberFormatException.
		String vportStr = compNode.getAttribute("viewport");
		 if(vportStr != null && vportStr.split(",").length >= 2) {
			String wh[] = vportStr.split(",");
			graphicsContext = new gcontext();
			graphicsContext.w =  Integer.parseInt(wh[0].trim());
			graphicsContext.h =  Integer.parseInt(wh[1].trim());
			if(wh.length > 2 && "autoredraw".equals(wh[2].trim())) 
				graphicsContext.redraw = gcontext.mode.autoredraw;
		}
		
		// An empty name aborts the load with a ParseException; an empty category becomes
		// "Scripted" and an empty package becomes "dsp.script", each with a logged warning.
		checkValueProvided("name", name);
		category = checkValueProvided("category", category, "Scripted");
		packageName = checkValueProvided("packageName" , packageName, "dsp.script");
		symbol = compNode.getAttribute("symbol");
		if("true".equals(compNode.getAttribute("canbench")))
			canBench = true;
		else
			if("false".equals(compNode.getAttribute("canbench")))
				canBench = false;
		
		if("true".equals(compNode.getAttribute("isbench")))
			isBench = true;
		else
			if("false".equals(compNode.getAttribute("isbench")))
				isBench = false;
		
		// An empty symbol becomes null so that toXml leaves the symbol attribute out.
		symbol = compNode.getAttribute("symbol");
		if("".equals(symbol)) symbol = null;
		
		readXput(compNode, "inputs", "input", inputs);
		readXput(compNode, "outputs", "output", outputs);
		// One timestamp is shared by all five ids; for a name "Gain" and millis 1000 the ids are
		// "Gain.data.1000", "Gain.init.1000" and so on.
		long millis = System.currentTimeMillis();
		data = new Script(name + ".data." + millis, getScript(compNode, "data"));
		init = new Script(name + ".init." + millis, getScript(compNode, "init"));
		exec = new Script(name + ".exec." + millis, getScript(compNode, "exec"));
		draw = new Script(name + ".draw." + millis, getScript(compNode, "draw"));
		end = new Script(name + ".end." + millis, getScript(compNode, "end"));

		// Structs are read before functions, and both register this model with FunctionManager;
		// any failure there surfaces as a ParseException.
		readControls(compNode);
		readResources(compNode);
		
		readStructs(compNode);
		readFunctions(compNode);
		// Listeners hear modelLoaded only after every section parsed; an exception earlier leaves
		// the fields read so far in place and sends no notification.
		fireModelChange();
		
	}
			/**
			 * Starts from a fresh empty set even when no resources section exists, so after
			 * fromXml resources is never null.
			 */
			private void readResources(Element compNode) throws ResourceException {
				
				this.resources = new HashSet<>();
				
				// getElementsByTagName searches all descendants; only the first resources element
				// found is used.
				NodeList		attrsNodeList = compNode.getElementsByTagName("resources");
				if(attrsNodeList == null || attrsNodeList.getLength() == 0) return;

				Element			attrsNode = (Element)attrsNodeList.item(0);
				NodeList		attrNodes = attrsNode.getElementsByTagName("resource");
				ResourceContextBase resCtx = ResourceManager.getContext(); 
				
				for(int i = 0; i < attrNodes.getLength(); i++) {
					Node 					node = attrNodes.item(i);
					// Keeps only direct children of the resources element, skipping resource
					// elements nested deeper.
					if(node.getParentNode().equals(attrsNode)) {
						Element				componentNode = (Element) node;
						
						String				name = componentNode.getAttribute("name");
						String				type = componentNode.getAttribute("type");
						String				id = componentNode.getAttribute("id");
						String				design = componentNode.getAttribute("designLocation");
						String				designEditable = componentNode.getAttribute("designEditable");
						
						Resource res = new Resource(type, name, design, null);
						if(id !=null && id.length()>0)  {
							// A non-numeric id throws NumberFormatException and aborts the load.
							res.setId(Integer.parseInt(id));
						}
						if(designEditable !=null && designEditable.length()>0) 
							res.setDesignEditable(Boolean.parseBoolean(designEditable));
						// Locations starting with "class:" are kept as written; any other value,
						// including an empty one, is resolved by the current resource context for
						// the Design stage and replaced with the result.
						if(design != null && !design.startsWith("class:")){
							String resolvedDesign = resCtx.resolve(ResourceContext.ExecutionStage.Design, res);
							res.setDesignLocation(resolvedDesign);
						}							
							
						resources.add(res);
								
					}
				} 				
	}
			
	/**
	 * Returns the value unchanged when it is non-empty; otherwise logs a warning and returns the
	 * default, for example an empty category gives "Scripted".
	 */
	private String checkValueProvided(String varName, String varToCheck, String defaultValue) {
		if(varToCheck == null || varToCheck.length() == 0) {
			Logger.log("Warning: Property " + varName + " not specified for component script " + name + ", defaulting to " + defaultValue);
			return defaultValue;
		}
		else return varToCheck;
	}
	
	/**
	 * Throws with error offset 0 when the value is null or empty; returns nothing otherwise.
	 */
	private void checkValueProvided(String varName, String varToCheck ) throws ParseException {
		if(varToCheck == null || varToCheck.length() == 0) {
			throw new ParseException("Component property " + varName + "  not specified ", 0);
		}
	}
	
	/**
	 * Returns the text of the first element with this tag anywhere below compNode, all nested text
	 * concatenated, or an empty string when there is none.
	 */
	private String getScript(Element compNode, String section) {
		NodeList 			dataNodeList = compNode.getElementsByTagName(section);
		if(dataNodeList==null) return "";
		Element 			dataNode = (Element)dataNodeList.item(0);
		if(dataNode==null) return "";
		return dataNode.getTextContent();
	}
	/**
	 * Appends one Xput per direct child of the first container element; the label is the name, and
	 * a data type is set only when the attribute is non-empty.
	 */
	private void readXput(Element compNode, String elementsTag, String elemTag, List<Xput> store) throws ParseException {
		NodeList 			inputsNodeList = compNode.getElementsByTagName(elementsTag);
		if(inputsNodeList == null || inputsNodeList.getLength() == 0) return;
		Element 			inputsNode = (Element)inputsNodeList.item(0);

		NodeList 			inputNodes = inputsNode.getElementsByTagName(elemTag);
		for(int i = 0; i < inputNodes.getLength(); i++) {
			Node 				node = inputNodes.item(i);
			if(node.getParentNode().equals(inputsNode)) {
				Element 			componentNode = (Element) node;
				String				name = componentNode.getAttribute("name");
				if(name == null) throw new ParseException("While parsing component : " + elemTag, 0);
				String				label = name;
				String				description = componentNode.getAttribute("description");
				Xput				xput = new Xput(name, label, description);				
				String				dataType = componentNode.getAttribute("datatype");
				if(dataType!=null && dataType.length()>0) 
					xput.setDataType(dataType);
				store.add(xput);
			}
		}
 
	}


	/**
	 * Each direct struct child is compiled through FunctionManager into an anonymous struct under
	 * this component's tribe at version 1, with its code trimmed; the result goes into both
	 * structs and requiredStructs.
	 */
	private void readStructs(Element compNode) throws ParseException {
		NodeList 			structsNodeList = compNode.getElementsByTagName("structs");
		if(structsNodeList == null || structsNodeList.getLength() == 0) return;
		Element				structsNode = (Element) structsNodeList.item(0);
		
		NodeList 			structNodes = structsNode.getElementsByTagName("struct");
		for(int i = 0; i < structNodes.getLength(); i++) {
			Node node = structNodes.item(i);
			if(node.getParentNode().equals(structsNode)) {
				Element 			strNode = (Element) node;
				String				funcCode = node.getTextContent();
				String				name = strNode.getAttribute("name");
				// Registers this model as a source with FunctionManager once per struct element,
				// before each definition.
				FunctionManager.addSource(this);
				Struct newf = null;
				try{
					newf = FunctionManager.defineAnonStruct(name,  Util.cify(this.name), 1, funcCode.trim());
				}
				catch(Exception e) {
					e.printStackTrace();
					// Any failure is printed and rethrown as a ParseException naming the struct,
					// which stops fromXml.
					throw new ParseException("Error parsing struct " + name + " : " + e.getMessage(), 0);
				}
				structs.add(newf);
				requiredStructs.add(newf);				
			}
		} 
		
	}
	
	/**
	 * Same pattern as readStructs, but the function code is passed without trimming and results go
	 * into functions and requiredFunctions.
	 */
	private void readFunctions(Element compNode) throws ParseException {
		NodeList 			functionsNodeList = compNode.getElementsByTagName("functions");
		if(functionsNodeList == null || functionsNodeList.getLength() == 0) return;
		Element				functionsNode = (Element) functionsNodeList.item(0);
		
		NodeList 			functionNodes = functionsNode.getElementsByTagName("function");
		for(int i = 0; i < functionNodes.getLength(); i++) {
			Node node = functionNodes.item(i);
			if(node.getParentNode().equals(functionsNode)) {
				Element 			funcNode = (Element) node;
				String				funcCode = node.getTextContent();
				String				name = funcNode.getAttribute("name");
				FunctionManager.addSource(this);
				Function newf = null;
				try{
					newf = FunctionManager.defineAnonFunction(name,  Util.cify(this.name), 1, funcCode);
				}
				catch(Exception e) {
					e.printStackTrace();
					throw new ParseException("Error parsing function " + name + " : " + e.getMessage(), 0);
				}
				functions.add(newf);
				requiredFunctions.add(newf);				
			}
		} 
		
		
	}

	/**
	 * Builds one Control per direct control child; absent numeric attributes keep the defaults min
	 * 0, max 1, def 1 and val 1.
	 */
	private void readControls(Element compNode) throws ParseException {
		NodeList 			controlsNodeList = compNode.getElementsByTagName("controls");
		if(controlsNodeList == null || controlsNodeList.getLength() == 0) return;
		Element 			controlsNode = (Element)controlsNodeList.item(0);

		NodeList 			controlNodes = controlsNode.getElementsByTagName("control");
		for(int i = 0; i < controlNodes.getLength(); i++) {
			Node 				node = controlNodes.item(i);
			if(node.getParentNode().equals(controlsNode)) {
				Element 			componentNode = (Element) node;
				String				name = componentNode.getAttribute("name");
				if(name == null) throw new ParseException("Missing name for control ", 0);
				String				description = componentNode.getAttribute("description");
				Control				ctrl = new Control(name, name, description);
				String 				min = componentNode.getAttribute("min");
				// Numbers are parsed as double and narrowed to float, so "0.5" becomes 0.5f; a
				// malformed number throws NumberFormatException.
				if(min != null && min.length() > 0) ctrl.min = (float)Double.parseDouble(min);
				String 				max = componentNode.getAttribute("max");
				if(max != null && max.length() > 0) ctrl.max = (float)Double.parseDouble(max);
				String 				def = componentNode.getAttribute("def");
				if(def != null && def.length() > 0) ctrl.def = (float)Double.parseDouble(def);
				String 				val = componentNode.getAttribute("val");
				if(val != null && val.length() > 0) ctrl.val = (float)Double.parseDouble(val);
				String 				dm = componentNode.getAttribute("displayMode");
				// valueOf needs the exact constant name, so an unknown display mode throws
				// IllegalArgumentException.
				if(dm != null && dm.length() > 0) ctrl.mode = DisplayMode.valueOf(dm);
				String				dataType = componentNode.getAttribute("datatype");
				if(dataType!=null && dataType.length()>0) 
					ctrl.setDataType(dataType);	
				// A control's change script is the text of its first change element; an empty text
				// leaves change null.
				String				change = getScript(componentNode, "change");
				if(change != null && change.length() > 0) ctrl.change = new Script("change" + System.currentTimeMillis(), change);
				// The array is sized by every value element below the control, but only direct
				// children are filled; val is parsed as double and truncated toward zero, so "2.7"
				// becomes 2.
				NodeList switchModeValues = componentNode.getElementsByTagName("value");
				if(switchModeValues.getLength() > 0) {
					Value[] vals = new Value[switchModeValues.getLength()];
					for(int j=0; j<switchModeValues.getLength(); j++){
						Node childNode = switchModeValues.item(j);
						if(childNode.getParentNode().equals(componentNode)){
							Element valNode = (Element) childNode;
							vals[j] = new Value();
							String valText =valNode.getAttribute("val");
							vals[j].val = (int) Double.parseDouble(valText);
							vals[j].label=valNode.getAttribute("label");
		
						}
					}
					// With no value elements values stays null, and getValues then returns an
					// empty array.
					ctrl.values = vals;					
				}
		
				controls.add(ctrl);				
			}
		} 
	}
	

	public String getCategory() {
		return category;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void addControl(Control c) { controls.add(c); }
	public void addOutput(Xput x) { outputs.add(x); }
	public void addInput(Xput x) { inputs.add(x); }

	public String getIconLocation() {
		return iconLocation;
	}

	public void setIconLocation(String iconLocation) {
		this.iconLocation = iconLocation;
	}

	/**
	 * Linear search returning the first control with this name, or null; a null argument throws
	 * NullPointerException from equals.
	 */
	public Control getControl(String name) {
		for(Control c : controls) 
			if(name.equals(c.getName())) return c;
		return null;
	}
	
	/**
	 * Builds a DOM with the same layout fromXml reads, in a fixed order: attributes, inputs,
	 * outputs, controls, five scripts, resources, structs, functions. It then serialises it with
	 * indentation.
	 */
	public String toXml() throws Exception {
		
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        dbFactory.setIgnoringElementContentWhitespace(false);
        DocumentBuilder dBuilder;

        dBuilder = dbFactory.newDocumentBuilder();
 
        // root elements
        Document doc = dBuilder.newDocument();        
        Element component = doc.createElement("component");
        component.setAttribute("name", name);
        component.setAttribute("description", description);
        component.setAttribute("category", category);
        component.setAttribute("package",packageName);
        // Booleans are written as "true" or "false", the only values fromXml reads back.
        component.setAttribute("isbench", isBench + "");
        component.setAttribute("canbench", canBench + ""); 
        // Only width and height are written; the redraw mode is not part of the viewport attribute
        // here.
        if(graphicsContext != null) {
        	component.setAttribute("viewport", graphicsContext.w + "," +  graphicsContext.h);        	
        }
        if(symbol != null) component.setAttribute("symbol", symbol);
        doc.appendChild(component);

        writeXputs(doc, component, "inputs", "input", inputs);
        writeXputs(doc, component, "outputs", "output", outputs);
        writeControls(doc, component);
        
        writeScript(doc, component, "data", data);
        writeScript(doc, component, "init", init);
        writeScript(doc, component, "exec", exec);
        writeScript(doc, component, "draw", draw);
        writeScript(doc, component, "end", end);        
        
		writeResources(doc, component);
		writeCode(doc, component, "structs", "struct", structs);
		writeCode(doc, component, "functions", "function", functions);
		
        

        //write to xml
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer 		transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Sets a two-space indent through the transformer's processor-specific indent-amount
        // property.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");         
        DOMSource 			source = new DOMSource(doc);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        StreamResult 		res = new StreamResult(byteStream);
        transformer.transform(source, res);
        // Decodes the bytes with the platform default charset.
        return new String(byteStream.toByteArray());
    }

	/**
	 * Writes one resource element per entry, with name, type, id, design location, runtime version
	 * as runtimeLocation, and runtime size. readResources reads back only name, type, id,
	 * designLocation and designEditable.
	 */
	private void writeResources(Document doc, Element component) {
		if(resources == null) return;
        Element				attrsE = doc.createElement("resources");     
        for(Resource res : resources) {
 	        Element 			attr = doc.createElement("resource");
 	        attr.setAttribute("name", res.getName());
 	        attr.setAttribute("type", res.getType().toString());
 	        attr.setAttribute("id", "" + res.getID());
 	        attr.setAttribute("designLocation", res.getDesignLocation());
 	        attr.setAttribute("runtimeLocation", res.getRuntimeVersion());
 	       attr.setAttribute("size", "" + res.getRuntimeSize());
 	        attrsE.appendChild(attr);
        }
        component.appendChild(attrsE);		
	}

	/**
	 * One element per source, carrying its name as an attribute and its code as text, in the
	 * iteration order of the set.
	 */
	private void writeCode(Document doc, Element component, String sectionName, String objName, Set<? extends ScriptCodeSource> code) {
		Element				codeE = doc.createElement(sectionName);
		for(ScriptCodeSource c : code) {
			Element				e = doc.createElement(objName);
			e.setAttribute("name", c.getName());
			e.setTextContent(c.getContent());
			codeE.appendChild(e);
		}
		component.appendChild(codeE);
	}

	/**
	 * Writes each control with its label equal to its name; the description is omitted when null,
	 * and the change script only when its raw text is non-empty.
	 */
	private void writeControls(Document doc, Element component) {
        Element 			scrE = doc.createElement("controls");     
        for(Control c : controls) {
 	        Element 			ce = doc.createElement("control");
 	        ce.setAttribute("name", c.getName());
	        ce.setAttribute("label", c.getName());
	        if(c.getDescription() != null) ce.setAttribute("description", c.getDescription());
 	        ce.setAttribute("min", c.getMin() + "");
 	        ce.setAttribute("max", c.getMax() + "");
 	        ce.setAttribute("def", c.getDef() + "");
 	        ce.setAttribute("val", c.getVal() + "");
 	        ce.setAttribute("displayMode", c.getMode().toString());
 	        Value[] values = c.getValues();
 	        if(values != null) {
 	        	
 	        	for(int i=0; i<values.length; i++){
 	        		Element ve = doc.createElement("value");
 	        		ve.setAttribute("label", values[i].label);
 	        		ve.setAttribute("val", values[i].val+"");
 	        		ce.appendChild(ve);
 	        	}
 	        }
 	        if(c.getChange() != null) {
 	        	Script changeScript = c.getChange();
 	        	String raw = changeScript.getRaw();
 	        	if(raw != null && raw.length() > 0) {
 	 	        	writeScript(doc, ce, "change", changeScript);
 	        	}
 	        }
 	        scrE.appendChild(ce);
        }
        component.appendChild(scrE);
		
	}
	
	
	/**
	 * Writes the script's raw text as the element's text content, so the DOM escapes markup
	 * characters on output.
	 */
	private void writeScript(Document doc, Element component, String sectionName, Script script) {
        Element 			scrE = doc.createElement(sectionName);     
        scrE.setTextContent(script.getRaw());
        component.appendChild(scrE);
	}

	
	
	/**
	 * The label attribute repeats the name, and datatype is written only when set, matching what
	 * readXput reads back.
	 */
	private void writeXputs(Document doc, Element component, String sectionName, String objName, List<Xput> xputs) {
        Element 			inputsElement = doc.createElement(sectionName);      
        
        for(Xput x : xputs) {
 	        Element 		inputE = doc.createElement(objName);
	        inputE.setAttribute("name", x.getName());
	        inputE.setAttribute("label", x.getName());
	        inputE.setAttribute("description", x.getDescription());
	        if(x.getDataType()!=null)
	        	inputE.setAttribute("datatype", x.getDataType());
	        inputsElement.appendChild(inputE);
        }
        component.appendChild(inputsElement);
		
	}
	
	/**
	 * Returns null here, while findInvokingModel returns this model itself.
	 */
	@Override
	public FunctionDependent getParent() {
		return null;
	}

	@Override
	public ComponentModel findInvokingModel() {
		return this;
	}

	/**
	 * Trace: with requiredFunctions {f} and f depending on g, result is {f, g}, and
	 * requiredStructs gains the structs that f and g require. Private functions then get this
	 * model as their parent, and private functions and structs are put back into the required
	 * sets. The returned set is the merged one.
	 */
	@Override
	public Set<Function> resolveDependencies() {
		Set<Function> result = new HashSet<Function>();
		result.addAll(requiredFunctions);
		for(Function f: requiredFunctions)
			result.addAll(f.resolveDependencies());
		for(Function f : result)
			requiredStructs.addAll(f.getRequiredStructs());
		for(Function f: functions) {
			f.setParent(this);
		}
		// HashSet.add leaves an existing equal element in place, so removing first makes the
		// required sets hold the very instances stored in functions and structs.
		requiredFunctions.removeAll(functions);
		requiredFunctions.addAll(functions);
		requiredStructs.removeAll(structs);
		requiredStructs.addAll(structs);
		return result;
	}

	@Override
	public Set<Struct> getRequiredStructs() {
		return requiredStructs;
	}

	@Override
	public String backupToString() throws Exception {
		return toXml();
	}

	@Override
	public void backupToStream(OutputStream os) throws Exception {
		// Encodes the XML with the platform default charset.
		os.write(toXml().getBytes());
	}

	@Override
	public void restoreFromString(String backup) throws Exception {
		// Restoring loads into this same instance, so list-based sections and private functions
		// and structs are cleared first.
		inputs.clear();
		outputs.clear();
		controls.clear();
		// Only the private entries are removed, so required functions and structs brought in by
		// resolveDependencies stay; fromXml then replaces the scripts and resources.
		requiredFunctions.removeAll(functions);
		requiredStructs.removeAll(structs);
		functions.clear();
		structs.clear();
		fromXml(new ByteArrayInputStream(backup.getBytes()));		
	}

	/**
	 * Nothing is cleared first, so inputs, outputs, controls, functions and structs read from the
	 * stream are added to the existing ones.
	 */
	@Override
	public void restoreFromStream(InputStream is) throws Exception {
		fromXml(is);		
	}

	public void setResources(Set<Resource> resources) {
		this.resources = resources;		
	}
	
	public Set<Resource> getResources() {
		return this.resources;
	}
	
	public Map<String,String> getAttributes() {
		return this.attributes;
	}
	
	/**
	 * A non-null map is copied, so later changes to the caller's map do not reach this model; null
	 * clears the attributes.
	 */
	public void setAttributes(Map<String,String> attrs) {
		if(attrs!=null)
			this.attributes = new HashMap<String, String>(attrs);
		else
			this.attributes = null;
	}
	
	/**
	 * Listeners are kept in a set, so adding the same listener twice registers it once;
	 * fireModelChange calls modelLoaded on each, and fromXml is its only caller here.
	 */
	Set<DataModelChangeListener> dmcl = new HashSet<DataModelChangeListener>();
	@Override
	
	public void addChangeListener(DataModelChangeListener l) {
		dmcl.add(l);
	}
	
	@Override
	public void removeChangeListener(DataModelChangeListener l) {
		dmcl.remove(l);
	}
	
	void fireModelChange() {
		for(DataModelChangeListener l : dmcl) {
			l.modelLoaded();
		}
	}

	/**
	 * Replaces whatever context fromXml built from the viewport attribute.
	 */
	public void setGraphicsContext(gcontext context) {
		graphicsContext = context;		
	}
	
	public gcontext getGraphicsContext() {
		return graphicsContext;
	}

	/**
	 * Function source
	 */
	
	@Override
	public Function getFunction(String tribe, String name) throws Exception {
		if(!Util.cify(this.name).equals(tribe)) return null;
		for(Function s: functions) {
			if(name.equals(s.getName())) return s;
		}
		return null;
	}

	/**
	 * The version is ignored because every private definition is created at version 1.
	 */
	@Override
	public Function getFunction(String tribe, String name, int version) throws Exception {
		return getFunction(tribe, name);
	}

	/**
	 * Same lookup as getFunction, over the private structs.
	 */
	@Override
	public Struct getStruct(String tribe, String name) throws Exception {
		if(!Util.cify(this.name).equals(tribe)) return null;
		for(Struct s: structs) {
			if(name.equals(s.getName())) return s;
		}
		return null;
	}

	@Override
	public Struct getStruct(String tribe, String name, int version) throws Exception {
		return getStruct(tribe, name);
	}

	/**
	 * Filled once on first call, so a later change to name is not reflected in the tribe returned.
	 */
	Set<String> tribeSet = null;
	@Override
	public Set<String> getTribes() {
		if(tribeSet == null) {
			tribeSet = new HashSet<String>();
			tribeSet.add(Util.cify(this.name));			
		}
		return tribeSet;
	}

	/**
	 * Ignores the tribe argument and returns the live set of private functions.
	 */
	@Override
	public Set<Function> getFunctions(String tribe) {
		return functions;
	}

	/**
	 * Ignores the tribe argument and returns the live set of private structs.
	 */
	@Override
	public Set<Struct> getStructs(String tribe) {
		return structs;
	}
	
	/**
	 * Created lazily and shared by both version methods; each returns it for any tribe and name,
	 * holding version 1, the version readStructs and readFunctions define.
	 */
	SortedSet<Integer> versions = null;
	@Override
	public SortedSet<Integer> getFunctionVersions(String tribe, String name) {
		if(versions==null) {
			versions = new TreeSet<>();
			versions.add(1);			
		}
		return versions;
	}

	@Override
	public SortedSet<Integer> getStructVersions(String tribe, String name) {
		if(versions==null) {
			versions = new TreeSet<>();
			versions.add(1);
		}
		return versions;
	}

	/**
	 * All definitions from this source report the home "private".
	 */
	@Override
	public String getHome() {
		return "private";
	}
	
	/**
	 * Tests membership in the private set, so the result depends on Function's equals and
	 * hashCode.
	 */
	public boolean isPrivateFunction(Function f) {
		return functions.contains(f);
	}

	/**
	 * Replaces the set reference only; requiredFunctions is not updated until resolveDependencies
	 * runs.
	 */
	public void setFunctions(Set<Function> functions) {
		this.functions = functions;
	}

	/**
	 * Replaces the set reference only; requiredStructs keeps its entries until resolveDependencies
	 * runs.
	 */
	public void setStructs(Set<Struct> structs) {
		this.structs = structs;
	}
}
