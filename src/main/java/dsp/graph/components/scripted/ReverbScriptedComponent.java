/*
 * Runs a fixed stereo reverb network one sample per execute call, and also emits the same network
 * as script text. init must run before execute. It allocates fourteen one-second circular delay
 * buffers from the context's sample rate and sets every fixed gain, delay and modulation constant.
 * Each input is squashed by tanh and fed to four modulated feedback combs. Their sum passes three
 * modulated all-pass stages and a four-stage resonant filter, and the result is mixed with a dry
 * copy. The rvb_junc fields keep block outputs between calls, end frees the buffers, and
 * addScripts gives a ComponentModel a text copy of each step.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

/**
 * Holds every block of the reverb as inline code instead of separate objects. Each block keeps its
 * running state in v_-prefixed fields and its constants in ctrl_-prefixed fields set by init, and
 * hands its result to other blocks through an rvb_junc field. execute and the exec text built in
 * addScripts describe the same steps, so a change to one has to be made in the other to keep the
 * two alike.
 */
public class ReverbScriptedComponent extends ScriptedComponentBase {

	/**
	 * Sets up only the port interface. No audio state exists until init runs, and the delay
	 * buffers stay null until then, so execute must not be called on a freshly built instance.
	 */
	public ReverbScriptedComponent(String name) {
		super("Reverb", name);
		// Defining Ports ---------------------------
		inl = defineInputPort("InL");
		inl.setDescription("Input signal");
		inl.setDataType( null );
		inr = defineInputPort("InR");
		inr.setDescription("Input signal");
		inr.setDataType( null );
		outl = defineOutputPort("OutL");
		outl.setDescription("Adder output A+B");
		outl.setDataType( null );
		outr = defineOutputPort("OutR");
		outr.setDescription("Adder output A+B");
		outr.setDataType( null );
		// Dry scales both unprocessed channels. execute copies its value into rvb_junc_22 and
		// multiplies each limited input by it, so 0 removes the direct signal and 1 passes it at
		// full level.
		dry = defineControlPort("Dry");
		dry.setDescription("");
		dry.setMinimumValue(0.0f);
		dry.setMaximumValue(1.0f);
		dry.setDefaultValue(0.5f);
		dry.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		dry.setDisplayMode(ControlPort.DisplayMode.POT);
		if(ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
			dry.setSteps(0);
			dry.setStateNames( makeArrayList() );
		}
		dry.setValue(0.5f);
		// Wet scales the reverb tail on both channels. Its copy in rvb_junc_23 multiplies the
		// output of all-pass 25 on the left path and of ap3 on the right path before each enters
		// its resonant filter.
		wet = defineControlPort("Wet");
		wet.setDescription("");
		wet.setMinimumValue(0.0f);
		wet.setMaximumValue(1.0f);
		wet.setDefaultValue(0.5f);
		wet.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		wet.setDisplayMode(ControlPort.DisplayMode.POT);
		if(ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
			wet.setSteps(0);
			wet.setStateNames( makeArrayList() );
		}
		wet.setValue(0.5f);
		// Filter sets the cutoff of both resonant filters through frequency = 0.3 * filter. Its
		// range of 0.01 to 0.5 therefore maps to 0.003 to 0.15, and the default 0.2 gives 0.06.
		filter = defineControlPort("Filter");
		filter.setDescription("");
		filter.setMinimumValue(0.01f);
		filter.setMaximumValue(0.5f);
		filter.setDefaultValue(0.2f);
		filter.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		filter.setDisplayMode(ControlPort.DisplayMode.POT);
		if(ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
			filter.setSteps(0);
			filter.setStateNames( makeArrayList() );
		}
		filter.setValue(0.01f);
		// ----------------------------------------
		setBenchComponent(false);
		setCanChangeBenchState(true);
	}

	/**
	 * Copied from the context in init; every delay buffer length and time step below derives from
	 * it.
	 */
	float sampleRate;
	InputPort inl;
	InputPort inr;
	OutputPort outl;
	OutputPort outr;
	ControlPort dry;
	ControlPort wet;
	ControlPort filter;
	/**
	 * Junction values, each holding the latest output of one block. execute evaluates blocks in a
	 * fixed order, so a block that reads a junction written further down in the same call gets the
	 * previous call's value, which acts as a one-sample delay on that link. These values must
	 * persist between calls, which is why they are fields rather than locals.
	 */
	float rvb_junc_0;
	float rvb_junc_1;
	float rvb_junc_2;
	float rvb_junc_3;
	float rvb_junc_4;
	float rvb_junc_5;
	float rvb_junc_6;
	float rvb_junc_7;
	float rvb_junc_8;
	float rvb_junc_9;
	float rvb_junc_10;
	float rvb_junc_11;
	float rvb_junc_12;
	float rvb_junc_13;
	float rvb_junc_14;
	float rvb_junc_15;
	float rvb_junc_16;
	float rvb_junc_17;
	float rvb_junc_18;
	float rvb_junc_19;
	float rvb_junc_20;
	float rvb_junc_21;
	float rvb_junc_22;
	float rvb_junc_23;
	float rvb_junc_24;
	float rvb_junc_25;
	float rvb_junc_26;
	float rvb_junc_27;
	float rvb_junc_28;
	float rvb_junc_29;
	float rvb_junc_30;
	/**
	 * Input gain for the right-channel path; 1.0 leaves the tanh-limited InR unchanged.
	 */
	float ctrl_in_gain;
	/**
	 * State of comb cf1, repeated for cf2 to cf4 and for combs 20, 21, 23 and 26. buf is a
	 * circular line of bufLen samples written at pos, and t is elapsed time in seconds, advanced
	 * by dt each call. d is the base delay in samples, g the feedback gain, m the modulation depth
	 * as a percentage of d, and mf the modulation rate.
	 */
	float[] v_cf1_buf;
	int v_cf1_pos;
	int v_cf1_bufLen;
	double v_cf1_t;
	double v_cf1_dt;
	float ctrl_cf1_d;
	float ctrl_cf1_g;
	float ctrl_cf1_m;
	float ctrl_cf1_mf;
	float[] v_cf2_buf;
	int v_cf2_pos;
	int v_cf2_bufLen;
	double v_cf2_t;
	double v_cf2_dt;
	float ctrl_cf2_d;
	float ctrl_cf2_g;
	float ctrl_cf2_m;
	float ctrl_cf2_mf;
	float[] v_cf3_buf;
	int v_cf3_pos;
	int v_cf3_bufLen;
	double v_cf3_t;
	double v_cf3_dt;
	float ctrl_cf3_d;
	float ctrl_cf3_g;
	float ctrl_cf3_m;
	float ctrl_cf3_mf;
	float[] v_cf4_buf;
	int v_cf4_pos;
	int v_cf4_bufLen;
	double v_cf4_t;
	double v_cf4_dt;
	float ctrl_cf4_d;
	float ctrl_cf4_g;
	float ctrl_cf4_m;
	float ctrl_cf4_mf;
	/**
	 * Scales the sum of the four right-path combs by 0.7 before it enters all-pass ap1.
	 */
	float ctrl_combsum_gain;
	/**
	 * State of all-pass ap1, repeated for ap2, ap3, 18, 25 and 30. The layout matches the combs,
	 * except that t counts modulation cycles rather than seconds, so mf sets how many cycles of
	 * delay wobble pass per second.
	 */
	float[] v_ap1_buf;
	int v_ap1_pos;
	int v_ap1_bufLen;
	double v_ap1_t;
	double v_ap1_dt;
	float ctrl_ap1_d;
	float ctrl_ap1_g;
	float ctrl_ap1_m;
	float ctrl_ap1_mf;
	float[] v_ap2_buf;
	int v_ap2_pos;
	int v_ap2_bufLen;
	double v_ap2_t;
	double v_ap2_dt;
	float ctrl_ap2_d;
	float ctrl_ap2_g;
	float ctrl_ap2_m;
	float ctrl_ap2_mf;
	float[] v_ap3_buf;
	int v_ap3_pos;
	int v_ap3_bufLen;
	double v_ap3_t;
	double v_ap3_dt;
	float ctrl_ap3_d;
	float ctrl_ap3_g;
	float ctrl_ap3_m;
	float ctrl_ap3_mf;
	/**
	 * Input gain for the left-channel path, 1.0, applied to the tanh-limited InL before its four
	 * combs.
	 */
	float ctrl_17_gain;
	float[] v_18_buf;
	int v_18_pos;
	int v_18_bufLen;
	double v_18_t;
	double v_18_dt;
	float ctrl_18_d;
	float ctrl_18_g;
	float ctrl_18_m;
	float ctrl_18_mf;
	float[] v_20_buf;
	int v_20_pos;
	int v_20_bufLen;
	double v_20_t;
	double v_20_dt;
	float ctrl_20_d;
	float ctrl_20_g;
	float ctrl_20_m;
	float ctrl_20_mf;
	float[] v_21_buf;
	int v_21_pos;
	int v_21_bufLen;
	double v_21_t;
	double v_21_dt;
	float ctrl_21_d;
	float ctrl_21_g;
	float ctrl_21_m;
	float ctrl_21_mf;
	float[] v_23_buf;
	int v_23_pos;
	int v_23_bufLen;
	double v_23_t;
	double v_23_dt;
	float ctrl_23_d;
	float ctrl_23_g;
	float ctrl_23_m;
	float ctrl_23_mf;
	/**
	 * Scales the sum of the four left-path combs by 0.7 before all-pass 30.
	 */
	float ctrl_24_gain;
	float[] v_25_buf;
	int v_25_pos;
	int v_25_bufLen;
	double v_25_t;
	double v_25_dt;
	float ctrl_25_d;
	float ctrl_25_g;
	float ctrl_25_m;
	float ctrl_25_mf;
	float[] v_26_buf;
	int v_26_pos;
	int v_26_bufLen;
	double v_26_t;
	double v_26_dt;
	float ctrl_26_d;
	float ctrl_26_g;
	float ctrl_26_m;
	float ctrl_26_mf;
	float[] v_30_buf;
	int v_30_pos;
	int v_30_bufLen;
	double v_30_t;
	double v_30_dt;
	float ctrl_30_d;
	float ctrl_30_g;
	float ctrl_30_m;
	float ctrl_30_mf;
	/**
	 * State of resonant filter 41 on the right wet path; filter 42 mirrors it on the left. b0
	 * holds the previous input and b1 to b4 the four stage outputs carried between calls. t1 and
	 * t2 save old stage values during one update, and frequency, resonance, p, q and f are
	 * recomputed from the controls every call.
	 */
	float v_41_frequency;
	float v_41_resonance;
	float v_41_f;
	float v_41_p;
	float v_41_q;
	float v_41_b0, v_41_b1, v_41_b2, v_41_b3, v_41_b4;
	float v_41_t1, v_41_t2;
	/**
	 * Resonance constant for filter 41; execute scales it by 0.9, giving 0.198.
	 */
	float ctrl_41_res;
	float v_42_frequency;
	float v_42_resonance;
	float v_42_f;
	float v_42_p;
	float v_42_q;
	float v_42_b0, v_42_b1, v_42_b2, v_42_b3, v_42_b4;
	float v_42_t1, v_42_t2;
	float ctrl_42_res;

	/**
	 * Prepares all run state from the context and must precede execute. It keeps the context and
	 * lets the base class resolve resources, then allocates every delay buffer and sets every
	 * constant. Finally it zeroes all junctions, so the first execute call starts from silence on
	 * every delayed link. Port values are read at entry and written back at exit, so outputs and
	 * non-port controls keep the values they had.
	 */
	public void init(final DspContext ctx) {
		this.ctx = ctx;
		resolveResources(ctx);
		// Snapshot of port values; the output and control snapshots are written back at the end of
		// init.
		float inl_ = inl.getValue();
		float inr_ = inr.getValue();
		float dry_ = dry.getValue();
		float wet_ = wet.getValue();
		float filter_ = filter.getValue();
		float outl_ = outl.getValue();
		float outr_ = outr.getValue();
		// Everything sized below depends on this value. A sample rate below 1 gives bufLen 0, and
		// the integer modulo by bufLen in execute would then throw ArithmeticException.
		sampleRate = (float)ctx.getSampleRate();
		ctrl_in_gain  = (float)1.0 ;
		v_cf1_pos = 0;
		// One second of samples per line: at 48000 Hz each buffer holds 48000 floats, so the
		// largest comb delay, 8613 samples plus up to about 32 of modulation, fits without
		// wrapping. At rates below about 8645 Hz the longest read distances wrap modulo bufLen.
		v_cf1_bufLen = (int) sampleRate;
		v_cf1_buf = makeFloat( v_cf1_bufLen );
		v_cf1_t = 0;
		// Time step in seconds per call, for example 1/48000 ≈ 0.0000208; execute adds it to t
		// once per sample.
		v_cf1_dt = 1. / sampleRate;
		// cf1 delays 6912 samples with a modulation depth of 0.01 * 0.082 * 6912 ≈ 5.67 samples,
		// so its read distance swings between about 6906 and 6918 samples.
		ctrl_cf1_d  = (float)6912.0 ;
		ctrl_cf1_g  = (float)0.7 ;
		ctrl_cf1_m  = (float)0.082 ;
		ctrl_cf1_mf  = (float)0.86 ;
		v_cf2_pos = 0;
		v_cf2_bufLen = (int) sampleRate;
		v_cf2_buf = makeFloat( v_cf2_bufLen );
		v_cf2_t = 0;
		v_cf2_dt = 1. / sampleRate;
		ctrl_cf2_d  = (float)5981.0 ;
		ctrl_cf2_g  = (float)0.7 ;
		ctrl_cf2_m  = (float)0.046 ;
		ctrl_cf2_mf  = (float)0.34 ;
		v_cf3_pos = 0;
		v_cf3_bufLen = (int) sampleRate;
		v_cf3_buf = makeFloat( v_cf3_bufLen );
		v_cf3_t = 0;
		v_cf3_dt = 1. / sampleRate;
		ctrl_cf3_d  = (float)7756.0 ;
		ctrl_cf3_g  = (float)0.7 ;
		ctrl_cf3_m  = (float)0.094 ;
		ctrl_cf3_mf  = (float)0.58 ;
		v_cf4_pos = 0;
		v_cf4_bufLen = (int) sampleRate;
		v_cf4_buf = makeFloat( v_cf4_bufLen );
		v_cf4_t = 0;
		v_cf4_dt = 1. / sampleRate;
		// cf4 has the longest comb delay, 8613 samples, which sets the minimum buffer length that
		// the one-second sizing has to cover.
		ctrl_cf4_d  = (float)8613.0 ;
		ctrl_cf4_g  = (float)0.7 ;
		ctrl_cf4_m  = (float)0.021 ;
		ctrl_cf4_mf  = (float)0.59 ;
		ctrl_17_gain  = (float)1.0 ;
		v_20_pos = 0;
		v_20_bufLen = (int) sampleRate;
		v_20_buf = makeFloat( v_20_bufLen );
		v_20_t = 0;
		v_20_dt = 1. / sampleRate;
		// The left-path combs reuse the right path's delays of 6912, 5981, 7756 and 8613 samples,
		// but with their own depth and rate, so the two channels' tails differ.
		ctrl_20_d  = (float)6912.0 ;
		ctrl_20_g  = (float)0.7 ;
		ctrl_20_m  = (float)0.062 ;
		ctrl_20_mf  = (float)0.32 ;
		v_21_pos = 0;
		v_21_bufLen = (int) sampleRate;
		v_21_buf = makeFloat( v_21_bufLen );
		v_21_t = 0;
		v_21_dt = 1. / sampleRate;
		ctrl_21_d  = (float)5981.0 ;
		ctrl_21_g  = (float)0.7 ;
		ctrl_21_m  = (float)0.029 ;
		ctrl_21_mf  = (float)0.6 ;
		v_23_pos = 0;
		v_23_bufLen = (int) sampleRate;
		v_23_buf = makeFloat( v_23_bufLen );
		v_23_t = 0;
		v_23_dt = 1. / sampleRate;
		ctrl_23_d  = (float)7756.0 ;
		ctrl_23_g  = (float)0.7 ;
		ctrl_23_m  = (float)0.18 ;
		ctrl_23_mf  = (float)0.81 ;
		v_26_pos = 0;
		v_26_bufLen = (int) sampleRate;
		v_26_buf = makeFloat( v_26_bufLen );
		v_26_t = 0;
		v_26_dt = 1. / sampleRate;
		ctrl_26_d  = (float)8613.0 ;
		ctrl_26_g  = (float)0.7 ;
		// Deepest comb modulation: 0.01 * 0.369 * 8613 ≈ 31.8 samples either side of 8613.
		ctrl_26_m  = (float)0.369 ;
		ctrl_26_mf  = (float)0.7 ;
		// Filter stages start at rest, so the first filtered output comes only from the input.
		v_42_b4 = v_42_b3 = v_42_b2 = v_42_b1 = v_42_b0 = 0;
		// In execute, filter 42's resonance becomes 0.9 * 0.27 = 0.243.
		ctrl_42_res  = (float)0.27 ;
		v_41_b4 = v_41_b3 = v_41_b2 = v_41_b1 = v_41_b0 = 0;
		ctrl_41_res  = (float)0.22 ;
		v_30_pos = 0;
		v_30_bufLen = (int) sampleRate;
		v_30_buf = makeFloat( v_30_bufLen );
		v_30_t = 0;
		v_30_dt = 1. / sampleRate;
		// All-pass 30 opens the left wet chain with a 957-sample delay. The three left all-pass
		// delays, 957, 308 and 91, match ap1, ap2 and ap3 on the right.
		ctrl_30_d  = (float)957.0 ;
		ctrl_30_g  = (float)0.7 ;
		ctrl_30_m  = (float)0.184 ;
		ctrl_30_mf  = (float)0.55 ;
		v_25_pos = 0;
		v_25_bufLen = (int) sampleRate;
		v_25_buf = makeFloat( v_25_bufLen );
		v_25_t = 0;
		v_25_dt = 1. / sampleRate;
		ctrl_25_d  = (float)91.0 ;
		ctrl_25_g  = (float)0.7 ;
		// With depth 0, modVal in execute is always 0 for all-pass 25, so its delay stays fixed at
		// 91 samples while t still advances.
		ctrl_25_m  = (float)0.0 ;
		ctrl_25_mf  = (float)0.68 ;
		ctrl_24_gain  = (float)0.7 ;
		v_18_pos = 0;
		v_18_bufLen = (int) sampleRate;
		v_18_buf = makeFloat( v_18_bufLen );
		v_18_t = 0;
		v_18_dt = 1. / sampleRate;
		// All-pass 18 follows 30 on the left chain with 308 samples and a depth of 0.01 * 0.07 *
		// 308 ≈ 0.22 samples.
		ctrl_18_d  = (float)308.0 ;
		ctrl_18_g  = (float)0.7 ;
		ctrl_18_m  = (float)0.07 ;
		ctrl_18_mf  = (float)0.33 ;
		v_ap3_pos = 0;
		v_ap3_bufLen = (int) sampleRate;
		v_ap3_buf = makeFloat( v_ap3_bufLen );
		v_ap3_t = 0;
		v_ap3_dt = 1. / sampleRate;
		// ap3 is the last right-path all-pass, at 91 samples with a depth of 0.01 * 0.039 * 91 ≈
		// 0.035 samples. Because the int cast drops any fraction, the read distance flips between
		// 91 and 92 samples as the sine changes sign.
		ctrl_ap3_d  = (float)91.0 ;
		ctrl_ap3_g  = (float)0.7 ;
		ctrl_ap3_m  = (float)0.039 ;
		ctrl_ap3_mf  = (float)0.78 ;
		v_ap2_pos = 0;
		v_ap2_bufLen = (int) sampleRate;
		v_ap2_buf = makeFloat( v_ap2_bufLen );
		v_ap2_t = 0;
		v_ap2_dt = 1. / sampleRate;
		ctrl_ap2_d  = (float)308.0 ;
		ctrl_ap2_g  = (float)0.7 ;
		ctrl_ap2_m  = (float)0.109 ;
		ctrl_ap2_mf  = (float)0.7 ;
		v_ap1_pos = 0;
		v_ap1_bufLen = (int) sampleRate;
		v_ap1_buf = makeFloat( v_ap1_bufLen );
		v_ap1_t = 0;
		v_ap1_dt = 1. / sampleRate;
		// ap1 takes the scaled comb sum with 957 samples and a depth of 0.01 * 0.143 * 957 ≈ 1.37
		// samples.
		ctrl_ap1_d  = (float)957.0 ;
		ctrl_ap1_g  = (float)0.7 ;
		ctrl_ap1_m  = (float)0.143 ;
		ctrl_ap1_mf  = (float)0.81 ;
		ctrl_combsum_gain  = (float)0.7 ;
		// Zeroing matters for the links that read a value one call old. On the first execute they
		// feed 0 into ap1, the filters and the other lagged blocks instead of leftovers from an
		// earlier run.
		rvb_junc_0  = 0.f ;
		rvb_junc_1  = 0.f ;
		rvb_junc_2  = 0.f ;
		rvb_junc_3  = 0.f ;
		rvb_junc_4  = 0.f ;
		rvb_junc_5  = 0.f ;
		rvb_junc_6  = 0.f ;
		rvb_junc_7  = 0.f ;
		rvb_junc_8  = 0.f ;
		rvb_junc_9  = 0.f ;
		rvb_junc_10  = 0.f ;
		rvb_junc_11  = 0.f ;
		rvb_junc_12  = 0.f ;
		rvb_junc_13  = 0.f ;
		rvb_junc_14  = 0.f ;
		rvb_junc_15  = 0.f ;
		rvb_junc_16  = 0.f ;
		rvb_junc_17  = 0.f ;
		rvb_junc_18  = 0.f ;
		rvb_junc_19  = 0.f ;
		rvb_junc_20  = 0.f ;
		rvb_junc_21  = 0.f ;
		rvb_junc_22  = 0.f ;
		rvb_junc_23  = 0.f ;
		rvb_junc_24  = 0.f ;
		rvb_junc_25  = 0.f ;
		rvb_junc_26  = 0.f ;
		rvb_junc_27  = 0.f ;
		rvb_junc_28  = 0.f ;
		rvb_junc_29  = 0.f ;
		rvb_junc_30  = 0.f ;
		// Writes back the output values read on entry, so init does not change what OutL and OutR
		// hold.
		outl.setValue( outl_ );
		outr.setValue( outr_ );
		// A control in PORT display mode is left alone; any other control gets back the value read
		// on entry.
		if( dry.getDisplayMode() != ControlPort.DisplayMode.PORT )
			dry.setValue( dry_ );
		if( wet.getDisplayMode() != ControlPort.DisplayMode.PORT )
			wet.setValue( wet_ );
		if( filter.getDisplayMode() != ControlPort.DisplayMode.PORT )
			filter.setValue( filter_ );
	}

	/**
	 * Processes one sample: it reads every port once, runs all blocks in the fixed order below,
	 * then writes OutL and OutR. The order is part of the behaviour, because a block reading a
	 * junction assigned later in this method sees the previous call's value. On the right wet path
	 * six such links (combSum, ap1, ap2, ap3, wetMain, filter 41) add six samples beyond the delay
	 * lines. The left path adds four (all-pass 30, all-pass 25, Amp 27, filter 42). Reordering
	 * statements changes these lags.
	 */
	public void execute() {
		// InL and InR feed opposite outputs. Everything derived from InR, dry and wet alike, ends
		// in OutL, and everything from InL ends in OutR.
		float inl_ = inl.getValue();
		float inr_ = inr.getValue();
		float dry_ = dry.getValue();
		float wet_ = wet.getValue();
		float filter_ = filter.getValue();
		float outl_ = outl.getValue();
		float outr_ = outr.getValue();
		// Execution instructions ---------------------------
			// Sigmoid, 282
			float v_282_v = (float)( Math.tanh( inr_ ) );
			if( v_282_v > 1 ) v_282_v = 1;
			if( v_282_v < -1 ) v_282_v = -1;
			// rvb_junc_29 holds the tanh of InR, so the right path sees a soft-limited signal: 0.5
			// becomes about 0.462, and 3 becomes about 0.995.
			rvb_junc_29  = v_282_v;
			// Amp, in
			rvb_junc_0  = ctrl_in_gain * rvb_junc_29 ;
			// Comb filter, cf1
			float v_cf1_modVal = (float) ( 0.01 * ctrl_cf1_m * ctrl_cf1_d * (float) Math.sin(6.28 * ctrl_cf1_mf * v_cf1_t) );
			// Comb time is never wrapped. It grows by dt every call, reaching about 1.0 after one
			// second of samples, and the sine phase is computed from it directly.
			v_cf1_t += v_cf1_dt ;
			// Finds the read index d + modVal samples behind pos. Java's % keeps the sign of the
			// left operand, so adding 16 * bufLen keeps the dividend positive. On the first call
			// at 48000 Hz, t = 0 gives modVal 0, and (768000 + 0 - 6912) % 48000 = 41088, which is
			// 6912 behind index 0. The int cast drops fractions, so with modVal 5.67 the index
			// becomes 41082, a 6918-sample delay.
			int v_cf1_readpoint = ((int)( 16*v_cf1_bufLen + v_cf1_pos - (ctrl_cf1_d+v_cf1_modVal) )) % v_cf1_bufLen ;
			// The delayed sample is read before pos is overwritten, so each stored value is the
			// input plus 0.7 times the echo, and every echo recirculates at 0.7 of its previous
			// level.
			v_cf1_buf[ v_cf1_pos ] = rvb_junc_0  + ctrl_cf1_g  * v_cf1_buf[ v_cf1_readpoint ];
			// The comb output is the input plus the unscaled delayed sample. Ignoring modulation,
			// a unit impulse comes out as 1, then 1 after one delay, then 0.7, 0.49 and so on at
			// each further delay.
			rvb_junc_1  = rvb_junc_0  + v_cf1_buf[ v_cf1_readpoint ] ;
			// Advances the write index and wraps it at bufLen, so the buffer is reused circularly.
			v_cf1_pos = ( v_cf1_pos + 1 ) % v_cf1_bufLen ;
			// Comb filter, cf2
			float v_cf2_modVal = (float) ( 0.01 * ctrl_cf2_m * ctrl_cf2_d * (float) Math.sin(6.28 * ctrl_cf2_mf * v_cf2_t) );
			v_cf2_t += v_cf2_dt ;
			int v_cf2_readpoint = ((int)( 16*v_cf2_bufLen + v_cf2_pos - (ctrl_cf2_d+v_cf2_modVal) )) % v_cf2_bufLen ;
			// cf2 to cf4 repeat cf1 on their own fields. Each reads the same rvb_junc_0, so the
			// four combs run in parallel on one input.
			v_cf2_buf[ v_cf2_pos ] = rvb_junc_0  + ctrl_cf2_g  * v_cf2_buf[ v_cf2_readpoint ];
			rvb_junc_2  = rvb_junc_0  + v_cf2_buf[ v_cf2_readpoint ] ;
			v_cf2_pos = ( v_cf2_pos + 1 ) % v_cf2_bufLen ;
			// Comb filter, cf3
			float v_cf3_modVal = (float) ( 0.01 * ctrl_cf3_m * ctrl_cf3_d * (float) Math.sin(6.28 * ctrl_cf3_mf * v_cf3_t) );
			v_cf3_t += v_cf3_dt ;
			int v_cf3_readpoint = ((int)( 16*v_cf3_bufLen + v_cf3_pos - (ctrl_cf3_d+v_cf3_modVal) )) % v_cf3_bufLen ;
			v_cf3_buf[ v_cf3_pos ] = rvb_junc_0  + ctrl_cf3_g  * v_cf3_buf[ v_cf3_readpoint ];
			rvb_junc_3  = rvb_junc_0  + v_cf3_buf[ v_cf3_readpoint ] ;
			v_cf3_pos = ( v_cf3_pos + 1 ) % v_cf3_bufLen ;
			// Comb filter, cf4
			float v_cf4_modVal = (float) ( 0.01 * ctrl_cf4_m * ctrl_cf4_d * (float) Math.sin(6.28 * ctrl_cf4_mf * v_cf4_t) );
			v_cf4_t += v_cf4_dt ;
			int v_cf4_readpoint = ((int)( 16*v_cf4_bufLen + v_cf4_pos - (ctrl_cf4_d+v_cf4_modVal) )) % v_cf4_bufLen ;
			v_cf4_buf[ v_cf4_pos ] = rvb_junc_0  + ctrl_cf4_g  * v_cf4_buf[ v_cf4_readpoint ];
			rvb_junc_4  = rvb_junc_0  + v_cf4_buf[ v_cf4_readpoint ] ;
			v_cf4_pos = ( v_cf4_pos + 1 ) % v_cf4_bufLen ;
			// Passthrough, 38
			rvb_junc_22  = dry_;
			// Amp, dryAmoL
			rvb_junc_21  = rvb_junc_22  * rvb_junc_0 ;
			// Sigmoid, 283
			float v_283_v = (float)( Math.tanh( inl_ ) );
			if( v_283_v > 1 ) v_283_v = 1;
			if( v_283_v < -1 ) v_283_v = -1;
			// rvb_junc_30 carries the tanh-limited InL, the source of the whole left path and of
			// its dry signal.
			rvb_junc_30  = v_283_v;
			// Amp, 17
			rvb_junc_10  = ctrl_17_gain * rvb_junc_30 ;
			// Comb filter, 20
			float v_20_modVal = (float) ( 0.01 * ctrl_20_m * ctrl_20_d * (float) Math.sin(6.28 * ctrl_20_mf * v_20_t) );
			v_20_t += v_20_dt ;
			// Comb 20 uses the same index formula as cf1, with a depth of 0.01 * 0.062 * 6912 ≈
			// 4.29 samples.
			int v_20_readpoint = ((int)( 16*v_20_bufLen + v_20_pos - (ctrl_20_d+v_20_modVal) )) % v_20_bufLen ;
			v_20_buf[ v_20_pos ] = rvb_junc_10  + ctrl_20_g  * v_20_buf[ v_20_readpoint ];
			// The outputs of combs 20, 21, 23 and 26 land in junctions 17, 14, 18 and 16. Adder4
			// 29 sums these later in this same call, so the comb stage itself adds no extra lag.
			rvb_junc_17  = rvb_junc_10  + v_20_buf[ v_20_readpoint ] ;
			v_20_pos = ( v_20_pos + 1 ) % v_20_bufLen ;
			// Comb filter, 21
			float v_21_modVal = (float) ( 0.01 * ctrl_21_m * ctrl_21_d * (float) Math.sin(6.28 * ctrl_21_mf * v_21_t) );
			v_21_t += v_21_dt ;
			int v_21_readpoint = ((int)( 16*v_21_bufLen + v_21_pos - (ctrl_21_d+v_21_modVal) )) % v_21_bufLen ;
			v_21_buf[ v_21_pos ] = rvb_junc_10  + ctrl_21_g  * v_21_buf[ v_21_readpoint ];
			rvb_junc_14  = rvb_junc_10  + v_21_buf[ v_21_readpoint ] ;
			v_21_pos = ( v_21_pos + 1 ) % v_21_bufLen ;
			// Comb filter, 23
			float v_23_modVal = (float) ( 0.01 * ctrl_23_m * ctrl_23_d * (float) Math.sin(6.28 * ctrl_23_mf * v_23_t) );
			v_23_t += v_23_dt ;
			int v_23_readpoint = ((int)( 16*v_23_bufLen + v_23_pos - (ctrl_23_d+v_23_modVal) )) % v_23_bufLen ;
			v_23_buf[ v_23_pos ] = rvb_junc_10  + ctrl_23_g  * v_23_buf[ v_23_readpoint ];
			rvb_junc_18  = rvb_junc_10  + v_23_buf[ v_23_readpoint ] ;
			v_23_pos = ( v_23_pos + 1 ) % v_23_bufLen ;
			// Comb filter, 26
			float v_26_modVal = (float) ( 0.01 * ctrl_26_m * ctrl_26_d * (float) Math.sin(6.28 * ctrl_26_mf * v_26_t) );
			v_26_t += v_26_dt ;
			int v_26_readpoint = ((int)( 16*v_26_bufLen + v_26_pos - (ctrl_26_d+v_26_modVal) )) % v_26_bufLen ;
			v_26_buf[ v_26_pos ] = rvb_junc_10  + ctrl_26_g  * v_26_buf[ v_26_readpoint ];
			rvb_junc_16  = rvb_junc_10  + v_26_buf[ v_26_readpoint ] ;
			v_26_pos = ( v_26_pos + 1 ) % v_26_bufLen ;
			// Amp, dryAmpR
			rvb_junc_15  = rvb_junc_22  * rvb_junc_10 ;
			// Passthrough, 39
			rvb_junc_23  = wet_;
			// Passthrough, 40
			rvb_junc_24  = filter_;
			// Notch filter, 42
			 		v_42_frequency = 0.3f * rvb_junc_24 ;
					// Resonance is 0.9 * 0.27 = 0.243. Frequency comes from the Filter value read
					// in this call, so a moved control takes effect on the same sample it is read.
					v_42_resonance = 0.9f * ctrl_42_res ;
					// rvb_junc_26 is assigned by Amp 27 further down, so this input is the
					// previous call's wet-scaled output of all-pass 25.
					float v_42_in = rvb_junc_26 ;
					// this is needed only in case controls are changed
				    v_42_q = 1.0f - v_42_frequency;
				    v_42_p = v_42_frequency + 0.8f * v_42_frequency * v_42_q;
				    v_42_f = v_42_p + v_42_p - 1.0f;
				    // q is then reused for the feedback amount: 0.243 * (1 + 0.5 * 0.94 * (0.06 +
				    // 5.6 * 0.8836)) ≈ 0.815 for Filter 0.2. It must come after p and f, because
				    // it overwrites the 1 - frequency value they need.
				    v_42_q = v_42_resonance * (1.0f + 0.5f * v_42_q * (1.0f - v_42_q + 5.6f * v_42_q * v_42_q));
				    // this is actual processing
				    v_42_in -= v_42_q * v_42_b4;                          //feedback
				    // Each stage combines the new output of the stage before it with that stage's
				    // old value, then subtracts its own old output times f. t1 and t2 hold the old
				    // values of b1, b2 and b3 just before each is overwritten. The first stage
				    // pairs the new input with b0, the input from the previous call.
				    v_42_t1 = v_42_b1;  v_42_b1 = (v_42_in + v_42_b0) * v_42_p - v_42_b1 * v_42_f;
				    v_42_t2 = v_42_b2;  v_42_b2 = (v_42_b1 + v_42_t1) * v_42_p - v_42_b2 * v_42_f;
				    v_42_t1 = v_42_b3;  v_42_b3 = (v_42_b2 + v_42_t2) * v_42_p - v_42_b3 * v_42_f;
				    // b4 has no following stage, so its old value needs no saving.
				    v_42_b4 = (v_42_b3 + v_42_t1) * v_42_p - v_42_b4 * v_42_f;
				    // Cubic soft clip, b4 - b4³/6, with 0.166667 ≈ 1/6. For example, 0.5 becomes
				    // about 0.479, and larger values are pulled in more strongly before b4 feeds
				    // back through q on the next call.
				    v_42_b4 = v_42_b4 - v_42_b4 * v_42_b4 * v_42_b4 * 0.166667f;    //clipping
				    // Stores this call's input, after the feedback subtraction, for the first
				    // stage's next update.
				    v_42_b0 = v_42_in;
				    // The output is three times the difference between the third and fourth stage
				    // outputs. It reaches OutR through Adder 19 in this same call.
				    rvb_junc_27  = 3 * ( v_42_b3 - v_42_b4 );
			// Notch filter, 41
			 		v_41_frequency = 0.3f * rvb_junc_24 ;
					v_41_resonance = 0.9f * ctrl_41_res ;
					// rvb_junc_25 is set by wetMain later in the method, so filter 41 works on the
					// previous call's wet-scaled ap3 output. It shares its frequency with filter
					// 42 but uses a resonance of 0.198.
					float v_41_in = rvb_junc_25 ;
					// this is needed only in case controls are changed
				    v_41_q = 1.0f - v_41_frequency;
				    v_41_p = v_41_frequency + 0.8f * v_41_frequency * v_41_q;
				    v_41_f = v_41_p + v_41_p - 1.0f;
				    v_41_q = v_41_resonance * (1.0f + 0.5f * v_41_q * (1.0f - v_41_q + 5.6f * v_41_q * v_41_q));
				    // this is actual processing
				    v_41_in -= v_41_q * v_41_b4;                          //feedback
				    v_41_t1 = v_41_b1;  v_41_b1 = (v_41_in + v_41_b0) * v_41_p - v_41_b1 * v_41_f;
				    v_41_t2 = v_41_b2;  v_41_b2 = (v_41_b1 + v_41_t1) * v_41_p - v_41_b2 * v_41_f;
				    v_41_t1 = v_41_b3;  v_41_b3 = (v_41_b2 + v_41_t2) * v_41_p - v_41_b3 * v_41_f;
				    v_41_b4 = (v_41_b3 + v_41_t1) * v_41_p - v_41_b4 * v_41_f;
				    v_41_b4 = v_41_b4 - v_41_b4 * v_41_b4 * v_41_b4 * 0.166667f;    //clipping
				    v_41_b0 = v_41_in;
				    // Filter 41's output feeds OutL right after, through outAdd, together with the
				    // dry InR signal in rvb_junc_21.
				    rvb_junc_28  = 3 * ( v_41_b3 - v_41_b4 );
			// Adder, outAdd
			outl_ = rvb_junc_21 + rvb_junc_28;
			// All-pass filter, 30
			 		double v_30_modVal = (float) ( 0.01 * ctrl_30_m * ctrl_30_d * (float) Math.sin(2 * Math.PI * v_30_t) );
					// Unlike the combs, the all-pass time counts cycles of mf and is pulled back by 1
					// once it passes one cycle, so after the next line t is at most 1.
					v_30_t += ctrl_30_mf * v_30_dt;
					if ( v_30_t > 1 ) v_30_t -= 1; 
					// Uses the same index idea as the combs, with 2 * bufLen as the offset, since
					// every all-pass delay plus modulation is far below one buffer. At 48000 Hz
					// and pos 0, a delay of 957 gives (96000 - 957) % 48000 = 47043.
					int v_30_readpoint = ((int)( 2*v_30_bufLen + v_30_pos - (ctrl_30_d + v_30_modVal) )) % v_30_bufLen ;
					int v_30_writepoint = v_30_pos ;
					// rvb_junc_20 is assigned by Amp 24 later in this call, so all-pass 30
					// receives the previous call's scaled left comb sum. Its output is the delayed
					// sample plus g times the input.
					float v_30_out = v_30_buf[ v_30_readpoint ] + ctrl_30_g * rvb_junc_20 ;
					// Stores the input minus g times the output. For a unit impulse into an empty
					// line, the output is 0.7 and the stored value is 1 - 0.7 * 0.7 = 0.51. One
					// delay later the output is 0.51, and -0.357 is stored for the next pass.
					v_30_buf[ v_30_writepoint ] = rvb_junc_20 - ctrl_30_g * v_30_out ;
					// rvb_junc_13 is read by all-pass 18 in this same call.
					rvb_junc_13  = v_30_out ;
					v_30_pos = ( v_30_pos + 1 ) % v_30_bufLen ;
			// Adder4, 29
			rvb_junc_11  = rvb_junc_17  + rvb_junc_14  + rvb_junc_18  + rvb_junc_16 ;
			// Amp, 27
			rvb_junc_26  = rvb_junc_23  * rvb_junc_19 ;
			// All-pass filter, 25
			 		double v_25_modVal = (float) ( 0.01 * ctrl_25_m * ctrl_25_d * (float) Math.sin(2 * Math.PI * v_25_t) );
					v_25_t += ctrl_25_mf * v_25_dt;
					if ( v_25_t > 1 ) v_25_t -= 1; 
					// With depth 0, all-pass 25 reads exactly 91 samples back: at pos 0 and 48000
					// Hz, (96000 - 91) % 48000 = 47909.
					int v_25_readpoint = ((int)( 2*v_25_bufLen + v_25_pos - (ctrl_25_d + v_25_modVal) )) % v_25_bufLen ;
					int v_25_writepoint = v_25_pos ;
					// rvb_junc_12 comes from all-pass 18 further down, so this is that stage's
					// output from the previous call.
					float v_25_out = v_25_buf[ v_25_readpoint ] + ctrl_25_g * rvb_junc_12 ;
					v_25_buf[ v_25_writepoint ] = rvb_junc_12 - ctrl_25_g * v_25_out ;
					rvb_junc_19  = v_25_out ;
					v_25_pos = ( v_25_pos + 1 ) % v_25_bufLen ;
			// Amp, 24
			rvb_junc_20  = ctrl_24_gain * rvb_junc_11 ;
			// Adder, 19
			outr_ = rvb_junc_27 + rvb_junc_15;
			// All-pass filter, 18
			 		double v_18_modVal = (float) ( 0.01 * ctrl_18_m * ctrl_18_d * (float) Math.sin(2 * Math.PI * v_18_t) );
					v_18_t += ctrl_18_mf * v_18_dt;
					if ( v_18_t > 1 ) v_18_t -= 1; 
					int v_18_readpoint = ((int)( 2*v_18_bufLen + v_18_pos - (ctrl_18_d + v_18_modVal) )) % v_18_bufLen ;
					int v_18_writepoint = v_18_pos ;
					// rvb_junc_13 was set by all-pass 30 earlier in this call, so this link adds
					// no lag.
					float v_18_out = v_18_buf[ v_18_readpoint ] + ctrl_18_g * rvb_junc_13 ;
					v_18_buf[ v_18_writepoint ] = rvb_junc_13 - ctrl_18_g * v_18_out ;
					// rvb_junc_12 is consumed by all-pass 25 on the next call.
					rvb_junc_12  = v_18_out ;
					v_18_pos = ( v_18_pos + 1 ) % v_18_bufLen ;
			// Amp, wetMain
			rvb_junc_25  = rvb_junc_23  * rvb_junc_8 ;
			// All-pass filter, ap3
			 		double v_ap3_modVal = (float) ( 0.01 * ctrl_ap3_m * ctrl_ap3_d * (float) Math.sin(2 * Math.PI * v_ap3_t) );
					v_ap3_t += ctrl_ap3_mf * v_ap3_dt;
					if ( v_ap3_t > 1 ) v_ap3_t -= 1; 
					int v_ap3_readpoint = ((int)( 2*v_ap3_bufLen + v_ap3_pos - (ctrl_ap3_d + v_ap3_modVal) )) % v_ap3_bufLen ;
					int v_ap3_writepoint = v_ap3_pos ;
					// ap3's input, rvb_junc_7, is assigned by ap2 below, so each of ap3, ap2 and
					// ap1 works on its predecessor's output from the previous call.
					float v_ap3_out = v_ap3_buf[ v_ap3_readpoint ] + ctrl_ap3_g * rvb_junc_7 ;
					v_ap3_buf[ v_ap3_writepoint ] = rvb_junc_7 - ctrl_ap3_g * v_ap3_out ;
					rvb_junc_8  = v_ap3_out ;
					v_ap3_pos = ( v_ap3_pos + 1 ) % v_ap3_bufLen ;
			// All-pass filter, ap2
			 		double v_ap2_modVal = (float) ( 0.01 * ctrl_ap2_m * ctrl_ap2_d * (float) Math.sin(2 * Math.PI * v_ap2_t) );
					v_ap2_t += ctrl_ap2_mf * v_ap2_dt;
					if ( v_ap2_t > 1 ) v_ap2_t -= 1; 
					int v_ap2_readpoint = ((int)( 2*v_ap2_bufLen + v_ap2_pos - (ctrl_ap2_d + v_ap2_modVal) )) % v_ap2_bufLen ;
					int v_ap2_writepoint = v_ap2_pos ;
					float v_ap2_out = v_ap2_buf[ v_ap2_readpoint ] + ctrl_ap2_g * rvb_junc_6 ;
					v_ap2_buf[ v_ap2_writepoint ] = rvb_junc_6 - ctrl_ap2_g * v_ap2_out ;
					rvb_junc_7  = v_ap2_out ;
					v_ap2_pos = ( v_ap2_pos + 1 ) % v_ap2_bufLen ;
			// All-pass filter, ap1
			 		double v_ap1_modVal = (float) ( 0.01 * ctrl_ap1_m * ctrl_ap1_d * (float) Math.sin(2 * Math.PI * v_ap1_t) );
					v_ap1_t += ctrl_ap1_mf * v_ap1_dt;
					if ( v_ap1_t > 1 ) v_ap1_t -= 1; 
					int v_ap1_readpoint = ((int)( 2*v_ap1_bufLen + v_ap1_pos - (ctrl_ap1_d + v_ap1_modVal) )) % v_ap1_bufLen ;
					int v_ap1_writepoint = v_ap1_pos ;
					// rvb_junc_5 comes from combSum below, which itself runs one call behind add1,
					// so ap1 sees the comb sum from two calls earlier.
					float v_ap1_out = v_ap1_buf[ v_ap1_readpoint ] + ctrl_ap1_g * rvb_junc_5 ;
					v_ap1_buf[ v_ap1_writepoint ] = rvb_junc_5 - ctrl_ap1_g * v_ap1_out ;
					rvb_junc_6  = v_ap1_out ;
					v_ap1_pos = ( v_ap1_pos + 1 ) % v_ap1_bufLen ;
			// Amp, combSum
			rvb_junc_5  = ctrl_combsum_gain * rvb_junc_9 ;
			// Adder4, add1
			rvb_junc_9  = rvb_junc_1  + rvb_junc_2  + rvb_junc_3  + rvb_junc_4 ;
		// ---------------------------------------
			outl.setValue( outl_ );
			// OutR is the left-path filter output in rvb_junc_27 plus Dry times the limited InL in
			// rvb_junc_15.
			outr.setValue( outr_ );
			// Controls follow the same write-back rule as in init: unchanged values are restored
			// unless the control is in PORT mode.
			if( dry.getDisplayMode() != ControlPort.DisplayMode.PORT )
				dry.setValue( dry_ );
			if( wet.getDisplayMode() != ControlPort.DisplayMode.PORT )
				wet.setValue( wet_ );
			if( filter.getDisplayMode() != ControlPort.DisplayMode.PORT )
				filter.setValue( filter_ );
	}

	public void draw() {
		// A graphicsContext that is not a gcontext makes this cast throw ClassCastException.
		int h = ((gcontext) graphicsContext).h;
		int w = ((gcontext) graphicsContext).w;
		float inl_ = inl.getValue();
		float inr_ = inr.getValue();
		float dry_ = dry.getValue();
		float wet_ = wet.getValue();
		float filter_ = filter.getValue();
		float outl_ = outl.getValue();
		float outr_ = outr.getValue();
	}

	/**
	 * Delegates to end(DspContext) with no context; the buffer release does not use one.
	 */
	public void end() {
		end( null );
	}
	/**
	 * Releases each of the fourteen buffers that init allocates, through the base class's
	 * makeFree; the context argument is not read.
	 */
	public void end( final DspContext ctx ) {
		makeFree(v_cf1_buf);
		makeFree(v_cf2_buf);
		makeFree(v_cf3_buf);
		makeFree(v_cf4_buf);
		makeFree(v_ap1_buf);
		makeFree(v_ap2_buf);
		makeFree(v_ap3_buf);
		makeFree(v_18_buf);
		makeFree(v_20_buf);
		makeFree(v_21_buf);
		makeFree(v_23_buf);
		makeFree(v_25_buf);
		makeFree(v_26_buf);
		makeFree(v_30_buf);
	}

	/**
	 * Builds the script form of the component as five texts. The data text declares the state,
	 * init mirrors init, exec mirrors execute statement for statement, draw is empty, and end
	 * frees the buffers. Names starting with $ stand for the component's variables. Calls starting
	 * with # match the Java helpers used in init and execute, such as #makeFloat and #math:tanh.
	 */
	protected void addScripts(final ComponentModel m) {
		// Each appended line declares one field used by the init and exec texts, in the same
		// groups as the Java fields.
		StringBuilder dataScript = new StringBuilder();
		// Auto component declarations 
		dataScript.append(" float $rvb_junc_0 ;\n");
		dataScript.append(" float $rvb_junc_1 ;\n");
		dataScript.append(" float $rvb_junc_2 ;\n");
		dataScript.append(" float $rvb_junc_3 ;\n");
		dataScript.append(" float $rvb_junc_4 ;\n");
		dataScript.append(" float $rvb_junc_5 ;\n");
		dataScript.append(" float $rvb_junc_6 ;\n");
		dataScript.append(" float $rvb_junc_7 ;\n");
		dataScript.append(" float $rvb_junc_8 ;\n");
		dataScript.append(" float $rvb_junc_9 ;\n");
		dataScript.append(" float $rvb_junc_10 ;\n");
		dataScript.append(" float $rvb_junc_11 ;\n");
		dataScript.append(" float $rvb_junc_12 ;\n");
		dataScript.append(" float $rvb_junc_13 ;\n");
		dataScript.append(" float $rvb_junc_14 ;\n");
		dataScript.append(" float $rvb_junc_15 ;\n");
		dataScript.append(" float $rvb_junc_16 ;\n");
		dataScript.append(" float $rvb_junc_17 ;\n");
		dataScript.append(" float $rvb_junc_18 ;\n");
		dataScript.append(" float $rvb_junc_19 ;\n");
		dataScript.append(" float $rvb_junc_20 ;\n");
		dataScript.append(" float $rvb_junc_21 ;\n");
		dataScript.append(" float $rvb_junc_22 ;\n");
		dataScript.append(" float $rvb_junc_23 ;\n");
		dataScript.append(" float $rvb_junc_24 ;\n");
		dataScript.append(" float $rvb_junc_25 ;\n");
		dataScript.append(" float $rvb_junc_26 ;\n");
		dataScript.append(" float $rvb_junc_27 ;\n");
		dataScript.append(" float $rvb_junc_28 ;\n");
		dataScript.append(" float $rvb_junc_29 ;\n");
		dataScript.append(" float $rvb_junc_30 ;\n");
		dataScript.append(" \n");
		dataScript.append(" float $ctrl_in_gain;\n");
		dataScript.append(" float [] $v_cf1_buf;\n");
		dataScript.append("int $v_cf1_pos;\n");
		dataScript.append("int $v_cf1_bufLen;\n");
		dataScript.append("double $v_cf1_t;\n");
		dataScript.append("double $v_cf1_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_cf1_d;\n");
		dataScript.append(" float $ctrl_cf1_g;\n");
		dataScript.append(" float $ctrl_cf1_m;\n");
		dataScript.append(" float $ctrl_cf1_mf;\n");
		dataScript.append(" float [] $v_cf2_buf;\n");
		dataScript.append("int $v_cf2_pos;\n");
		dataScript.append("int $v_cf2_bufLen;\n");
		dataScript.append("double $v_cf2_t;\n");
		dataScript.append("double $v_cf2_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_cf2_d;\n");
		dataScript.append(" float $ctrl_cf2_g;\n");
		dataScript.append(" float $ctrl_cf2_m;\n");
		dataScript.append(" float $ctrl_cf2_mf;\n");
		dataScript.append(" float [] $v_cf3_buf;\n");
		dataScript.append("int $v_cf3_pos;\n");
		dataScript.append("int $v_cf3_bufLen;\n");
		dataScript.append("double $v_cf3_t;\n");
		dataScript.append("double $v_cf3_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_cf3_d;\n");
		dataScript.append(" float $ctrl_cf3_g;\n");
		dataScript.append(" float $ctrl_cf3_m;\n");
		dataScript.append(" float $ctrl_cf3_mf;\n");
		dataScript.append(" float [] $v_cf4_buf;\n");
		dataScript.append("int $v_cf4_pos;\n");
		dataScript.append("int $v_cf4_bufLen;\n");
		dataScript.append("double $v_cf4_t;\n");
		dataScript.append("double $v_cf4_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_cf4_d;\n");
		dataScript.append(" float $ctrl_cf4_g;\n");
		dataScript.append(" float $ctrl_cf4_m;\n");
		dataScript.append(" float $ctrl_cf4_mf;\n");
		dataScript.append(" \n");
		dataScript.append(" \n");
		dataScript.append(" float $ctrl_combsum_gain;\n");
		dataScript.append(" float [] $v_ap1_buf;\n");
		dataScript.append("int $v_ap1_pos;\n");
		dataScript.append("int $v_ap1_bufLen;\n");
		dataScript.append("double $v_ap1_t;\n");
		dataScript.append("double $v_ap1_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_ap1_d;\n");
		dataScript.append(" float $ctrl_ap1_g;\n");
		dataScript.append(" float $ctrl_ap1_m;\n");
		dataScript.append(" float $ctrl_ap1_mf;\n");
		dataScript.append(" float [] $v_ap2_buf;\n");
		dataScript.append("int $v_ap2_pos;\n");
		dataScript.append("int $v_ap2_bufLen;\n");
		dataScript.append("double $v_ap2_t;\n");
		dataScript.append("double $v_ap2_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_ap2_d;\n");
		dataScript.append(" float $ctrl_ap2_g;\n");
		dataScript.append(" float $ctrl_ap2_m;\n");
		dataScript.append(" float $ctrl_ap2_mf;\n");
		dataScript.append(" float [] $v_ap3_buf;\n");
		dataScript.append("int $v_ap3_pos;\n");
		dataScript.append("int $v_ap3_bufLen;\n");
		dataScript.append("double $v_ap3_t;\n");
		dataScript.append("double $v_ap3_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_ap3_d;\n");
		dataScript.append(" float $ctrl_ap3_g;\n");
		dataScript.append(" float $ctrl_ap3_m;\n");
		dataScript.append(" float $ctrl_ap3_mf;\n");
		dataScript.append(" \n");
		dataScript.append(" \n");
		dataScript.append(" \n");
		dataScript.append(" float $ctrl_17_gain;\n");
		dataScript.append(" float [] $v_18_buf;\n");
		dataScript.append("int $v_18_pos;\n");
		dataScript.append("int $v_18_bufLen;\n");
		dataScript.append("double $v_18_t;\n");
		dataScript.append("double $v_18_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_18_d;\n");
		dataScript.append(" float $ctrl_18_g;\n");
		dataScript.append(" float $ctrl_18_m;\n");
		dataScript.append(" float $ctrl_18_mf;\n");
		dataScript.append(" \n");
		dataScript.append(" float [] $v_20_buf;\n");
		dataScript.append("int $v_20_pos;\n");
		dataScript.append("int $v_20_bufLen;\n");
		dataScript.append("double $v_20_t;\n");
		dataScript.append("double $v_20_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_20_d;\n");
		dataScript.append(" float $ctrl_20_g;\n");
		dataScript.append(" float $ctrl_20_m;\n");
		dataScript.append(" float $ctrl_20_mf;\n");
		dataScript.append(" float [] $v_21_buf;\n");
		dataScript.append("int $v_21_pos;\n");
		dataScript.append("int $v_21_bufLen;\n");
		dataScript.append("double $v_21_t;\n");
		dataScript.append("double $v_21_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_21_d;\n");
		dataScript.append(" float $ctrl_21_g;\n");
		dataScript.append(" float $ctrl_21_m;\n");
		dataScript.append(" float $ctrl_21_mf;\n");
		dataScript.append(" float [] $v_23_buf;\n");
		dataScript.append("int $v_23_pos;\n");
		dataScript.append("int $v_23_bufLen;\n");
		dataScript.append("double $v_23_t;\n");
		dataScript.append("double $v_23_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_23_d;\n");
		dataScript.append(" float $ctrl_23_g;\n");
		dataScript.append(" float $ctrl_23_m;\n");
		dataScript.append(" float $ctrl_23_mf;\n");
		dataScript.append(" \n");
		dataScript.append(" float $ctrl_24_gain;\n");
		dataScript.append(" float [] $v_25_buf;\n");
		dataScript.append("int $v_25_pos;\n");
		dataScript.append("int $v_25_bufLen;\n");
		dataScript.append("double $v_25_t;\n");
		dataScript.append("double $v_25_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_25_d;\n");
		dataScript.append(" float $ctrl_25_g;\n");
		dataScript.append(" float $ctrl_25_m;\n");
		dataScript.append(" float $ctrl_25_mf;\n");
		dataScript.append(" float [] $v_26_buf;\n");
		dataScript.append("int $v_26_pos;\n");
		dataScript.append("int $v_26_bufLen;\n");
		dataScript.append("double $v_26_t;\n");
		dataScript.append("double $v_26_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_26_d;\n");
		dataScript.append(" float $ctrl_26_g;\n");
		dataScript.append(" float $ctrl_26_m;\n");
		dataScript.append(" float $ctrl_26_mf;\n");
		dataScript.append(" \n");
		dataScript.append(" \n");
		dataScript.append(" \n");
		dataScript.append(" float [] $v_30_buf;\n");
		dataScript.append("int $v_30_pos;\n");
		dataScript.append("int $v_30_bufLen;\n");
		dataScript.append("double $v_30_t;\n");
		dataScript.append("double $v_30_dt;\n");
		dataScript.append("\n");
		dataScript.append(" float $ctrl_30_d;\n");
		dataScript.append(" float $ctrl_30_g;\n");
		dataScript.append(" float $ctrl_30_m;\n");
		dataScript.append(" float $ctrl_30_mf;\n");
		dataScript.append(" \n");
		dataScript.append(" \n");
		dataScript.append(" \n");
		dataScript.append(" \n");
		dataScript.append("     float $v_41_frequency;\n");
		dataScript.append("    float $v_41_resonance;\n");
		dataScript.append("    float $v_41_f;\n");
		dataScript.append("    float $v_41_p;\n");
		dataScript.append("    float $v_41_q;\n");
		dataScript.append("    float $v_41_b0, $v_41_b1, $v_41_b2, $v_41_b3, $v_41_b4;  //filter buffers (beware denormals!)\n");
		dataScript.append("    float $v_41_t1, $v_41_t2;              //temporary buffers\n");
		dataScript.append(";\n");
		dataScript.append(" float $ctrl_41_res;\n");
		dataScript.append("     float $v_42_frequency;\n");
		dataScript.append("    float $v_42_resonance;\n");
		dataScript.append("    float $v_42_f;\n");
		dataScript.append("    float $v_42_p;\n");
		dataScript.append("    float $v_42_q;\n");
		dataScript.append("    float $v_42_b0, $v_42_b1, $v_42_b2, $v_42_b3, $v_42_b4;  //filter buffers (beware denormals!)\n");
		dataScript.append("    float $v_42_t1, $v_42_t2;              //temporary buffers\n");
		dataScript.append(";\n");
		dataScript.append(" float $ctrl_42_res;\n");
		dataScript.append(" \n");
		dataScript.append(" \n");
		dataScript.append(" \n");

		// The init text repeats init's assignments in the same order, with #makeFloat for
		// allocation and $sampleRate for the rate, so its buffers are also one second long.
		StringBuilder initScript = new StringBuilder();
		// Component variables initialisations 
		// Auto component initialisations 
		initScript.append(" \n");
		initScript.append(" \n");
		initScript.append("\t$ctrl_in_gain = (float)1.0 ;\n");
		initScript.append(" $v_cf1_pos = 0;\n");
		initScript.append("$v_cf1_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_cf1_buf = #makeFloat( $v_cf1_bufLen );\n");
		initScript.append("$v_cf1_t = 0;\n");
		initScript.append("$v_cf1_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_cf1_d = (float)6912.0 ;\n");
		initScript.append("\t$ctrl_cf1_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_cf1_m = (float)0.082 ;\n");
		initScript.append("\t$ctrl_cf1_mf = (float)0.86 ;\n");
		initScript.append(" $v_cf2_pos = 0;\n");
		initScript.append("$v_cf2_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_cf2_buf = #makeFloat( $v_cf2_bufLen );\n");
		initScript.append("$v_cf2_t = 0;\n");
		initScript.append("$v_cf2_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_cf2_d = (float)5981.0 ;\n");
		initScript.append("\t$ctrl_cf2_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_cf2_m = (float)0.046 ;\n");
		initScript.append("\t$ctrl_cf2_mf = (float)0.34 ;\n");
		initScript.append(" $v_cf3_pos = 0;\n");
		initScript.append("$v_cf3_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_cf3_buf = #makeFloat( $v_cf3_bufLen );\n");
		initScript.append("$v_cf3_t = 0;\n");
		initScript.append("$v_cf3_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_cf3_d = (float)7756.0 ;\n");
		initScript.append("\t$ctrl_cf3_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_cf3_m = (float)0.094 ;\n");
		initScript.append("\t$ctrl_cf3_mf = (float)0.58 ;\n");
		initScript.append(" $v_cf4_pos = 0;\n");
		initScript.append("$v_cf4_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_cf4_buf = #makeFloat( $v_cf4_bufLen );\n");
		initScript.append("$v_cf4_t = 0;\n");
		initScript.append("$v_cf4_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_cf4_d = (float)8613.0 ;\n");
		initScript.append("\t$ctrl_cf4_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_cf4_m = (float)0.021 ;\n");
		initScript.append("\t$ctrl_cf4_mf = (float)0.59 ;\n");
		initScript.append(" \n");
		initScript.append(" \n");
		initScript.append(" \n");
		initScript.append(" \n");
		initScript.append("\t$ctrl_17_gain = (float)1.0 ;\n");
		initScript.append(" $v_20_pos = 0;\n");
		initScript.append("$v_20_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_20_buf = #makeFloat( $v_20_bufLen );\n");
		initScript.append("$v_20_t = 0;\n");
		initScript.append("$v_20_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_20_d = (float)6912.0 ;\n");
		initScript.append("\t$ctrl_20_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_20_m = (float)0.062 ;\n");
		initScript.append("\t$ctrl_20_mf = (float)0.32 ;\n");
		initScript.append(" $v_21_pos = 0;\n");
		initScript.append("$v_21_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_21_buf = #makeFloat( $v_21_bufLen );\n");
		initScript.append("$v_21_t = 0;\n");
		initScript.append("$v_21_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_21_d = (float)5981.0 ;\n");
		initScript.append("\t$ctrl_21_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_21_m = (float)0.029 ;\n");
		initScript.append("\t$ctrl_21_mf = (float)0.6 ;\n");
		initScript.append(" $v_23_pos = 0;\n");
		initScript.append("$v_23_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_23_buf = #makeFloat( $v_23_bufLen );\n");
		initScript.append("$v_23_t = 0;\n");
		initScript.append("$v_23_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_23_d = (float)7756.0 ;\n");
		initScript.append("\t$ctrl_23_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_23_m = (float)0.18 ;\n");
		initScript.append("\t$ctrl_23_mf = (float)0.81 ;\n");
		initScript.append(" $v_26_pos = 0;\n");
		initScript.append("$v_26_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_26_buf = #makeFloat( $v_26_bufLen );\n");
		initScript.append("$v_26_t = 0;\n");
		initScript.append("$v_26_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_26_d = (float)8613.0 ;\n");
		initScript.append("\t$ctrl_26_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_26_m = (float)0.369 ;\n");
		initScript.append("\t$ctrl_26_mf = (float)0.7 ;\n");
		initScript.append(" \n");
		initScript.append(" \n");
		initScript.append(" \n");
		initScript.append(" \n");
		// A chained assignment zeroes all five stages of filter 42, as init does.
		initScript.append(" \t\t\t$v_42_b0 = $v_42_b1 = $v_42_b2 = $v_42_b3 = $v_42_b4 = 0;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_42_res = (float)0.27 ;\n");
		initScript.append(" \t\t\t$v_41_b0 = $v_41_b1 = $v_41_b2 = $v_41_b3 = $v_41_b4 = 0;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_41_res = (float)0.22 ;\n");
		initScript.append(" \n");
		initScript.append(" $v_30_pos = 0;\n");
		initScript.append("$v_30_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_30_buf = #makeFloat( $v_30_bufLen );\n");
		initScript.append("$v_30_t = 0;\n");
		initScript.append("$v_30_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_30_d = (float)957.0 ;\n");
		initScript.append("\t$ctrl_30_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_30_m = (float)0.184 ;\n");
		initScript.append("\t$ctrl_30_mf = (float)0.55 ;\n");
		initScript.append(" \n");
		initScript.append(" \n");
		initScript.append(" $v_25_pos = 0;\n");
		initScript.append("$v_25_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_25_buf = #makeFloat( $v_25_bufLen );\n");
		initScript.append("$v_25_t = 0;\n");
		initScript.append("$v_25_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_25_d = (float)91.0 ;\n");
		initScript.append("\t$ctrl_25_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_25_m = (float)0.0 ;\n");
		initScript.append("\t$ctrl_25_mf = (float)0.68 ;\n");
		initScript.append(" \n");
		initScript.append("\t$ctrl_24_gain = (float)0.7 ;\n");
		initScript.append(" \n");
		initScript.append(" $v_18_pos = 0;\n");
		initScript.append("$v_18_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_18_buf = #makeFloat( $v_18_bufLen );\n");
		initScript.append("$v_18_t = 0;\n");
		initScript.append("$v_18_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_18_d = (float)308.0 ;\n");
		initScript.append("\t$ctrl_18_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_18_m = (float)0.07 ;\n");
		initScript.append("\t$ctrl_18_mf = (float)0.33 ;\n");
		initScript.append(" \n");
		initScript.append(" $v_ap3_pos = 0;\n");
		initScript.append("$v_ap3_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_ap3_buf = #makeFloat( $v_ap3_bufLen );\n");
		initScript.append("$v_ap3_t = 0;\n");
		initScript.append("$v_ap3_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_ap3_d = (float)91.0 ;\n");
		initScript.append("\t$ctrl_ap3_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_ap3_m = (float)0.039 ;\n");
		initScript.append("\t$ctrl_ap3_mf = (float)0.78 ;\n");
		initScript.append(" $v_ap2_pos = 0;\n");
		initScript.append("$v_ap2_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_ap2_buf = #makeFloat( $v_ap2_bufLen );\n");
		initScript.append("$v_ap2_t = 0;\n");
		initScript.append("$v_ap2_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_ap2_d = (float)308.0 ;\n");
		initScript.append("\t$ctrl_ap2_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_ap2_m = (float)0.109 ;\n");
		initScript.append("\t$ctrl_ap2_mf = (float)0.7 ;\n");
		initScript.append(" $v_ap1_pos = 0;\n");
		initScript.append("$v_ap1_bufLen = (int) $sampleRate;\n");
		initScript.append("$v_ap1_buf = #makeFloat( $v_ap1_bufLen );\n");
		initScript.append("$v_ap1_t = 0;\n");
		initScript.append("$v_ap1_dt = 1. / $sampleRate;\n");
		initScript.append("\n");
		initScript.append("\t$ctrl_ap1_d = (float)957.0 ;\n");
		initScript.append("\t$ctrl_ap1_g = (float)0.7 ;\n");
		initScript.append("\t$ctrl_ap1_m = (float)0.143 ;\n");
		initScript.append("\t$ctrl_ap1_mf = (float)0.81 ;\n");
		initScript.append(" \n");
		initScript.append("\t$ctrl_combsum_gain = (float)0.7 ;\n");
		initScript.append(" \n");
		// Junctions start at zero in the script run too, so its lagged links begin silent like the
		// Java ones.
		initScript.append("\t$rvb_junc_0 = 0.f ;\n");
		initScript.append("\t$rvb_junc_1 = 0.f ;\n");
		initScript.append("\t$rvb_junc_2 = 0.f ;\n");
		initScript.append("\t$rvb_junc_3 = 0.f ;\n");
		initScript.append("\t$rvb_junc_4 = 0.f ;\n");
		initScript.append("\t$rvb_junc_5 = 0.f ;\n");
		initScript.append("\t$rvb_junc_6 = 0.f ;\n");
		initScript.append("\t$rvb_junc_7 = 0.f ;\n");
		initScript.append("\t$rvb_junc_8 = 0.f ;\n");
		initScript.append("\t$rvb_junc_9 = 0.f ;\n");
		initScript.append("\t$rvb_junc_10 = 0.f ;\n");
		initScript.append("\t$rvb_junc_11 = 0.f ;\n");
		initScript.append("\t$rvb_junc_12 = 0.f ;\n");
		initScript.append("\t$rvb_junc_13 = 0.f ;\n");
		initScript.append("\t$rvb_junc_14 = 0.f ;\n");
		initScript.append("\t$rvb_junc_15 = 0.f ;\n");
		initScript.append("\t$rvb_junc_16 = 0.f ;\n");
		initScript.append("\t$rvb_junc_17 = 0.f ;\n");
		initScript.append("\t$rvb_junc_18 = 0.f ;\n");
		initScript.append("\t$rvb_junc_19 = 0.f ;\n");
		initScript.append("\t$rvb_junc_20 = 0.f ;\n");
		initScript.append("\t$rvb_junc_21 = 0.f ;\n");
		initScript.append("\t$rvb_junc_22 = 0.f ;\n");
		initScript.append("\t$rvb_junc_23 = 0.f ;\n");
		initScript.append("\t$rvb_junc_24 = 0.f ;\n");
		initScript.append("\t$rvb_junc_25 = 0.f ;\n");
		initScript.append("\t$rvb_junc_26 = 0.f ;\n");
		initScript.append("\t$rvb_junc_27 = 0.f ;\n");
		initScript.append("\t$rvb_junc_28 = 0.f ;\n");
		initScript.append("\t$rvb_junc_29 = 0.f ;\n");
		initScript.append("\t$rvb_junc_30 = 0.f ;\n");

		// The exec text keeps the statement order of execute. That order is what gives the script
		// the same one-sample lags between blocks that execute has.
		StringBuilder execScript = new StringBuilder();
		// Generating execution scripts  
		// Auto component execution instructions 
		execScript.append("\t// Sigmoid, 282\n");
		// $inr stands where execute uses inr_, the value read from the InR port at its start.
		execScript.append(" float $v_282_v = (float)( #math:tanh( $inr ) );\n");
		execScript.append("if( $v_282_v > 1 ) $v_282_v = 1;\n");
		execScript.append("if( $v_282_v < -1 ) $v_282_v = -1;\n");
		execScript.append("$rvb_junc_29 = $v_282_v;\n");
		execScript.append("\t// Amp, in\n");
		execScript.append(" $rvb_junc_0 = $ctrl_in_gain * $rvb_junc_29;\n");
		execScript.append("\t// Comb filter, cf1\n");
		execScript.append(" \t\tfloat $v_cf1_modVal = (float) ( 0.01 * $ctrl_cf1_m * $ctrl_cf1_d * #math:sin(6.28 * $ctrl_cf1_mf * $v_cf1_t) );\n");
		execScript.append("\t\t$v_cf1_t += $v_cf1_dt;\n");
		execScript.append("\t\tint $v_cf1_readpoint = ((int)( 16*$v_cf1_bufLen + $v_cf1_pos - ($ctrl_cf1_d+$v_cf1_modVal) )) % $v_cf1_bufLen;\n");
		execScript.append("\t\t$v_cf1_buf[ $v_cf1_pos ] = $rvb_junc_0 + $ctrl_cf1_g * $v_cf1_buf[ $v_cf1_readpoint ];\n");
		execScript.append("\t\t$rvb_junc_1 = $rvb_junc_0 + $v_cf1_buf[ $v_cf1_readpoint ] ;\n");
		execScript.append("\t\t$v_cf1_pos = ( $v_cf1_pos + 1 ) % $v_cf1_bufLen ;\n");
		execScript.append("\n");
		execScript.append("\t// Comb filter, cf2\n");
		execScript.append(" \t\tfloat $v_cf2_modVal = (float) ( 0.01 * $ctrl_cf2_m * $ctrl_cf2_d * #math:sin(6.28 * $ctrl_cf2_mf * $v_cf2_t) );\n");
		execScript.append("\t\t$v_cf2_t += $v_cf2_dt;\n");
		execScript.append("\t\tint $v_cf2_readpoint = ((int)( 16*$v_cf2_bufLen + $v_cf2_pos - ($ctrl_cf2_d+$v_cf2_modVal) )) % $v_cf2_bufLen;\n");
		execScript.append("\t\t$v_cf2_buf[ $v_cf2_pos ] = $rvb_junc_0 + $ctrl_cf2_g * $v_cf2_buf[ $v_cf2_readpoint ];\n");
		execScript.append("\t\t$rvb_junc_2 = $rvb_junc_0 + $v_cf2_buf[ $v_cf2_readpoint ] ;\n");
		execScript.append("\t\t$v_cf2_pos = ( $v_cf2_pos + 1 ) % $v_cf2_bufLen ;\n");
		execScript.append("\n");
		execScript.append("\t// Comb filter, cf3\n");
		execScript.append(" \t\tfloat $v_cf3_modVal = (float) ( 0.01 * $ctrl_cf3_m * $ctrl_cf3_d * #math:sin(6.28 * $ctrl_cf3_mf * $v_cf3_t) );\n");
		execScript.append("\t\t$v_cf3_t += $v_cf3_dt;\n");
		execScript.append("\t\tint $v_cf3_readpoint = ((int)( 16*$v_cf3_bufLen + $v_cf3_pos - ($ctrl_cf3_d+$v_cf3_modVal) )) % $v_cf3_bufLen;\n");
		execScript.append("\t\t$v_cf3_buf[ $v_cf3_pos ] = $rvb_junc_0 + $ctrl_cf3_g * $v_cf3_buf[ $v_cf3_readpoint ];\n");
		execScript.append("\t\t$rvb_junc_3 = $rvb_junc_0 + $v_cf3_buf[ $v_cf3_readpoint ] ;\n");
		execScript.append("\t\t$v_cf3_pos = ( $v_cf3_pos + 1 ) % $v_cf3_bufLen ;\n");
		execScript.append("\n");
		execScript.append("\t// Comb filter, cf4\n");
		execScript.append(" \t\tfloat $v_cf4_modVal = (float) ( 0.01 * $ctrl_cf4_m * $ctrl_cf4_d * #math:sin(6.28 * $ctrl_cf4_mf * $v_cf4_t) );\n");
		execScript.append("\t\t$v_cf4_t += $v_cf4_dt;\n");
		execScript.append("\t\tint $v_cf4_readpoint = ((int)( 16*$v_cf4_bufLen + $v_cf4_pos - ($ctrl_cf4_d+$v_cf4_modVal) )) % $v_cf4_bufLen;\n");
		execScript.append("\t\t$v_cf4_buf[ $v_cf4_pos ] = $rvb_junc_0 + $ctrl_cf4_g * $v_cf4_buf[ $v_cf4_readpoint ];\n");
		execScript.append("\t\t$rvb_junc_4 = $rvb_junc_0 + $v_cf4_buf[ $v_cf4_readpoint ] ;\n");
		execScript.append("\t\t$v_cf4_pos = ( $v_cf4_pos + 1 ) % $v_cf4_bufLen ;\n");
		execScript.append("\n");
		execScript.append("\t// Passthrough, 38\n");
		// $dry, $wet and $filter stand where execute uses the control values read at its start.
		execScript.append(" $rvb_junc_22 = $dry;\n");
		execScript.append("\t// Amp, dryAmoL\n");
		execScript.append(" $rvb_junc_21 = $rvb_junc_22 * $rvb_junc_0;\n");
		execScript.append("\t// Sigmoid, 283\n");
		execScript.append(" float $v_283_v = (float)( #math:tanh( $inl ) );\n");
		execScript.append("if( $v_283_v > 1 ) $v_283_v = 1;\n");
		execScript.append("if( $v_283_v < -1 ) $v_283_v = -1;\n");
		execScript.append("$rvb_junc_30 = $v_283_v;\n");
		execScript.append("\t// Amp, 17\n");
		execScript.append(" $rvb_junc_10 = $ctrl_17_gain * $rvb_junc_30;\n");
		execScript.append("\t// Comb filter, 20\n");
		execScript.append(" \t\tfloat $v_20_modVal = (float) ( 0.01 * $ctrl_20_m * $ctrl_20_d * #math:sin(6.28 * $ctrl_20_mf * $v_20_t) );\n");
		execScript.append("\t\t$v_20_t += $v_20_dt;\n");
		execScript.append("\t\tint $v_20_readpoint = ((int)( 16*$v_20_bufLen + $v_20_pos - ($ctrl_20_d+$v_20_modVal) )) % $v_20_bufLen;\n");
		execScript.append("\t\t$v_20_buf[ $v_20_pos ] = $rvb_junc_10 + $ctrl_20_g * $v_20_buf[ $v_20_readpoint ];\n");
		execScript.append("\t\t$rvb_junc_17 = $rvb_junc_10 + $v_20_buf[ $v_20_readpoint ] ;\n");
		execScript.append("\t\t$v_20_pos = ( $v_20_pos + 1 ) % $v_20_bufLen ;\n");
		execScript.append("\n");
		execScript.append("\t// Comb filter, 21\n");
		execScript.append(" \t\tfloat $v_21_modVal = (float) ( 0.01 * $ctrl_21_m * $ctrl_21_d * #math:sin(6.28 * $ctrl_21_mf * $v_21_t) );\n");
		execScript.append("\t\t$v_21_t += $v_21_dt;\n");
		execScript.append("\t\tint $v_21_readpoint = ((int)( 16*$v_21_bufLen + $v_21_pos - ($ctrl_21_d+$v_21_modVal) )) % $v_21_bufLen;\n");
		execScript.append("\t\t$v_21_buf[ $v_21_pos ] = $rvb_junc_10 + $ctrl_21_g * $v_21_buf[ $v_21_readpoint ];\n");
		execScript.append("\t\t$rvb_junc_14 = $rvb_junc_10 + $v_21_buf[ $v_21_readpoint ] ;\n");
		execScript.append("\t\t$v_21_pos = ( $v_21_pos + 1 ) % $v_21_bufLen ;\n");
		execScript.append("\n");
		execScript.append("\t// Comb filter, 23\n");
		execScript.append(" \t\tfloat $v_23_modVal = (float) ( 0.01 * $ctrl_23_m * $ctrl_23_d * #math:sin(6.28 * $ctrl_23_mf * $v_23_t) );\n");
		execScript.append("\t\t$v_23_t += $v_23_dt;\n");
		execScript.append("\t\tint $v_23_readpoint = ((int)( 16*$v_23_bufLen + $v_23_pos - ($ctrl_23_d+$v_23_modVal) )) % $v_23_bufLen;\n");
		execScript.append("\t\t$v_23_buf[ $v_23_pos ] = $rvb_junc_10 + $ctrl_23_g * $v_23_buf[ $v_23_readpoint ];\n");
		execScript.append("\t\t$rvb_junc_18 = $rvb_junc_10 + $v_23_buf[ $v_23_readpoint ] ;\n");
		execScript.append("\t\t$v_23_pos = ( $v_23_pos + 1 ) % $v_23_bufLen ;\n");
		execScript.append("\n");
		execScript.append("\t// Comb filter, 26\n");
		execScript.append(" \t\tfloat $v_26_modVal = (float) ( 0.01 * $ctrl_26_m * $ctrl_26_d * #math:sin(6.28 * $ctrl_26_mf * $v_26_t) );\n");
		execScript.append("\t\t$v_26_t += $v_26_dt;\n");
		execScript.append("\t\tint $v_26_readpoint = ((int)( 16*$v_26_bufLen + $v_26_pos - ($ctrl_26_d+$v_26_modVal) )) % $v_26_bufLen;\n");
		execScript.append("\t\t$v_26_buf[ $v_26_pos ] = $rvb_junc_10 + $ctrl_26_g * $v_26_buf[ $v_26_readpoint ];\n");
		execScript.append("\t\t$rvb_junc_16 = $rvb_junc_10 + $v_26_buf[ $v_26_readpoint ] ;\n");
		execScript.append("\t\t$v_26_pos = ( $v_26_pos + 1 ) % $v_26_bufLen ;\n");
		execScript.append("\n");
		execScript.append("\t// Amp, dryAmpR\n");
		execScript.append(" $rvb_junc_15 = $rvb_junc_22 * $rvb_junc_10;\n");
		execScript.append("\t// Passthrough, 39\n");
		execScript.append(" $rvb_junc_23 = $wet;\n");
		execScript.append("\t// Passthrough, 40\n");
		execScript.append(" $rvb_junc_24 = $filter;\n");
		// Notepad 281 contributes only a comment and a blank line to the text.
		execScript.append("\t// Notepad, 281\n");
		execScript.append(" \n");
		execScript.append("\t// Notch filter, 42\n");
		execScript.append(" \t\t$v_42_frequency = 0.3f * $rvb_junc_24;\n");
		execScript.append("\t\t$v_42_resonance = 0.9f * $ctrl_42_res;\n");
		execScript.append("\t\tfloat $v_42_in = $rvb_junc_26;\n");
		execScript.append("\t\t// this is needed only in case controls are changed\n");
		execScript.append("\t    $v_42_q = 1.0f - $v_42_frequency;\n");
		execScript.append("\t    $v_42_p = $v_42_frequency + 0.8f * $v_42_frequency * $v_42_q;\n");
		execScript.append("\t    $v_42_f = $v_42_p + $v_42_p - 1.0f;\n");
		execScript.append("\t    $v_42_q = $v_42_resonance * (1.0f + 0.5f * $v_42_q * (1.0f - $v_42_q + 5.6f * $v_42_q * $v_42_q));\n");
		execScript.append("\t    // this is actual processing\n");
		execScript.append("\t    $v_42_in -= $v_42_q * $v_42_b4;                          //feedback\n");
		execScript.append("\t    $v_42_t1 = $v_42_b1;  $v_42_b1 = ($v_42_in + $v_42_b0) * $v_42_p - $v_42_b1 * $v_42_f;\n");
		execScript.append("\t    $v_42_t2 = $v_42_b2;  $v_42_b2 = ($v_42_b1 + $v_42_t1) * $v_42_p - $v_42_b2 * $v_42_f;\n");
		execScript.append("\t    $v_42_t1 = $v_42_b3;  $v_42_b3 = ($v_42_b2 + $v_42_t2) * $v_42_p - $v_42_b3 * $v_42_f;\n");
		execScript.append("\t    $v_42_b4 = ($v_42_b3 + $v_42_t1) * $v_42_p - $v_42_b4 * $v_42_f;\n");
		execScript.append("\t    $v_42_b4 = $v_42_b4 - $v_42_b4 * $v_42_b4 * $v_42_b4 * 0.166667f;    //clipping\n");
		execScript.append("\t    $v_42_b0 = $v_42_in;\n");
		execScript.append("\t    $rvb_junc_27 = 3 * ( $v_42_b3 - $v_42_b4 );\n");
		execScript.append("\n");
		execScript.append("\t// Notch filter, 41\n");
		execScript.append(" \t\t$v_41_frequency = 0.3f * $rvb_junc_24;\n");
		execScript.append("\t\t$v_41_resonance = 0.9f * $ctrl_41_res;\n");
		execScript.append("\t\tfloat $v_41_in = $rvb_junc_25;\n");
		execScript.append("\t\t// this is needed only in case controls are changed\n");
		execScript.append("\t    $v_41_q = 1.0f - $v_41_frequency;\n");
		execScript.append("\t    $v_41_p = $v_41_frequency + 0.8f * $v_41_frequency * $v_41_q;\n");
		execScript.append("\t    $v_41_f = $v_41_p + $v_41_p - 1.0f;\n");
		execScript.append("\t    $v_41_q = $v_41_resonance * (1.0f + 0.5f * $v_41_q * (1.0f - $v_41_q + 5.6f * $v_41_q * $v_41_q));\n");
		execScript.append("\t    // this is actual processing\n");
		execScript.append("\t    $v_41_in -= $v_41_q * $v_41_b4;                          //feedback\n");
		execScript.append("\t    $v_41_t1 = $v_41_b1;  $v_41_b1 = ($v_41_in + $v_41_b0) * $v_41_p - $v_41_b1 * $v_41_f;\n");
		execScript.append("\t    $v_41_t2 = $v_41_b2;  $v_41_b2 = ($v_41_b1 + $v_41_t1) * $v_41_p - $v_41_b2 * $v_41_f;\n");
		execScript.append("\t    $v_41_t1 = $v_41_b3;  $v_41_b3 = ($v_41_b2 + $v_41_t2) * $v_41_p - $v_41_b3 * $v_41_f;\n");
		execScript.append("\t    $v_41_b4 = ($v_41_b3 + $v_41_t1) * $v_41_p - $v_41_b4 * $v_41_f;\n");
		execScript.append("\t    $v_41_b4 = $v_41_b4 - $v_41_b4 * $v_41_b4 * $v_41_b4 * 0.166667f;    //clipping\n");
		execScript.append("\t    $v_41_b0 = $v_41_in;\n");
		execScript.append("\t    $rvb_junc_28 = 3 * ( $v_41_b3 - $v_41_b4 );\n");
		execScript.append("\n");
		execScript.append("\t// Adder, outAdd\n");
		// $outl is assigned mid-sequence, at the same point where execute sets outl_.
		execScript.append(" $outl = $rvb_junc_21 + $rvb_junc_28;\n");
		execScript.append("\t// All-pass filter, 30\n");
		// The all-pass sine takes 2. * #math:PI times a phase counted in cycles, in the same form
		// as the Math.PI expression in execute.
		execScript.append(" \t\tdouble $v_30_modVal = (float) ( 0.01 * $ctrl_30_m * $ctrl_30_d * #math:sin(2. * #math:PI * $v_30_t) );\n");
		execScript.append("\t\t$v_30_t += $ctrl_30_mf * $v_30_dt;\n");
		// All-pass time wraps at one cycle here too, as it does in execute.
		execScript.append("\t\tif ( $v_30_t > 1 ) $v_30_t -= 1;\n");
		execScript.append("\t\tint $v_30_readpoint = ((int)( 2*$v_30_bufLen + $v_30_pos - ($ctrl_30_d + $v_30_modVal) )) % $v_30_bufLen;\n");
		execScript.append("\t\tint $v_30_writepoint = $v_30_pos ;\n");
		execScript.append("\t\tfloat $v_30_out = $v_30_buf[ $v_30_readpoint ] + $ctrl_30_g * $rvb_junc_20 ;\n");
		execScript.append("\t\t$v_30_buf[ $v_30_writepoint ] = $rvb_junc_20 - $ctrl_30_g * $v_30_out;\n");
		execScript.append("\t\t$rvb_junc_13 = $v_30_out ;\n");
		execScript.append("\t\t$v_30_pos = ( $v_30_pos + 1 ) % $v_30_bufLen ;\n");
		execScript.append("\t// Adder4, 29\n");
		execScript.append(" $rvb_junc_11 = $rvb_junc_17 + $rvb_junc_14 + $rvb_junc_18 + $rvb_junc_16;\n");
		execScript.append("\t// Amp, 27\n");
		execScript.append(" $rvb_junc_26 = $rvb_junc_23 * $rvb_junc_19;\n");
		execScript.append("\t// All-pass filter, 25\n");
		execScript.append(" \t\tdouble $v_25_modVal = (float) ( 0.01 * $ctrl_25_m * $ctrl_25_d * #math:sin(2. * #math:PI * $v_25_t) );\n");
		execScript.append("\t\t$v_25_t += $ctrl_25_mf * $v_25_dt;\n");
		execScript.append("\t\tif ( $v_25_t > 1 ) $v_25_t -= 1;\n");
		execScript.append("\t\tint $v_25_readpoint = ((int)( 2*$v_25_bufLen + $v_25_pos - ($ctrl_25_d + $v_25_modVal) )) % $v_25_bufLen;\n");
		execScript.append("\t\tint $v_25_writepoint = $v_25_pos ;\n");
		execScript.append("\t\tfloat $v_25_out = $v_25_buf[ $v_25_readpoint ] + $ctrl_25_g * $rvb_junc_12 ;\n");
		execScript.append("\t\t$v_25_buf[ $v_25_writepoint ] = $rvb_junc_12 - $ctrl_25_g * $v_25_out;\n");
		execScript.append("\t\t$rvb_junc_19 = $v_25_out ;\n");
		execScript.append("\t\t$v_25_pos = ( $v_25_pos + 1 ) % $v_25_bufLen ;\n");
		execScript.append("\t// Amp, 24\n");
		execScript.append(" $rvb_junc_20 = $ctrl_24_gain * $rvb_junc_11;\n");
		execScript.append("\t// Adder, 19\n");
		execScript.append(" $outr = $rvb_junc_27 + $rvb_junc_15;\n");
		execScript.append("\t// All-pass filter, 18\n");
		execScript.append(" \t\tdouble $v_18_modVal = (float) ( 0.01 * $ctrl_18_m * $ctrl_18_d * #math:sin(2. * #math:PI * $v_18_t) );\n");
		execScript.append("\t\t$v_18_t += $ctrl_18_mf * $v_18_dt;\n");
		execScript.append("\t\tif ( $v_18_t > 1 ) $v_18_t -= 1;\n");
		execScript.append("\t\tint $v_18_readpoint = ((int)( 2*$v_18_bufLen + $v_18_pos - ($ctrl_18_d + $v_18_modVal) )) % $v_18_bufLen;\n");
		execScript.append("\t\tint $v_18_writepoint = $v_18_pos ;\n");
		execScript.append("\t\tfloat $v_18_out = $v_18_buf[ $v_18_readpoint ] + $ctrl_18_g * $rvb_junc_13 ;\n");
		execScript.append("\t\t$v_18_buf[ $v_18_writepoint ] = $rvb_junc_13 - $ctrl_18_g * $v_18_out;\n");
		execScript.append("\t\t$rvb_junc_12 = $v_18_out ;\n");
		execScript.append("\t\t$v_18_pos = ( $v_18_pos + 1 ) % $v_18_bufLen ;\n");
		execScript.append("\t// Amp, wetMain\n");
		execScript.append(" $rvb_junc_25 = $rvb_junc_23 * $rvb_junc_8;\n");
		execScript.append("\t// All-pass filter, ap3\n");
		execScript.append(" \t\tdouble $v_ap3_modVal = (float) ( 0.01 * $ctrl_ap3_m * $ctrl_ap3_d * #math:sin(2. * #math:PI * $v_ap3_t) );\n");
		execScript.append("\t\t$v_ap3_t += $ctrl_ap3_mf * $v_ap3_dt;\n");
		execScript.append("\t\tif ( $v_ap3_t > 1 ) $v_ap3_t -= 1;\n");
		execScript.append("\t\tint $v_ap3_readpoint = ((int)( 2*$v_ap3_bufLen + $v_ap3_pos - ($ctrl_ap3_d + $v_ap3_modVal) )) % $v_ap3_bufLen;\n");
		execScript.append("\t\tint $v_ap3_writepoint = $v_ap3_pos ;\n");
		execScript.append("\t\tfloat $v_ap3_out = $v_ap3_buf[ $v_ap3_readpoint ] + $ctrl_ap3_g * $rvb_junc_7 ;\n");
		execScript.append("\t\t$v_ap3_buf[ $v_ap3_writepoint ] = $rvb_junc_7 - $ctrl_ap3_g * $v_ap3_out;\n");
		execScript.append("\t\t$rvb_junc_8 = $v_ap3_out ;\n");
		execScript.append("\t\t$v_ap3_pos = ( $v_ap3_pos + 1 ) % $v_ap3_bufLen ;\n");
		execScript.append("\t// All-pass filter, ap2\n");
		execScript.append(" \t\tdouble $v_ap2_modVal = (float) ( 0.01 * $ctrl_ap2_m * $ctrl_ap2_d * #math:sin(2. * #math:PI * $v_ap2_t) );\n");
		execScript.append("\t\t$v_ap2_t += $ctrl_ap2_mf * $v_ap2_dt;\n");
		execScript.append("\t\tif ( $v_ap2_t > 1 ) $v_ap2_t -= 1;\n");
		execScript.append("\t\tint $v_ap2_readpoint = ((int)( 2*$v_ap2_bufLen + $v_ap2_pos - ($ctrl_ap2_d + $v_ap2_modVal) )) % $v_ap2_bufLen;\n");
		execScript.append("\t\tint $v_ap2_writepoint = $v_ap2_pos ;\n");
		execScript.append("\t\tfloat $v_ap2_out = $v_ap2_buf[ $v_ap2_readpoint ] + $ctrl_ap2_g * $rvb_junc_6 ;\n");
		execScript.append("\t\t$v_ap2_buf[ $v_ap2_writepoint ] = $rvb_junc_6 - $ctrl_ap2_g * $v_ap2_out;\n");
		execScript.append("\t\t$rvb_junc_7 = $v_ap2_out ;\n");
		execScript.append("\t\t$v_ap2_pos = ( $v_ap2_pos + 1 ) % $v_ap2_bufLen ;\n");
		execScript.append("\t// All-pass filter, ap1\n");
		execScript.append(" \t\tdouble $v_ap1_modVal = (float) ( 0.01 * $ctrl_ap1_m * $ctrl_ap1_d * #math:sin(2. * #math:PI * $v_ap1_t) );\n");
		execScript.append("\t\t$v_ap1_t += $ctrl_ap1_mf * $v_ap1_dt;\n");
		execScript.append("\t\tif ( $v_ap1_t > 1 ) $v_ap1_t -= 1;\n");
		execScript.append("\t\tint $v_ap1_readpoint = ((int)( 2*$v_ap1_bufLen + $v_ap1_pos - ($ctrl_ap1_d + $v_ap1_modVal) )) % $v_ap1_bufLen;\n");
		execScript.append("\t\tint $v_ap1_writepoint = $v_ap1_pos ;\n");
		execScript.append("\t\tfloat $v_ap1_out = $v_ap1_buf[ $v_ap1_readpoint ] + $ctrl_ap1_g * $rvb_junc_5 ;\n");
		execScript.append("\t\t$v_ap1_buf[ $v_ap1_writepoint ] = $rvb_junc_5 - $ctrl_ap1_g * $v_ap1_out;\n");
		execScript.append("\t\t$rvb_junc_6 = $v_ap1_out ;\n");
		execScript.append("\t\t$v_ap1_pos = ( $v_ap1_pos + 1 ) % $v_ap1_bufLen ;\n");
		execScript.append("\t// Amp, combSum\n");
		execScript.append(" $rvb_junc_5 = $ctrl_combsum_gain * $rvb_junc_9;\n");
		execScript.append("\t// Adder4, add1\n");
		// add1 stays last, so combSum above reads the previous call's sum, as in execute.
		execScript.append(" $rvb_junc_9 = $rvb_junc_1 + $rvb_junc_2 + $rvb_junc_3 + $rvb_junc_4;\n");

		// The end text frees the same fourteen buffers as end, with one #makeFree per buffer.
		StringBuilder endScript = new StringBuilder();
		// Generating end scripts 
		endScript.append(" \n");
		endScript.append(" #makeFree($v_cf1_buf);\n");
		endScript.append("\n");
		endScript.append(" #makeFree($v_cf2_buf);\n");
		endScript.append("\n");
		endScript.append(" #makeFree($v_cf3_buf);\n");
		endScript.append("\n");
		endScript.append(" #makeFree($v_cf4_buf);\n");
		endScript.append("\n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" #makeFree($v_ap1_buf);\n");
		endScript.append("\n");
		endScript.append(" #makeFree($v_ap2_buf);\n");
		endScript.append("\n");
		endScript.append(" #makeFree($v_ap3_buf);\n");
		endScript.append("\n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" #makeFree($v_18_buf);\n");
		endScript.append("\n");
		endScript.append(" \n");
		endScript.append(" #makeFree($v_20_buf);\n");
		endScript.append("\n");
		endScript.append(" #makeFree($v_21_buf);\n");
		endScript.append("\n");
		endScript.append(" #makeFree($v_23_buf);\n");
		endScript.append("\n");
		endScript.append(" \n");
		endScript.append(" #makeFree($v_25_buf);\n");
		endScript.append("\n");
		endScript.append(" #makeFree($v_26_buf);\n");
		endScript.append("\n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" #makeFree($v_30_buf);\n");
		endScript.append("\n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" \n");
		endScript.append(" \n");

		// No drawing instructions are appended, so the draw script text is empty.
		StringBuilder drawScript = new StringBuilder();
		// Each text is wrapped in a Script tagged with its role and stored in the model, followed
		// by whatever getDefinedFunctions and getDefinedStructs return.
		m.setData( new Script("data", dataScript.toString()));
		m.setInit( new Script("init", initScript.toString()));
		m.setExec( new Script("exec", execScript.toString()));
		m.setDraw( new Script("draw", drawScript.toString()));
		m.setEnd( new Script("end", endScript.toString()));
		m.setFunctions( getDefinedFunctions() );
		m.setStructs( getDefinedStructs() );
	}
}
