/*
 * Checks a graph of built-in components end to end. The oscillator helper wires three children out
 * of signal order. The tests then compare the execution order and the graph's interface with fixed
 * lists, and run the graph one sample at a time, counting upward zero crossings and the peak to
 * check frequency and amplitude. Other tests save and load the graph through XmlGraphCodec, store
 * and reapply presets in a temporary folder, and round-trip a component model through XML. Each
 * test builds its own graph, and init has to run before execute.
 */
package dsp.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.DspContext;
import dsp.cli.MockDspContext;
import dsp.graph.components.DelayLine;
import dsp.graph.components.Phaseformer;
import dsp.graph.components.TempoSet;
import dsp.graph.components.Waveformer;
import dsp.script.ComponentModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphTest {

	/**
	 * One mock context at 44100 Hz shared by every test; tempoSetGivesItsTempoAtInit reads back
	 * the tempo that init wrote into this shared object.
	 */
	static final DspContext CTX = new MockDspContext() {
		@Override
		public double getSampleRate() {
			return 44100;
		}
	};

	/** Delay, Waveformer, Phaseformer added out of signal order; Phaseformer into Waveformer into Delay. */
	static Graph oscillator() {
		Graph g = new Graph("osc");
		DelayLine d = new DelayLine("D");
		Waveformer w = new Waveformer("W");
		Phaseformer p = new Phaseformer("P");
		g.addComponent(d);
		g.addComponent(w);
		g.addComponent(p);
		// Wiring these ports takes Phase, Outp and In off the interface, so afterwards g.getPort
		// can reach only unwired ports such as Out and the controls.
		g.connect(p.getOutputPort("Phase"), w.getInputPort("Phase"));
		g.connect(w.getOutputPort("Outp"), d.getInputPort("In"));
		g.getPort("Freq").setValue(441);
		g.getPort("Amp").setValue(0.5f);
		g.getPort("Feedback").setValue(0);
		return g;
	}

	/**
	 * Calls execute once per sample and records Out after each call.
	 */
	static float[] run(Graph g, int n) {
		float[] out = new float[n];
		for (int i = 0; i < n; i++) {
			g.execute();
			out[i] = g.getOutputPort("Out").getValue();
		}
		return out;
	}

	/** Upward zero crossings and peak of the last 15000 samples (Delay Length is 2756). */
	static float[] measure(float[] out) {
		int crossings = 0;
		float peak = 0;
		// Reads out[i - 1] from index length - 15000, so the array needs more than 15000 samples;
		// with 20000, the first 5000 are skipped.
		for (int i = out.length - 15000; i < out.length; i++) {
			if (out[i - 1] < 0 && out[i] >= 0) crossings++;
			peak = Math.max(peak, Math.abs(out[i]));
		}
		return new float[] { crossings, peak };
	}

	@Test
	void runsInSignalOrderWithTheAskedFrequencyAndAmplitude() {
		Graph g = oscillator();
		// Order follows the wires P, W, D, although the children were added as D, W, P.
		assertEquals(Arrays.asList("P", "W", "D"), names(g.getExecutionOrder()));
		// The lists follow the order of addition and, within each child, inputs before outputs,
		// and they leave out the wired Phase and In.
		assertEquals(Arrays.asList("Feedback", "Length", "Wave", "Amp", "Freq", "Octave", "Detune", "Mod Beta"),
				portNames(g.getDefinedGraphControls()));
		assertEquals(Arrays.asList("MOD in"), portNames(g.getDefinedGraphInputs()));
		assertEquals(Arrays.asList("Out"), portNames(g.getDefinedGraphOutputs()));

		g.init(CTX);
		float[] m = measure(run(g, 20000));
		// 441 Hz at 44100 Hz: one period per 100 samples
		assertEquals(150, m[0], 1);
		assertEquals(0.5f, m[1], 0.005f);

		// No second init, so this run continues from the state left by the first.
		g.getPort("Freq").setValue(882);
		g.getPort("Amp").setValue(0.25f);
		m = measure(run(g, 20000));
		// 882 Hz halves the period to 50 samples, giving 15000 / 50 = 300 crossings.
		assertEquals(300, m[0], 1);
		assertEquals(0.25f, m[1], 0.005f);
	}

	@Test
	void tempoSetGivesItsTempoAtInit() {
		Graph g = new Graph("t");
		g.addComponent(new TempoSet("T"));
		g.getPort("BPM").setValue(90);
		g.init(CTX);
		assertEquals(90, CTX.getTempo());
	}

	@Test
	void sameNamedInputsOfTwoChildrenStayApart() throws Exception {
		Graph g = new Graph("two");
		DelayLine a = new DelayLine("A");
		DelayLine b = new DelayLine("B");
		g.addComponent(a);
		g.addComponent(b);
		// Both children have an input named In, so the later one gets the name B.In, prefixed by
		// its assigned name.
		assertEquals(Arrays.asList("In", "B.In"), portNames(g.getDefinedGraphInputs()));
		g.getPort("B.In").setValue(0.5f);
		assertEquals(0.5f, b.getInputPort("In").getValue());
		assertEquals(0f, a.getInputPort("In").getValue());
		assertEquals(Arrays.asList("In", "B.In"), modelNames(g.getComponentModel().getInputs()));
		// The exported exec script refers to the graph port B.In as b_in.
		assertTrue(g.getComponentModel().getExec().getRaw().contains("$b_in"));
	}

	@Test
	void savedGraphLoadsBackAndRunsTheSame() throws Exception {
		Graph g = oscillator();
		g.getComponent("P").setAttribute("visualcues", "120 80");
		((GraphControlPort) g.getPort("Freq")).setOverrideMaximumValue(1000f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlGraphCodec.save(g, out);

		Graph h = XmlGraphCodec.load(new ByteArrayInputStream(out.toByteArray()));
		// Loading keeps the order of addition, not the execution order.
		assertEquals(Arrays.asList("D", "W", "P"), names(h.getComponents()));
		assertEquals("Waveformer", h.getComponent("W").getTypeName());
		assertEquals("120 80", h.getComponent("P").getAttribute("visualcues"));
		assertEquals(441f, h.getPort("Freq").getValue());
		assertEquals(1000f, ((ControlPort) h.getPort("Freq")).getMaximumValue());
		// The sources are the loaded components' own ports, so the wires were rebuilt between the
		// new objects.
		assertSame(h.getComponent("P").getOutputPort("Phase"), h.getSource(h.getComponent("W").getInputPort("Phase")));
		assertSame(h.getComponent("W").getOutputPort("Outp"), h.getSource(h.getComponent("D").getInputPort("In")));

		g.init(CTX);
		h.init(CTX);
		// Both graphs start from init and are compared as text over 5000 samples, so any
		// difference in state or wiring shows.
		assertEquals(Arrays.toString(run(g, 5000)), Arrays.toString(run(h, 5000)));

		// a file whose root has no format attribute loads too
		String noFormat = out.toString(StandardCharsets.UTF_8).replaceFirst(" format=\"[^\"]*\"", "");
		Graph old = XmlGraphCodec.load(new ByteArrayInputStream(noFormat.getBytes(StandardCharsets.UTF_8)));
		assertEquals(3, old.getComponents().size());
	}

	@Test
	void presetRestoresTheControls(@TempDir File presets) throws Exception {
		Graph g = oscillator();
		PresetManager.addPreset("bright", presets, g);
		g.getPort("Freq").setValue(1000);
		g.getPort("Wave").setValue(3);

		Preset p = PresetManager.getPreset("bright", presets, g);
		p.apply(g);
		assertEquals(441f, g.getPort("Freq").getValue());
		// 1 is the Wave value captured when the preset was added, since oscillator never sets
		// Wave.
		assertEquals(1f, g.getPort("Wave").getValue());

		g.getPort("Freq").setValue(1000);
		Preset copy = new Preset("copy", g, new File(presets, "copy"));
		// The copy reads the text the first preset writes and must restore the same Freq.
		copy.read(p.write());
		copy.apply(g);
		assertEquals(441f, g.getPort("Freq").getValue());
	}

	@Test
	void componentModelHoldsPortsControlsScriptsAndRoundTrips() throws Exception {
		ComponentModel m = new Phaseformer("P").getComponentModel();
		assertEquals("MOD in", m.getInputs().get(0).getName());
		assertEquals("Phase", m.getOutputs().get(0).getName());
		assertEquals(Arrays.asList("Freq", "Octave", "Detune", "Mod Beta"), modelNames(m.getControls()));
		assertEquals(17, m.getControl("Octave").getValues().length);
		assertNotNull(m.getExec().getRaw());

		m.setCategory("Oscillators");
		String xml = m.toXml();
		ComponentModel back = new ComponentModel();
		back.fromXml(new ByteArrayInputStream(xml.getBytes()));
		// fromXml leaves an empty resource list where the component had none
		assertEquals(xml, back.toXml().replaceFirst("\\s*<resources/>", ""));
	}

	/**
	 * The helpers keep iteration order, so the assertions also check order.
	 */
	static List<String> names(Iterable<Component> cs) {
		List<String> l = new ArrayList<>();
		for (Component c : cs) l.add(c.getAssignedName());
		return l;
	}

	static List<String> portNames(Iterable<? extends Port> ps) {
		List<String> l = new ArrayList<>();
		for (Port p : ps) l.add(p.getName());
		return l;
	}

	static List<String> modelNames(List<? extends ComponentModel.Xput> xs) {
		List<String> l = new ArrayList<>();
		for (ComponentModel.Xput x : xs) l.add(x.getName());
		return l;
	}
}
