/*
 * Generates a two-segment ramp between the Minim and Maxim levels each time the Trigger input
 * rises across 0.5. The constructor registers the ports and control ranges, and init captures the
 * sample rate and clears the slope state. After that, execute runs once per sample and moves the
 * counter t through a rise segment and then a fall segment, whose lengths come from Rise and Fall.
 * When a slope ends, the Cycle switch decides whether it starts over or the output rests until the
 * next trigger edge. addScripts stores the same logic as script text on the component model.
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
 * Class of scriptable class Slope declares i/o ports, control ports and graphics
 * <p>
 * this is like an adsr for threshold triggered transitions
 *
 *
 */
public class SlopeScriptedComponent extends ScriptedComponentBase {

	// data fields and resources
	float sampleRate;

	// ports
	InputPort trigger;
	OutputPort out;

	// controls
	ControlPort rise;
	ControlPort fall;
	ControlPort minim;
	ControlPort maxim;
	ControlPort cycle;
	ControlPort invert;

	/**
	 * Trigger value from the previous sample; an edge needs prev below 0.5 and the current value
	 * at or above 0.5. It is updated on every sample, even mid-slope, so an edge that arrives
	 * while a slope runs is dropped rather than queued.
	 */
	float prev;
	/**
	 * 1 while a slope is running, 0 while idle; it becomes 1 only on a trigger edge seen while
	 * idle.
	 */
	int active;
	/**
	 * Samples elapsed in the current slope, counted from 0 up to the combined rise and fall
	 * length.
	 */
	int t;

	public SlopeScriptedComponent( String aName ) {
		super( "Slope", aName );
		// define component input ports
		trigger = defineInputPort( "Trigger" );
		trigger.setDescription( "Activates slope generator on rising edge with threshold 0.5" );
		trigger.setDataType( null );
		// define component output ports
		out = defineOutputPort( "Out" );
		out.setDescription( "Output signal" );
		out.setDataType( null );
		// define components control ports
		rise = defineControlPort( "Rise" );
		rise.setDescription( "Time to rise" );

		// Rise and Fall are taken as seconds, since execute multiplies them by the sample rate, so
		// each segment can last up to 30 seconds.
		rise.setMinimumValue( (float)0 );
		rise.setMaximumValue( (float)30 );
		rise.setDefaultValue( (float)2.5 );

		rise.setPreferredDisplayMode( DisplayMode.POT );
        rise.setDisplayMode( DisplayMode.POT );
        if ( DisplayMode.POT == DisplayMode.SWITCH ) {
            rise.setSteps( 0 );
            rise.setStateNames( makeArrayList() );
        }

        rise.setValue( (float)2.5 );
        fall = defineControlPort( "Fall" );
		fall.setDescription( "Time to fall" );

		fall.setMinimumValue( (float)0 );
		fall.setMaximumValue( (float)30 );
		fall.setDefaultValue( (float)2.5 );

		fall.setPreferredDisplayMode( DisplayMode.POT );
        fall.setDisplayMode( DisplayMode.POT );
        if ( DisplayMode.POT == DisplayMode.SWITCH ) {
            fall.setSteps( 0 );
            fall.setStateNames( makeArrayList() );
        }

        fall.setValue( (float)2.5 );
        minim = defineControlPort( "Minim" );
		minim.setDescription( "Minimal value" );

		// The Minim and Maxim ranges overlap, so Minim can be set above Maxim; execute swaps the
		// two in that case so the span stays non-negative.
		minim.setMinimumValue( (float)-1 );
		minim.setMaximumValue( (float)0.99 );
		minim.setDefaultValue( (float)0 );

		minim.setPreferredDisplayMode( DisplayMode.POT );
        minim.setDisplayMode( DisplayMode.POT );
        if ( DisplayMode.POT == DisplayMode.SWITCH ) {
            minim.setSteps( 0 );
            minim.setStateNames( makeArrayList() );
        }

        minim.setValue( (float)0 );
        maxim = defineControlPort( "Maxim" );
		maxim.setDescription( "Maximal value" );

		maxim.setMinimumValue( (float)-0.99 );
		maxim.setMaximumValue( (float)1 );
		maxim.setDefaultValue( (float)1 );

		maxim.setPreferredDisplayMode( DisplayMode.POT );
        maxim.setDisplayMode( DisplayMode.POT );
        if ( DisplayMode.POT == DisplayMode.SWITCH ) {
            maxim.setSteps( 0 );
            maxim.setStateNames( makeArrayList() );
        }

        maxim.setValue( (float)1 );
        cycle = defineControlPort( "Cycle" );
		cycle.setDescription( "Continually repeat" );

		cycle.setMinimumValue( (float)0 );
		cycle.setMaximumValue( (float)1 );
		cycle.setDefaultValue( (float)0 );

		cycle.setPreferredDisplayMode( DisplayMode.SWITCH );
        cycle.setDisplayMode( DisplayMode.SWITCH );
        if ( DisplayMode.SWITCH == DisplayMode.SWITCH ) {
            // Cycle and Invert are two-step switches; execute compares Invert with exactly 1 and 0
            // and Cycle with exactly 0.
            cycle.setSteps( 2 );
            cycle.setStateNames( makeArrayList( "On", "Off" ) );
        }

        cycle.setValue( (float)0 );
        invert = defineControlPort( "Invert" );
		invert.setDescription( "Invert slope" );

		invert.setMinimumValue( (float)0 );
		invert.setMaximumValue( (float)1 );
		invert.setDefaultValue( (float)0 );

		invert.setPreferredDisplayMode( DisplayMode.SWITCH );
        invert.setDisplayMode( DisplayMode.SWITCH );
        if ( DisplayMode.SWITCH == DisplayMode.SWITCH ) {
            invert.setSteps( 2 );
            invert.setStateNames( makeArrayList( "On", "Off" ) );
        }

        invert.setValue( (float)0 );
        // bench state and persistence
        setBenchComponent( false );
        setCanChangeBenchState( true );
	}

	/**
	 * Reset the component
	 * runtime portion of initialization
	 */
	public void init( DspContext ctx ) {
		// Must run before execute, because the sample rate that scales Rise and Fall is only
		// captured here; resetting active and t also cancels any slope left from a previous run.
		this.ctx = ctx;
		super.resolveResources( ctx );

		float $trigger = (float) trigger.getValue();
		float $rise = (float) rise.getValue();
		float $fall = (float) fall.getValue();
		float $minim = (float) minim.getValue();
		float $maxim = (float) maxim.getValue();
		float $cycle = (float) cycle.getValue();
		float $invert = (float) invert.getValue();
		float $out = (float) out.getValue();
		 sampleRate = (float) ctx.getSampleRate();
		 prev = 0;
		 active = 0;
		 t = 0;


		out.setValue( $out );
		// Controls are written back only when they are not shown as ports, so a port-driven value
		// is not overwritten by the component.
		if ( rise.getDisplayMode() != DisplayMode.PORT ) rise.setValue( $rise );
		if ( fall.getDisplayMode() != DisplayMode.PORT ) fall.setValue( $fall );
		if ( minim.getDisplayMode() != DisplayMode.PORT ) minim.setValue( $minim );
		if ( maxim.getDisplayMode() != DisplayMode.PORT ) maxim.setValue( $maxim );
		if ( cycle.getDisplayMode() != DisplayMode.PORT ) cycle.setValue( $cycle );
		if ( invert.getDisplayMode() != DisplayMode.PORT ) invert.setValue( $invert );
	}

	/**
	 * Main component loop body
	 */
	public void execute() {
		float $trigger = (float) trigger.getValue();
		float $rise = (float) rise.getValue();
		float $fall = (float) fall.getValue();
		float $minim = (float) minim.getValue();
		float $maxim = (float) maxim.getValue();
		float $cycle = (float) cycle.getValue();
		float $invert = (float) invert.getValue();
		float $out = (float) out.getValue();
		
  	// Swapping keeps maxim minus minim non-negative; the swapped pair is written back to the
  	// controls below, unless they are shown as ports.
  	if ( $minim > $maxim ) {
  	  // swap?
  	  float $temp = $minim;
  	  $minim = $maxim;
  	  $maxim = $temp;
  	}
    // Edge detection requires the idle state, so a new trigger cannot restart a slope that is
    // already running.
    if ( active == 0 && $trigger >= 0.5 && prev < 0.5 ) {
        active = 1;
        t = 0;
    }
    if ( active == 1 ) {
    	// are we rising
		int $riseend = (int)( sampleRate * $rise );
		int $falllen = (int)( sampleRate * $fall );
		int $fallend = $falllen + $riseend;
		// A zero Rise makes riseend 0, so this branch is skipped and its division never runs; the
		// fall branch is likewise skipped when its length is 0. If both lengths are 0, neither
		// branch sets a value, and the output keeps the value last read from the port.
		if ( t < $riseend ) {
			// d grows linearly from 0 toward the full span; with the numbers above, t = 60000 and
			// a 0 to 1 span give d = 0.5.
			float $d = ($maxim - $minim) * ( (float)t / $riseend );
			// With Invert at 1 the output climbs from minim and then falls back; otherwise it
			// drops from maxim and then climbs back, so each slope ends at its starting level.
			if ( $invert == 1 ) {
			    // rising
			    $out = $minim + $d;
		    } else {
				$out = $maxim - $d;	    
		    }
		} else if ( t < $fallend ) {
			// Same linear fraction, measured from the start of the fall segment; for example, t =
			// 180000 with riseend 120000 and falllen 120000 gives d = 0.5 of the span.
			float $d = ($maxim - $minim) * ( ((float)t - $riseend) / $falllen );
			if ( $invert == 1 ) {
				$out = $maxim - $d;
			}
			else {
			    $out = $minim + $d;
			}
		} 


		t = t + 1;
		// At the end of the slope, a Cycle value of 0 restarts the counter and keeps the slope
		// active, so it repeats with no new trigger; any other value goes idle and waits for the
		// next rising edge.
		if ( t >= $fallend ) {
		    if ( $cycle == 0 ) t = 0;
		    else active = 0;
		}
    } else {
		// Idle level matches the level where a slope of the same Invert setting starts and ends:
		// maxim for 0, minim otherwise.
		if ( $invert == 0 ) {
			$out = $maxim;
		} else {
    		$out = $minim;
    	}
    }
    // Stored after the edge test so that the next sample compares against this one.
    prev = $trigger;

		out.setValue( $out );
		if ( rise.getDisplayMode() != DisplayMode.PORT ) rise.setValue( $rise );
		if ( fall.getDisplayMode() != DisplayMode.PORT ) fall.setValue( $fall );
		if ( minim.getDisplayMode() != DisplayMode.PORT ) minim.setValue( $minim );
		if ( maxim.getDisplayMode() != DisplayMode.PORT ) maxim.setValue( $maxim );
		if ( cycle.getDisplayMode() != DisplayMode.PORT ) cycle.setValue( $cycle );
		if ( invert.getDisplayMode() != DisplayMode.PORT ) invert.setValue( $invert );
	}

	public void draw() {
		gcontext g = graphicsContext;
		int h = g.h;
		int w = g.w;

		// update port variables
		float $trigger = (float) trigger.getValue();
		float $rise = (float) rise.getValue();
		float $fall = (float) fall.getValue();
		float $minim = (float) minim.getValue();
		float $maxim = (float) maxim.getValue();
		float $cycle = (float) cycle.getValue();
		float $invert = (float) invert.getValue();
		float $out = (float) out.getValue();
		
	}

	public void end() {
		end( null );
	}

	public void end( DspContext ctx ) {}

	/**
	 * Builds the data, init, exec, draw and end script sections as text and stores them on the
	 * model; the exec text carries the same steps as execute, with each field written with a $
	 * prefix.
	 */
	protected void addScripts( ComponentModel m ) {
		StringBuilder sb;

    sb = new StringBuilder();
sb.append( "\n" );
sb.append( "    float $prev;\n" );
sb.append( "    int $active;\n" );
sb.append( "    int $t;\n" );
sb.append( "  \n" );
		m.setData( new Script( "data", sb.toString() ) );

    sb = new StringBuilder();
sb.append( "\n" );
sb.append( "    $prev = 0;\n" );
sb.append( "    $active = 0;\n" );
sb.append( "    $t = 0;\n" );
sb.append( "  \n" );
		m.setInit( new Script( "init", sb.toString() ) );

    sb = new StringBuilder();
sb.append( "\n" );
sb.append( "    \n" );
sb.append( "  \n" );
sb.append( "  \tif ( $minim > $maxim ) {\n" );
sb.append( "  \t  // swap?\n" );
sb.append( "  \t  float $temp = $minim;\n" );
sb.append( "  \t  $minim = $maxim;\n" );
sb.append( "  \t  $maxim = $temp;\n" );
sb.append( "  \t}\n" );
sb.append( "    if ( $active == 0 && $trigger >= 0.5 && $prev < 0.5 ) {\n" );
sb.append( "        $active = 1;\n" );
sb.append( "        $t = 0;\n" );
sb.append( "    }\n" );
sb.append( "    if ( $active == 1 ) {\n" );
sb.append( "    \t// are we rising\n" );
// The script form refers to the sample rate as $sampleRate, which matches the field set in init.
sb.append( "\t\tint $riseend = (int)( $sampleRate * $rise );\n" );
sb.append( "\t\tint $falllen = (int)( $sampleRate * $fall );\n" );
sb.append( "\t\tint $fallend = $falllen + $riseend;\n" );
sb.append( "\t\tif ( $t < $riseend ) {\n" );
sb.append( "\t\t\tfloat $d = ($maxim - $minim) * ( (float)$t / $riseend );\n" );
sb.append( "\t\t\tif ( $invert == 1 ) {\n" );
sb.append( "\t\t\t    // rising\n" );
sb.append( "\t\t\t    $out = $minim + $d;\n" );
sb.append( "\t\t    } else {\n" );
sb.append( "\t\t\t\t$out = $maxim - $d;\t    \n" );
sb.append( "\t\t    }\n" );
sb.append( "\t\t} else if ( $t < $fallend ) {\n" );
sb.append( "\t\t\tfloat $d = ($maxim - $minim) * ( ((float)$t - $riseend) / $falllen );\n" );
sb.append( "\t\t\tif ( $invert == 1 ) {\n" );
sb.append( "\t\t\t    // rising\n" );
sb.append( "\t\t\t\t$out = $maxim - $d;\n" );
sb.append( "\t\t\t}\n" );
sb.append( "\t\t\telse {\n" );
sb.append( "\t\t\t    $out = $minim + $d;\n" );
sb.append( "\t\t\t}\n" );
sb.append( "\t\t} \n" );
sb.append( "\n" );
sb.append( "\n" );
sb.append( "\t\t$t = $t + 1;\n" );
sb.append( "\t\tif ( $t >= $fallend ) {\n" );
sb.append( "\t\t    if ( $cycle == 0 ) $t = 0;\n" );
sb.append( "\t\t    else $active = 0;\n" );
sb.append( "\t\t}\n" );
sb.append( "    } else {\n" );
sb.append( "\t\tif ( $invert == 0 ) {\n" );
sb.append( "\t\t\t$out = $maxim;\n" );
sb.append( "\t\t} else {\n" );
sb.append( "    \t\t$out = $minim;\n" );
sb.append( "    \t}\n" );
sb.append( "    }\n" );
sb.append( "    $prev = $trigger;\n" );
sb.append( "     \n" );
sb.append( "  \n" );
		m.setExec( new Script( "exec", sb.toString() ) );

    sb = new StringBuilder();
		m.setDraw( new Script( "draw", sb.toString() ) );

    sb = new StringBuilder();
		m.setEnd( new Script( "end", sb.toString() ) );

		// Function and struct definitions come from the base class, not from this component's
		// scripts.
		m.setFunctions( getDefinedFunctions() );
		m.setStructs( getDefinedStructs() );
	}
}
