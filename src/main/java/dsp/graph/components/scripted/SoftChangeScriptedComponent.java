/*
 * Passes the input to the output, and when the input jumps it moves the output toward the new
 * value in fixed steps over a number of samples set by the Soft control. init clears the state,
 * and execute runs once per sample, carrying the last output in prevout and the last input in
 * previn to detect new changes. end clears the started flag, so the next execute snaps the output
 * straight to the input. addScripts stores the same logic as script text sections.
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

/**
 * Class of scriptable class SoftChange declares i/o ports, control ports and graphics
 * <p>
 * passes input to output over soft number of samples
 *
 *
 */
public class SoftChangeScriptedComponent extends ScriptedComponentBase {

	// data fields and resources
	float sampleRate;

	// ports
	InputPort in;
	OutputPort out;

	// controls
	ControlPort soft;

	/**
	 * Amount added to the output per sample during a transition; it is recomputed only on a sample
	 * where the input differs from the previous one.
	 */
	float step;
	float previn;
	/**
	 * Output produced on the previous sample, which is where the next step starts.
	 */
	float prevout;
	float startval;
	long starttime;
	long time;
	/**
	 * 0 until the first execute after init or end; that first sample copies the input straight to
	 * the output, with no ramp from 0.
	 */
	int started;

	public SoftChangeScriptedComponent( String aName ) {
		super( "Soft change", aName );
		// define component input ports
		in = defineInputPort( "In" );
		in.setDescription( "Parameter input" );
		in.setDataType( null );
		// define component output ports
		out = defineOutputPort( "Out" );
		out.setDescription( "Softened output" );
		out.setDataType( null );
		// define components control ports
		soft = defineControlPort( "Soft" );
		soft.setDescription( "Transition softness " );

		soft.setMinimumValue( (float)0 );
		soft.setMaximumValue( (float)1 );
		soft.setDefaultValue( (float)0.5 );

		soft.setPreferredDisplayMode( DisplayMode.POT );
        soft.setDisplayMode( DisplayMode.POT );
        if ( DisplayMode.POT == DisplayMode.SWITCH ) {
            soft.setSteps( 0 );
            soft.setStateNames( makeArrayList() );
        }

        soft.setValue( (float)0.5 );
        // bench state and persistence
        setBenchComponent( false );
        setCanChangeBenchState( true );
	}

	/**
	 * Reset the component
	 * runtime portion of initialization
	 */
	public void init( DspContext ctx ) {
		this.ctx = ctx;
		super.resolveResources( ctx );

		float $in = (float) in.getValue();
		float $soft = (float) soft.getValue();
		float $out = (float) out.getValue();
		 sampleRate = (float) ctx.getSampleRate();
		 time = 0;
		 prevout = 0;
		 started = 0;
		 starttime = 0;


		out.setValue( $out );
		if ( soft.getDisplayMode() != DisplayMode.PORT ) soft.setValue( $soft );
	}

	/**
	 * Main component loop body
	 */
	public void execute() {
		float $in = (float) in.getValue();
		float $soft = (float) soft.getValue();
		float $out = (float) out.getValue();
		
  	if ( started == 0 ) {
  		// startup
  		prevout = $in;
  		$out = $in;
  		started = 1;
  	}
  	// Soft 0 gives 2 steps, 0.5 gives 502 and 1 gives 1002, so a jump from 0 to 1 at Soft 0.5
  	// moves by about 0.002 per sample.
  	int $softsteps = (int)(2 + 1000 * $soft);
  	// A gap of at most 0.0001 counts as settled, and the output is then set exactly to the input,
  	// which ends any remaining drift.
  	if ( Math.abs($in - prevout) > 0.0001) {
		// transition
		if ( $in != previn ) {
			// start now
			starttime = time;
			startval = prevout;
			// The step is taken from the current output, not the original start, so an input that
			// changes on every sample is re-aimed each time and the output trails it smoothly.
			step = ($in - startval) / $softsteps;
		}
		$out = prevout + step;
		// Clamping stops the last step from overshooting, so the output lands on the input and the
		// next sample falls into the steady branch.
		if ( (step > 0 && $out > $in) || (step < 0 && $out < $in) ) $out = $in;
		prevout = $out;
  	} else {
  		// steady
		$out = $in;
		prevout = $in;
	}
	// Saved after the transition test so that a held input keeps the same step on later samples.
	previn = $in;
	time ++;



		out.setValue( $out );
		if ( soft.getDisplayMode() != DisplayMode.PORT ) soft.setValue( $soft );
	}

	public void draw() {
		gcontext g = graphicsContext;
		int h = g.h;
		int w = g.w;

		// update port variables
		float $in = (float) in.getValue();
		float $soft = (float) soft.getValue();
		float $out = (float) out.getValue();
		
	}

	/**
	 * Reset the component
	 */
	public void end() {
		end( null );
	}

	public void end( DspContext ctx ) {
		
	  // Clearing the flag makes the next execute restart from the current input, not from the old
	  // prevout.
	  started = 0;
	}

	/**
	 * Builds the script sections as text; the exec text carries the same steps as execute, and the
	 * end text clears the started flag as end does.
	 */
	protected void addScripts( ComponentModel m ) {
		StringBuilder sb;

    sb = new StringBuilder();
sb.append( "\n" );
sb.append( "  float $step;\n" );
sb.append( "  float $previn;\n" );
sb.append( "  float $prevout;\n" );
sb.append( "  float $startval;\n" );
sb.append( "  long $starttime;\n" );
sb.append( "  long $time;\n" );
sb.append( "  int $started;\n" );
sb.append( "  \n" );
		m.setData( new Script( "data", sb.toString() ) );

    sb = new StringBuilder();
sb.append( "\n" );
sb.append( "  $time = 0;\n" );
sb.append( "  $prevout = 0;\n" );
sb.append( "  $started = 0;\n" );
sb.append( "  $starttime = 0;\n" );
sb.append( "  \n" );
		m.setInit( new Script( "init", sb.toString() ) );

    sb = new StringBuilder();
sb.append( "\n" );
sb.append( "  \tif ( $started == 0 ) {\n" );
sb.append( "  \t\t// startup\n" );
sb.append( "  \t\t$prevout = $in;\n" );
sb.append( "  \t\t$out = $in;\n" );
sb.append( "  \t\t$started = 1;\n" );
sb.append( "  \t}\n" );
sb.append( "  \tint $softsteps = (int)(2 + 1000 * $soft);\n" );
sb.append( "  \tif ( #math:abs ($in - $prevout) > 0.0001) {\n" );
sb.append( "\t\t// transition\n" );
sb.append( "\t\tif ( $in != $previn ) {\n" );
sb.append( "\t\t\t// start now\n" );
sb.append( "\t\t\t$starttime = $time;\n" );
sb.append( "\t\t\t$startval = $prevout;\n" );
sb.append( "\t\t\t$step = ($in - $startval) / $softsteps;\n" );
sb.append( "\t\t}\n" );
sb.append( "\t\t$out = $prevout + $step;\n" );
sb.append( "\t\tif ( ($step > 0 && $out > $in) || ($step < 0 && $out < $in) ) $out = $in;\n" );
sb.append( "\t\t$prevout = $out;\n" );
sb.append( "  \t} else {\n" );
sb.append( "  \t\t// steady\n" );
sb.append( "\t\t$out = $in;\n" );
sb.append( "\t\t$prevout = $in;\n" );
sb.append( "\t}\n" );
sb.append( "\t$previn = $in;\n" );
sb.append( "\t$time ++;\n" );
sb.append( "  \n" );
		m.setExec( new Script( "exec", sb.toString() ) );

    sb = new StringBuilder();
sb.append( "\n" );
sb.append( "\t  $started = 0;\n" );
sb.append( "  \n" );
		m.setEnd( new Script( "end", sb.toString() ) );

    sb = new StringBuilder();
		m.setDraw( new Script( "draw", sb.toString() ) );

		m.setFunctions( getDefinedFunctions() );
		m.setStructs( getDefinedStructs() );
	}
}
