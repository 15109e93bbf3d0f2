/*
 * Declares what every library offers: a name, a type, where it comes from, a LibraryModel with its
 * sections and installed libraries, and a flat view of all its items.
 */
package dsp.lib;

/**
 * A library of components: a named set of sections, each holding library items, and the libraries
 * it holds in turn.
 */
public interface Library {

	/**
	 * Core is the built-in library of the program, User a writable library jar, Extended any
	 * other library jar.
	 */
	public enum LibraryType { Core, User, Extended }

	public String getName();

	public LibraryType getLibraryType();

	/**
	 * Where the library comes from, e.g. the path of its jar.
	 */
	public String getSource();

	public LibraryModel getModel();

	/**
	 * All items of all sections of this library.
	 */
	public Iterable<LibraryItem> getComponents();
}
