/*
 * Exercises LibraryManagerBase with its registry, libraries.xml, kept in a JUnit temporary
 * directory. The tests make components from the built-in library, from a scripted-components jar
 * and from a jar compiled during the test; they also save and reread the registry and check the
 * rules of the user library. extJar compiles a subclass of DelayLine with the system Java compiler
 * and packs it with a library.xml descriptor into a jar that ExtendedLibrary or UserLibrary opens.
 * Every call of manager() builds a new manager on the same registry file, which is how the tests
 * check that changes persist.
 */
package dsp.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.graph.Component;
import dsp.graph.components.DelayLine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LibraryManagerBaseTest {

	@TempDir
	Path dir;

	/**
	 * libraryFile has to be set before init, so the registry is read from and saved to the
	 * temporary directory.
	 */
	LibraryManagerBase manager() {
		LibraryManagerBase m = new LibraryManagerBase();
		m.libraryFile = dir.resolve("libraries.xml").toString();
		m.init();
		return m;
	}

	/**
	 * Entries are written in the map's iteration order. extJar passes a TreeMap, so ext/Gain.class
	 * comes before library.xml.
	 */
	static void jar(File file, Map<String, byte[]> entries) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		}
	}

	/**
	 * A jar with a component class that is not on the class path (ext.Gain, a DelayLine), and a
	 * descriptor of the given type.
	 */
	File extJar(String type) throws Exception {
		Path src = dir.resolve("src/ext/Gain.java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, "package ext; public class Gain extends dsp.graph.components.DelayLine { public Gain(String n){ super(n); } }");
		// This is the class-path root, directory or jar, that holds DelayLine, so javac can
		// resolve the superclass.
		String cp = new File(DelayLine.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Path classes = dir.resolve("classes");
		// run returns 0 when compilation succeeds. The null streams stand for System.in,
		// System.out and System.err.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", classes.toString(), src.toString()));
		Map<String, byte[]> entries = new TreeMap<>();
		// Declares a library "Ext" of the given type, with one section "Amps" holding a component
		// "Gain" of class ext.Gain.
		entries.put("library.xml", ("<library name=\"Ext\" type=\"" + type + "\"><section name=\"Amps\">"
				+ "<component name=\"Gain\" class=\"ext.Gain\"/></section></library>").getBytes());
		entries.put("ext/Gain.class", Files.readAllBytes(classes.resolve("ext/Gain.class")));
		File jar = dir.resolve("ext.jar").toFile();
		jar(jar, entries);
		return jar;
	}

	@Test
	public void manufacturesBuiltInScriptedAndExtendedComponents() throws Exception {
		LibraryManagerBase m = manager();
		Component wave = m.manufactureComponent("Waveformer", "osc1");
		assertEquals("Waveformer", wave.getTypeName());
		assertEquals("Waveformer", m.getItemByComponent(wave).getComponentName());

		// the scripted-components jar as the build makes it: the classes plus the descriptor at its root
		File scripted = dir.resolve("cosmic-dsp-scripted.jar").toFile();
		// The jar holds only a library.xml, copied from the scripted.xml resource beside
		// LibraryManagerBase.
		jar(scripted, Map.of("library.xml", LibraryManagerBase.class.getResourceAsStream("scripted.xml").readAllBytes()));
		ExtendedLibrary lib = new ExtendedLibrary(scripted.getAbsolutePath());
		lib.init();
		m.getModel().addLibrary(lib);
		Component abs = m.manufactureComponent("Abs", "abs1");
		assertEquals("Abs", abs.getTypeName());
		assertEquals("Scripted components", m.getItemByComponent(abs).getLibrary().getName());

		ExtendedLibrary ext = new ExtendedLibrary(extJar("Extended").getAbsolutePath());
		ext.init();
		m.getModel().addLibrary(ext);
		// The jar's only item becomes an instance of ext.Gain loaded from the jar, and it must
		// still be a DelayLine.
		Component gain = m.manufactureComponent(ext.getComponents().iterator().next());
		assertEquals("ext.Gain", gain.getClass().getName());
		assertTrue(gain instanceof DelayLine);
		// Once the manager is registered as factory, LibraryBase is expected to find a class
		// loader both for the jar's class and for a built-in one.
		LibraryBase.registerFactory(m);
		assertNotNull(LibraryBase.findClassLoaderForClassname("ext.Gain"));
		assertNotNull(LibraryBase.findClassLoaderForClassname("dsp.graph.components.Waveformer"));
	}

	@Test
	public void installAndRemovePersistInTheRegistry() throws Exception {
		LibraryManagerBase m = manager();
		ExtendedLibrary ext = new ExtendedLibrary(extJar("Extended").getAbsolutePath());
		ext.init();
		m.getModel().addLibrary(ext);
		m.save();
		assertNotNull(manager().getModel().getLibrary("Ext"));

		m.getModel().removeLibrary("Ext");
		m.save();
		assertNull(manager().getModel().getLibrary("Ext"));

		// a registry that does not parse is left as it is
		Path registry = dir.resolve("libraries.xml");
		// Writes a registry cut off mid-element. Building a manager must not fail, and the file
		// must stay byte for byte as it was.
		Files.writeString(registry, "<libraries><library");
		manager();
		assertEquals("<libraries><library", Files.readString(registry));
	}

	@Test
	public void userLibraryIsCreatedCannotBeRemovedAndDeletesItems() throws Exception {
		LibraryManagerBase m = manager();
		File userJar = dir.resolve("user/User.jar").toFile();
		UserLibrary user = new UserLibrary(userJar.getAbsolutePath());
		// createUserLibrary is expected to create the jar, including its missing user folder.
		user.createUserLibrary("User", userJar.getAbsolutePath());
		assertTrue(userJar.exists());
		m.getModel().addLibrary(user);
		assertThrows(Exception.class, () -> m.getModel().removeLibrary("User"));

		// extJar runs again and rewrites ext.jar, this time with a descriptor of type "User".
		// Deleting its only item must also drop the class entry from the jar.
		UserLibrary withItem = new UserLibrary(extJar("User").getAbsolutePath());
		withItem.init();
		withItem.deleteItem(withItem.getComponents().iterator().next());
		assertFalse(withItem.getComponents().iterator().hasNext());
		assertNull(withItem.getResourceAsStream("ext/Gain.class"));
	}
}
