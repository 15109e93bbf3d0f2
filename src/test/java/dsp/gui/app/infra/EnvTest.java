/*
 * Checks that Conf settings survive a save and a reload, and that a value outside a setting's
 * allowed choices is refused on load. The first test points Env at a fresh temporary home through
 * a system property before it asks for the instance. It then checks that the saved file lies under
 * that home, so the real settings file is left alone.
 */
package dsp.gui.app.infra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class EnvTest {

	@Test
	void settingsAreSavedAndReadBack() throws Exception {
		Path home = Files.createTempDirectory("dsphome");
		System.setProperty("dsp.home", home.toString());

		Conf conf = Env.getInstance();
		assertEquals("false", conf.autosave.getValue());
		conf.autosave.setValue("true");
		conf.lightTheme.setValue("Light");
		conf.put("recent.0", "/tmp/a.dgml");
		Env.save();
		assertTrue(Env.getFile().getPath().startsWith(home.toString()));

		Conf reread = new Conf(Env.getFile().getPath());
		reread.load();
		assertEquals("true", reread.autosave.getValue());
		assertEquals("Light", reread.lightTheme.getValue());
		assertEquals("/tmp/a.dgml", reread.get("recent.0"));
		// newonstartup was never set here, so this expects its default of "true" after the reload.
		assertEquals("true", reread.newonstartup.getValue());
	}

	@Test
	void badValueInTheFileIsRefused() throws Exception {
		Path file = Files.createTempFile("settings", ".properties");
		Files.writeString(file, "theme=Purple\nautosave=true\n");

		Conf conf = new Conf(file.toString());
		conf.load();
		// "Purple" is not an accepted theme, so the setting keeps "Dark", while the valid autosave
		// line in the same file still loads.
		assertEquals("Dark", conf.lightTheme.getValue());
		assertEquals("true", conf.autosave.getValue());
	}
}
