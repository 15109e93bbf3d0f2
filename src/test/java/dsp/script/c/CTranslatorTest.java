package dsp.script.c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import dsp.cli.MockDspContext;
import dsp.graph.Component;

/**
 * The C sources and Makefile CTranslator writes build with gcc.
 */
public class CTranslatorTest {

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
			File dir = Files.createTempDirectory("ctranslator").toFile();
			CTranslatorContext ctx = new CTranslatorContext();
			ctx.setRootForGeneratedSources(dir.getPath());
			ctx.setResContext(new MockDspContext().getResourceContext());
			File source = new CTranslator().translate(ctx, c.getComponentModel(), null, null);
			assertTrue(new File(dir, "Makefile.spfx").exists());
			Process make = new ProcessBuilder("make", "-f", "Makefile.spfx", "CC=gcc").directory(dir).redirectErrorStream(true).start();
			String out = new String(make.getInputStream().readAllBytes());
			assertEquals(0, make.waitFor(), name + " (" + source + "):\n" + out);
		}
	}
}
