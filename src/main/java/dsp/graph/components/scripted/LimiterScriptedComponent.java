/*
 * Clamps an input signal into the range set by the `min` and `max` controls on each `execute` call
 * and writes the result to `out`. If the bounds are reversed, they are swapped locally first. In
 * Soft mode the input is first bent through a scaled tanh curve centred in the range, and the
 * final hard clamp applies in both modes. The component keeps no state between samples.
 * `addScripts` supplies the same logic as script text.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.ControlPort.DisplayMode;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class LimiterScriptedComponent extends ScriptedComponentBase {
	
	float sampleRate;
	InputPort in;
	OutputPort out;
	ControlPort min;
	ControlPort max;
	ControlPort type;
	
	/**
	 * Defines one input, one output, two bound knobs limited to -10..10 with defaults -1 and 1,
	 * and a Hard/Soft switch that starts at 1 (Soft).
	 */
	public LimiterScriptedComponent(String aName) {
		super("Limiter", aName);
		
		LimiterScriptedComponent helper = this;
		
		{
			InputPort port = defineInputPort("in");
			port.setDescription("Input signal");
			port.setDataType(null); 
			in = port;
		}
	
		{
			OutputPort port = defineOutputPort("out");
			port.setDescription("Output signal");
			port.setDataType(null); 
			out = port;
		}
	
		{
			ControlPort port = defineControlPort("min");
			port.setDescription("Minimum value.");
			port.setMinimumValue(-10);
			port.setMaximumValue(10);
			port.setDefaultValue(-1);
			port.setPreferredDisplayMode(DisplayMode.POT);
			port.setDisplayMode(DisplayMode.POT);
			if ( DisplayMode.POT == DisplayMode.SWITCH ) {
				port.setSteps(0);
				port.setStateNames(helper.makeArrayList());
			}
			port.setValue(-1);
			min = port;
		}
	
		{
			ControlPort port = defineControlPort("max");
			port.setDescription("Maximum value.");
			port.setMinimumValue(-10);
			port.setMaximumValue(10);
			port.setDefaultValue(1);
			port.setPreferredDisplayMode(DisplayMode.POT);
			port.setDisplayMode(DisplayMode.POT);
			if ( DisplayMode.POT == DisplayMode.SWITCH ) {
				port.setSteps(0);
				port.setStateNames(helper.makeArrayList());
			}
			port.setValue(1);
			max = port;
		}
	
		{
			ControlPort port = defineControlPort("type");
			port.setDescription("Hard limiter clips values outside of the range. Soft limiter applies softer clipping.");
			port.setMinimumValue(0);
			port.setMaximumValue(1);
			port.setDefaultValue(1);
			port.setPreferredDisplayMode(DisplayMode.SWITCH);
			port.setDisplayMode(DisplayMode.SWITCH);
			if ( DisplayMode.SWITCH == DisplayMode.SWITCH ) {
				port.setSteps(2);
				port.setStateNames(helper.makeArrayList("Hard", "Soft"));
			}
			port.setValue(1);
			type = port;
		}
	
		// not required to be loaded in bench
		setBenchComponent(false);
		
		// will allow state (on/off) changes in bench when/if loaded
		setCanChangeBenchState(true);		
	}// ctor
	
	/**
	 * Holds no per-sample state, so init only caches the sample rate and writes the current output
	 * and control values back. Controls in `PORT` display mode are left as they are.
	 */
	public void init(DspContext ctx) {
		this.ctx = ctx;
		resolveResources(ctx);
		float in = this.in.getValue();
		float min = this.min.getValue();
		float max = this.max.getValue();
		float type = this.type.getValue();
		float out = this.out.getValue();
		
		this.sampleRate = (float)ctx.getSampleRate();
		
		this.out.setValue(out);
		if ( this.min.getDisplayMode() != DisplayMode.PORT ) {
			this.min.setValue(min);
		}
		if ( this.max.getDisplayMode() != DisplayMode.PORT ) {
			this.max.setValue(max);
		}
		if ( this.type.getDisplayMode() != DisplayMode.PORT ) {
			this.type.setValue(type);
		}
	}// init
	
	public void execute() {
		float in = this.in.getValue();
		float min = this.min.getValue();
		float max = this.max.getValue();
		float type = this.type.getValue();
		float out = this.out.getValue();
		
		
	    // The swap is local, but the write-back below stores the swapped bounds into non-`PORT`
	    // controls. For example, a `min` of 2 and a `max` of -1 leave the knobs at -1 and 2.
	    if ( max < min ) {
	    	float tmp = max;
	    	max = min;
	    	min = tmp;
	    }
	  
	    float v = in; 
	    
	    // Soft shaping is skipped when the bounds are equal, because `tanh(0)` is 0 and would be a
	    // divisor. With `max` == `min`, the hard clamp alone returns `min`.
	    if ( type == 1 && max > min ) {
	      // soft translation
	      // formula 
	      //        y = min + 0.5*(max-min) + 0.5*(max-min) * tanh( (x-min) - 0.5*(max-min) ) / tanh ( 0.5*(max-min)); 
	      // or
	      //        y = min + halfRange + halfRange * tanh( (x-min) - halfRange ) / tanh ( halfRange ); 
	      //        
	      float halfrange = 0.5f * ( max - min);
	      // With `min` -1 and `max` 1, `halfrange` is 1 and `v` = tanh(in)/tanh(1). An input of 0
	      // gives 0, an input of 0.5 gives about 0.61, and an input of 1 gives exactly 1. Very
	      // large inputs approach about 1.31, which the hard clamp then cuts to 1.
	      v =  min + halfrange + halfrange * (float) java.lang.Math.tanh( (in - min) - halfrange ) / (float) java.lang.Math.tanh( halfrange);
	    
	  	}
	  	
		// hard
		if ( v < min ) { 
			// The clamp runs in both modes, so Soft output never leaves the range even though the
			// tanh curve overshoots it.
			out = min;
		} else if ( v > max ) {
		    out = max;
		} else {
			out = v;  	
		}
	  	
	  	
		this.out.setValue(out);
		if ( this.min.getDisplayMode() != DisplayMode.PORT ) {
			this.min.setValue(min);
		}
		if ( this.max.getDisplayMode() != DisplayMode.PORT ) {
			this.max.setValue(max);
		}
		if ( this.type.getDisplayMode() != DisplayMode.PORT ) {
			this.type.setValue(type);
		}
	}// exec
	
	/**
	 * Reads the graphics size and port values but draws nothing.
	 */
	public void draw() { 
		gcontext context = this.graphicsContext;
		int h = context.h;
		int w = context.w;
		
		float in = this.in.getValue();
		float min = this.min.getValue();
		float max = this.max.getValue();
		float type = this.type.getValue();
		float out = this.out.getValue();
		
		
	}// draw
	
	/**
	 * The no-argument form passes a null context to `end`, which does nothing.
	 */
	public void end() { end(null); }
	public void end(DspContext ctx) { 
		
	}// end
	
	
	/**
	 * Builds the script form of this component. The data and init scripts are whitespace only,
	 * because there is no state. The exec script repeats the body of `execute` with `$` names and
	 * uses `#math:tanh` for the hyperbolic tangent. Changes to the limiting logic must be made
	 * both here and in `execute`.
	 */
	protected void addScripts(ComponentModel m) {
		StringBuilder dataScript = new StringBuilder();
		dataScript.append("\n");
		dataScript.append("  \n");
		StringBuilder initScript = new StringBuilder();
		initScript.append("\n");
  		initScript.append("  \n");
		StringBuilder execScript = new StringBuilder();
		execScript.append("\n");
  		execScript.append("  \n");
		execScript.append("    if ( $max < $min ) {\n");
		execScript.append("    	float $tmp = $max;\n");
		execScript.append("    	$max = $min;\n");
		execScript.append("    	$min = $tmp;\n");
		execScript.append("    }\n");
		execScript.append("  \n");
		execScript.append("    float $v = $in; \n");
		execScript.append("    \n");
		execScript.append("    if ( $type == 1 && $max > $min ) {\n");
		execScript.append("      // soft translation\n");
		execScript.append("      // formula \n");
		execScript.append("      //        y = min + 0.5*(max-min) + 0.5*(max-min) * tanh( (x-min) - 0.5*(max-min) ) / tanh ( 0.5*(max-min)); \n");
		execScript.append("      // or\n");
		execScript.append("      //        y = min + halfRange + halfRange * tanh( (x-min) - halfRange ) / tanh ( halfRange ); \n");
		execScript.append("      //        \n");
		execScript.append("      float $halfrange = 0.5f * ( $max - $min);\n");
		execScript.append("      $v =  $min + $halfrange + $halfrange * (float)( #math:tanh( ($in - $min) - $halfrange ) / #math:tanh( $halfrange) );\n");
		execScript.append("    \n");
		execScript.append("  	}\n");
		execScript.append("  	\n");
		execScript.append("	// hard\n");
		execScript.append("	if ( $v < $min ) { \n");
		execScript.append("		$out = $min;\n");
		execScript.append("	} else if ( $v > $max ) {\n");
		execScript.append("	    $out = $max;\n");
		execScript.append("	} else {\n");
		execScript.append("		$out = $v;  	\n");
		execScript.append("	}\n");
		execScript.append("  	\n");
		execScript.append("  	\n");
		execScript.append("	 \n");
  		execScript.append("  \n");
		StringBuilder endScript = new StringBuilder();
		endScript.append("\n");
  		endScript.append("  \n");
		StringBuilder drawScript = new StringBuilder();

		// Draw is empty and end holds only whitespace, matching the empty `draw` and `end`
		// methods.
		m.setData(new Script("data", dataScript.toString()));
		m.setInit(new Script("init", initScript.toString()));
		m.setExec(new Script("exec", execScript.toString()));
		m.setDraw(new Script("draw", drawScript.toString()));
		m.setEnd(new Script("end", endScript.toString()));

		m.setFunctions(this.getDefinedFunctions());
		m.setStructs(this.getDefinedStructs());
	}
	
}// LimiterScriptedComponent
