/*
 * Shapes an input signal by wave folding. The input is scaled by the Sens control, then sent
 * through a sine or triangle fold whose number of folds grows with Ratio, or passed through
 * untouched when the Function switch is off. The constructor sets up one input, one output and
 * three control ports with their ranges and defaults, init caches the sample rate, and execute
 * computes one output value per call. Both init and execute write control values back only for
 * controls not in PORT display mode. addScripts carries the same algorithm as script text, which
 * must stay in step with execute.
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

public class WavefolderScriptedComponent extends ScriptedComponentBase {
	float sampleRate;
	// references to each scriptable variable:
	
			/**
		 * $in : In
		 */
		InputPort in;
		
			/**
		 * $out : Out
		 */
		OutputPort out;
		
			/**
		 * $sens : Sens
		 */
		ControlPort sens;
		
			/**
		 * $ratio : Ratio
		 */
		ControlPort ratio;
		
			/**
		 * $function : Function
		 */
		ControlPort function;
		
	
	/**
	 * Ports are registered under the names given here, which match the $ names used in the exec
	 * script.
	 */
	public WavefolderScriptedComponent( String compName ) {
		super( "Wavefolder", compName );
		
				
				in = defineInputPort( "In" );				
				in.setDescription( "Input signal" );
				in.setDataType( null );
		
				
				out = defineOutputPort( "Out" );				
				out.setDescription( "Output signal" );
				out.setDataType( null );
		
				
				// Sens spans 0 to 1 with 0.5 as default and multiplies the input before folding.
				sens = defineControlPort( "Sens" );				
				sens.setDescription( "Sensitivity, preamp" );
				sens.setMinimumValue( 0.0f );
				sens.setMaximumValue( 1.0f );
				sens.setDefaultValue( 0.5f );
				sens.setPreferredDisplayMode( DisplayMode.POT );
				sens.setDisplayMode( DisplayMode.POT );	
				if ( DisplayMode.POT == DisplayMode.SWITCH ) {
					sens.setSteps( 0 );
					sens.setStateNames( makeArrayList( new String[] {} ) );		
				}
			sens.setValue( 0.5f );
		
				
				// Ratio spans 1 to 16, default 2.5; in both fold shapes it multiplies the scaled
				// input, so higher values fold more often over the same input range.
				ratio = defineControlPort( "Ratio" );				
				ratio.setDescription( "Wavefolding ratio - fw/fs - wavefolding frequency ratio to sampl frequency" );
				ratio.setMinimumValue( 1.0f );
				ratio.setMaximumValue( 16.0f );
				ratio.setDefaultValue( 2.5f );
				ratio.setPreferredDisplayMode( DisplayMode.POT );
				ratio.setDisplayMode( DisplayMode.POT );	
				if ( DisplayMode.POT == DisplayMode.SWITCH ) {
					ratio.setSteps( 0 );
					ratio.setStateNames( makeArrayList( new String[] {} ) );		
				}
			ratio.setValue( 2.5f );
		
				
				// Function is a three-step switch; execute treats 0 as Sin, 1 as Tri and any other
				// value as Off, matching the order of the state names.
				function = defineControlPort( "Function" );				
				function.setDescription( "Wavefolding function" );
				function.setMinimumValue( 0.0f );
				function.setMaximumValue( 2.0f );
				function.setDefaultValue( 1.0f );
				function.setPreferredDisplayMode( DisplayMode.SWITCH );
				function.setDisplayMode( DisplayMode.SWITCH );	
				if ( DisplayMode.SWITCH == DisplayMode.SWITCH ) {
					function.setSteps( 3 );
					function.setStateNames( makeArrayList( new String[] { "Sin", "Tri", "Off" } ) );		
				}
			// The switch starts at 0, the Sin position.
			function.setValue( 0.0f );
		
		
		setBenchComponent( false );
				setCanChangeBenchState( true );
	}
	
	
	
	/**
	 * Runs before execute: stores the context, resolves resources and caches the sample rate,
	 * writing the output and non-PORT controls back with the values they already held.
	 */
	public void init( DspContext ctx ) {
		this.ctx = ctx;
		resolveResources( ctx );
		final float inTmp = in.getValue();
		final float sensTmp = sens.getValue();
		final float ratioTmp = ratio.getValue();
		final float functionTmp = function.getValue();
		final float outTmp = out.getValue();
		sampleRate = (float) ctx.getSampleRate();
		
		out.setValue( outTmp );
		// A control whose display mode is PORT is skipped; the others get back the value just
		// read.
		if ( sens.getDisplayMode() != DisplayMode.PORT ) {
			sens.setValue( sensTmp );
		}
		if ( ratio.getDisplayMode() != DisplayMode.PORT ) {
			ratio.setValue( ratioTmp );
		}
		if ( function.getDisplayMode() != DisplayMode.PORT ) {
			function.setValue( functionTmp );
		}
	}
	
	
	
	public void execute() {
		final float inTmp = in.getValue();
		final float sensTmp = sens.getValue();
		final float ratioTmp = ratio.getValue();
		final float functionTmp = function.getValue();
		float outTmp = out.getValue();
		
		// Preamp stage: with Sens 0.5 and an input of 0.4, the value to fold is 0.2.
		final float vin = sensTmp * inTmp ;
		
	    // Exact float comparisons pick the shape, so a Function value such as 0.5 falls through to
	    // the off branch. Sine folding is sin(2π·vin·ratio); vin 0.2 with Ratio 2 gives sin(0.8π),
	    // about 0.59.
	    if ( functionTmp == 0 ) {
	    	// sin
		     outTmp = (float) (Math.sin( 6.2831853 * vin * ratioTmp ));
	    } else if ( functionTmp == 1 ) {
	    	// tri
	    	final float nin = vin + ratioTmp / 4;
		     // x minus floor(x + 0.5) is the distance to the nearest integer, so its absolute
		     // value lies in 0 to 0.5 and 4·|…| − 1 stays in −1 to 1. With vin 0.2 and Ratio 2:
		     // nin 0.7, x 1.4, floor(1.9) is 1, and 4·0.4 − 1 gives 0.6.
		     outTmp = 4 * Math.abs ( ( nin * ratioTmp ) - (float) Math.floor( ( nin * ratioTmp ) + 0.5 )) -1 ;
	    } else {
	    	// off
		     outTmp = inTmp;    	
	    }
		// The off branch above passes In unscaled, so Sens has no effect when Function is off.
		out.setValue( outTmp );
		// Same write-back rule as in init: controls in PORT mode are left as they are.
		if ( sens.getDisplayMode() != DisplayMode.PORT ) {
			sens.setValue( sensTmp );
		}
		if ( ratio.getDisplayMode() != DisplayMode.PORT ) {
			ratio.setValue( ratioTmp );
		}
		if ( function.getDisplayMode() != DisplayMode.PORT ) {
			function.setValue( functionTmp );
		}
	}
	public void draw() {
		final gcontext g = graphicsContext;
		final int height = g.h;
		final int width = g.w;
		final float inTmp = in.getValue();
		final float sensTmp = sens.getValue();
		final float ratioTmp = ratio.getValue();
		final float functionTmp = function.getValue();
		final float outTmp = out.getValue();
		
			
	}
	
		public void end() {
		end(null);
	}
	
	public void end( DspContext ctx ) {
	}
	
	/**
	 * Only exec carries code. #math:sin, #math:abs and #math:floor play the part of the Math calls
	 * in execute, and $vin and $nin are the script locals for vin and nin.
	 */
	protected void addScripts( ComponentModel m ) {
		// data script
		final StringBuilder dataScript = new StringBuilder();

		// init script
		final StringBuilder initScript = new StringBuilder();
		
		
		// exec script
		final StringBuilder execScript = new StringBuilder();
		execScript.append( "\n" );
		execScript.append( "  	float $vin = $sens * $in ;\n" );
		execScript.append( "    if ( $function == 0 ) {\n" );
		execScript.append( "    	// sin\n" );
		execScript.append( "	    $out = #math:sin( 6.2831853 * $vin * $ratio );\n" );
		execScript.append( "    } else if ( $function == 1 ) {\n" );
		execScript.append( "    	// tri\n" );
		execScript.append( "    	float $nin = $vin + $ratio / 4;\n" );
		execScript.append( "	    $out = 4 * #math:abs ( ( $nin * $ratio ) - #math:floor( ( $nin * $ratio ) + 0.5 )) -1 ;\n" );
		execScript.append( "    } else {\n" );
		execScript.append( "    	// off\n" );
		execScript.append( "	    $out = $in;    	\n" );
		execScript.append( "    }\n" );
		execScript.append( "  \n" );
		
		// end script
		final StringBuilder endScript = new StringBuilder();
		
		
		// draw script
		final StringBuilder drawScript = new StringBuilder();
		
		
		
		// Empty builders still produce an empty Script for data, init, draw and end, so each slot
		// of the model is given a Script.
		m.setData( new Script( "data", dataScript.toString() ) );
		m.setInit( new Script( "init", initScript.toString() ) );
		m.setExec( new Script( "exec", execScript.toString() ) );
		m.setDraw( new Script( "draw", drawScript.toString() ) );
		m.setEnd( new Script( "end", endScript.toString() ) );
		m.setFunctions( getDefinedFunctions() );
		m.setStructs( getDefinedStructs() );
	}
	
	
}
