/*
 * Supplies only the effect's wrapper template and the "Fx" category, and adds no wrapper
 * variables, so the template gets just the common ones from VstExport.
 */
package dsp.gui.app.export.vst;

/**
 * An effect plug-in: the host's stereo input feeds the component's inputs in order (inputs, then
 * controls in port mode), its outputs go to the stereo output.
 */
public class VstFxExport extends VstExport {

	@Override
	protected String getWrapperTemplate() {
		return "vstfx.cpp.template";
	}

	@Override
	protected String getCategory() {
		return "Fx";
	}
}
