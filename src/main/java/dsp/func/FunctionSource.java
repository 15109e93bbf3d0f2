/*
 * Supplies functions and structs to FunctionManager, which queries each source in turn; its
 * Library class is one such source and addSource takes others. In Library, the two-argument
 * getters return the latest version and the three-argument ones an exact version, while the
 * version getters list the versions held.
 */
package dsp.func;

import java.util.Set;
import java.util.SortedSet;

/**
 * A provider of functions and structs, grouped by tribe and versioned.
 */
public interface FunctionSource {

	Function getFunction(String tribe, String name) throws Exception;

	Function getFunction(String tribe, String name, int version) throws Exception;

	Struct getStruct(String tribe, String name) throws Exception;

	Struct getStruct(String tribe, String name, int version) throws Exception;

	Set<String> getTribes();

	Set<Function> getFunctions(String tribe);

	Set<Struct> getStructs(String tribe);

	SortedSet<Integer> getFunctionVersions(String tribe, String name);

	SortedSet<Integer> getStructVersions(String tribe, String name);

	/**
	 * @return where the source lives; "private" for component and model sources
	 */
	String getHome();
}
