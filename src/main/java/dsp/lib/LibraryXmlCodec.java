/*
 * Converts between library descriptor XML and LibraryModel using the JDK's DOM parser and
 * transformer. load walks every section element and the component elements inside it, creating one
 * LibraryItem per component in document order. save writes the model's own sections back in the
 * same shape, so loading its output yields the same sections and attributes. LibraryManagerBase
 * also uses newBuilder and write for its registry file.
 */
package dsp.lib;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;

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
import org.w3c.dom.NodeList;

/**
 * Reads and writes library descriptors:
 * <pre>
 * &lt;library name="Core" type="Core"&gt;
 *   &lt;section name="Oscillators"&gt;
 *     &lt;component name="Waveformer" class="dsp.graph.components.Waveformer" icon="waveformer.png"
 *                symbol="" graph="" description=""/&gt;
 *   &lt;/section&gt;
 * &lt;/library&gt;
 * </pre>
 * Attributes other than name and class may be left out. A missing type means Extended.
 */
public class LibraryXmlCodec {

	static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Empty protocol lists forbid fetching external DTDs and schemas while parsing.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		return factory.newDocumentBuilder();
	}

	static void write(Document doc, OutputStream out) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Only indentation is set; the transformer's default encoding and XML declaration apply.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(out));
	}

	/**
	 * Reads a descriptor. The items get owner as their library (null when only the descriptor is
	 * probed). The stream is closed.
	 */
	public static LibraryModel load(Library owner, InputStream in) throws Exception {
		// getResourceAsStream returns null for a missing resource, and this turns that into a
		// readable error rather than a parser failure.
		if (in == null) throw new Exception("Library descriptor not found");
		Document doc;
		try {
			doc = newBuilder().parse(in);
		} finally {
			// The stream is closed whether or not parsing throws.
			in.close();
		}
		Element root = doc.getDocumentElement();
		LibraryModel model = new LibraryModel();
		model.setName(root.getAttribute("name"));
		String type = root.getAttribute("type");
		// valueOf throws IllegalArgumentException for any name other than Core, User or Extended,
		// which fails the whole load.
		if (!type.isEmpty()) model.setLibType(Library.LibraryType.valueOf(type));
		// getElementsByTagName searches all descendants, so a section element nested anywhere
		// under the root counts.
		NodeList sections = root.getElementsByTagName("section");
		for (int i = 0; i < sections.getLength(); i++) {
			Element section = (Element) sections.item(i);
			String sectionName = section.getAttribute("name");
			model.addSection(sectionName);
			// This also searches descendants, so a component inside a nested section would be
			// listed under both sections.
			NodeList components = section.getElementsByTagName("component");
			for (int j = 0; j < components.getLength(); j++) {
				Element c = (Element) components.item(j);
				// getAttribute returns an empty string for a missing attribute, so fields read
				// from a descriptor are never null.
				LibraryItem item = new LibraryItem(owner, sectionName, c.getAttribute("name"), c.getAttribute("class"));
				item.setComponentIcon(c.getAttribute("icon"));
				item.setComponentSymbol(c.getAttribute("symbol"));
				item.setComponentGraphFile(c.getAttribute("graph"));
				item.setComponentDescription(c.getAttribute("description"));
				model.addItem(item);
			}
		}
		return model;
	}

	/**
	 * Writes the descriptor of a model (its own sections; installed libraries are not part of
	 * it). The stream is left open.
	 */
	public static void save(LibraryModel model, OutputStream out) throws Exception {
		Document doc = newBuilder().newDocument();
		Element root = doc.createElement("library");
		root.setAttribute("name", model.getName());
		// The type is always written, so a reloaded model keeps the same type even when it is the
		// Extended default.
		root.setAttribute("type", model.getLibType().name());
		doc.appendChild(root);
		for (String sectionName : model.getSectionNames()) {
			Element section = doc.createElement("section");
			section.setAttribute("name", sectionName);
			root.appendChild(section);
			LinkedHashSet<LibraryItem> items = model.getSection(sectionName);
			for (LibraryItem item : items) {
				Element c = doc.createElement("component");
				c.setAttribute("name", item.getComponentName());
				c.setAttribute("class", item.getComponentClazz());
				// Null optional fields are written as empty attributes, and load reads them back
				// as empty strings rather than null.
				c.setAttribute("icon", nn(item.getComponentIcon()));
				c.setAttribute("symbol", nn(item.getComponentSymbol()));
				c.setAttribute("graph", nn(item.getComponentGraphFile()));
				c.setAttribute("description", nn(item.getComponentDescription()));
				section.appendChild(c);
			}
		}
		write(doc, out);
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}
}
