/*
 * Pairs a script's name and raw source with a map of translated texts, one per language key, which
 * translators fill and readers look up.
 */
package dsp.script;

import java.util.HashMap;
import java.util.Map;

/**
 * A named piece of script source together with its translations, keyed by language ("java", "c",
 * "h", "graph").
 */
public class Script {

	String name;
	String raw;
	/**
	 * A HashMap keyed by whatever language strings callers pass, null included.
	 */
	Map<String, String> translations = new HashMap<String, String>();

	public Script(String name, String raw) {
		this.name = name;
		this.raw = raw;
	}

	public String getName() {
		return name;
	}

	public String getRaw() {
		return raw;
	}

	/**
	 * @return the translation for the language, or null when the script was not translated to it
	 */
	public String getTranslation(String lang) {
		return translations.get(lang);
	}

	/**
	 * Stores the translation for the language, replacing an earlier one.
	 */
	public void addTranslation(String lang, String text) {
		translations.put(lang, text);
	}
}
