/*
 * Contract for turning a component model, a single script or a graph into target-language source
 * under a translator context; each operation comes both with and without a Progress argument.
 */
package dsp.script;

import java.io.File;

import dsp.func.StructDependent;
import dsp.graph.Graph;
import dsp.util.Progress;

/**
 * Translates script models into source code of a target language.
 */
public interface Translator {

	/**
	 * Writes the source for a whole component model and returns its main file.
	 */
	File translate(TranslatorContext ctx, ComponentModel model, Script script, Progress progress) throws Exception;

	File translate(TranslatorContext ctx, ComponentModel model, Script script) throws Exception;

	/**
	 * Translates one script of the model and stores the result as the script's translation.
	 */
	void translateScript(TranslatorContext ctx, StructDependent model, Script script, Progress progress) throws Exception;

	void translateScript(TranslatorContext ctx, StructDependent model, Script script) throws Exception;

	/**
	 * Writes the source for a whole graph and returns the File produced.
	 */
	File translateGraph(TranslatorContext ctx, Graph g, Progress progress) throws Exception;

	File translateGraph(TranslatorContext ctx, Graph g) throws Exception;
}
