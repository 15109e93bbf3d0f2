/*
 * Runs a modulated all-pass delay, one input sample per execute call. The feedback node x = in -
 * fb*y goes into a 192000-sample ring buffer, and the output is fb*x + y, where y is read delaynow
 * samples behind the write index. The delay used glides toward the Delay control and is scaled by
 * a sine LFO set by Mod and ModF. init must run before execute because it allocates the buffer and
 * seeds the glide and time state; end releases the buffer. addScripts hands the same steps to the
 * component model as script text.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class AllPassScriptedComponent extends ScriptedComponentBase {
	// Script data
	int BUFSZ;
	float[] buffer;
	/**
	 * Write index into buffer, advanced once per execute call and kept in [0, BUFSZ).
	 */
	int pos;
	/**
	 * dt is one sample period in seconds (1/sampleRate); t adds dt on every call and drives the
	 * LFO phase.
	 */
	double dt, t;
	/**
	 * Delay actually in use, in samples; it chases the Delay control so that a jump in the control
	 * becomes a series of smaller steps.
	 */
	float prevDelay;

	
	float sampleRate;
	// Inputs
	InputPort in;

	// Outputs
	OutputPort out;

	// Control Fields
	ControlPort fb;
	ControlPort delay;
	ControlPort mod;
	ControlPort modf;
	
	public AllPassScriptedComponent(String aName) {
		super("All pass", aName);
		{
			AllPassScriptedComponent helper = this;
			in = defineInputPort("In");
			in.setDescription("Signal input");
			in.setDataType(null);
			out = defineOutputPort("Out");
			out.setDescription("Signal output");
			out.setDataType(null);
			fb = defineControlPort("Fb");
			fb.setDescription("Feedback");
			fb.setMinimumValue(-1f);
			fb.setMaximumValue(1f);
			fb.setDefaultValue(0.7f);
			fb.setPreferredDisplayMode(
				ControlPort.DisplayMode.POT);
			fb.setDisplayMode(ControlPort.DisplayMode.POT);
			if (ControlPort.DisplayMode.POT != ControlPort.DisplayMode.SWITCH)
				;
			else {
				fb.setSteps(0);
				fb.setStateNames(makeArrayList(
					
				));
			}
			fb.setValue(0.7f);
			delay = defineControlPort("Delay");
			delay.setDescription("Delay in samples");
			delay.setMinimumValue(1f);
			delay.setMaximumValue(192000f);
			delay.setDefaultValue(441f);
			delay.setPreferredDisplayMode(
				ControlPort.DisplayMode.POT);
			delay.setDisplayMode(ControlPort.DisplayMode.POT);
			if (ControlPort.DisplayMode.POT != ControlPort.DisplayMode.SWITCH)
				;
			else {
				delay.setSteps(0);
				delay.setStateNames(makeArrayList(
					
				));
			}
			delay.setValue(441f);
			mod = defineControlPort("Mod");
			mod.setDescription("Modulation amount");
			mod.setMinimumValue(0f);
			mod.setMaximumValue(1f);
			mod.setDefaultValue(0f);
			mod.setPreferredDisplayMode(
				ControlPort.DisplayMode.POT);
			mod.setDisplayMode(ControlPort.DisplayMode.POT);
			if (ControlPort.DisplayMode.POT != ControlPort.DisplayMode.SWITCH)
				;
			else {
				mod.setSteps(0);
				mod.setStateNames(makeArrayList(
					
				));
			}
			mod.setValue(0f);
			modf = defineControlPort("ModF");
			modf.setDescription("Modulation frequency");
			modf.setMinimumValue(0.01f);
			modf.setMaximumValue(100f);
			modf.setDefaultValue(1f);
			modf.setPreferredDisplayMode(
				ControlPort.DisplayMode.POT);
			modf.setDisplayMode(ControlPort.DisplayMode.POT);
			if (ControlPort.DisplayMode.POT != ControlPort.DisplayMode.SWITCH)
				;
			else {
				modf.setSteps(0);
				modf.setStateNames(makeArrayList(
					
				));
			}
			modf.setValue(1f);
			setBenchComponent(false);
			setCanChangeBenchState(true);
		}
	}

	@Override
	public void init(DspContext ctx) {
		this.ctx = ctx;
		resolveResources(ctx);
		// Port values are copied into locals so the init body can use plain names; of these, only
		// delay feeds the state set below.
		float in = this.in.getValue();
		float fb = this.fb.getValue();
		float delay = this.delay.getValue();
		float mod = this.mod.getValue();
		float modf = this.modf.getValue();
		float out = this.out.getValue();
		sampleRate = (float)ctx.getSampleRate();
		// Init code
		
	  	BUFSZ = 192000;
	    buffer = makeFloat( BUFSZ );
		pos = 0;
		// One sample period; at a 48000 Hz rate this is about 20.8 microseconds.
		dt = 1./sampleRate;
		t = 0;
		// Starting the glide at the current Delay means the first execute call does not ramp up
		// from zero.
		prevDelay = delay;
  
		this.out.setValue(out);
		// Each control is written back only when its display mode is not PORT.
		if( this.fb.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.fb.setValue(fb);
		if( this.delay.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.delay.setValue(delay);
		if( this.mod.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.mod.setValue(mod);
		if( this.modf.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.modf.setValue(modf);
	}

	@Override
	public void execute() {
		float in = this.in.getValue();
		float fb = this.fb.getValue();
		float delay = this.delay.getValue();
		float mod = this.mod.getValue();
		float modf = this.modf.getValue();
		float out = this.out.getValue();
		
	  	
		// Glide the effective delay towards the requested one
		float delayDelta = Math.abs( delay - prevDelay );
		// Each call closes one eighth of the remaining gap and snaps once the gap is under one
		// sample: going from 441 to 1441, the gap of 1000 gives 566, then 875/8 more gives
		// 675.375, and so on.
		if ( delayDelta < 1 ) {
			prevDelay = delay;
		} else if ( delay > prevDelay ) {
			prevDelay += delayDelta / 8.f;
		} else {
			prevDelay -= delayDelta / 8.f;
		}
		
		double a = fb;
		// The LFO scales the delay by 1 plus or minus 0.1*mod; with 6.28 standing for 2π, ModF is
		// in cycles per second of t. At Mod = 1 the delay swings between 0.9 and 1.1 times
		// prevDelay.
		double modVal = (float) ( 0.1 * mod * (float) Math.sin(6.28 * modf * t) );
		// The product is truncated to whole samples before being stored as a float.
		float delaynow = (int)( ( 1. + modVal) * prevDelay);

		// Adding 2*BUFSZ keeps the dividend non-negative, so % yields an index in [0, BUFSZ): pos
		// 10 and delaynow 441 give (384000 + 10 - 441) % 192000 = 191569.
		float readPos = (2 * BUFSZ + pos - delaynow ) % BUFSZ;
		int readPosInt = (int) readPos;
		float dx = readPos - readPosInt;
		// Blends the sample at readPosInt with the next one, wrapping to index 0 at the end of the
		// buffer, weighted by the fractional part dx.
		float y = resample_linearinterpolator( buffer[ readPosInt ], buffer[ (readPosInt + 1) % BUFSZ ], dx);
		// The buffer stores the node x, not the raw input, and the output is fb*x + y; with fb = 0
		// this reduces to a plain delay of delaynow samples.
		double x = in - a * y;
		buffer[pos] = (float) x;
  		out = (float)( a * x + y);
  		// The index advances only after the write, so the next call reads relative to the new
  		// write position.
  		pos = ( pos + 1 ) % 192000;
		t += dt;
		
  
		this.out.setValue(out);
		if( this.fb.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.fb.setValue(fb);
		if( this.delay.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.delay.setValue(delay);
		if( this.mod.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.mod.setValue(mod);
		if( this.modf.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.modf.setValue(modf);
	}

	@Override
	public void draw() {
		int h = graphicsContext.h;
		int w = graphicsContext.w;
		
		float in = this.in.getValue();
		float fb = this.fb.getValue();
		float delay = this.delay.getValue();
		float mod = this.mod.getValue();
		float modf = this.modf.getValue();
		float out = this.out.getValue();
		
	}

	public void end() {
		// Delegates with a null context; end(DspContext) does not use its argument.
		end(null);
	}

	public void end( DspContext ctx ) {
		
	  	
    // Releases the buffer obtained from makeFloat in init.
    makeFree( buffer );
    
	}

	@Override
	protected void addScripts(ComponentModel m) {
		
		
		// In this script text, $ marks a field or port and # a library function such as
		// #resample:linearinterpolator. The data, init, exec, draw and end sections are stored in
		// the model together with the defined functions and structs.
		StringBuilder dataScript = new StringBuilder();
		dataScript.append("\n");
		dataScript.append("  	int $BUFSZ;\n");
		dataScript.append("	float[] $buffer;\n");
		dataScript.append("	int $pos;\n");
		dataScript.append("	double $dt;\n");
		dataScript.append("	double $t;\n");
		dataScript.append("	float $prevDelay;\n");
		dataScript.append("  \n");

		StringBuilder initScript = new StringBuilder();
		initScript.append("\n");
		initScript.append("  	$BUFSZ = 192000;\n");
		initScript.append("    $buffer = #makeFloat( $BUFSZ );\n");
		initScript.append("	$pos = 0;\n");
		initScript.append("	$dt = 1./$sampleRate;\n");
		initScript.append("	$t = 0;\n");
		initScript.append("	$prevDelay = $delay;\n");
		initScript.append("  \n");

		StringBuilder execScript = new StringBuilder();
		execScript.append("\n");
		execScript.append("  	 \n");
		execScript.append("	float $delayDelta = #math:abs($delay - $prevDelay);\n");
		execScript.append("	if ( $delayDelta < 1 ) {\n");
		execScript.append("		$prevDelay = $delay;\n");
		execScript.append("	} else if ( $delay > $prevDelay ) {\n");
		execScript.append("		$prevDelay += $delayDelta / 8.f;\n");
		execScript.append("	} else {\n");
		execScript.append("		$prevDelay -= $delayDelta / 8.f;\n");
		execScript.append("	}\n");
		execScript.append("	\n");
		execScript.append("//	double $tang = #math:tan( #math:PI * $fb / $sampleRate);\n");
		execScript.append("//	double $a = ($tang - 1.) / ( $tang + 1.);\n");
		execScript.append("	double $a = $fb;\n");
		execScript.append("	double $modVal = (float) ( 0.1 * $mod * #math:sin(6.28 * $modf * $t) );\n");
		execScript.append("	float $delaynow = (int)( ( 1. + $modVal) * $prevDelay);\n");
		execScript.append("\n");
		execScript.append("	float $readPos = (2 * $BUFSZ + $pos - $delaynow ) % $BUFSZ;\n");
		execScript.append("	int $readPosInt = (int) $readPos;\n");
		execScript.append("	float $dx = $readPos - $readPosInt;\n");
		execScript.append("	float $y = #resample:linearinterpolator($buffer[ $readPosInt ], $buffer[ ($readPosInt + 1)% $BUFSZ ], dx);\n");
		execScript.append("	double $x = $in - $a * $y;\n");
		execScript.append("	$buffer[$pos] = (float) $x;\n");
		execScript.append("  	$out = (float)( $a * $x + $y);\n");
		execScript.append("  	$pos = ( $pos + 1 ) % 192000;\n");
		execScript.append("	$t += $dt;\n");
		execScript.append("	\n");
		execScript.append("  \n");

		StringBuilder endScript = new StringBuilder();
		endScript.append("\n");
		endScript.append("  #makeFree( $buffer );\n");
		endScript.append("  \n");

		StringBuilder drawScript = new StringBuilder();

		
		m.setData(new Script("data", dataScript.toString() ));
		m.setInit(new Script("init", initScript.toString() ));
		m.setExec(new Script("exec", execScript.toString() ));
		m.setDraw(new Script("draw", drawScript.toString() ));
		m.setEnd( new Script("end", endScript.toString()) );
		m.setFunctions(getDefinedFunctions());
		m.setStructs(getDefinedStructs());
	}

	
	// Function definitions   
	
	private final float resample_linearinterpolator( float y1, float y2, float dx ) {
		// Returns y1 at dx = 0 and y2 at dx = 1; dx = 0.25 between 2 and 6 gives 3.
		return y1 + (y2 - y1) * dx; 
	}

}
