/*
 * Writes a graph tree to XML through the DOM and a Transformer, and rebuilds one from XML into an
 * existing Graph. Saving walks the children in addition order and writes nested graphs recursively
 * as graph elements. It then writes one wire element per junction target, then interface elements
 * for graph controls that carry overrides. Loading reads these three kinds of element in separate
 * passes, because wires look up components by name and overrides need graph ports that exist only
 * after wiring. Subclasses change only getFormat and newInstance.
 */
package dsp.graph;

import dsp.res.Resource;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

/**
 * The XML graph format. The root element is a graph:
 * <pre>
 * &lt;graph format="2.0.1" name="" description=""&gt;
 *   &lt;attribute name="" value=""/&gt;
 *   &lt;component type="Phaseformer" name="Phaseformer1" bench="false"&gt;
 *     &lt;attribute name="visualcues" value="120 80"/&gt;
 *     &lt;control name="Freq" displayMode="POT" value="440.0"/&gt;
 *     &lt;resource name="sound" type="Audio" designLocation="..."/&gt;
 *   &lt;/component&gt;
 *   &lt;graph name="Sub"&gt; ...a nested graph, same content... &lt;/graph&gt;
 *   &lt;wire source="Phaseformer1" output="Phase" target="Waveformer1" input="Phase"/&gt;
 *   &lt;interface component="Phaseformer1" port="Freq" min="" max="" def="" displayMode="" preferredDisplayMode=""/&gt;
 * &lt;/graph&gt;
 * </pre>
 * A control's value is kept only when no wire drives it. Interface elements hold the overrides of
 * the graph's control ports.
 */
public class GraphCodec_2_0_1 extends GraphCodec {

	/**
	 * The version written into the format attribute.
	 */
	protected String getFormat() {
		return "2.0.1";
	}

	@Override
	public GraphCodec newInstance() {
		return new GraphCodec_2_0_1();
	}

	@Override
	public void doSave(Graph graph, OutputStream out) throws Exception {
		Document doc = newBuilder().newDocument();
		Element root = writeGraph(doc, graph);
		// Only the root gets the format; nested graph elements written by writeGraph have none.
		root.setAttribute("format", getFormat());
		doc.appendChild(root);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// Empty strings forbid external DTD and stylesheet access during the transform.
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// Sets two-space indentation; the INDENT property alone leaves the amount to the
		// transformer.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(doc), new StreamResult(out));
	}

	private Element writeGraph(Document doc, Graph graph) {
		Element ge = doc.createElement("graph");
		ge.setAttribute("name", graph.getAssignedName());
		if (graph.getDescription() != null) ge.setAttribute("description", graph.getDescription());
		writeAttributes(doc, ge, graph.getAttributes());

		for (Component c : graph.getComponents()) {
			Element ce;
			// A nested graph becomes a graph element with the same kind of content, built
			// recursively.
			if (c instanceof Graph) {
				ce = writeGraph(doc, (Graph) c);
			} else {
				ce = doc.createElement("component");
				ce.setAttribute("type", c.getTypeName());
				ce.setAttribute("name", c.getAssignedName());
				writeAttributes(doc, ce, c.getAttributes());
				// Only controls are stored per component; the component's other ports come from
				// its type when it is made on load.
				for (ControlPort cp : c.getControlsOnly()) {
					Element pe = doc.createElement("control");
					pe.setAttribute("name", cp.getName());
					pe.setAttribute("displayMode", cp.getDisplayMode().toString());
					// A control with any junction, including one owned by another graph, gets no
					// value; on load it then keeps the component's own value.
					if (cp.getJunction() == null) pe.setAttribute("value", "" + cp.getValue());
					if (cp.isForceExport()) pe.setAttribute("export", "true");
					ce.appendChild(pe);
				}
				if (c.getResources() != null) for (Resource r : c.getResources()) {
					Element re = doc.createElement("resource");
					re.setAttribute("name", r.getName());
					re.setAttribute("type", r.getType().toString());
					if (r.getDesignLocation() != null) re.setAttribute("designLocation", r.getDesignLocation());
					ce.appendChild(re);
				}
			}
			// bench is written for nested graphs and components alike.
			ce.setAttribute("bench", "" + c.isBenchComponent());
			ge.appendChild(ce);
		}

		for (Junction j : graph.getJunctions()) {
			OutputPort src = j.getSource();
			for (InputPort in : j.getTargets()) {
				Element we = doc.createElement("wire");
				// childOf names the direct child, so a port on a deeper component is recorded
				// under the nested graph holding it; one wire element is written per target.
				we.setAttribute("source", graph.childOf(src.getParent()).getAssignedName());
				we.setAttribute("output", src.getName());
				we.setAttribute("target", graph.childOf(in.getParent()).getAssignedName());
				we.setAttribute("input", in.getName());
				ge.appendChild(we);
			}
		}

		// getDefinedGraphControls refreshes the interface first; the cast relies on each graph
		// control being a GraphControlPort.
		for (ControlPort cp : graph.getDefinedGraphControls()) {
			GraphControlPort gp = (GraphControlPort) cp;
			// Controls without any override are left out, so a graph with no overrides writes no
			// interface elements.
			if (gp.overrideMinimumValue == null && gp.overrideMaximumValue == null && gp.overrideDefaultValue == null
					&& gp.overrideDisplayMode == null && gp.overridePreferredDisplayMode == null) continue;
			Element ie = doc.createElement("interface");
			// Recorded by the wrapped port's owner and the port's name, which loading resolves
			// through getComponent and getGraphPort.
			ie.setAttribute("component", gp.getWrappedPort().getParent().getAssignedName());
			ie.setAttribute("port", gp.getWrappedPort().getName());
			if (gp.overrideMinimumValue != null) ie.setAttribute("min", "" + gp.overrideMinimumValue);
			if (gp.overrideMaximumValue != null) ie.setAttribute("max", "" + gp.overrideMaximumValue);
			if (gp.overrideDefaultValue != null) ie.setAttribute("def", "" + gp.overrideDefaultValue);
			if (gp.overrideDisplayMode != null) ie.setAttribute("displayMode", gp.overrideDisplayMode.toString());
			if (gp.overridePreferredDisplayMode != null) ie.setAttribute("preferredDisplayMode", gp.overridePreferredDisplayMode.toString());
			ge.appendChild(ie);
		}
		return ge;
	}

	private void writeAttributes(Document doc, Element e, Map<String, String> attributes) {
		if (attributes == null) return;
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			Element ae = doc.createElement("attribute");
			ae.setAttribute("name", a.getKey());
			ae.setAttribute("value", a.getValue());
			e.appendChild(ae);
		}
	}

	@Override
	public void doLoad(ComponentFactory factory, Graph graph, InputStream in) throws Exception {
		Document doc = newBuilder().parse(in);
		// A null factory falls back to the one set on GraphCodec.
		readGraph(factory != null ? factory : getComponentFactory(), graph, doc.getDocumentElement());
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// Empty strings forbid fetching external DTDs and schemas while parsing.
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		return dbFactory.newDocumentBuilder();
	}

	private void readGraph(ComponentFactory factory, Graph graph, Element ge) throws Exception {
		// Clearing first makes loading replace the graph's content; attributes are reset to null
		// before the stored ones are read.
		graph.clear();
		graph.setAssignedName(ge.getAttribute("name"));
		if (ge.hasAttribute("description")) graph.setDescription(ge.getAttribute("description"));
		graph.setAttributes(null);
		readAttributes(graph, ge);

		// First pass, in document order: graph and component elements become children, and any
		// other element is skipped here.
		for (Element ce : children(ge, null)) {
			Component c;
			if ("graph".equals(ce.getTagName())) {
				Graph sub = new Graph(ce.getAttribute("name"));
				// The nested graph is filled completely, its wires and interface included, before
				// it is added.
				readGraph(factory, sub, ce);
				c = sub;
			} else if ("component".equals(ce.getTagName())) {
				c = factory.manufacture(ce.getAttribute("type"), ce.getAttribute("name"));
				c.setAssignedName(ce.getAttribute("name"));
				readAttributes(c, ce);
				for (Element pe : children(ce, "control")) {
					// Stored controls the component no longer has are skipped. A displayMode name
					// the enum does not know makes valueOf throw, and the load fails.
					ControlPort cp = (ControlPort) c.getPort(pe.getAttribute("name"));
					if (cp == null) continue;
					cp.setDisplayMode(ControlPort.DisplayMode.valueOf(pe.getAttribute("displayMode")));
					// Without a value attribute the component's own value stays, as for controls
					// saved while wired.
					if (pe.hasAttribute("value")) cp.setValue(Float.parseFloat(pe.getAttribute("value")));
					if (pe.hasAttribute("export")) cp.setForceExport(true);
				}
				for (Element re : children(ce, "resource")) {
					c.defineResource(new Resource(re.getAttribute("type"), re.getAttribute("name"), re.hasAttribute("designLocation") ? re.getAttribute("designLocation") : null, null));
				}
			} else {
				continue;
			}
			// Without a bench attribute the component keeps its own bench setting.
			if (ce.hasAttribute("bench")) c.setBenchComponent(Boolean.parseBoolean(ce.getAttribute("bench")));
			// Added only after its controls and resources are set; each add rebuilds the
			// interface.
			graph.addComponent(c);
		}

		// Second pass: wires are read after all children exist, so their position in the document
		// does not matter. An unknown source or target name aborts the load.
		for (Element we : children(ge, "wire")) {
			Component source = graph.getComponent(we.getAttribute("source"));
			Component target = graph.getComponent(we.getAttribute("target"));
			if (source == null || target == null) throw new Exception("Wire between unknown components " + we.getAttribute("source") + " and " + we.getAttribute("target"));
			graph.connect(source.getOutputPort(we.getAttribute("output")), target.getInputPort(we.getAttribute("input")));
		}

		// Third pass, after wiring, because only controls left unwired have graph control ports.
		// Overrides naming a missing component or port, or a wired control, are skipped.
		for (Element ie : children(ge, "interface")) {
			Component c = graph.getComponent(ie.getAttribute("component"));
			Port gp = c == null ? null : graph.getGraphPort(c.getPort(ie.getAttribute("port")));
			if (!(gp instanceof GraphControlPort)) continue;
			GraphControlPort gcp = (GraphControlPort) gp;
			if (ie.hasAttribute("min")) gcp.setOverrideMinimumValue(Float.parseFloat(ie.getAttribute("min")));
			if (ie.hasAttribute("max")) gcp.setOverrideMaximumValue(Float.parseFloat(ie.getAttribute("max")));
			if (ie.hasAttribute("def")) gcp.setOverrideDefaultValue(Float.parseFloat(ie.getAttribute("def")));
			if (ie.hasAttribute("displayMode")) gcp.setOverrideDisplayMode(ControlPort.DisplayMode.valueOf(ie.getAttribute("displayMode")));
			if (ie.hasAttribute("preferredDisplayMode")) gcp.setOverridePreferredDisplayMode(ControlPort.DisplayMode.valueOf(ie.getAttribute("preferredDisplayMode")));
		}
	}

	private void readAttributes(Component c, Element e) {
		for (Element ae : children(e, "attribute")) {
			c.setAttribute(ae.getAttribute("name"), ae.getAttribute("value"));
		}
	}

	/**
	 * The child elements with the given tag name, or all child elements for null.
	 */
	private List<Element> children(Element e, String tagName) {
		// Collects only direct child elements; text, comments and deeper elements are ignored.
		List<Element> result = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tagName == null || tagName.equals(((Element) n).getTagName()))) result.add((Element) n);
		}
		return result;
	}
}
