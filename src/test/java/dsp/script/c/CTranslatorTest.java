/*
 * Translates component models to C with CTranslator and builds the result with make and gcc,
 * skipping through assumeTrue when either tool is missing. The models come from three shipped
 * scripted component classes and from an inline Scaler whose change script writes a variable of
 * its data script. assertBuilds gives each model its own temporary directory.
 */
package dsp.script.c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import dsp.cli.MockDspContext;
import dsp.graph.Component;
import dsp.script.ComponentModel;

/**
 * The C sources and Makefile CTranslator writes build with gcc.
 */
public class CTranslatorTest {

	/**
	 * Both tools must start and exit with 0. If either cannot be started, the tools count as
	 * absent.
	 */
	static boolean hasGcc() {
		try {
			return new ProcessBuilder("gcc", "--version").start().waitFor() == 0
					&& new ProcessBuilder("make", "--version").start().waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void generatedSourcesCompile() throws Exception {
		assumeTrue(hasGcc(), "gcc and make are needed");
		for (String name : new String[] { "BandStop", "Visualiser", "Waveweaver" }) {
			Component c = (Component) Class.forName("dsp.graph.components.scripted." + name + "ScriptedComponent")
					.getConstructor(String.class).newInstance("c");
			assertBuilds(name, c.getComponentModel());
		}
		// a change script uses a variable of the data script
		ComponentModel scaler = new ComponentModel();
		scaler.fromXml(new ByteArrayInputStream(("<component name=\"Scaler\" description=\"Gain\" category=\"Test\">"
				+ "<inputs><input name=\"In\" description=\"Signal\"/></inputs><outputs><output name=\"Out\" description=\"Signal\"/></outputs>"
				+ "<controls><control name=\"Gain\" description=\"Gain\" min=\"0\" max=\"4\" def=\"2\" val=\"2\" displayMode=\"POT\">"
				+ "<change>$scale = $gain * 0.5f;</change></control></controls>"
				+ "<data>float $scale;</data><init>$scale = $gain * 0.5f;</init><exec>$out = $in * $scale;</exec></component>").getBytes()));
		assertBuilds("Scaler", scaler);
	}

	static void assertBuilds(String name, ComponentModel model) throws Exception {
		File dir = Files.createTempDirectory("ctranslator").toFile();
		CTranslatorContext ctx = new CTranslatorContext();
		ctx.setRootForGeneratedSources(dir.getPath());
		ctx.setResContext(new MockDspContext().getResourceContext());
		// translate returns the source file, which is used here only in the failure message.
		File source = new CTranslator().translate(ctx, model, null, null);
		assertTrue(new File(dir, "Makefile.spfx").exists());
		// Error output is merged into the standard stream and read fully before waitFor. The whole
		// build log therefore goes into the message, and the process cannot stall on a full pipe.
		Process make = new ProcessBuilder("make", "-f", "Makefile.spfx", "CC=gcc").directory(dir).redirectErrorStream(true).start();
		String out = new String(make.getInputStream().readAllBytes());
		assertEquals(0, make.waitFor(), name + " (" + source + "):\n" + out);
	}
}
