/*
 * Fetches the latest version text on a daemon thread and publishes it in a static property.
 * readVersion picks the URL, reads lines until the first meaningful one, and turns every failure
 * into "unknown".
 */
package dsp.gui.app;

import dsp.gui.app.infra.Env;
import dsp.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Looks up the latest released version. The version file is read from the URL of the setting
 * "updateUrl" (settings file), else of the system property dsp.updateUrl: its first line that is
 * neither empty nor a # comment. The value is set from the checking thread.
 */
public class UpdateCheck {

	/**
	 * Set from the checking thread, so listeners on this property run on that thread, not the FX
	 * thread.
	 */
	public static StringProperty latestVersion = new SimpleStringProperty();

	/** Starts the lookup in the background and returns at once. */
	public static void check() {
		Thread t = new Thread(UpdateCheck::lookup, "UpdateCheck");
		// A daemon thread lets the program exit while a slow lookup is still waiting.
		t.setDaemon(true);
		t.start();
	}

	private static void lookup() {
		latestVersion.set(readVersion());
	}

	/** The version in the version file, "unknown" without a URL, version or readable file. */
	private static String readVersion() {
		// The settings value wins; the system property is only the fallback.
		String location = Env.getInstance().get("updateUrl", System.getProperty("dsp.updateUrl"));
		if (location == null) {
			return "unknown";
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(location).openStream(), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Lines are trimmed first. A file of "# latest", an empty line and " 1.2.0 "
				// yields "1.2.0".
				if (line.length() != 0 && !line.startsWith("#")) {
					return line;
				}
			}
		} catch (Exception e) {
			// Failures go to the plain log, not the GUI console, and fall through to "unknown".
			Logger.log(e, "Update check failed: " + location);
		}
		return "unknown";
	}
}
