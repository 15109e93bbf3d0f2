/*
 * Exports a two-component tone graph through Exporter in each supported form and checks the
 * result. Java source is compiled and loaded, and C source is checked for its file layout and
 * compiled with gcc where present. Script source is read back as a ComponentModel, and a graph
 * export lands in a user library. setUp builds a fresh graph and home folder per test. export runs
 * the Exporter on the calling thread and keeps its completion message in result.
 * assertRunsLikeTheGraph compares each loaded export with the graph sample by sample.
 */
package dsp.gui.app.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.OutputPort;
import dsp.graph.components.Phaseformer;
import dsp.graph.components.Waveformer;
import dsp.lib.LibraryItem;
import dsp.lib.LibraryManagerBase;
import dsp.lib.UserLibrary;
import dsp.res.ResourceContext;
import dsp.res.ResourceManager;
import dsp.runner.Runner;
import dsp.script.ComponentModel;
import dsp.script.java.ScriptedJavaComponentFactory;
import dsp.util.Progress;
import dsp.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExporterTest {

	@TempDir
	Path dir;

	Graph graph;
	String result;

	@BeforeEach
	void setUp() {
		// Home and runtime target both live under the per-test temporary folder. The Runner gets
		// that resource context because assertRunsLikeTheGraph initialises both sides with it.
		System.setProperty("dsp.home", dir.resolve("home").toString());
		ResourceContext rc = ResourceManager.getContext();
		rc.setRuntimeTarget(dir.resolve("run").toString());
		Runner.getInstance().setResourceContext(rc);

		// a small graph: an oscillator's phase drives a waveform
		graph = new Graph("Tone");
		Phaseformer osc = new Phaseformer("osc");
		Waveformer wave = new Waveformer("wave");
		graph.addComponent(osc);
		graph.addComponent(wave);
		graph.connect(osc.getOutputPort("Phase"), wave.getInputPort("Phase"));
		graph.getPort("Freq").setValue(1000);
	}

	LibraryManagerBase manager() {
		// The instance initializer runs after the base constructor and before init, so init sees
		// the per-test libraries.xml path.
		LibraryManagerBase m = new LibraryManagerBase() {
			{
				libraryFile = dir.resolve("libraries.xml").toString();
			}
		};
		m.init();
		return m;
	}

	HashMap<String, String> options(String... keyValues) {
		// LinkedHashMap keeps the options in the order given. Component name is put first, and a
		// later pair with the same key replaces it.
		HashMap<String, String> o = new LinkedHashMap<String, String>();
		o.put("Component name", "Tone");
		for (int i = 0; i < keyValues.length; i += 2) o.put(keyValues[i], keyValues[i + 1]);
		return o;
	}

	void export(LibraryManagerBase m, HashMap<String, String> options) {
		Progress p = new Progress();
		p.addListener(new Progress.Listener() {
			public void update(int percent, String msg) {
			}

			public void complete(String msg) {
				// Only the completion message is kept; progress updates are ignored. The tests
				// read result right after run, so they rely on run finishing on this thread.
				result = msg;
			}
		});
		new Exporter(m, graph, options, p).run();
	}

	/** Both run from the same start; the exported component gives the graph's output. */
	void assertRunsLikeTheGraph(Component exported) {
		graph.init(Runner.getInstance());
		exported.init(Runner.getInstance());
		// The first defined graph output gives the port name that the exported component must also
		// have.
		OutputPort g = graph.getDefinedGraphOutputs().iterator().next();
		OutputPort e = exported.getOutputPort(g.getName());
		float peak = 0;
		for (int i = 0; i < 200; i++) {
			graph.execute();
			exported.execute();
			// Both sides run from their own init, so samples equal within 1e-4 show the export
			// computes the same signal. The peak check rules out two matching silent outputs.
			assertEquals(g.getValue(), e.getValue(), 1e-4f, "sample " + i);
			peak = Math.max(peak, Math.abs(g.getValue()));
		}
		assertTrue(peak > 0.1f);
	}

	@Test
	void sourceJavaCompilesAndRunsLikeTheGraph() throws Exception {
		File target = dir.resolve("java").toFile();
		export(manager(), options("Export type", "Source", "Export language", "Java", "Target folder", target.getPath()));
		assertEquals("Export completed successfully.", result);

		File source = new File(target, "dsp/graph/ToneScriptedComponent.java");
		File classes = dir.resolve("classes").toFile();
		classes.mkdirs();
		// Graph's code location goes first on the class path, so the generated class compiles
		// against the classes under test. The compiler's run returns 0 when compilation succeeds.
		String cp = new File(Graph.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ System.getProperty("java.class.path");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", cp, "-d", classes.getPath(), source.getPath()));
		// The loader's parent is Graph's loader, so the loaded class shares the Component type the
		// cast needs.
		try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] { classes.toURI().toURL() }, Graph.class.getClassLoader())) {
			Component c = (Component) loader.loadClass("dsp.graph.ToneScriptedComponent").getConstructor(String.class).newInstance("t");
			assertRunsLikeTheGraph(c);
		}
	}

	@Test
	void sourceCWithEffectWrapperWritesTheProjectAndCompilesWithGcc() throws Exception {
		File target = dir.resolve("c").toFile();
		export(manager(), options("Export type", "Source", "Export language", "C", "Target folder", target.getPath(),
				"Include VST wrapper", "yes", "VST type", "Effect"));
		assertEquals("Export completed successfully.", result);
		// With the wrapper, sources go under source/, the UI description and the waveform resource
		// go under resource/, and CMakeLists.txt sits at the root.
		for (String f : new String[] { "source/tone.c", "source/tone.h", "source/dsp_common.c", "source/dsp_resources.c", "source/Makefile.spfx",
				"source/plugin.cpp", "source/parameters.h", "source/presets.h", "resource/plugin.uidesc", "resource/waveformer.wav.raw", "CMakeLists.txt" }) {
			assertTrue(new File(target, f).isFile(), f);
		}
		// the generic UI has a control tag per parameter
		assertEquals(6, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(target, "resource/plugin.uidesc"))
				.getElementsByTagName("control-tag").getLength());

		File src = new File(target, "source");
		boolean gcc;
		try {
			// When gcc is missing, start throws an IOException, which is caught here and turned
			// into false.
			gcc = new ProcessBuilder("gcc", "--version").start().waitFor() == 0;
		} catch (Exception e) {
			gcc = false;
		}
		// assumeTrue skips the rest of the test rather than failing it when gcc is absent.
		assumeTrue(gcc, "gcc is not installed");
		// -c compiles each C file without linking, so no main or plugin host is needed. The
		// headers are then checked separately with -fsyntax-only.
		Process p = new ProcessBuilder("gcc", "-c", "tone.c", "dsp_common.c", "dsp_resources.c").directory(src).inheritIO().start();
		assertEquals(0, p.waitFor());
		p = new ProcessBuilder("gcc", "-fsyntax-only", "parameters.h", "presets.h").directory(src).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Test
	void sourceCWithoutTheWrapperKeepsThePlainLayout() throws Exception {
		File target = dir.resolve("plain").toFile();
		export(manager(), options("Export type", "Source", "Export language", "C", "Target folder", target.getPath(),
				"Include VST wrapper", "no", "VST type", "Effect"));
		assertEquals("Export completed successfully.", result);
		// Without the wrapper, the C files go straight into the target folder and no source folder
		// is created.
		assertTrue(new File(target, "tone.c").isFile());
		assertTrue(!new File(target, "source").exists());
		// resources are found under resource/ beside the sources
		assertTrue(Util.loadFile(new File(target, "tone.c")).contains("\"resource/waveformer.wav.raw\""));
	}

	@Test
	void sourceScriptLoadsBackAndRunsLikeTheGraph() throws Exception {
		File target = dir.resolve("script").toFile();
		export(manager(), options("Export type", "Source", "Export language", "Script", "Target folder", target.getPath()));
		assertEquals("Export completed successfully.", result);

		ComponentModel m = new ComponentModel();
		// The script file takes its name from the Component name option, Tone.
		try (InputStream in = new FileInputStream(new File(target, "Tone.script"))) {
			m.fromXml(in);
		}
		assertEquals("Tone", m.getName());
		assertRunsLikeTheGraph(ScriptedJavaComponentFactory.getInstance().createComponent(m, "t"));
	}

	@Test
	void libraryGraphGoesIntoTheUserLibrary() throws Exception {
		LibraryManagerBase m = manager();
		String jar = dir.resolve("User.jar").toString();
		UserLibrary user = new UserLibrary(jar);
		// The user library is created, registered and saved before the export, because the export
		// finds its target by the name given in Target library.
		user.createUserLibrary("User", jar);
		m.getModel().addLibrary(user);
		m.save();

		export(m, options("Export type", "Library", "Export method", "Graph", "Component category", "Mine", "Target library", "User"));
		assertEquals("Export completed successfully.", result);

		LibraryItem item = null;
		for (LibraryItem i : m.getModel().getLibrary("User").getComponents()) {
			if ("Tone".equals(i.getComponentName())) item = i;
		}
		assertNotNull(item);
		assertEquals("Mine", item.getSection());
		assertTrue(item.getComponentGraphFile().endsWith(".xml"));
		// manufactureComponent builds the component back from the library item, and that component
		// must then run like the graph.
		assertRunsLikeTheGraph(m.manufactureComponent(item));
	}

	@Test
	void aMissingTargetFolderOrLibraryIsReported() {
		// No Target folder option is given here. The error arrives as the completion message, not
		// as an exception.
		export(manager(), options("Export type", "Source", "Export language", "Java"));
		assertEquals("Error : No target folder specified.", result);
		export(manager(), options("Export type", "Library", "Export method", "Native", "Target library", "Nowhere"));
		assertEquals("Error : Specified library 'Nowhere' not found.", result);
	}
}
