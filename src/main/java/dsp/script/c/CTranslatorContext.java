/*
 * Places a model's C source in the generated-sources root, named after the cified model name with
 * a .c extension.
 */
package dsp.script.c;

import java.io.File;

import dsp.script.ComponentModel;
import dsp.script.TranslatorContext;

/**
 * C translation: the source goes to root/&lt;cified name&gt;.c, its header and the runtime files
 * beside it.
 */
public class CTranslatorContext extends TranslatorContext {

	@Override
	public File getFileForGeneratedSource(ComponentModel model) {
		return new File(getRootForGeneratedSources(), cify(model.getName()) + ".c");
	}
}
