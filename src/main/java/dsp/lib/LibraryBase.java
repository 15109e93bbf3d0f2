/*
 * Holds the name, type and model fields that every library shares, plus one static
 * LibraryManagerBase registered for the whole program. Until registerFactory runs,
 * findClassLoaderForClassname can try only the program's own loader. After it runs, the loaders of
 * installed ExtendedLibrary instances are tried too, in the order of the manager's library set.
 */
package dsp.lib;

import dsp.graph.GraphCodec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Common part of libraries, and the static registry of the library manager that manufactures
 * components.
 */
public abstract class LibraryBase implements Library {

	/**
	 * Shared by every library. It stays null until registerFactory runs, and while null only the
	 * program loader is searched.
	 */
	private static LibraryManagerBase factory = null;

	protected String name;
	protected LibraryType libraryType;
	protected LibraryModel model;

	/**
	 * Makes the manager the factory used to find component classes and to manufacture components,
	 * also for graphs being loaded.
	 */
	public static void registerFactory(LibraryManagerBase manager) {
		factory = manager;
		// Hands the manager's manufactureComponent to GraphCodec as its component factory, so
		// graphs that load afterwards build components through the manager.
		GraphCodec.setComponentFactory(manager::manufactureComponent);
	}

	/**
	 * Finds the class loader that can load the class: the program's own loader first, then the
	 * loaders of the libraries installed in the registered manager.
	 * 
	 * @return the loader, or null if no loader knows the class
	 */
	public static ClassLoader findClassLoaderForClassname(String className) {
		List<ClassLoader> loaders = new ArrayList<ClassLoader>();
		loaders.add(LibraryBase.class.getClassLoader());
		if (factory != null && factory.getModel() != null) {
			for (Library lib : factory.getModel().getLibraries()) {
				if (lib instanceof ExtendedLibrary) loaders.add(((ExtendedLibrary) lib).getClassLoader());
			}
		}
		for (ClassLoader loader : loaders) {
			try {
				// The class is loaded without being initialized, so no static initializer runs
				// just to probe it. LinkageError is caught as well, so a class that fails to link
				// in one loader lets the search go on to the next.
				Class.forName(className, false, loader);
				return loader;
			} catch (ClassNotFoundException | LinkageError e) {
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LibraryType getLibraryType() {
		return libraryType;
	}

	@Override
	public LibraryModel getModel() {
		return model;
	}

	@Override
	public Iterable<LibraryItem> getComponents() {
		// Insertion order keeps the section order and the item order inside each section. The same
		// item object held in two sections appears once.
		LinkedHashSet<LibraryItem> all = new LinkedHashSet<LibraryItem>();
		for (LinkedHashSet<LibraryItem> section : model.getItems().values()) {
			all.addAll(section);
		}
		return all;
	}
}
