/*
 * Stores a library's content in insertion order: section names map to sets of items, and installed
 * libraries sit in a separate set. addItem creates a section on first use, so sections appear in
 * the order their first item or addSection call arrived. LibraryXmlCodec fills and writes the
 * sections, UserLibrary edits them through the live map, and LibraryManagerBase uses the library
 * set.
 */
package dsp.lib;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The content of a library: its name and type, its items by section (in descriptor order) and the
 * libraries installed into it.
 */
public class LibraryModel {

	private String name;
	/**
	 * Stays Extended unless a descriptor or caller sets another type.
	 */
	private Library.LibraryType libType = Library.LibraryType.Extended;
	private LinkedHashMap<String, LinkedHashSet<LibraryItem>> items = new LinkedHashMap<String, LinkedHashSet<LibraryItem>>();
	private Set<Library> libraries = new LinkedHashSet<Library>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Library.LibraryType getLibType() {
		return libType;
	}

	public void setLibType(Library.LibraryType libType) {
		this.libType = libType;
	}

	public Set<String> getSectionNames() {
		// Returns the live key set, so removing a name from it removes that section.
		return items.keySet();
	}

	/**
	 * @return the items of the section, or null if the model has no such section
	 */
	public LinkedHashSet<LibraryItem> getSection(String section) {
		return items.get(section);
	}

	public Map<String, LinkedHashSet<LibraryItem>> getItems() {
		return items;
	}

	public void addSection(String section) {
		// Adding a section that already exists keeps its items and its position.
		if (!items.containsKey(section)) items.put(section, new LinkedHashSet<LibraryItem>());
	}

	public void addItem(LibraryItem item) {
		addSection(item.getSection());
		items.get(item.getSection()).add(item);
	}

	public Set<Library> getLibraries() {
		return libraries;
	}

	public Library getLibrary(String name) {
		for (Library lib : libraries) {
			// The first library with that name wins. A library whose name is null makes this throw
			// NullPointerException.
			if (lib.getName().equals(name)) return lib;
		}
		return null;
	}

	public void addLibrary(Library library) {
		libraries.add(library);
	}

	/**
	 * Removes the installed library of that name. The user library cannot be removed.
	 */
	public void removeLibrary(String name) throws Exception {
		Library lib = getLibrary(name);
		if (lib == null) throw new Exception("Library not installed: " + name);
		// Both checks run before removal, so a call that fails leaves the set unchanged.
		if (lib.getLibraryType() == Library.LibraryType.User) throw new Exception("The user library cannot be removed");
		libraries.remove(lib);
	}
}
