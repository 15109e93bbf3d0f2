/*
 * Holds one component entry, made by LibraryXmlCodec from a descriptor or by UserLibrary on
 * export. Name and class are fixed at construction; icon, symbol, graph file and description are
 * set afterwards and may stay null. equals is not overridden, so sets of items compare them by
 * identity. The identifier, built from the owning library's name and the class, is what
 * LibraryManagerBase searches for when a tile is dropped.
 */
package dsp.lib;

/**
 * One entry of a library: a component class with its name, icon, optional symbol class and graph
 * file, and the library that holds it.
 */
public class LibraryItem {

	private Library library;
	private String section;
	private String componentName;
	private String componentClazz;
	private String componentSymbol;
	private String componentIcon;
	private String componentGraphFile;
	private String componentDescription;

	public LibraryItem(Library library, String section, String componentName, String componentClazz) {
		this.library = library;
		this.section = section;
		this.componentName = componentName;
		this.componentClazz = componentClazz;
	}

	public Library getLibrary() {
		return library;
	}

	public String getSection() {
		return section;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getComponentClazz() {
		return componentClazz;
	}

	public String getComponentSymbol() {
		return componentSymbol;
	}

	public void setComponentSymbol(String componentSymbol) {
		this.componentSymbol = componentSymbol;
	}

	public String getComponentIcon() {
		return componentIcon;
	}

	public void setComponentIcon(String componentIcon) {
		this.componentIcon = componentIcon;
	}

	public String getComponentGraphFile() {
		return componentGraphFile;
	}

	public void setComponentGraphFile(String componentGraphFile) {
		this.componentGraphFile = componentGraphFile;
	}

	public String getComponentDescription() {
		return componentDescription;
	}

	public void setComponentDescription(String componentDescription) {
		this.componentDescription = componentDescription;
	}

	/**
	 * Unique across the installed libraries: the library name and the component class, e.g.
	 * "Core:dsp.graph.components.Waveformer". It is the payload of a tile drag.
	 */
	public String getIdentifier() {
		// With no library the identifier is only ':' followed by the class, so such items match
		// only identifiers built the same way.
		return (library == null ? "" : library.getName()) + ":" + componentClazz;
	}

	@Override
	public String toString() {
		// Lists and trees that show items display the component name.
		return componentName;
	}
}
