/*
 * Base settings object handed to translators. A subclass decides where a model's main source goes,
 * while this class keeps the output root, the resource context, a copy-resources flag and a shared
 * string attribute map. Saving and identifier conversion are delegated to Util, and translators
 * reach them through the context.
 */
package dsp.script;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import dsp.res.ResourceContext;
import dsp.util.Util;

/**
 * Settings and scratch state of one translation: where generated sources go, the resource
 * context, and attributes the translators share while they work ("hvars.*", "structvars.*",
 * "funcvars.*", "translating.functions").
 */
public abstract class TranslatorContext {

	/**
	 * A relative default, so sources go under the working directory until a root is set.
	 */
	String rootForGeneratedSources = ".";
	ResourceContext resContext;
	boolean copyResources = true;
	Map<String, String> attributes = new HashMap<String, String>();

	/**
	 * @return the file the main generated source of the model is written to
	 */
	public abstract File getFileForGeneratedSource(ComponentModel model);

	public String getRootForGeneratedSources() {
		return rootForGeneratedSources;
	}

	public void setRootForGeneratedSources(String root) {
		this.rootForGeneratedSources = root;
	}

	public ResourceContext getResContext() {
		return resContext;
	}

	public void setResContext(ResourceContext resContext) {
		this.resContext = resContext;
	}

	public boolean isCopyResources() {
		return copyResources;
	}

	public void setCopyResources(boolean copyResources) {
		this.copyResources = copyResources;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * Returns the live map rather than a copy, so changes a caller makes are seen by getAttribute.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Writes the text to the file, creating its folder.
	 */
	public void save(File file, String content) throws IOException {
		Util.saveFile(file, content);
	}

	/**
	 * Lowercase identifier: every character that is not a letter or digit becomes '_'.
	 */
	public String cify(String name) {
		// Delegating to Util makes every translator map a name to the same identifier; the C
		// source file name is built with it.
		return Util.cify(name);
	}

	/**
	 * Camel case identifier: whitespace is dropped and capitalises the next letter or digit, other
	 * characters that are not letters or digits become '_'.
	 */
	public String jify(String name) {
		return Util.jify(name);
	}
}
