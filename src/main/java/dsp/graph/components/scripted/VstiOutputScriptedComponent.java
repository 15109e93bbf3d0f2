/*
 * Forwards three signals unchanged: inputs InL, InR and InAct go to outputs Left, Right and
 * Activity on every processing step. The constructor registers the six ports. init caches the
 * sample rate and leaves the outputs as they were, and execute does the copying. addScripts
 * describes the same behaviour as script text whose $-prefixed names match the ports, so the exec
 * script and execute have to be kept in step.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class VstiOutputScriptedComponent extends ScriptedComponentBase {
	/**
	 * Holds the context's sample rate once init has run; before that it keeps the float default of
	 * zero.
	 */
	float sampleRate;
	// references to each scriptable variable:
	
			/**
		 * $inl : InL
		 */
		InputPort inl;
		
			/**
		 * $inr : InR
		 */
		InputPort inr;
		
			/**
		 * $inact : InAct
		 */
		InputPort inact;
		
			/**
		 * $left : Left
		 */
		OutputPort left;
		
			/**
		 * $right : Right
		 */
		OutputPort right;
		
			/**
		 * $activity : Activity
		 */
		OutputPort activity;
		
	
	/**
	 * Registers three inputs and then three outputs, each under the name given here, which matches
	 * the field docs and the $ variables in the exec script.
	 */
	public VstiOutputScriptedComponent( String compName ) {
		super( "Vsti Output", compName );
		
				
				inl = defineInputPort( "InL" );				
				inl.setDescription( "Left signal, connect to your operator output" );
				inl.setDataType( null );
		
				
				inr = defineInputPort( "InR" );				
				inr.setDescription( "Right signal, connect to your operator output" );
				inr.setDataType( null );
		
				
				inact = defineInputPort( "InAct" );				
				inact.setDescription( "Activity signal, connect to your ADSR output" );
				inact.setDataType( null );
		
				
				left = defineOutputPort( "Left" );				
				left.setDescription( "The signal output" );
				left.setDataType( null );
		
				
				right = defineOutputPort( "Right" );				
				right.setDescription( "The signal output" );
				right.setDataType( null );
		
				
				activity = defineOutputPort( "Activity" );				
				activity.setDescription( "The activity output" );
				activity.setDataType( null );
		
		
		setBenchComponent( false );
				setCanChangeBenchState( true );
	}
	
	
	
	/**
	 * Has to run before execute: it stores the context, resolves resources and records the sample
	 * rate as a float.
	 */
	public void init( DspContext ctx ) {
		this.ctx = ctx;
		resolveResources( ctx );
		final float inlTmp = inl.getValue();
		final float inrTmp = inr.getValue();
		final float inactTmp = inact.getValue();
		final float leftTmp = left.getValue();
		final float rightTmp = right.getValue();
		final float activityTmp = activity.getValue();
		sampleRate = (float) ctx.getSampleRate();
		
		// Writing back the values read just above leaves every output at what it held before, so
		// init changes no output value.
		left.setValue( leftTmp );
		right.setValue( rightTmp );
		activity.setValue( activityTmp );
	}
	
	
	
	/**
	 * Called once per processing step; for example InL 0.3, InR -0.3 and InAct 1 give Left 0.3,
	 * Right -0.3 and Activity 1.
	 */
	public void execute() {
		final float inlTmp = inl.getValue();
		final float inrTmp = inr.getValue();
		final float inactTmp = inact.getValue();
		float leftTmp = left.getValue();
		float rightTmp = right.getValue();
		float activityTmp = activity.getValue();
		
		 // The output values read above are overwritten here, so no output depends on its value
		 // from the previous step.
		 leftTmp = inlTmp;
		 rightTmp = inrTmp;
		 activityTmp = inactTmp;
		left.setValue( leftTmp );
		right.setValue( rightTmp );
		activity.setValue( activityTmp );
	}
	public void draw() {
		final gcontext g = graphicsContext;
		final int height = g.h;
		final int width = g.w;
		final float inlTmp = inl.getValue();
		final float inrTmp = inr.getValue();
		final float inactTmp = inact.getValue();
		final float leftTmp = left.getValue();
		final float rightTmp = right.getValue();
		final float activityTmp = activity.getValue();
		
			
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
	 * Hands the model five scripts (data, init, exec, draw and end) plus the defined functions and
	 * structs. Only exec holds logic, the same three assignments that execute performs.
	 */
	protected void addScripts( ComponentModel m ) {
		// data script
		final StringBuilder dataScript = new StringBuilder();
		dataScript.append( "\n" );
		dataScript.append( "  \n" );

		// init script
		final StringBuilder initScript = new StringBuilder();
		
		
		// exec script
		final StringBuilder execScript = new StringBuilder();
		execScript.append( "\n" );
		execScript.append( "	$left = $inl;\n" );
		execScript.append( "	$right = $inr;\n" );
		execScript.append( "	$activity = $inact;\n" );
		execScript.append( "  \n" );
		
		// end script
		final StringBuilder endScript = new StringBuilder();
		
		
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
	
	
}
