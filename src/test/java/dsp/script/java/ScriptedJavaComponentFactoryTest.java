/*
 * Turns script models into running components with ScriptedJavaComponentFactory and checks three
 * things. The shipped BandStop, Latch and Chorus classes are compared with their built versions
 * sample by sample. An inline Gain Shaper script is checked against tanh. A save and reload of the
 * Waveweaver model must keep its private functions and struct. context() supplies a mock context
 * with a 44100 Hz sample rate, which is passed to init of every component.
 */
package dsp.script.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import dsp.DspContext;
import dsp.cli.MockDspContext;
import dsp.func.Function;
import dsp.graph.Component;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.graph.components.scripted.WaveweaverScriptedComponent;
import dsp.script.ComponentModel;

/**
 * Script models become running components through JavaTranslator and the in-process compiler.
 */
public class ScriptedJavaComponentFactoryTest {

	static DspContext context() {
		return new MockDspContext() {
			@Override
			public double getSampleRate() {
				return 44100;
			}
		};
	}

	@Test
	public void translatedComponentsMatchTheShippedClasses() throws Exception {
		DspContext ctx = context();
		for (String name : new String[] { "BandStop", "Latch", "Chorus" }) {
			Component shipped = (Component) Class.forName("dsp.graph.components.scripted." + name + "ScriptedComponent")
					.getConstructor(String.class).newInstance("a");
			Component built = ScriptedJavaComponentFactory.getInstance().createComponent(shipped.getComponentModel(), "b");
			// The built component must be a newly compiled class, not the shipped one.
			assertNotSame(shipped.getClass(), built.getClass());
			shipped.init(ctx);
			built.init(ctx);
			for (int n = 0; n < 5000; n++) {
				// The input is a sine advancing 0.03 rad per sample, at full level for 200 samples
				// and at 0.2 for the next 200, repeating every 400.
				float x = (float) Math.sin(n * 0.03) * (n % 400 < 200 ? 1f : 0.2f);
				for (InputPort in : shipped.getInputs()) {
					// Control inputs stay at their defaults; only signal inputs get the sample.
					if (in.isControl()) continue;
					in.setValue(x);
					built.getPort(in.getName()).setValue(x);
				}
				shipped.execute();
				built.execute();
				for (OutputPort out : shipped.getOutputs()) {
					// After each execute, outputs are compared by port name within 1e-6.
					assertEquals(out.getValue(), built.getPort(out.getName()).getValue(), 1e-6, name + " " + out.getName() + " at " + n);
				}
			}
		}
	}

	/**
	 * The exec script applies the component's shape function, which is tanh, to the input times
	 * $scale. init sets $scale to half of Gain, so with the default Gain of 2 it is 1.
	 */
	static final String SCRIPT = "<component name=\"Gain Shaper\" description=\"Soft clipping gain\" category=\"Test\">\n"
			+ " <inputs><input name=\"In\" description=\"Signal\"/></inputs>\n"
			+ " <outputs><output name=\"Out\" description=\"Shaped signal\"/></outputs>\n"
			+ " <controls><control name=\"Gain\" description=\"Drive\" min=\"0\" max=\"4\" def=\"2\" val=\"2\" displayMode=\"POT\">\n"
			+ "   <change>$scale = $gain * 0.5f;</change></control></controls>\n"
			+ " <data>float $scale;</data>\n"
			+ " <init>$scale = $gain * 0.5f;</init>\n"
			+ " <exec>$out = #gain_shaper:shape( $in * $scale );</exec>\n"
			+ " <functions><function name=\"shape\">float #shape ( float $x ) { return #math:tanh( $x ); }</function></functions>\n"
			+ "</component>\n";

	@Test
	public void aScriptFileRunsAsAComponent() throws Exception {
		ComponentModel model = new ComponentModel();
		model.fromXml(new ByteArrayInputStream(SCRIPT.getBytes(StandardCharsets.UTF_8)));
		Component c = ScriptedJavaComponentFactory.getInstance().createComponent(model, "shaper");
		c.init(context());
		c.getPort("In").setValue(0.5f);
		c.execute();
		// Input 0.5 times scale 1 gives tanh(0.5).
		assertEquals((float) Math.tanh(0.5), c.getPort("Out").getValue(), 1e-6);
		// the change script of Gain updates the scale
		c.getPort("Gain").setValue(4);
		c.execute();
		assertEquals((float) Math.tanh(1.0), c.getPort("Out").getValue(), 1e-6);
	}

	@Test
	public void savedScriptKeepsPrivateFunctionsAndStructs() throws Exception {
		ComponentModel model = new WaveweaverScriptedComponent("w").getComponentModel();
		ComponentModel loaded = new ComponentModel();
		loaded.restoreFromString(model.backupToString());
		Set<String> names = new TreeSet<String>();
		// A TreeSet sorts the names, so the comparison does not depend on the order in which
		// getFunctions returns them.
		for (Function f : loaded.getFunctions("waveweaver")) names.add(f.getName());
		assertEquals("[clearTrigger, clearTriggers, cloneBuffer, computeGain, findFreeTriggerSlot, initTriggers]", names.toString());
		assertEquals(1, loaded.getStructs("waveweaver").size());
	}
}
