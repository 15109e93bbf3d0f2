/*
 * Implements a stereo chorus for the DSP graph: each of two control inputs passes through a
 * feedback comb filter whose delay is swept by a sine oscillator, and the result is blended with
 * the dry input. The constructor declares two output ports and six control ports. init sizes one
 * circular delay buffer per channel to one second of samples at the context's sample rate and
 * zeroes the intermediate values. execute computes one output pair per call from the current port
 * values, and end releases both buffers. addScripts hands the same data, init, exec, draw and end
 * logic to a ComponentModel in text form. init must run before execute, because execute indexes
 * the buffers and takes positions modulo their length.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

	/**
*
* Stereo chorus
*
 *
 * Scripted 
 */
public class ChorusScriptedComponent extends ScriptedComponentBase 
{

 	/**
 	 * Set by init from the DSP context; the buffer lengths and the oscillator time step are both
 	 * derived from it.
 	 */
 	float sampleRate;  // used to store current sample rate of DSP thread
 	
 	
 	
 	
 	
 	/*
 	 * Component port definitions
 	 */
 	 	
	OutputPort l_out;
	
	
	/**
	 * Both outputs are written only at the end of execute (and, unchanged, at the end of init).
	 */
	OutputPort r_out;
	
	
	/**
	 * Depth, Speed and Rate together set the modulated delay in execute: Rate is the base delay in
	 * samples, Depth scales the swing and Speed the sweep frequency.
	 */
	ControlPort depth;
	
	
	ControlPort speed;
	
	
	ControlPort rate;
	
	
	/**
	 * Mapped through tanh in execute to get the wet gain.
	 */
	ControlPort drywet;
	
	
	/**
	 * In0 and In1 carry the left and right input signals; they are control ports shown as PORT, so
	 * execute never writes their values back.
	 */
	ControlPort in0;
	
	
	ControlPort in1;
	
 	
 	
 	/*
 	 * Component state data variables
 	 */
 		
		 float chr_junc_0;
		 
		 /**
		  * Like chr_junc_0, this and the following junction values hold intermediate results
		  * between processing stages. init zeroes them, and execute writes each one before reading
		  * it, so none carries a value from one call into the next.
		  */
		 float chr_junc_1;
		 
		 float chr_junc_2;
		 
		 float chr_junc_3;
		 
		 float chr_junc_4;
		 
		 float chr_junc_5;
		 
		 float chr_junc_6;
		 
		 float chr_junc_7;
		 
		 float chr_junc_8;
		 
		 float chr_junc_9;
		 
		 float chr_junc_10;
		 
		 float chr_junc_11;
		 
		 float chr_junc_12;
		 
		 float chr_junc_13;
		 
		 float chr_junc_14;
		 
		 float chr_junc_15;
		 
		 
		 
		 
		 /*
 * Variable declarations
 */
 

 
 
 
 float [] v_cleft_buf;
 
 
 
 /**
  * Next write index into v_cleft_buf; execute keeps it in the range 0 to v_cleft_bufLen - 1 by
  * wrapping with modulo.
  */
 int v_cleft_pos;
 
 
 
 /**
  * Equals (int) sampleRate, so the buffer holds one second of samples, for example 48000 at 48
  * kHz.
  */
 int v_cleft_bufLen;
 
 
 
 /**
  * Oscillator time in seconds, advanced by v_cleft_dt on each execute call and never wrapped.
  */
 double v_cleft_t;
 
 
 
 double v_cleft_dt;
 
 
 
 /**
  * Feedback gain of the left comb filter, fixed at 0.6 by init.
  */
 float ctrl_cleft_g;
 
 
 
 /**
  * The right channel fields mirror the left channel fields one for one and are initialised
  * identically.
  */
 float [] v_cright_buf;
 
 
 
 int v_cright_pos;
 
 
 
 int v_cright_bufLen;
 
 
 
 double v_cright_t;
 
 
 
 double v_cright_dt;
 
 
 
 float ctrl_cright_g;
 
 
 
 /**
  * ctrl_88_value and ctrl_88_multi produce the constant 1.0 from which the dry gain is derived.
  */
 float ctrl_88_value;
 
 
 
 float ctrl_88_multi;
 
 
 
 	
 	
 	/*
 	 * Component constructor
 	 */
 	 	
	public ChorusScriptedComponent ( String aName ) 
	{
		// Registers the component under the type name "Chorus" with the instance name given by the
		// caller.
		super ( "Chorus", aName );
		final ChorusScriptedComponent helper = this;
		

		
		
		 // Output port, L-Out
				this.l_out = defineOutputPort("L-Out");
		this.l_out.setDescription("Adder output A+B");
	
		this.l_out.setDataType(null);
		
		
		
		
		 // Output port, R-Out
				this.r_out = defineOutputPort("R-Out");
		this.r_out.setDescription("Adder output A+B");
	
		this.r_out.setDataType(null);
		
		
		
		
		 // Control port, Depth
				this.depth = defineControlPort("Depth");
		this.depth.setDescription("");
		
		this.depth.setMinimumValue( 0.0F );
		this.depth.setMaximumValue( 5.0F );
		
		// The default is 2.5, but the setValue call below starts the current value at 0.
		this.depth.setDefaultValue(2.5F);
		
		this.depth.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		this.depth.setDisplayMode( ControlPort.DisplayMode.POT);
		
		
		 // The guard compares two fixed constants, so the step and state-name setup runs only for
		 // a port declared with SWITCH mode; for this POT port it is skipped.
		 if(  ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
		                    this.depth.setSteps(0);
		                    this.depth.setStateNames( makeArrayList( new String[0] ) );
                }
		this.depth.setValue(0F);
		
		
		
		
		 // Control port, Speed
				this.speed = defineControlPort("Speed");
		this.speed.setDescription("");
		
		this.speed.setMinimumValue( 0.0F );
		this.speed.setMaximumValue( 10.0F );
		
		this.speed.setDefaultValue(5.0F);
		
		this.speed.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		this.speed.setDisplayMode( ControlPort.DisplayMode.POT);
		
		
		 if(  ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
		                    this.speed.setSteps(0);
		                    this.speed.setStateNames( makeArrayList( new String[0] ) );
                }
		this.speed.setValue(0F);
		
		
		
		
		
		 // Control port, Rate
				this.rate = defineControlPort("Rate");
		this.rate.setDescription("");
		
		this.rate.setMinimumValue( 0.f );
		// Rate is a delay in samples; execute takes the delay position modulo the buffer length,
		// so at sample rates below 44100 a large Rate wraps around the buffer.
		this.rate.setMaximumValue( 44100.f );
		
		this.rate.setDefaultValue(22050.f);
		
		this.rate.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		this.rate.setDisplayMode( ControlPort.DisplayMode.POT);
		
		
		 if(  ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
		                    this.rate.setSteps(0);
		                    this.rate.setStateNames( makeArrayList( new String[0] ) );
                }
		// Starts at Float.MIN_VALUE, the smallest positive float, rather than at the 22050
		// default.
		this.rate.setValue(Float.MIN_VALUE);
		
		
		
		
		 // Control port, DryWet
				this.drywet = defineControlPort("DryWet");
		this.drywet.setDescription("");
		
		this.drywet.setMinimumValue( 0.0F );
		this.drywet.setMaximumValue( 1.0F );
		
		this.drywet.setDefaultValue(0.5F);
		
		this.drywet.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		this.drywet.setDisplayMode( ControlPort.DisplayMode.POT);
		
		
		 if(  ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
		                    this.drywet.setSteps(0);
		                    this.drywet.setStateNames( makeArrayList( new String[0] ) );
                }
		this.drywet.setValue(0F);
		
		
		
		
		
		 // Control port, In0
				this.in0 = defineControlPort("In0");
		this.in0.setDescription("");
		
		// In0 and In1 accept any finite float, because they carry audio values rather than knob
		// settings.
		this.in0.setMinimumValue( -Float.MAX_VALUE );
		this.in0.setMaximumValue( Float.MAX_VALUE );
		
		this.in0.setDefaultValue(0.F);
		
		this.in0.setPreferredDisplayMode( ControlPort.DisplayMode.PORT );
		this.in0.setDisplayMode( ControlPort.DisplayMode.PORT);
		
		
		 if(  ControlPort.DisplayMode.PORT == ControlPort.DisplayMode.SWITCH ) {
		                    this.in0.setSteps(0);
		                    this.in0.setStateNames( makeArrayList( new String[0] ) );
                }
		this.in0.setValue(0F);
		
		
		
		
		 // Control port, In1
				this.in1 = defineControlPort("In1");
		this.in1.setDescription("");
		
		this.in1.setMinimumValue( -Float.MAX_VALUE );
		this.in1.setMaximumValue( Float.MAX_VALUE );
		
		this.in1.setDefaultValue(0.F);
		
		this.in1.setPreferredDisplayMode( ControlPort.DisplayMode.PORT );
		this.in1.setDisplayMode( ControlPort.DisplayMode.PORT);
		
		
		 if(  ControlPort.DisplayMode.PORT == ControlPort.DisplayMode.SWITCH ) {
		                    this.in1.setSteps(0);
		                    this.in1.setStateNames( makeArrayList( new String[0] ) );
                }
		this.in1.setValue(0F);
		
		
	
		setBenchComponent( false );
		setCanChangeBenchState( true );
	}
    
 
 /**
 * Initialisation handler. Binds the component to the given DSP context
 * and initialises state data.
 *
 */	 
	public void init( dsp.DspContext ctx ) 
	{
		// Bind this component to the given DSP context
		this.ctx = ctx;
		
		resolveResources(ctx);
		
		
		// Port values are read into locals here and written back unchanged at the end of init, so
		// init does not alter any port value.
		float depth = this.depth.getValue();
		
		
		float speed = this.speed.getValue();
		
		
		float rate = this.rate.getValue();
		
		
		float drywet = this.drywet.getValue();
		
		
		float in0 = this.in0.getValue();
		
		
		float in1 = this.in1.getValue();
		
		
		float l_out = this.l_out.getValue();
		
		
		float r_out = this.r_out.getValue();
		
		
		// The buffer sizes and time steps below depend on this, so it must be read before they are
		// computed.
		sampleRate = (float) ctx.getSampleRate();
				v_cleft_pos = 0;
			
				 // Truncates the rate; at 44100 Hz this gives a buffer of 44100 floats.
				 v_cleft_bufLen = (int) sampleRate;
			
		// Buffers come from makeFloat and are returned through makeFree in end.
		v_cleft_buf = makeFloat( v_cleft_bufLen );
		v_cleft_t = 0;
		// One sample period, for example about 2.08e-5 seconds at 48 kHz.
		v_cleft_dt = 1. / sampleRate;
		
	ctrl_cleft_g = (float)0.6 ;
	
		v_cright_pos = 0;
			
				 v_cright_bufLen = (int) sampleRate;
			
		v_cright_buf = makeFloat( v_cright_bufLen );
		v_cright_t = 0;
		v_cright_dt = 1. / sampleRate;
		
	// Both channels use the same feedback gain.
	ctrl_cright_g = (float)0.6 ;
	
	
	
	ctrl_88_value = (float)1.0 ;
	// The Const Signal stage multiplies the truncated multi by value, giving 1 * 1.0 = 1.0.
	ctrl_88_multi = (float)1.0 ;
	
	
	
	 chr_junc_0 = 0.f ;
	 chr_junc_1 = 0.f ;
	 chr_junc_2 = 0.f ;
	 chr_junc_3 = 0.f ;
	 chr_junc_4 = 0.f ;
	 chr_junc_5 = 0.f ;
	 chr_junc_6 = 0.f ;
	 chr_junc_7 = 0.f ;
	 chr_junc_8 = 0.f ;
	 chr_junc_9 = 0.f ;
	 chr_junc_10 = 0.f ;
	 chr_junc_11 = 0.f ;
	 chr_junc_12 = 0.f ;
	 chr_junc_13 = 0.f ;
	 chr_junc_14 = 0.f ;
	 chr_junc_15 = 0.f ;
	
		
		
		
		// Write new value to output port buffer
    	 this.l_out.setValue(l_out);
		
    	// Write new value to output port buffer
    	 this.r_out.setValue(r_out);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.depth.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.depth.setValue(depth);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.speed.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.speed.setValue(speed);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.rate.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.rate.setValue(rate);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.drywet.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.drywet.setValue(drywet);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.in0.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.in0.setValue(in0);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.in1.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.in1.setValue(in1);
		
		
		
		
	}
	
	
 /**
 * Main dsp plugin handler. Called when the plugin is invoked from a processing thread.
 *
 * Implements the logic of the Chorus plugin.
 */
	public void execute() 
	{
	
	// Takes one snapshot of every port value at the start, so all stages in this call see the same
	// control settings.
	float depth = this.depth.getValue();
	
	float speed = this.speed.getValue();
	
	float rate = this.rate.getValue();
	
	float drywet = this.drywet.getValue();
	
	float in0 = this.in0.getValue();
	
	float in1 = this.in1.getValue();
	
	float l_out = this.l_out.getValue();
	
	float r_out = this.r_out.getValue();
	
	
	// Passthrough : [depth]
			chr_junc_0 =  ((float)(  depth  ));
	
	// Passthrough : [speed]
			chr_junc_1 =  ((float)(  speed  ));
	
	// Passthrough : [rate]
			chr_junc_2 =  ((float)(  rate  ));
	
	// Passthrough : [58]
			chr_junc_9 =  ((float)(  in0  ));
	
	// Comb filter : [cleft]
		float v_cleft_modVal = (float) ( 0.01 * chr_junc_0 * chr_junc_2 * (float) Math.sin(6.28 * chr_junc_1 * v_cleft_t) );
		// The sweep offset computed just above is 0.01 * depth * rate * sin(6.28 * speed * t),
		// where 6.28 approximates 2π. With depth 2.5 and rate 22050 it swings by up to 551 samples
		// around the base delay.
		v_cleft_t += v_cleft_dt;
		// Adding 16 * bufLen keeps the value positive before the modulo. Example: bufLen 48000,
		// pos 100, rate 22050, sin 0 gives (768000 + 100 - 22050) % 48000 = 26050, which is 22050
		// samples behind pos. Even the largest delay, 44100 + 2205, stays well below 16 * bufLen.
		int v_cleft_readpoint = ((int)( 16*v_cleft_bufLen + v_cleft_pos - (chr_junc_2+v_cleft_modVal) )) % v_cleft_bufLen;
		// Stores input plus 0.6 times the delayed sample, so echoes recirculate and decay by 0.6
		// on each pass through the buffer.
		v_cleft_buf[ v_cleft_pos ] =  (float)(  (float)( chr_junc_9 + ctrl_cleft_g * v_cleft_buf[ v_cleft_readpoint ] )  );
		// The comb output is the input plus the delayed sample; the feedback gain applies only to
		// what is written back into the buffer.
		this.chr_junc_3 = chr_junc_9 + v_cleft_buf[ v_cleft_readpoint ] ;
		// Advances the write position only after the read, so the read index is computed relative
		// to the sample being written.
		v_cleft_pos = ( v_cleft_pos + 1 ) % v_cleft_bufLen ;
		
	
	
	// Passthrough : [59]
			chr_junc_10 =  ((float)(  in1  ));
	
	// Comb filter : [cright]
		float v_cright_modVal = (float) ( 0.01 * chr_junc_0 * chr_junc_2 * (float) Math.sin(6.28 * chr_junc_1 * v_cright_t) );
		// Both channels start at t = 0 and advance by the same step with the same formula, so
		// their delay sweeps stay in phase.
		v_cright_t += v_cright_dt;
		int v_cright_readpoint = ((int)( 16*v_cright_bufLen + v_cright_pos - (chr_junc_2+v_cright_modVal) )) % v_cright_bufLen;
		// Same feedback structure as the left channel, but reading its own buffer.
		v_cright_buf[ v_cright_pos ] =  (float)(  (float)( chr_junc_10 + ctrl_cright_g * v_cright_buf[ v_cright_readpoint ] )  );
		this.chr_junc_4 = chr_junc_10 + v_cright_buf[ v_cright_readpoint ] ;
		v_cright_pos = ( v_cright_pos + 1 ) % v_cright_bufLen ;
		
	
	
	// Passthrough : [drywet]
			chr_junc_7 =  ((float)(  drywet  ));
	
	// Sigmoid : [57]
		float v_57_v = (float)( Math.tanh( chr_junc_7 ) );
// The clamps bound the sigmoid result to the range -1 to 1.
if( v_57_v > 1 ) v_57_v = 1 ;
if( v_57_v < 	-1 ) v_57_v =  -1 ;
// chr_junc_8 is the wet gain: it scales both comb outputs. The stages below form the dry gain as 1
// - wet and apply it to the raw inputs, and each output is the sum of its dry and wet parts.
// Example: drywet 0.5 gives tanh 0.4621, so l_out = 0.5379 * in0 + 0.4621 * (in0 + delayed). At
// drywet 1 the wet gain is 0.7616, so 0.2384 of the dry signal remains.
this.chr_junc_8 = v_57_v ;
	
	
	// Amp : [41]
			chr_junc_14 =  ((float)(  chr_junc_8 * chr_junc_3  ));
	
	// Amp : [42]
			chr_junc_15 =  ((float)(  chr_junc_8 * chr_junc_4  ));
	
	// Const Signal : [88]
			chr_junc_5 =  ((float)(  ((int) ctrl_88_multi ) * ctrl_88_value  ));
	
	// Subtractor : [87]
	
			chr_junc_11 = chr_junc_5 - chr_junc_8 ;
	
	
	// Passthrough : [50]
			chr_junc_6 =  ((float)(  chr_junc_11  ));
	
	// Amp : [43]
			chr_junc_12 =  ((float)(  chr_junc_6 * chr_junc_9  ));
	
	// Amp : [46]
			chr_junc_13 =  ((float)(  chr_junc_6 * chr_junc_10  ));
	
	// Adder : [aright]
			r_out =  ((float)(  chr_junc_13 + chr_junc_15  ));
	
	// Adder : [aleft]
			l_out =  ((float)(  chr_junc_12 + chr_junc_14  ));
	
		
		
		
		// Write new value to output port buffer
    	 this.l_out.setValue(l_out);
		
    	// Write new value to output port buffer
    	 this.r_out.setValue(r_out);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.depth.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.depth.setValue(depth);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.speed.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.speed.setValue(speed);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.rate.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.rate.setValue(rate);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.drywet.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.drywet.setValue(drywet);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.in0.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.in0.setValue(in0);
		
    	// Write new value to control port buffer (if UI is bound to control port value)
    	if(this.in1.getDisplayMode() != ControlPort.DisplayMode.PORT)
    		this.in1.setValue(in1);
		
		
		
		
		
	}
	
    
    /**
     * Copies the graphics context size and the port values into locals and issues no drawing
     * calls, matching the empty draw script built in addScripts.
     */
    public void draw() 
	{
    	final dsp.runtime.gcontext context = this.graphicsContext;
		final int h = context.h;
		final int w = context.w;
		
		
		
	
	final float depth = this.depth.getValue();
	
	final float speed = this.speed.getValue();
	
	final float rate = this.rate.getValue();
	
	final float drywet = this.drywet.getValue();
	
	final float in0 = this.in0.getValue();
	
	final float in1 = this.in1.getValue();
	
	final float l_out = this.l_out.getValue();
	
	final float r_out = this.r_out.getValue();
	
	}
	
	
	 public void end() 
	{
		// Passes null; the overload below frees the buffers without reading its argument, so this
		// form has the same effect.
		this.end( null );
	}
	
	/**
	 * Releases the delay buffers of this plugin.
	 *
	 * Called when a plugin instance is cleared from a DSP thread. For instance when a 
	 * new graph is swapped to be executed on a DSP thread.
	 *
	 * @param ctx the DSP thread to release resources from.
	 */
	 
	public void end( dsp.DspContext ctx ) {    
	
		// After this, execute must not run again until init has allocated new buffers.
		makeFree( v_cleft_buf );
	
		makeFree( v_cright_buf );
    }
    
	
	
    /**
     * Builds text scripts that mirror the Java methods above stage by stage. Names prefixed with $
     * match this class's fields and ports, and names prefixed with # match helpers such as
     * makeFloat, makeFree and the math functions. When the processing logic changes, this text has
     * to be changed to match.
     */
    protected void addScripts(ComponentModel m) {
        // The data script declares the same state as the fields, including the junction values and
        // both channel buffers.
        final StringBuilder dataScript = new StringBuilder();
        dataScript.append(" float $chr_junc_0 ;\n");
        dataScript.append(" float $chr_junc_1 ;\n");
        dataScript.append(" float $chr_junc_2 ;\n");
        dataScript.append(" float $chr_junc_3 ;\n");
        dataScript.append(" float $chr_junc_4 ;\n");
        dataScript.append(" float $chr_junc_5 ;\n");
        dataScript.append(" float $chr_junc_6 ;\n");
        dataScript.append(" float $chr_junc_7 ;\n");
        dataScript.append(" float $chr_junc_8 ;\n");
        dataScript.append(" float $chr_junc_9 ;\n");
        dataScript.append(" float $chr_junc_10 ;\n");
        dataScript.append(" float $chr_junc_11 ;\n");
        dataScript.append(" float $chr_junc_12 ;\n");
        dataScript.append(" float $chr_junc_13 ;\n");
        dataScript.append(" float $chr_junc_14 ;\n");
        dataScript.append(" float $chr_junc_15 ;\n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" float [] $v_cleft_buf;\n");
        dataScript.append("int $v_cleft_pos;\n");
        dataScript.append("int $v_cleft_bufLen;\n");
        dataScript.append("double $v_cleft_t;\n");
        dataScript.append("double $v_cleft_dt;\n");
        dataScript.append("\n");
        dataScript.append(" float $ctrl_cleft_g;\n");
        dataScript.append(" float [] $v_cright_buf;\n");
        dataScript.append("int $v_cright_pos;\n");
        dataScript.append("int $v_cright_bufLen;\n");
        dataScript.append("double $v_cright_t;\n");
        dataScript.append("double $v_cright_dt;\n");
        dataScript.append("\n");
        dataScript.append(" float $ctrl_cright_g;\n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append("  \n");
        dataScript.append("\n");
        dataScript.append(" \n");
        dataScript.append(" float $ctrl_88_value;\n");
        dataScript.append(" float $ctrl_88_multi;\n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        dataScript.append(" \n");
        
// The init script repeats init's buffer sizing and zeroing; it refers to $sampleRate, which it
// does not declare.
final StringBuilder initScript = new StringBuilder();
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" $v_cleft_pos = 0;\n");
initScript.append("$v_cleft_bufLen = (int) $sampleRate;\n");
initScript.append("$v_cleft_buf = #makeFloat( $v_cleft_bufLen );\n");
initScript.append("$v_cleft_t = 0;\n");
initScript.append("$v_cleft_dt = 1. / $sampleRate;\n");
initScript.append("\n");
initScript.append("\t$ctrl_cleft_g = (float)0.6 ;\n");
initScript.append(" \n");
initScript.append(" $v_cright_pos = 0;\n");
initScript.append("$v_cright_bufLen = (int) $sampleRate;\n");
initScript.append("$v_cright_buf = #makeFloat( $v_cright_bufLen );\n");
initScript.append("$v_cright_t = 0;\n");
initScript.append("$v_cright_dt = 1. / $sampleRate;\n");
initScript.append("\n");
initScript.append("\t$ctrl_cright_g = (float)0.6 ;\n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append("\t$ctrl_88_value = (float)1.0 ;\n");
initScript.append("\t$ctrl_88_multi = (float)1.0 ;\n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append(" \n");
initScript.append("\t$chr_junc_0 = 0.f ;\n");
initScript.append("\t$chr_junc_1 = 0.f ;\n");
initScript.append("\t$chr_junc_2 = 0.f ;\n");
initScript.append("\t$chr_junc_3 = 0.f ;\n");
initScript.append("\t$chr_junc_4 = 0.f ;\n");
initScript.append("\t$chr_junc_5 = 0.f ;\n");
initScript.append("\t$chr_junc_6 = 0.f ;\n");
initScript.append("\t$chr_junc_7 = 0.f ;\n");
initScript.append("\t$chr_junc_8 = 0.f ;\n");
initScript.append("\t$chr_junc_9 = 0.f ;\n");
initScript.append("\t$chr_junc_10 = 0.f ;\n");
initScript.append("\t$chr_junc_11 = 0.f ;\n");
initScript.append("\t$chr_junc_12 = 0.f ;\n");
initScript.append("\t$chr_junc_13 = 0.f ;\n");
initScript.append("\t$chr_junc_14 = 0.f ;\n");
initScript.append("\t$chr_junc_15 = 0.f ;\n");
        
// The exec script lists the stages in the same order as execute; the order matters, because each
// stage reads junction values that earlier stages have written.
final StringBuilder execScript = new StringBuilder();
execScript.append("\t// Passthrough, depth\n");
execScript.append(" $chr_junc_0 = $depth;\n");
execScript.append("\t// Passthrough, speed\n");
execScript.append(" $chr_junc_1 = $speed;\n");
execScript.append("\t// Passthrough, rate\n");
execScript.append(" $chr_junc_2 = $rate;\n");
execScript.append("\t// Passthrough, 58\n");
execScript.append(" $chr_junc_9 = $in0;\n");
execScript.append("\t// Comb filter, cleft\n");
execScript.append(" \t\tfloat $v_cleft_modVal = (float) ( 0.01 * $chr_junc_0 * $chr_junc_2 * #math:sin(6.28 * $chr_junc_1 * $v_cleft_t) );\n");
execScript.append("\t\t$v_cleft_t += $v_cleft_dt;\n");
// Same wrap-around read index as in execute: the 16 * bufLen offset keeps the value positive
// before the modulo.
execScript.append("\t\tint $v_cleft_readpoint = ((int)( 16*$v_cleft_bufLen + $v_cleft_pos - ($chr_junc_2+$v_cleft_modVal) )) % $v_cleft_bufLen;\n");
execScript.append("\t\t$v_cleft_buf[ $v_cleft_pos ] = $chr_junc_9 + $ctrl_cleft_g * $v_cleft_buf[ $v_cleft_readpoint ];\n");
execScript.append("\t\t$chr_junc_3 = $chr_junc_9 + $v_cleft_buf[ $v_cleft_readpoint ] ;\n");
execScript.append("\t\t$v_cleft_pos = ( $v_cleft_pos + 1 ) % $v_cleft_bufLen ;\n");
execScript.append("\n");
execScript.append("\t// Passthrough, 59\n");
execScript.append(" $chr_junc_10 = $in1;\n");
execScript.append("\t// Comb filter, cright\n");
execScript.append(" \t\tfloat $v_cright_modVal = (float) ( 0.01 * $chr_junc_0 * $chr_junc_2 * #math:sin(6.28 * $chr_junc_1 * $v_cright_t) );\n");
execScript.append("\t\t$v_cright_t += $v_cright_dt;\n");
execScript.append("\t\tint $v_cright_readpoint = ((int)( 16*$v_cright_bufLen + $v_cright_pos - ($chr_junc_2+$v_cright_modVal) )) % $v_cright_bufLen;\n");
execScript.append("\t\t$v_cright_buf[ $v_cright_pos ] = $chr_junc_10 + $ctrl_cright_g * $v_cright_buf[ $v_cright_readpoint ];\n");
execScript.append("\t\t$chr_junc_4 = $chr_junc_10 + $v_cright_buf[ $v_cright_readpoint ] ;\n");
execScript.append("\t\t$v_cright_pos = ( $v_cright_pos + 1 ) % $v_cright_bufLen ;\n");
execScript.append("\n");
execScript.append("\t// Passthrough, drywet\n");
execScript.append(" $chr_junc_7 = $drywet;\n");
execScript.append("\t// Sigmoid, 57\n");
execScript.append(" float $v_57_v = (float)( #math:tanh( $chr_junc_7 ) );\n");
execScript.append("if( $v_57_v > 1 ) $v_57_v = 1;\n");
execScript.append("if( $v_57_v < -1 ) $v_57_v = -1;\n");
execScript.append("$chr_junc_8 = $v_57_v;\n");
execScript.append("\t// Amp, 41\n");
execScript.append(" $chr_junc_14 = $chr_junc_8 * $chr_junc_3;\n");
execScript.append("\t// Amp, 42\n");
execScript.append(" $chr_junc_15 = $chr_junc_8 * $chr_junc_4;\n");
execScript.append("\t// Const Signal, 88\n");
// The cast truncates multi to an integer before the multiply, as in execute.
execScript.append(" $chr_junc_5 = ((int) $ctrl_88_multi ) * $ctrl_88_value;\n");
execScript.append("\t// Subtractor, 87\n");
execScript.append(" \n");
execScript.append("\t$chr_junc_11 = $chr_junc_5 - $chr_junc_8 ; \n");
execScript.append("  \n");
execScript.append("\n");
execScript.append("\t// Passthrough, 50\n");
execScript.append(" $chr_junc_6 = $chr_junc_11;\n");
execScript.append("\t// Amp, 43\n");
execScript.append(" $chr_junc_12 = $chr_junc_6 * $chr_junc_9;\n");
execScript.append("\t// Amp, 46\n");
execScript.append(" $chr_junc_13 = $chr_junc_6 * $chr_junc_10;\n");
execScript.append("\t// Notepad, 167\n");
execScript.append(" \n");
execScript.append("\t// Adder, aright\n");
execScript.append(" $r_out = $chr_junc_13 + $chr_junc_15;\n");
execScript.append("\t// Adder, aleft\n");
execScript.append(" $l_out = $chr_junc_12 + $chr_junc_14;\n");
        // The end script frees both buffers, matching end.
        final StringBuilder endScript = new StringBuilder();
        endScript.append(" \n");
        endScript.append(" \n");
        endScript.append(" #makeFree($v_cleft_buf);\n");
        endScript.append("\n");
        endScript.append(" #makeFree($v_cright_buf);\n");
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
        endScript.append(" \n");
        endScript.append(" \n");
        endScript.append(" \n");
        endScript.append(" \n");
        endScript.append(" \n");
        endScript.append(" \n");
        
        // Left empty, so the draw script contains no statements.
        final StringBuilder drawScript = new StringBuilder();
        
        // Each script is registered under its phase name; the functions and structs defined in the
        // base class are attached along with them.
        m.setData(new Script("data", dataScript.toString()));
        m.setInit(new Script("init", initScript.toString()));
        m.setExec(new Script("exec", execScript.toString()));
        m.setDraw(new Script("draw", drawScript.toString()));
        m.setEnd(new Script("end", endScript.toString()));
        m.setFunctions(getDefinedFunctions());
        m.setStructs(getDefinedStructs());
    }
}
