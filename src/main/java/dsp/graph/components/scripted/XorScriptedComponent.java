/*
 * Computes a logic XOR of two signals, treating values above 0.5 as high and below 0.5 as low, and
 * outputs 1 or 0. The constructor registers inputs InA and InB and the output, init caches the
 * sample rate and leaves the output as it was, and execute calls logic_xor once per step.
 * addScripts gives the same rule as script text through #logic:xor.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class XorScriptedComponent extends ScriptedComponentBase {
	float sampleRate;
	// references to each scriptable variable:
	
			/**
		 * $ina : InA
		 */
		InputPort ina;
		
			/**
		 * $inb : InB
		 */
		InputPort inb;
		
			/**
		 * $out : out
		 */
		OutputPort out;
		
	
	/**
	 * The output port is named lower-case "out", unlike the capitalised inputs; the $out script
	 * variable refers to it.
	 */
	public XorScriptedComponent( String compName ) {
		super( "Xor", compName );
		
				
				ina = defineInputPort( "InA" );				
				ina.setDescription( "Input A" );
				ina.setDataType( null );
		
				
				inb = defineInputPort( "InB" );				
				inb.setDescription( "Input B" );
				inb.setDataType( null );
		
				
				out = defineOutputPort( "out" );				
				out.setDescription( "Logic A xor B" );
				out.setDataType( null );
		
		
		setBenchComponent( false );
				setCanChangeBenchState( true );
	}
	
	
	
	/**
	 * Stores the context and resolves resources before caching the sample rate; the output is
	 * written back with the value it already held.
	 */
	public void init( DspContext ctx ) {
		this.ctx = ctx;
		resolveResources( ctx );
		final float inaTmp = ina.getValue();
		final float inbTmp = inb.getValue();
		final float outTmp = out.getValue();
		sampleRate = (float) ctx.getSampleRate();
		
		out.setValue( outTmp );
	}
	
	
	
	/**
	 * The previous output read here is replaced by the XOR result; for example InA 0.9 and InB 0.1
	 * give 1, while 0.9 and 0.7 give 0.
	 */
	public void execute() {
		final float inaTmp = ina.getValue();
		final float inbTmp = inb.getValue();
		float outTmp = out.getValue();
		outTmp = logic_xor( inaTmp, inbTmp );
		out.setValue( outTmp );
	}
	public void draw() {
		final gcontext g = graphicsContext;
		final int height = g.h;
		final int width = g.w;
		final float inaTmp = ina.getValue();
		final float inbTmp = inb.getValue();
		final float outTmp = out.getValue();
		
			
	}
	
		/**
		 * Passing null is fine because end(DspContext) has an empty body.
		 */
		public void end() {
		end(null);
	}
	
	public void end( DspContext ctx ) {
	}
	
	/**
	 * Only the exec script has logic; the data, init and end scripts hold only blank lines and the
	 * draw script is empty.
	 */
	protected void addScripts( ComponentModel m ) {
		// data script
		final StringBuilder dataScript = new StringBuilder();
		dataScript.append( "\n" );
		dataScript.append( "  \n" );

		// init script
		final StringBuilder initScript = new StringBuilder();
		initScript.append( "\n" );
		initScript.append( "  \n" );
		
		// exec script
		final StringBuilder execScript = new StringBuilder();
		execScript.append( "\n" );
		execScript.append( "  	$out = #logic:xor( $ina, $inb ) ;\n" );
		execScript.append( "  \n" );
		
		// end script
		final StringBuilder endScript = new StringBuilder();
		endScript.append( "\n" );
		endScript.append( "  \n" );
		
		// draw script
		final StringBuilder drawScript = new StringBuilder();
		
		
		
		m.setData( new Script( "data", dataScript.toString() ) );
		m.setInit( new Script( "init", initScript.toString() ) );
		m.setExec( new Script( "exec", execScript.toString() ) );
		m.setDraw( new Script( "draw", drawScript.toString() ) );
		m.setEnd( new Script( "end", endScript.toString() ) );
		m.setFunctions( getDefinedFunctions() );
		m.setStructs( getDefinedStructs() );
	}
	
	
	/**
	 * Returns 0 when both inputs are above 0.5 or both are below it, and 1 otherwise. An input of
	 * exactly 0.5 or NaN fails both strict comparisons, so 0.5 with 0.9 gives 1, and so does 0.5
	 * with 0.5.
	 */
	private final float logic_xor( float a, float b ) {
		// both high or both low gives 0
		if ( (a > 0.5) && (b > 0.5) ) return 0;
		if ( (a < 0.5) && (b < 0.5) ) return 0;
		return 1;
	}
	
}
