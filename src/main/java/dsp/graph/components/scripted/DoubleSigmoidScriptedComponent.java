/*
 * Shapes each input sample with two offset tanh curves, one for positive input and one for
 * negative input, with pre and post gain in dB. The constructor defines the In and Out ports and
 * four knob controls with their ranges. init stores the sample rate and seeds mx. execute runs
 * once per sample, reads the controls, recomputes mx from Denoise, shapes the sample and writes
 * Out. addScripts gives the ComponentModel script text holding the same math, so execute and the
 * exec script must be changed together.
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
 * An asymmetric double sigmoid clipper.
 * Double Sigmoid Script Component
*/
public class DoubleSigmoidScriptedComponent extends ScriptedComponentBase
{ 
 
  float sampleRate;
  InputPort in;
  OutputPort out;
  ControlPort pre;
  ControlPort post;
  ControlPort denoise;
  ControlPort asy;
  /**
   * Half the offset of each tanh curve, always tanh(Denoise/2), so that each curve passes through
   * zero at zero input.
   */
  double mx;
  
  
  public DoubleSigmoidScriptedComponent ( String name )
  {
    super( "Double Sigmoid", name ); 
    in = defineInputPort( "In" );
    in.setDescription( "Signal input"  );
    in.setDataType( null );
    out = defineOutputPort( "Out" );
    out.setDescription( "Signal output"  );
    out.setDataType( null );
    // Pre is in dB from 0 to 96, and execute turns it into a factor of 10^(dB/40), so 40 dB
    // multiplies the input by 10.
    pre = defineControlPort( "Pre" );
    pre.setDescription( "Pre amp (dB)"  );
            pre.setMinimumValue( 0.0f );
          pre.setMaximumValue( 96.0f );
          pre.setDefaultValue( 0.0f );
          pre.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
          pre.setDisplayMode( ControlPort.DisplayMode.POT ); 
          if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH )  {
            pre.setSteps( 0 ); 
            pre.setStateNames( makeArrayList() );
          } 
          pre.setValue( 0.0f );
    post = defineControlPort( "Post" );
    post.setDescription( "Post amp (dB)"  );
            post.setMinimumValue( -48.0f );
          post.setMaximumValue( 24.0f );
          post.setDefaultValue( 0.0f );
          post.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
          post.setDisplayMode( ControlPort.DisplayMode.POT ); 
          if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH )  {
            post.setSteps( 0 ); 
            post.setStateNames( makeArrayList() );
          } 
          post.setValue( 0.0f );
    // Denoise sets the steepness of both curves and, through mx, their offset.
    denoise = defineControlPort( "Denoise" );
    denoise.setDescription( "Denoise scaling"  );
            denoise.setMinimumValue( 1.0f );
          denoise.setMaximumValue( 5.0f );
          denoise.setDefaultValue( 0.0f );
          denoise.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
          denoise.setDisplayMode( ControlPort.DisplayMode.POT ); 
          if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH )  {
            denoise.setSteps( 0 ); 
            denoise.setStateNames( makeArrayList() );
          } 
          // With Denoise at 0, mx is tanh(0) = 0 and every tanh term is 0, so execute outputs 0
          // whatever the input.
          denoise.setValue( 0.0f );
    // Asy scales only the negative branch: at 0 negative input gives 0, and at 1 the negative
    // curve is the positive curve mirrored through zero.
    asy = defineControlPort( "Asy" );
    asy.setDescription( "Control negative amplitude"  );
            asy.setMinimumValue( 0.0f );
          asy.setMaximumValue( 1.0f );
          asy.setDefaultValue( 0.0f );
          asy.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
          asy.setDisplayMode( ControlPort.DisplayMode.POT ); 
          if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH )  {
            asy.setSteps( 0 ); 
            asy.setStateNames( makeArrayList() );
          } 
          asy.setValue( 0.0f );
    setBenchComponent( false );
    setCanChangeBenchState( true );

  }
  public void init( DspContext ctx ) 
  {
    this.ctx = ctx;
    resolveResources( ctx );
    	float $in = in.getValue();
	float $pre = pre.getValue();
	float $post = post.getValue();
	float $denoise = denoise.getValue();
	float $asy = asy.getValue();
	float $out = out.getValue();
  
    	// store sample rate in local field
    	sampleRate = (float) ctx.getSampleRate();
    	
         
  	// execute overwrites mx from Denoise before it uses it, so the shaping never reads this seed.
  	mx = (float)Math.tanh( 2.5 ) ;
    	// Writes back the values read above, so Out and every control not in PORT mode keep the
    	// values they had.
    	out.setValue( $out );
        if ( pre.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
    		pre.setValue( $pre );
    	}
        if ( post.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
    		post.setValue( $post );
    	}
        if ( denoise.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
    		denoise.setValue( $denoise );
    	}
        if ( asy.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
    		asy.setValue( $asy );
    	} 
  }
  
  public void execute() 
  {
    	// read port and control values
    	float $in = in.getValue();
	float $pre = pre.getValue();
	float $post = post.getValue();
	float $denoise = denoise.getValue();
	float $asy = asy.getValue();
	float $out = out.getValue();
    
  
    	// At vin just above zero, tanh(-d/2) is -mx, so the positive branch gives mx/2 - mx/2 = 0;
    	// the negative branch likewise gives 0 just below zero, so the curve has no jump at zero.
    	mx = (float)Math.tanh( $denoise / 2 );
  	 // Example: Pre 40 gives apre 10, and Post -40 gives apost 0.1.
  	 double $apre =(float)Math.pow( 10, $pre/40);
  	double $apost =(float)Math.pow( 10, $post/40);
  	double $vin =$apre*$in;
  	double $vout =0;
	// Example: Denoise 2 gives mx = tanh(1) ≈ 0.7616, and vin 1 gives 0.3808 + 0.5·tanh(1) ≈
	// 0.7616; for large vin the output nears mx/2 + 0.5 ≈ 0.88. A zero vin takes neither branch
	// and stays 0.
	if ( $vin > 0 ) {
		$vout =mx/2 + 0.5 * (float)Math.tanh( $denoise*$vin - $denoise/2);
	} else if ($vin < 0 ) {
		// For large negative vin this nears -Asy·(mx/2 + 0.5).
		$vout =$asy * ( -mx/2 + 0.5 * (float)Math.tanh( $denoise*$vin + $denoise/2));	
	}
	
  	// Post gain is applied after shaping, so it scales the ceiling of the clipped curve as well.
  	$out =(float)( $apost*$vout );
  	
    	out.setValue( $out );
        // A control that is not in PORT mode gets the value read at the top of execute stored back
        // unchanged.
        if ( pre.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
    		pre.setValue( $pre );
    	}
        if ( post.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
    		post.setValue( $post );
    	}
        if ( denoise.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
    		denoise.setValue( $denoise );
    	}
        if ( asy.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
    		asy.setValue( $asy );
    	} 
  }
  
  public void draw()
  {
    gcontext g = graphicsContext;
    final int h = g.h;
    final int w = g.w;
    	// read port and control values
    	float $in = in.getValue();
	float $pre = pre.getValue();
	float $post = post.getValue();
	float $denoise = denoise.getValue();
	float $asy = asy.getValue();
	float $out = out.getValue();
    
  
  }
  public void end() 
  {
    end( null ); 
  }
  public void end(DspContext ctx)
  {	
  }

  
  /**
   * Builds the same logic as script text: the data block declares $mx, init seeds it, and exec
   * matches execute step by step, with #math:tanh and #math:pow where execute calls Math. Port and
   * control names appear with a $ prefix, and the draw and end scripts hold no statements.
   */
  protected void addScripts( ComponentModel cm )
  {
    StringBuilder data = new StringBuilder();
      
    data.append( "\n");
    data.append( "  	double $mx;\n");
    data.append( "  \n");
    StringBuilder init = new StringBuilder();
      
    init.append( "\n");
    init.append( "  	$mx = #math:tanh(2.5);\n");
    init.append( "  \n");
    StringBuilder exec = new StringBuilder();
      
    exec.append( "\n");
    exec.append( "  	\n");
    exec.append( "  	$mx = #math:tanh($denoise / 2 );\n");
    exec.append( "  	double $apre = #math:pow( 10, $pre/40);\n");
    exec.append( "  	double $apost = #math:pow( 10, $post/40);\n");
    exec.append( "  	double $vin = $apre*$in;\n");
    exec.append( "  	double $vout = 0;\n");
    exec.append( "	if ( $vin > 0 ) {\n");
    exec.append( "		$vout = $mx/2 + 0.5 * #math:tanh( $denoise*$vin - $denoise/2);\n");
    exec.append( "	} else if ($vin < 0 ) {\n");
    exec.append( "		$vout = $asy * ( -$mx/2 + 0.5 * #math:tanh( $denoise*$vin + $denoise/2));	\n");
    exec.append( "	}\n");
    exec.append( "	\n");
    exec.append( "  	$out = (float)( $apost*$vout );\n");
    exec.append( "  	\n");
    exec.append( "  \n");
    StringBuilder end = new StringBuilder();
      
    end.append( "\n");
    end.append( "  \n");
    StringBuilder draw = new StringBuilder();
    
    
    // Each script is registered under the name of its phase, and the defined functions and structs
    // come from the base class.
    cm.setData( new Script( "data", data.toString() ) );
    cm.setInit( new Script( "init", init.toString() ) );
    cm.setExec( new Script( "exec", exec.toString() ) );
    cm.setDraw( new Script( "draw", draw.toString() ) );
    cm.setEnd( new Script( "end", end.toString() ) );
    cm.setFunctions( getDefinedFunctions() );
    cm.setStructs( getDefinedStructs() );
  }  

 }
