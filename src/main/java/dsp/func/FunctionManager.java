/*
 * Answers function and struct lookups by tribe, name and optional version. A lookup searches the
 * lazily loaded public library, then the shared anonymous library of component code, then sources
 * added with addSource, and returns the first hit. Bare-name lookups search only the public
 * library. All state is static and shared by every caller, and only the loading of the library is
 * synchronized.
 */
package dsp.func;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import dsp.util.Logger;

/**
 * Registry of script functions and structs. It holds the public function library (the tribes
 * listed in the resource "tribes", each read from "&lt;tribe&gt;.func" beside this class), the
 * functions and structs components define for themselves (defineAnon*) and further registered
 * sources such as component models.
 */
public class FunctionManager {

	/**
	 * These home strings are stored on every source created here, and isModelPrivate compares
	 * against PRIVATE_HOME.
	 */
	static final String PUBLIC_HOME = "library";
	static final String PRIVATE_HOME = "private";

	/**
	 * Extra sources in the order they were added, searched after the two libraries.
	 */
	static List<FunctionSource> sources = new ArrayList<FunctionSource>();
	/**
	 * Stays null until getLibrary first runs.
	 */
	static Library library;
	static Library anon = new Library(PRIVATE_HOME);

	/**
	 * Functions and structs kept by tribe, then by "name:version".
	 */
	static class Library implements FunctionSource {
		String home;
		/**
		 * Within each tribe, entries are keyed "name:version", so several versions can exist side
		 * by side and adding the same key replaces the earlier entry.
		 */
		Map<String, Map<String, Function>> functions = new LinkedHashMap<String, Map<String, Function>>();
		Map<String, Map<String, Struct>> structs = new LinkedHashMap<String, Map<String, Struct>>();

		Library(String home) {
			this.home = home;
		}

		void add(Function f) {
			functions.computeIfAbsent(f.getTribe(), k -> new LinkedHashMap<String, Function>()).put(f.getName() + ":" + f.getVersion(), f);
		}

		void add(Struct s) {
			structs.computeIfAbsent(s.getTribe(), k -> new LinkedHashMap<String, Struct>()).put(s.getName() + ":" + s.getVersion(), s);
		}

		/**
		 * Scans every entry of the tribe and keeps the highest version of the name, e.g. versions
		 * 1 and 3 give 3. It returns null when the tribe or the name is absent, and on equal
		 * versions the first one found stays.
		 */
		static <T extends ScriptCodeSource> T latest(Map<String, Map<String, T>> m, String tribe, String name) {
			T found = null;
			Map<String, T> t = m.get(tribe);
			if (t != null) for (T c : t.values()) {
				if (c.getName().equals(name) && (found == null || c.getVersion() > found.getVersion())) found = c;
			}
			return found;
		}

		static <T extends ScriptCodeSource> SortedSet<Integer> versions(Map<String, Map<String, T>> m, String tribe, String name) {
			SortedSet<Integer> v = new TreeSet<Integer>();
			Map<String, T> t = m.get(tribe);
			if (t != null) for (T c : t.values()) {
				if (c.getName().equals(name)) v.add(c.getVersion());
			}
			return v;
		}

		@Override
		public Function getFunction(String tribe, String name) {
			return latest(functions, tribe, name);
		}

		@Override
		public Function getFunction(String tribe, String name, int version) {
			Map<String, Function> t = functions.get(tribe);
			// An exact version needs the exact "name:version" key, with no fallback to other
			// versions.
			return t == null ? null : t.get(name + ":" + version);
		}

		@Override
		public Struct getStruct(String tribe, String name) {
			return latest(structs, tribe, name);
		}

		@Override
		public Struct getStruct(String tribe, String name, int version) {
			Map<String, Struct> t = structs.get(tribe);
			return t == null ? null : t.get(name + ":" + version);
		}

		@Override
		public Set<String> getTribes() {
			// Tribes that have only structs count too. The TreeSet sorts the names, and that fixes
			// the search order of bare-name lookups.
			Set<String> tribes = new TreeSet<String>(functions.keySet());
			tribes.addAll(structs.keySet());
			return tribes;
		}

		@Override
		public Set<Function> getFunctions(String tribe) {
			Map<String, Function> t = functions.get(tribe);
			// Builds a new set on each call, so callers can change it without touching the
			// library.
			return t == null ? new HashSet<Function>() : new HashSet<Function>(t.values());
		}

		@Override
		public Set<Struct> getStructs(String tribe) {
			Map<String, Struct> t = structs.get(tribe);
			return t == null ? new HashSet<Struct>() : new HashSet<Struct>(t.values());
		}

		@Override
		public SortedSet<Integer> getFunctionVersions(String tribe, String name) {
			return versions(functions, tribe, name);
		}

		@Override
		public SortedSet<Integer> getStructVersions(String tribe, String name) {
			return versions(structs, tribe, name);
		}

		@Override
		public String getHome() {
			return home;
		}
	}

	/**
	 * Loads the public library on first use.
	 */
	static synchronized Library getLibrary() {
		// library is assigned before loading, so a failure leaves the tribes loaded before it, is
		// logged, and is never retried.
		if (library == null) {
			library = new Library(PUBLIC_HOME);
			try (InputStream in = FunctionManager.class.getResourceAsStream("tribes")) {
				for (String tribe : readLines(in)) {
					// Blank lines in the tribe list are skipped, and each name is also the base
					// name of its resource.
					tribe = tribe.trim();
					if (tribe.length() == 0) continue;
					try (InputStream tin = FunctionManager.class.getResourceAsStream(tribe + ".func")) {
						loadTribe(library, tribe, String.join("\n", readLines(tin)));
					}
				}
			} catch (Exception e) {
				Logger.log(e, "Cannot load the function library");
			}
		}
		return library;
	}

	private static List<String> readLines(InputStream in) throws Exception {
		List<String> lines = new ArrayList<String>();
		// Decodes as UTF-8 whatever the platform default is.
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String l = r.readLine(); l != null; l = r.readLine()) lines.add(l);
		return lines;
	}

	/**
	 * Reads the functions and structs of one tribe: their sources one after the other, each ending
	 * with the brace that closes its body. Lines starting with "//" between them are skipped.
	 */
	static void loadTribe(Library lib, String tribe, String text) throws Exception {
		// depth counts open braces, so only the brace that closes an item's outer body ends the
		// item.
		int depth = 0;
		StringBuilder item = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Comment lines are skipped only between items, at depth 0, and stay part of the code
			// inside a body. i is set to the newline, and the loop's i++ then steps past it.
			if (depth == 0 && ch == '/' && text.startsWith("//", i)) {
				int nl = text.indexOf('\n', i);
				i = nl == -1 ? text.length() : nl;
				continue;
			}
			item.append(ch);
			if (ch == '{') depth++;
			else if (ch == '}' && --depth == 0) {
				// Text between items, such as blank lines, is trimmed off the start of the item.
				String code = item.toString().trim() + "\n";
				item.setLength(0);
				String decl = code.substring(0, code.indexOf('{')).trim();
				// A declaration starting with "struct" gives a struct named by the rest of the
				// declaration. Anything else is a function named by the word after the last '#'
				// before '(', e.g. "float #mix(" gives "mix". Library code is always version 1.
				if (decl.startsWith("struct")) {
					lib.add(new Struct(decl.substring(6).trim(), tribe, 1, code, lib.getHome()));
				} else {
					String head = decl.substring(0, decl.indexOf('('));
					String name = head.substring(head.lastIndexOf('#') + 1).trim();
					lib.add(new Function(name, tribe, 1, code, lib.getHome()));
				}
			}
		}
	}

	public static void addSource(FunctionSource source) {
		// Adding a source that is already present by equals has no effect.
		if (!sources.contains(source)) sources.add(source);
	}

	/**
	 * Defines a struct that belongs to one component (tribe = the component's cified name). A
	 * later definition with the same tribe, name and version replaces the earlier one.
	 */
	public static Struct defineAnonStruct(String name, String tribe, int version, String code) throws Exception {
		// If the Struct constructor throws a ParseException, nothing is added.
		Struct s = new Struct(name, tribe, version, code, PRIVATE_HOME);
		anon.add(s);
		return s;
	}

	/**
	 * Defines a function that belongs to one component (see defineAnonStruct).
	 */
	public static Function defineAnonFunction(String name, String tribe, int version, String code) throws Exception {
		Function f = new Function(name, tribe, version, code, PRIVATE_HOME);
		anon.add(f);
		return f;
	}

	/**
	 * A lookup in one source.
	 */
	private interface Lookup<T> {
		T in(FunctionSource source) throws Exception;
	}

	/**
	 * The first find of the lookup in the public library, the anonymous definitions and the
	 * registered sources, in that order; null when none has it.
	 */
	private static <T> T find(Lookup<T> lookup) throws Exception {
		// The list is rebuilt on every call, so it includes sources added since, and getLibrary
		// loads the library if needed.
		List<FunctionSource> all = new ArrayList<FunctionSource>();
		all.add(getLibrary());
		all.add(anon);
		all.addAll(sources);
		for (FunctionSource s : all) {
			T found = lookup.in(s);
			if (found != null) return found;
		}
		return null;
	}

	public static Function getFunction(String tribe, String name) throws Exception {
		return find(s -> s.getFunction(tribe, name));
	}

	public static Function getFunction(String tribe, String name, int version) throws Exception {
		return find(s -> s.getFunction(tribe, name, version));
	}

	public static Struct getStruct(String tribe, String name) throws Exception {
		return find(s -> s.getStruct(tribe, name));
	}

	public static Struct getStruct(String tribe, String name, int version) throws Exception {
		return find(s -> s.getStruct(tribe, name, version));
	}

	/**
	 * Looks up "tribe:name", "tribe:name:version" or a bare name, which is searched in every
	 * public tribe.
	 */
	public static Function getFunction(String qualified) throws Exception {
		// Splitting on ':' gives one, two or three parts, and a third part must parse as an int or
		// a NumberFormatException is thrown. A bare name takes the latest version from the first
		// public tribe, in sorted order, that has it.
		String[] p = qualified.split(":");
		if (p.length == 1) {
			for (String tribe : getTribes()) {
				Function f = getLibrary().getFunction(tribe, p[0]);
				if (f != null) return f;
			}
			return null;
		}
		if (p.length == 2) return getFunction(p[0], p[1]);
		return getFunction(p[0], p[1], Integer.parseInt(p[2]));
	}

	/**
	 * Looks up a struct the same way as getFunction(String).
	 */
	public static Struct getStruct(String qualified) throws Exception {
		// Splits the name and searches in the same way as getFunction(String).
		String[] p = qualified.split(":");
		if (p.length == 1) {
			for (String tribe : getTribes()) {
				Struct s = getLibrary().getStruct(tribe, p[0]);
				if (s != null) return s;
			}
			return null;
		}
		if (p.length == 2) return getStruct(p[0], p[1]);
		return getStruct(p[0], p[1], Integer.parseInt(p[2]));
	}

	/**
	 * @return true for functions defined by a component rather than by the library
	 */
	public static boolean isModelPrivate(Function f) {
		// Decided only by the home string given at construction.
		return PRIVATE_HOME.equals(f.getHome());
	}

	/**
	 * @return the tribes of the public library
	 */
	public static Collection<String> getTribes() {
		// Covers only the public library; anonymous code and added sources are left out.
		return getLibrary().getTribes();
	}

	public static Collection<Function> getPublicFunctions(String tribe) {
		return getLibrary().getFunctions(tribe);
	}

	public static Collection<Struct> getPublicStructs(String tribe) {
		return getLibrary().getStructs(tribe);
	}
}
