/*
 * Maps a model to its generated Java class name and to a source path that mirrors the model's
 * package under the generated-sources root.
 */
package dsp.script.java;

import java.io.File;

import dsp.script.ComponentModel;
import dsp.script.TranslatorContext;

/**
 * Java translation: sources go to root/package folders/&lt;Name&gt;ScriptedComponent.java.
 */
public class JavaTranslatorContext extends TranslatorContext {

	/**
	 * @return the simple name of the class generated for the model
	 */
	public String getClassName(ComponentModel model) {
		return jify(model.getName()) + "ScriptedComponent";
	}

	@Override
	public File getFileForGeneratedSource(ComponentModel model) {
		// Package dots become folder separators, so dsp.gen gives root/dsp/gen.
		File dir = new File(getRootForGeneratedSources(), model.getPackageName().replace('.', File.separatorChar));
		return new File(dir, getClassName(model) + ".java");
	}
}
