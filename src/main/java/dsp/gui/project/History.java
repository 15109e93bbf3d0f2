/*
 * Keeps the recent project list in memory between reading it from Conf in the constructor and
 * writing it back in save. addRecentFile moves a path to the front and trims the list to
 * MAX_ENTRIES; nothing reaches the settings until save is called.
 */
package dsp.gui.project;

import dsp.gui.app.infra.Conf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The recently used project files, newest first, and the folder of the last one. Kept in the
 * settings: the folder as lastFolder, the files as recent.0, recent.1, ...
 */
public class History {

	static final int MAX_ENTRIES = 10;

	File lastDirectory;
	private final List<String> entries = new ArrayList<String>();
	private final Conf conf;

	public History(Conf conf) {
		this.conf = conf;
		lastDirectory = new File(conf.historylast.getValue());
		for (int i = 0; i < MAX_ENTRIES; i++) {
			// Reading stops at the first missing key, so a gap hides every later entry.
			String entry = conf.get("recent." + i);
			if (entry == null) {
				break;
			}
			entries.add(entry);
		}
	}

	/** Puts the file first, once. */
	public void addRecentFile(String absPath) {
		entries.remove(absPath);
		entries.add(0, absPath);
		// Example: with 10 entries, adding a new path makes 11, and the loop drops index 10, the
		// oldest.
		while (entries.size() > MAX_ENTRIES) {
			entries.remove(MAX_ENTRIES);
		}
	}

	public List<String> getEntries() {
		return entries;
	}

	public File getLastDirectory() {
		return lastDirectory;
	}

	/** Writes the history into the settings. */
	public void save() {
		conf.historylast.setValue(lastDirectory.getAbsolutePath());
		for (int i = 0; i < entries.size(); i++) {
			conf.put("recent." + i, entries.get(i));
		}
	}
}
