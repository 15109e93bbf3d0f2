/*
 * Runs a finite impulse response filter over one input sample per call. init reads the tap count
 * from the "num-coefs" attribute and the coefficient array from "coefs", and allocates a delay
 * line with that many samples. execute shares the delay line, its length blen and the write
 * position pos with init, so init must run first. end frees both arrays. addScripts supplies the
 * same logic as script text, where the number of coefficients is taken from the buffer's len.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.buffer;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

/**
 * A finite impulse response filter whose coefficients are read from the "coefs" attribute.
 * If there are no coefficients, the output is zero.
 * FIR Filter Script Component
*/
public class FIRFilterScriptedComponent extends ScriptedComponentBase
{ 
 
  float sampleRate;
  InputPort in;
  OutputPort out;
  /**
   * Length of the delay line, read from "num-coefs"; when it is below 1, execute outputs 0.
   */
  int blen;
  /**
   * buff is a circular delay line of blen samples. coef may hold fewer than blen values; execute
   * treats the missing coefficients as zero.
   */
  float[] buff;
  float[] coef;
  /**
   * Slot in buff where the next input sample is written; it moves back one slot per call.
   */
  int pos;
  
  
  public FIRFilterScriptedComponent ( String name )
  {
    super( "FIR Filter", name ); 
    in = defineInputPort( "In" );
    in.setDescription( "Signal input"  );
    in.setDataType( null );
    out = defineOutputPort( "Out" );
    out.setDescription( "Signal output"  );
    out.setDataType( null );
    setBenchComponent( false );
    setCanChangeBenchState( true );
  }
  public void init( DspContext ctx ) 
  {
    this.ctx = ctx;
    resolveResources( ctx );
    	float $in = in.getValue();
	float $out = out.getValue();
  
    	// store sample rate in local field
    	sampleRate = (float) ctx.getSampleRate();
    	
        
  	// blen must be read before makeFloat sizes buff from it.
  	pos =0;
  	blen =readAttr_int( "num-coefs" );
  	buff =makeFloat( blen );
	// The coefficient array is read on its own, so its length need not equal blen.
	buffer $b = readAttr_floatArray( "coefs" );
  	coef =$b.buffer;
  	
    	out.setValue( $out );
  }
  
  public void execute() 
  {
    	// read port and control values
    	float $in = in.getValue();
	float $out = out.getValue();
    
  
    	// This guard also keeps the % blen index arithmetic below from dividing by zero.
    	if ( blen < 1 ) {
		$out =0.f;
	} else {
	  	// circular delay line: newest sample at pos, older samples follow it
	  	buff[ pos ] =$in;
	  	float $sum =0;
	  	// The loop stops at the shorter of blen and coef.length, so coefficients beyond blen are
	  	// ignored.
	  	for ( int $i =0 ; $i < blen && $i < coef.length ; $i ++ ) {
	  		int $index =( pos + $i ) % blen;
	  		$sum +=coef[ $i] * buff[ $index ] ;
	  	}
	  	// Example with blen 3 and pos 0: pos becomes 2, the next sample goes into slot 2, and the
	  	// reads then visit slots 2, 0, 1, that is the newest, previous and oldest samples. Adding
	  	// blen first keeps the left operand from going negative, since Java's % keeps the sign of
	  	// the dividend.
	  	pos =( blen + pos - 1 ) % blen;
	  	$out =$sum;
  	}
  	
    	out.setValue( $out );
  }
  
  public void draw()
  {
    gcontext g = graphicsContext;
    final int h = g.h;
    final int w = g.w;
    	// read port and control values
    	float $in = in.getValue();
	float $out = out.getValue();
    
  
  }
  public void end() 
  {
    end( null ); 
  }
  public void end(DspContext ctx)
  {	
      // Releases the delay line allocated in init and the coefficient array taken from the
      // attribute.
      makeFree( buff );
	makeFree( coef );
  }

  
  /**
   * The script keeps the coefficient count in $clen from the buffer's len, where execute uses
   * coef.length.
   */
  protected void addScripts( ComponentModel cm )
  {
    StringBuilder data = new StringBuilder();
      
    data.append( "\n");
    data.append( "	int $blen;\n");
    data.append( "	float[] $buff;\n");
    data.append( "	float[] $coef;\n");
    data.append( "	int $pos;\n");
    data.append( "	int $clen;\n");
    data.append( "  \n");
    StringBuilder init = new StringBuilder();
      
    init.append( "\n");
    init.append( "	$pos = 0;\n");
    init.append( "	$blen = #attr:int(\"num-coefs\");\n");
    init.append( "	$buff = #makeFloat( $blen );\n");
    init.append( "	buffer $b = #attr:floatArray(\"coefs\");\n");
    init.append( "	$coef = $b.buffer;\n");
    init.append( "	$clen = $b.len;\n");
    init.append( "  \n");
    StringBuilder exec = new StringBuilder();
      
    exec.append( "\n");
    exec.append( "  	if ( $blen < 1 ) {\n");
    exec.append( "  		$out = 0.f;\n");
    exec.append( "  	} else {\n");
    exec.append( "	  	$buff[ $pos ] = $in;\n");
    exec.append( "	  	float $sum = 0;\n");
    // The loop is bounded by both $blen and $clen, the script's counterpart of the bounds in
    // execute.
    exec.append( "	  	for ( int $i = 0 ; $i < $blen && $i < $clen ; $i ++ ) {\n");
    exec.append( "	  		int $index = ( $pos + $i ) % $blen;\n");
    exec.append( "	  		$sum += $coef[ $i] * $buff[ $index ] ;\n");
    exec.append( "	  	}\n");
    exec.append( "	  	$pos = ( $blen + $pos - 1 ) % $blen;\n");
    exec.append( "	  	$out = $sum;\n");
    exec.append( "  	}\n");
    exec.append( "  \n");
    StringBuilder end = new StringBuilder();
      
    end.append( "\n");
    end.append( "  #makeFree( $buff );\n");
    end.append( "  #makeFree( $coef );\n");
    end.append( "  \n");
    StringBuilder draw = new StringBuilder();
    
    
    cm.setData( new Script( "data", data.toString() ) );
    cm.setInit( new Script( "init", init.toString() ) );
    cm.setExec( new Script( "exec", exec.toString() ) );
    cm.setDraw( new Script( "draw", draw.toString() ) );
    cm.setEnd( new Script( "end", end.toString() ) );
    cm.setFunctions( getDefinedFunctions() );
    cm.setStructs( getDefinedStructs() );
  }  

 }
