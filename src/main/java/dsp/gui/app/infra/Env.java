/*
 * Builds the single Conf lazily on the first getInstance call, under the class lock, so concurrent
 * first calls share one instance. It turns on save-on-change only after the file has been loaded.
 * getConf, getSettings and getConfig all return that same instance.
 */
package dsp.gui.app.infra;

import java.io.File;

/**
 * Holds the one configuration of the program, read from the settings file in the user home when
 * first asked for. Changes are saved as they happen (debounced); save() writes at once.
 */
public class Env {

	private static Conf conf = null;

	/** The settings file. */
	public static File getFile() {
		// Builds a new File on each call from the user home that dsp.System reports.
		return new File(dsp.System.getUserHome(), "settings.properties");
	}

	public static synchronized Conf getInstance() {
		if (conf == null) {
			conf = new Conf(getFile().getPath());
			conf.load();
			conf.setSaveonchange(true);
		}
		return conf;
	}

	public static Conf getConf() {
		return getInstance();
	}

	public static Conf getSettings() {
		return getInstance();
	}

	public static Conf getConfig() {
		return getInstance();
	}

	/** Writes the settings file now, if anything changed. */
	public static void save() {
		getInstance().writeConfig();
	}
}
