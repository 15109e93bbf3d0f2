/*
 * Tells the instrument wrapper template, by index, which parameter sets the pitch, which one gates
 * the note and which output reports voice activity, so the C side can address them without names.
 */
package dsp.gui.app.export.vst;

import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.graph.OutputPort;
import dsp.graph.components.AdsrAmp;
import dsp.graph.components.Phaseformer;
import dsp.script.Template;

import java.util.List;

/**
 * An instrument plug-in: each voice is an instance of the component. A note takes a free voice and
 * sets its "Freq" control to the note's frequency and its "Trigger" control to 1; the note's end
 * sets "Trigger" to 0. A voice is free again once its "Activity" output (of the Vsti Output or
 * ADSR component) has fallen to 0. The voices' other outputs are summed into the stereo output.
 */
public class VstiExport extends VstExport {

	@Override
	protected String getWrapperTemplate() {
		return "vsti.cpp.template";
	}

	@Override
	protected String getCategory() {
		return "Instrument";
	}

	@Override
	protected void addWrapperVariables(Template wrapper, Graph graph, List<ControlPort> parameters) {
		// An index stays -1 when no match is found, and -1 is passed to the template as it is.
		int freq = -1, trigger = -1, activity = -1, i = 0;
		for (ControlPort c : parameters) {
			// Indices are positions in the parameter list, the same ids parameters.h gives; if
			// names repeat, the first match wins.
			if (freq == -1 && Phaseformer.CONTROL_FREQUENCY.equals(c.getName())) freq = i;
			if (trigger == -1 && AdsrAmp.CONTROL_TRIGGER.equals(c.getName())) trigger = i;
			i++;
		}
		i = 0;
		// The activity index counts every defined output, since outputs are not filtered the way
		// port-mode controls are.
		for (OutputPort o : graph.getDefinedGraphOutputs()) {
			if (activity == -1 && AdsrAmp.ACTIVITY.equals(o.getName())) activity = i;
			i++;
		}
		wrapper.putVariable("freqControl", "" + freq);
		wrapper.putVariable("triggerControl", "" + trigger);
		wrapper.putVariable("activityOutput", "" + activity);
	}
}
