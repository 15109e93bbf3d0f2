/*
 * Tests the scripted components. Each class is found by reflection from a short name, so every
 * entry in NAMES needs a class called name plus ScriptedComponent in this package with a String
 * constructor. One test puts each component alone in a graph, drives its non-control inputs with a
 * lopsided sine, and checks that every output stays finite for 2000 samples. The other tests call
 * execute directly through step and compare logic, counting, mixing, limiting, glide, envelope,
 * FIR, band-pass and delay results with hand-worked values.
 */
package dsp.graph.components.scripted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import dsp.DspContext;
import dsp.cli.MockDspContext;
import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.graph.Port;

/**
 * The scripted components run in a graph: every one of them, then the kinds of rule they carry.
 */
public class ScriptedComponentsTest {

	static final String[] NAMES = { "ADConverter2", "ADConverter4", "Abs", "AllPass", "And", "BandPass", "BandStop",
			"BinaryEncoderSwitch2", "BinaryEncoderSwitch4", "BitDecay", "Chorus", "Clock", "Comparator", "Counter4",
			"Counter", "DecayingDelay", "DoubleSigmoid", "FIRFilter", "HighShelf", "Inverter", "Latch", "Limiter",
			"LowShelf", "Mixer", "Reverb", "Slope", "SoftChange", "Subtractor", "Switch", "TempoGet", "UnitFilter",
			"Visualiser", "VstiOutput", "Wavefolder", "Waveweaver", "Xor" };

	/**
	 * Each call gives a fresh context at 44100 Hz and 120 BPM, so tests share no state through it.
	 */
	static DspContext context() {
		MockDspContext ctx = new MockDspContext() {
			@Override
			public double getSampleRate() {
				return 44100;
			}
		};
		ctx.setTempo(120);
		return ctx;
	}

	/**
	 * The lower-cased name becomes the assigned name. A name with no matching class or constructor
	 * throws ClassNotFoundException or NoSuchMethodException.
	 */
	static Component make(String name) throws Exception {
		return (Component) Class.forName("dsp.graph.components.scripted." + name + "ScriptedComponent")
				.getConstructor(String.class).newInstance(name.toLowerCase());
	}

	static void set(Component c, String port, float v) {
		c.getPort(port).setValue(v);
	}

	static float get(Component c, String port) {
		return c.getPort(port).getValue();
	}

	/**
	 * Runs one sample with the given inputs and returns the named output.
	 */
	static float step(Component c, String out, Object... inputs) {
		// Takes pairs of port name and number, and each number is narrowed to float; an odd count
		// ends in ArrayIndexOutOfBoundsException at inputs[i + 1].
		for (int i = 0; i < inputs.length; i += 2) set(c, (String) inputs[i], ((Number) inputs[i + 1]).floatValue());
		// Runs the component without a graph, so no wiring or execution order applies.
		c.execute();
		return get(c, out);
	}

	@Test
	public void everyComponentRunsInAGraphWithFiniteOutputs() throws Exception {
		DspContext ctx = context();
		for (String name : NAMES) {
			Component c = make(name);
			Graph g = new Graph("g");
			g.addComponent(c);
			g.init(ctx);
			List<OutputPort> outs = new ArrayList<OutputPort>(c.getOutputs());
			for (int n = 0; n < 2000; n++) {
				float x = (float) Math.sin(n * 0.05);
				for (InputPort in : c.getInputs()) {
					// The positive half passes unchanged and the negative half is scaled by 0.8,
					// so sin = -0.5 gives -0.4; controls keep their defaults.
					if (!in.isControl()) in.setValue(x > 0 ? x : 0.8f * x);
				}
				g.execute();
				for (Port p : outs) {
					assertTrue(Float.isFinite(p.getValue()), name + " " + p.getName() + " at " + n + " = " + p.getValue());
				}
			}
			g.end(ctx);
		}
	}

	@Test
	public void logicAndCounting() throws Exception {
		DspContext ctx = context();
		Component and = make("And"), xor = make("Xor"), cmp = make("Comparator");
		assertEquals(1f, step(and, "out", "InA", 0.9, "InB", 0.6));
		assertEquals(0f, step(and, "out", "InA", 0.9, "InB", 0.2));
		assertEquals(1f, step(xor, "out", "InA", 0.9, "InB", 0.2));
		assertEquals(0f, step(xor, "out", "InA", 0.9, "InB", 0.7));
		assertEquals(1f, step(cmp, "Out", "In1", 0.3, "In2", 0.2));
		assertEquals(0f, step(cmp, "Out", "In1", 0.1, "In2", 0.2));

		// a counter counts rising clock edges
		Component counter = make("Counter");
		counter.init(ctx);
		// Three rising edges give 3, which is binary 11, so out0 and out1 both read 1.
		for (int i = 0; i < 3; i++) {
			step(counter, "out0", "clock", 1);
			step(counter, "out0", "clock", 0);
		}
		assertEquals(1f, get(counter, "out0"));
		assertEquals(1f, get(counter, "out1"));

		// a D latch takes d on the clock
		Component latch = make("Latch");
		latch.init(ctx);
		set(latch, "enable", 1);
		// d is set while the clock is low, then q takes 1 when the clock rises, and it holds 1
		// after the clock falls with d at 0.
		step(latch, "q", "d", 1, "clk", 0);
		assertEquals(1f, step(latch, "q", "d", 1, "clk", 1));
		assertEquals(1f, step(latch, "q", "d", 0, "clk", 0));

		// a clock toggles every divider samples
		Component clock = make("Clock");
		set(clock, "divider", 4);
		set(clock, "enable", 1);
		clock.init(ctx);
		int changes = 0;
		// With divider 4 the output toggles every 4 samples, so 40 more steps give about 10
		// changes; the tolerance of 1 covers where the first toggle falls.
		float prev = step(clock, "clk");
		for (int i = 0; i < 40; i++) {
			float v = step(clock, "clk");
			if (v != prev) changes++;
			prev = v;
		}
		assertEquals(10, changes, 1);
	}

	@Test
	public void mixingAndShaping() throws Exception {
		DspContext ctx = context();
		Component mixer = make("Mixer");
		mixer.init(ctx);
		set(mixer, "Vol1", 0.5f);
		set(mixer, "Vol2", 1f);
		set(mixer, "Vol3", 0f);
		set(mixer, "Vol4", 0f);
		// Vol3 and Vol4 at 0 mute In3 and In4, so Out = 0.5 × 0.4 + 1 × 0.2 = 0.4.
		assertEquals(0.5f * 0.4f + 0.2f, step(mixer, "Out", "In1", 0.4, "In2", 0.2, "In3", 1, "In4", 1), 1e-6);

		Component limiter = make("Limiter");
		limiter.init(ctx);
		set(limiter, "min", -0.5f);
		set(limiter, "max", 0.5f);
		set(limiter, "type", 0);
		// Type 0 clips to [min, max]: 2 becomes 0.5, -2 becomes -0.5, and 0.25 passes unchanged.
		assertEquals(0.5f, step(limiter, "out", "in", 2), 1e-6);
		assertEquals(-0.5f, step(limiter, "out", "in", -2), 1e-6);
		assertEquals(0.25f, step(limiter, "out", "in", 0.25), 1e-6);
		// soft mode maps into [min, max] too
		set(limiter, "min", 0);
		set(limiter, "max", 4);
		set(limiter, "type", 1);
		// 2 is the middle of [0, 4] and maps to itself.
		assertEquals(2f, step(limiter, "out", "in", 2), 1e-6);
		assertEquals(4f, step(limiter, "out", "in", 4), 1e-5);

		assertEquals(0.3f, step(make("Abs"), "out", "In", -0.3), 1e-6);
		assertEquals(-0.3f, step(make("Inverter"), "out", "in", 0.3), 1e-6);
	}

	@Test
	public void glideEnvelopeAndCoefficientsAtTheirEdges() throws Exception {
		DspContext ctx = context();
		// a large jump ends on the target and stays there
		Component soft = make("SoftChange");
		soft.init(ctx);
		set(soft, "Soft", 0.5f);
		step(soft, "Out", "In", 0);
		float out = 0;
		// Exact equality after 2000 samples means the glide must land exactly on the target, not
		// just near it.
		for (int n = 0; n < 2000; n++) out = step(soft, "Out", "In", 10000.3);
		assertEquals(10000.3f, out);

		// Attack and Decay at zero give no NaN
		Component weaver = make("Waveweaver");
		set(weaver, "Attack", 0);
		set(weaver, "Decay", 0);
		weaver.init(ctx);
		for (int n = 0; n < 100; n++) {
			step(weaver, "OutL", "Trigger", 1);
			assertTrue(Float.isFinite(get(weaver, "OutL")) && Float.isFinite(get(weaver, "OutR")), "at " + n);
		}

		// Octave shifts the pitch of a new voice
		Component shifted = make("Waveweaver");
		set(shifted, "Spread", 0);
		set(shifted, "Octave", 1);
		shifted.init(ctx);
		step(shifted, "OutL", "Freq", 440, "Trigger", 1);
		// Reads the first voice's ratio straight from the component's trigs field.
		assertEquals(1f, ((WaveweaverScriptedComponent) shifted).trigs[0].freqRatio);

		// coefficients missing from coefs count as zero
		Component fir = make("FIRFilter");
		fir.setAttribute("num-coefs", "3");
		fir.setAttribute("coefs", "0.5");
		fir.init(ctx);
		// The impulse response is therefore 0.5 followed by 0.
		assertEquals(0.5f, step(fir, "Out", "In", 1), 1e-6);
		assertEquals(0f, step(fir, "Out", "In", 0), 1e-6);
	}

	/**
	 * Amplitude of the steady output for a sine input of the given frequency.
	 */
	static float gain(Component filter, double freq) {
		float max = 0;
		// Half a second at 44100 Hz; only samples after 11025 count, once the filter has settled.
		for (int n = 0; n < 22050; n++) {
			float y = step(filter, "Out", "In", Math.sin(2 * Math.PI * freq * n / 44100));
			if (n > 11025) max = Math.max(max, Math.abs(y));
		}
		return max;
	}

	@Test
	public void bandPassPassesItsBand() throws Exception {
		DspContext ctx = context();
		Component bp = make("BandPass");
		bp.init(ctx);
		set(bp, "Freq", 1000);
		set(bp, "Q", 3);
		float inBand = gain(bp, 1000);
		// A new init before each frequency starts every measurement from fresh filter state, with
		// Freq and Q already set.
		bp.init(ctx);
		float below = gain(bp, 100);
		bp.init(ctx);
		float above = gain(bp, 10000);
		assertTrue(inBand > 4 * below && inBand > 4 * above, inBand + " " + below + " " + above);
	}

	@Test
	public void decayingDelayRepeatsItsInput() throws Exception {
		DspContext ctx = context();
		Component dd = make("DecayingDelay");
		dd.init(ctx);
		set(dd, "Delay", 100);
		set(dd, "Feed", 0.5f);
		set(dd, "Decay", 0);
		set(dd, "Split", 0);
		set(dd, "Dry", 0);
		set(dd, "Wet", 1);
		// An impulse on both inputs, then silence: the 100th silent sample must read 0.25, and the
		// next one 0.
		step(dd, "OutL", "InL", 1, "InR", 1);
		float echo = 0;
		for (int n = 1; n <= 100; n++) echo = step(dd, "OutL", "InL", 0, "InR", 0);
		assertEquals(0.25f, echo, 1e-6);
		assertEquals(0f, step(dd, "OutL", "InL", 0, "InR", 0), 1e-6);
	}
}
