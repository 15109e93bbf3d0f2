/*
 * Acts both as the core library and as the manager of the installed libraries. init builds the
 * core model from the core.xml resource, then reads the registry file and loads each listed jar
 * into that model's library set. Every lookup scans core items first and then each installed
 * library in registry order, so the first match wins when duplicates exist. Each init replaces the
 * model, so reload rebuilds the whole library set from the registry file.
 */
package dsp.lib;

import dsp.graph.Component;
import dsp.graph.GraphCodec;
import dsp.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The core library (built-in components, descriptor core.xml next to this class) and the registry
 * of the installed libraries, kept in libraryFile:
 * <pre>
 * &lt;libraries&gt;
 *   &lt;library name="User" type="User" path="/home/u/.../library/user/User.jar"/&gt;
 * &lt;/libraries&gt;
 * </pre>
 * It manufactures the components of all of them.
 */
public class LibraryManagerBase extends LibraryBase {

	public static final String CORE_DESCRIPTOR = "core.xml";

	/**
	 * The registry file; relative paths resolve against the working folder (the GUI resolves it
	 * against the user home first).
	 */
	protected String libraryFile = "library/libraries.xml";

	/**
	 * When on, init writes the registry back after loading it (this creates it on first start
	 * and drops libraries that failed to load).
	 */
	private boolean autosave = true;

	public LibraryManagerBase() {
		this.libraryType = LibraryType.Core;
	}

	/**
	 * Loads the core model, then every library of the registry. A library that fails to load is
	 * logged and left out.
	 */
	public void init() {
		// An empty model is set first, so a core descriptor that fails to load still leaves a
		// model for name, the registry loop and save.
		model = new LibraryModel();
		try {
			model = LibraryXmlCodec.load(this, LibraryManagerBase.class.getResourceAsStream(CORE_DESCRIPTOR));
		} catch (Exception e) {
			Logger.log(e, "While loading the core library");
		}
		name = model.getName();

		File file = new File(libraryFile);
		if (file.exists()) {
			try {
				Document doc = LibraryXmlCodec.newBuilder().parse(file);
				NodeList libs = doc.getElementsByTagName("library");
				for (int i = 0; i < libs.getLength(); i++) {
					Element e = (Element) libs.item(i);
					String path = e.getAttribute("path");
					// Only the type User creates a UserLibrary; any other or missing type
					// attribute loads as an ExtendedLibrary.
					ExtendedLibrary lib = LibraryType.User.name().equals(e.getAttribute("type")) ? new UserLibrary(path) : new ExtendedLibrary(path);
					try {
						lib.init();
						// The library is added only after its init succeeds, so a broken jar stays
						// out of the model and, with autosave on, out of the rewritten registry.
						model.addLibrary(lib);
					} catch (Exception ex) {
						Logger.log(ex, "While loading library " + path);
					}
				}
			} catch (Exception e) {
				Logger.log(e, "While reading the library registry " + libraryFile);
				// Returning here skips autosave, so a registry that cannot be read is never
				// overwritten with only the libraries loaded so far.
				return;
			}
		}
		// This is also reached when no registry file exists, and then save writes a registry
		// listing no libraries.
		if (autosave) {
			try {
				save();
			} catch (Exception e) {
				Logger.log(e, "While saving the library registry " + libraryFile);
			}
		}
	}

	public void setAutosave(boolean autosave) {
		this.autosave = autosave;
	}

	/**
	 * Writes the registry of the installed libraries.
	 */
	public void save() throws Exception {
		Document doc = LibraryXmlCodec.newBuilder().newDocument();
		Element root = doc.createElement("libraries");
		doc.appendChild(root);
		for (Library lib : model.getLibraries()) {
			Element e = doc.createElement("library");
			e.setAttribute("name", lib.getName());
			e.setAttribute("type", lib.getLibraryType().name());
			e.setAttribute("path", lib.getSource());
			root.appendChild(e);
		}
		File file = new File(libraryFile);
		// Missing parent folders are created, so the first save works even where no library folder
		// exists yet.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			LibraryXmlCodec.write(doc, out);
		}
	}

	public void reload() {
		init();
	}

	@Override
	public String getSource() {
		return "built-in";
	}

	/**
	 * The items of the core library, then of each installed library.
	 */
	private List<LibraryItem> allItems() {
		List<LibraryItem> items = new ArrayList<LibraryItem>();
		// getComponents covers only the core model's own sections. Installed libraries are
		// appended after them, which gives core items precedence in every lookup.
		for (LibraryItem item : getComponents()) items.add(item);
		for (Library lib : model.getLibraries()) {
			for (LibraryItem item : lib.getComponents()) items.add(item);
		}
		return items;
	}

	/**
	 * Makes a new component of the item's class, through its library's class loader. The
	 * component is named after the item.
	 */
	public Component manufactureComponent(LibraryItem item) throws Exception {
		return manufactureComponent(item, item.getComponentName());
	}

	/**
	 * Makes a new component of a type, as a graph file names it: the type is an item's component
	 * name or class. Types no library lists (e.g. Sampler) go to the graph codec's built-ins.
	 */
	public Component manufactureComponent(String typeName, String assignedName) throws Exception {
		for (LibraryItem item : allItems()) {
			// Either the display name or the fully qualified class matches, so graphs that store
			// either form resolve to the same item.
			if (typeName.equals(item.getComponentName()) || typeName.equals(item.getComponentClazz())) {
				return manufactureComponent(item, assignedName);
			}
		}
		// The built-ins are reached only when no core or installed item matches.
		return GraphCodec.manufactureBuiltIn(typeName, assignedName);
	}

	private Component manufactureComponent(LibraryItem item, String assignedName) throws Exception {
		ClassLoader loader = LibraryManagerBase.class.getClassLoader();
		// Classes from installed jars must come from their own library's loader; core items use
		// the program's loader.
		if (item.getLibrary() instanceof ExtendedLibrary) loader = ((ExtendedLibrary) item.getLibrary()).getClassLoader();
		Class<?> clazz = Class.forName(item.getComponentClazz(), true, loader);
		// The class must have a public constructor taking the assigned name as its only argument;
		// otherwise getConstructor throws NoSuchMethodException to the caller.
		return (Component) clazz.getConstructor(String.class).newInstance(assignedName);
	}

	/**
	 * @return the item of the component's class, or null if no library has it
	 */
	public LibraryItem getItemByComponent(Component component) {
		String clazz = component.getClass().getName();
		for (LibraryItem item : allItems()) {
			// Only the class name is compared, so a class of the same name in two libraries
			// resolves to the first one in allItems order.
			if (clazz.equals(item.getComponentClazz())) return item;
		}
		return null;
	}

	/**
	 * @return the item with that identifier (the payload of a tile drag), or null
	 */
	public LibraryItem getItemByIdentifier(String identifier) {
		for (LibraryItem item : allItems()) {
			if (item.getIdentifier().equals(identifier)) return item;
		}
		return null;
	}
}
