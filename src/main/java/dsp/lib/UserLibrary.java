/*
 * Edits the user's library jar by rewriting it whole. readJar loads every entry except the
 * descriptor into memory, the caller changes that map and the model, and writeJar writes the
 * model's descriptor plus the entries to a temporary file that replaces the jar. Every edit then
 * calls init, inherited from ExtendedLibrary, to reload the jar with a fresh class loader. The
 * model must be updated before writeJar, because the descriptor it writes comes from the model.
 */
package dsp.lib;

import dsp.graph.Graph;
import dsp.graph.XmlGraphCodec;
import dsp.script.ComponentModel;
import dsp.script.java.JavaTranslatorContext;
import dsp.script.java.ScriptedJavaComponentFactory;
import dsp.util.Progress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The writable library jar of the user (export adds to it, the palette deletes from it).
 */
public class UserLibrary extends ExtendedLibrary {

	public UserLibrary(String absPath) {
		super(absPath);
		this.libraryType = LibraryType.User;
	}

	/**
	 * Writes an empty user library jar at absPath unless one is there already, then loads it.
	 */
	public void createUserLibrary(String name, String absPath) throws Exception {
		// path and model belong to ExtendedLibrary and are set here before writeJar, which reads
		// both.
		path = absPath;
		if (!new File(path).exists()) {
			LibraryModel empty = new LibraryModel();
			empty.setName(name);
			empty.setLibType(LibraryType.User);
			model = empty;
			// An empty map writes a jar holding only the descriptor.
			writeJar(new LinkedHashMap<String, byte[]>());
		}
		// init also runs when the jar already exists, so an existing jar is loaded as it is and
		// the name given here is not applied.
		init();
	}

	/**
	 * Removes the item from the descriptor and its class files (with inner classes) from the jar.
	 */
	public void deleteItem(LibraryItem item) throws Exception {
		// Turns e.g. 'a.b.C' into 'a/b/C', the class's jar path without its suffix.
		String classFile = item.getComponentClazz().replace('.', '/');
		Map<String, byte[]> entries = readJar();
		// Names starting with 'a/b/C$' are the inner and anonymous classes of that class. Icons
		// and graph files of the item stay in the jar.
		entries.keySet().removeIf(entry -> entry.equals(classFile + ".class") || entry.startsWith(classFile + "$"));
		LinkedHashSet<LibraryItem> section = model.getSection(item.getSection());
		if (section != null) {
			section.removeIf(i -> i.getComponentClazz().equals(item.getComponentClazz()));
			// An emptied section is dropped, so the descriptor holds no empty section element.
			if (section.isEmpty()) model.getItems().remove(item.getSection());
		}
		writeJar(entries);
		init();
	}

	/**
	 * All entries of the jar except the descriptor, in jar order.
	 */
	protected Map<String, byte[]> readJar() throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (ZipFile zip = new ZipFile(path)) {
			Enumeration<? extends ZipEntry> all = zip.entries();
			while (all.hasMoreElements()) {
				ZipEntry entry = all.nextElement();
				// The descriptor is skipped because writeJar always writes a fresh one from the
				// model.
				if (entry.isDirectory() || entry.getName().equals(getLibraryFile())) continue;
				try (InputStream in = zip.getInputStream(entry)) {
					// Each entry is read fully into memory, so the whole jar is held until
					// writeJar runs.
					entries.put(entry.getName(), in.readAllBytes());
				}
			}
		}
		return entries;
	}

	/**
	 * Writes the entries plus the descriptor of the current model to a new jar that replaces the
	 * library file.
	 */
	protected void writeJar(Map<String, byte[]> entries) throws Exception {
		File file = new File(path);
		file.getAbsoluteFile().getParentFile().mkdirs();
		// Writing to a side file first means that a failure while writing leaves the existing jar
		// as it was.
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(tmp))) {
			ByteArrayOutputStream descriptor = new ByteArrayOutputStream();
			LibraryXmlCodec.save(model, descriptor);
			// The descriptor becomes the first entry of the new jar.
			jar.putNextEntry(new ZipEntry(getLibraryFile()));
			jar.write(descriptor.toByteArray());
			jar.closeEntry();
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				jar.putNextEntry(new ZipEntry(entry.getKey()));
				jar.write(entry.getValue());
				jar.closeEntry();
			}
		}
		// The old loader holds the jar open (Windows refuses to replace it); init makes a new one.
		if (classLoader != null) classLoader.close();
		// After the move, the old loader is closed and the jar has changed, so init must run
		// before any class of this library is loaded again.
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Adds the graph as a component: its flattened script model is compiled into the jar like a
	 * native item, and the graph file is kept beside the class.
	 *
	 * @param symbol the symbol class of the item, or null for the plain symbol
	 */
	public void defineItemFromGraph(String category, String name, Graph graph, String icon, String symbol, Progress progress) throws Exception {
		ComponentModel component = graph.getComponentModel();
		component.setName(name);
		component.setCategory(category);
		component.setIconLocation(icon);
		component.setSymbol(symbol);
		ByteArrayOutputStream graphFile = new ByteArrayOutputStream();
		// The graph is saved to bytes before compiling, so the stored file is the graph as it
		// stood when exported.
		XmlGraphCodec.save(graph, graphFile);
		defineItem(component, graphFile.toByteArray(), progress);
	}

	/**
	 * Adds a native component: its Java is generated and compiled through
	 * ScriptedJavaComponentFactory, and the classes and the icon go into the jar, with an item in
	 * the section named by the model's category. An item of the same class is replaced.
	 */
	public void defineItemFromModel(ComponentModel component, Progress progress) throws Exception {
		defineItem(component, null, progress);
	}

	private void defineItem(ComponentModel component, byte[] graphFile, Progress progress) throws Exception {
		ScriptedJavaComponentFactory factory = ScriptedJavaComponentFactory.getInstance();
		// The class name comes from the translator's naming of the model and the package from the
		// model itself, giving the fully qualified class the item records.
		String className = ((JavaTranslatorContext) factory.getTranslatorContext()).getClassName(component);
		String clazz = component.getPackageName() + "." + className;
		String folder = component.getPackageName().replace('.', '/') + "/";
		progress.update(30, "Compiling " + clazz + "...");
		Map<String, byte[]> entries = readJar();
		for (Map.Entry<String, byte[]> c : factory.compileClasses(component).entrySet()) {
			// Compiled names such as 'a.b.C$1' become jar paths such as 'a/b/C$1.class'. A class
			// already in the jar under that path is overwritten.
			entries.put(c.getKey().replace('.', '/') + ".class", c.getValue());
		}

		progress.update(80, "Adding " + component.getName() + " to library " + getName() + "...");
		LibraryItem item = new LibraryItem(this, component.getCategory(), component.getName(), clazz);
		item.setComponentDescription(component.getDescription());
		item.setComponentSymbol(component.getSymbol());
		// The icon is copied only when its location names an existing file; otherwise the item
		// gets no icon.
		if (component.getIconLocation() != null && new File(component.getIconLocation()).isFile()) {
			File icon = new File(component.getIconLocation());
			// Stored beside the classes under its file name only, so two icons with the same name
			// in one package overwrite each other.
			entries.put(folder + icon.getName(), Files.readAllBytes(icon.toPath()));
			item.setComponentIcon(icon.getName());
		}
		if (graphFile != null) {
			// Stored as 'a/b/C.xml' next to the class, and the item records that jar path.
			entries.put(folder + className + ".xml", graphFile);
			item.setComponentGraphFile(folder + className + ".xml");
		}
		// Any earlier item of the same class is removed from every section, so exporting again can
		// move a component to another category without leaving a duplicate.
		for (LinkedHashSet<LibraryItem> section : model.getItems().values()) {
			section.removeIf(i -> i.getComponentClazz().equals(clazz));
		}
		// Sections emptied by that removal are dropped before addItem may recreate the new item's
		// section at the end.
		model.getItems().values().removeIf(LinkedHashSet::isEmpty);
		model.addItem(item);
		writeJar(entries);
		// init reloads the jar, so the new classes become loadable through a new loader.
		init();
	}
}
