/*
 * Outputs the difference of its two inputs, a minus b, on every sample, with no state kept between
 * samples. The constructor registers the ports, and init captures the sample rate and writes the
 * output port's current value back unchanged. addScripts records the same one-line calculation as
 * script text.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

/**
 * Class of scriptable class Subtractor declares i/o ports, control ports and graphics
 *
 *
 */
public class SubtractorScriptedComponent extends ScriptedComponentBase {

	// data fields and resources
	float sampleRate;

	// ports
	InputPort a;
	InputPort b;
	OutputPort out;

	/**
	 * Registers inputs a and b and one output; the component has no controls, so there is nothing
	 * to clamp or write back.
	 */
	public SubtractorScriptedComponent( String aName ) {
		super( "Subtractor", aName );
		// define component input ports
		a = defineInputPort( "a" );
		a.setDescription( "Input value a" );
		a.setDataType( null );
		b = defineInputPort( "b" );
		b.setDescription( "Input value b" );
		b.setDataType( null );
		// define component output ports
		out = defineOutputPort( "Out" );
		out.setDescription( "The output a-b" );
		out.setDataType( null );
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

		float $a = (float) a.getValue();
		float $b = (float) b.getValue();
		float $out = (float) out.getValue();
		 // The sample rate is captured for consistency with the other scripted components, though
		 // the subtraction does not depend on it.
		 sampleRate = (float) ctx.getSampleRate();


		out.setValue( $out );
	}

	/**
	 * Main component loop body
	 */
	public void execute() {
		float $a = (float) a.getValue();
		float $b = (float) b.getValue();
		float $out = (float) out.getValue();
		
	// Each call recomputes the difference from the current inputs, so the output follows a and b
	// with no delay; for example, a = 0.75 and b = 0.25 give 0.5.
	$out = $a - $b ; 


		out.setValue( $out );
	}

	public void draw() {
		gcontext g = graphicsContext;
		int h = g.h;
		int w = g.w;

		// update port variables
		float $a = (float) a.getValue();
		float $b = (float) b.getValue();
		float $out = (float) out.getValue();
		
	}

	public void end() {
		end( null );
	}

	public void end( DspContext ctx ) {}

	/**
	 * Only the exec section holds code; the data, init, draw and end sections are empty or blank.
	 */
	protected void addScripts( ComponentModel m ) {
		StringBuilder sb;

    sb = new StringBuilder();
sb.append( "\n" );
sb.append( "  \n" );
		m.setData( new Script( "data", sb.toString() ) );

    sb = new StringBuilder();
		m.setInit( new Script( "init", sb.toString() ) );

    sb = new StringBuilder();
sb.append( "\n" );
sb.append( "\t$out = $a - $b ; \n" );
sb.append( "  \n" );
		m.setExec( new Script( "exec", sb.toString() ) );

    sb = new StringBuilder();
		m.setDraw( new Script( "draw", sb.toString() ) );

    sb = new StringBuilder();
		m.setEnd( new Script( "end", sb.toString() ) );

		m.setFunctions( getDefinedFunctions() );
		m.setStructs( getDefinedStructs() );
	}
}
