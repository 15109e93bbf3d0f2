/*
 * Implements a graph component that passes each input sample through a second-order IIR filter.
 * The type field selects which coefficient routine builds the filter, and init sets it to 5, the
 * high shelf routine. The constructor defines one signal input, one output, and the Freq, Q and
 * Gain control ports with their ranges. init reads the sample rate and allocates a six-entry
 * coefficient array and a four-entry history array. execute rebuilds the coefficients only when a
 * parameter differs from its cached copy, then filters one sample, and end frees both arrays.
 * addScripts hands the same logic to the component model as script text.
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

public class HighShelfScriptedComponent extends ScriptedComponentBase {

  float sampleRate; 
  
  InputPort in; 
  OutputPort out; 
  ControlPort freq; 
  ControlPort q; 
  ControlPort gain; 
  
  /**
   * Selects the coefficient routine in execute: 5 high shelf, 4 low shelf, 3 band stop, 2 band
   * pass, 1 high pass, and any other value low pass.
   */
  int type; 
  /**
   * Layout after a rebuild: b0, b1, b2 at 0..2, the unnormalized a0 at 3, then a1/a0 and a2/a0 at
   * 4..5; iir_niirexec reads every entry except index 3.
   */
  double [] coefs; 
  /**
   * Filter history: [0] is the previous input, [1] the input before that, [2] the previous output,
   * [3] the output before that.
   */
  double [] workfile; 
  /**
   * Cached parameters from the last coefficient build. init zeroes them, and because type is 5
   * while prevType is 0, the first execute always rebuilds.
   */
  float prevG; 
  float prevFreq; 
  float prevSampleRate; 
  float prevQ; 
  float prevType; 

  public HighShelfScriptedComponent ( String aName ) {
    super( "High Shelf", aName ); 
    HighShelfScriptedComponent helper = this; 
    this.in = defineInputPort( "In" ); 
    this.in.setDescription( "Signal input" ); 
    this.in.setDataType( null ); 
    this.out = defineOutputPort( "Out" ); 
    this.out.setDescription( "Signal output" ); 
    this.out.setDataType( null ); 
    freq = defineControlPort( "Freq" ); 
    freq.setDescription( "" ); 
    freq.setMinimumValue( ( float ) 20 ); 
    freq.setMaximumValue( ( float ) 18000 ); 
    freq.setDefaultValue( ( float ) 2000 ); 
    freq.setPreferredDisplayMode( ControlPort.DisplayMode.POT ); 
    freq.setDisplayMode( ControlPort.DisplayMode.POT ); 
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      freq.setSteps( 0 ); 
      freq.setStateNames( this.makeArrayList( new String[]{  } ) ); 
    }
    freq.setValue( ( float ) 2000 ); 
    q = defineControlPort( "Q" ); 
    q.setDescription( "" ); 
    q.setMinimumValue( ( float ) 0.25 ); 
    q.setMaximumValue( ( float ) 5 ); 
    q.setDefaultValue( ( float ) 3 ); 
    q.setPreferredDisplayMode( ControlPort.DisplayMode.POT ); 
    q.setDisplayMode( ControlPort.DisplayMode.POT ); 
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      q.setSteps( 0 ); 
      q.setStateNames( this.makeArrayList( new String[]{  } ) ); 
    }
    q.setValue( ( float ) 3 ); 
    gain = defineControlPort( "Gain" ); 
    gain.setDescription( "" ); 
    // The coefficient routines treat Gain as decibels, turning it into 10^(gain/40).
    gain.setMinimumValue( ( float ) -24 ); 
    gain.setMaximumValue( ( float ) 24 ); 
    gain.setDefaultValue( ( float ) 1 ); 
    gain.setPreferredDisplayMode( ControlPort.DisplayMode.POT ); 
    gain.setDisplayMode( ControlPort.DisplayMode.POT ); 
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      gain.setSteps( 0 ); 
      gain.setStateNames( this.makeArrayList( new String[]{  } ) ); 
    }
    // Starting at 0 dB makes a = 1 in the coefficient routines, so the shelf starts flat.
    gain.setValue( ( float ) 0 ); 

    this.setBenchComponent( false ); 
    this.setCanChangeBenchState( true ); 
  }

  public void init( DspContext ctx ) {
    this.ctx = ctx; 
    resolveResources( this.ctx ); 
    // Ports are read into locals so the body matches the script form; control values are written
    // back at the end.
    float in = this.in.getValue(); 
    float freq = this.freq.getValue(); 
    float q = this.q.getValue(); 
    float gain = this.gain.getValue(); 
    float out = this.out.getValue(); 
    // Read only here: execute compares sampleRate with prevSampleRate but never rereads it, so a
    // new rate needs another init.
    sampleRate=(float)ctx.getSampleRate();
    type=5;
    coefs=makeDouble(6);
    workfile=makeDouble(4);
    prevG=0;
    prevFreq=0;
    prevSampleRate=0;
    prevQ=0;
    prevType=0;
    this.out.setValue( out ); 

    // Control values are written back unless the port is in PORT display mode.
    if ( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.freq.setValue( freq ); 
    if ( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.q.setValue( q ); 
    if ( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.gain.setValue( gain ); 
  }

  public void execute() {
    float in = this.in.getValue(); 
    float freq = this.freq.getValue(); 
    float q = this.q.getValue(); 
    float gain = this.gain.getValue(); 
    float out = this.out.getValue(); 
    // recompute coefficients only when a parameter changed
    if(prevFreq!=freq||prevSampleRate!=sampleRate||prevQ!=q||prevG!=gain || prevType!=type){
      {
        // On a rebuild the type picks the routine; for example, type 5 builds a high shelf from
        // gain, q and freq at the stored sampleRate.
        int tt = (int)type;
        switch(tt){
          case 5:
          iir_nhishelfcoefs(coefs,sampleRate,gain,q,freq);
          break;
          case 4:
          iir_nloshelfcoefs(coefs,sampleRate,gain,q,freq);
          break;
          case 3:
          iir_nbscoefs(coefs,sampleRate,gain,q,freq);
          break;
          case 2:
          iir_nbpcoefs(coefs,sampleRate,gain,q,freq);
          break;
          case 1:
          iir_nhpcoefs(coefs,sampleRate,gain,q,freq);
          break;
          default:
          iir_nlpcoefs(coefs,sampleRate,gain,q,freq);
          break;
        }
      }
      // The cache is updated after the rebuild, so later samples with the same parameters skip it.
      // The comparisons are exact float tests, so any change to a knob forces a rebuild.
      prevG=gain;
      prevType=type;
      prevFreq=freq;
      prevSampleRate=sampleRate;
      prevQ=q;
    }
    // Filters one sample and updates workfile in place; coefs are always valid here because the
    // first call always rebuilds them.
    out=iir_niirexec(in,coefs,workfile);
    this.out.setValue( out ); 

    if ( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.freq.setValue( freq ); 
    if ( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.q.setValue( q ); 
    if ( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.gain.setValue( gain ); 
  }

  /**
   * Only reads the graphics size and the port values into locals; nothing is drawn.
   */
  public void draw() {
    gcontext graphicsContext = this.graphicsContext;
    int h = this.graphicsContext.h;
    int w = this.graphicsContext.w;
    float in = this.in.getValue();
    float freq = this.freq.getValue();
    float q = this.q.getValue();
    float gain = this.gain.getValue();
    float out = this.out.getValue();
  }

  public void end() {
    // Forwards with a null context; the overload does not use its argument.
    end( null ); 
  }

  public void end( DspContext ctx ) {
    // Releases both arrays allocated in init, so execute must not run after this.
    this.makeFree( coefs ); 
    this.makeFree( workfile ); 
  }



  /**
   * Builds the script form of this component. Each StringBuilder becomes one named Script on the
   * model, and the text mirrors the Java bodies: data declares the state, init sets it, exec is
   * the per-sample body, and end frees the arrays. draw is left empty.
   */
  protected void addScripts( ComponentModel m ) {

    StringBuilder data = new StringBuilder(); 
    data.append( "\n" ); 
    data.append( "  	int $type;\n" ); 
    data.append( "	double[] $coefs;\n" ); 
    data.append( "	double[] $workfile;\n" ); 
    data.append( "	float $prevG;\n" ); 
    data.append( "	float $prevFreq;\n" ); 
    data.append( "	float $prevSampleRate;\n" ); 
    data.append( "	float $prevQ;\n" ); 
    data.append( "	float $prevType;\n" ); 
    data.append( "  \n" ); 

    StringBuilder init = new StringBuilder(); 
    init.append( "\n" ); 
    init.append( "  	$type = 5;\n" ); 
    init.append( "    $coefs = #makeDouble( 6 );\n" ); 
    init.append( "    $workfile = #makeDouble( 4 );\n" ); 
    init.append( "	$prevG = 0;\n" ); 
    init.append( "	$prevFreq = 0;\n" ); 
    init.append( "	$prevSampleRate = 0;\n" ); 
    init.append( "	$prevQ = 0;\n" ); 
    init.append( "	$prevType = 0;\n" ); 
    init.append( "  \n" ); 

    StringBuilder exec = new StringBuilder(); 
    exec.append( "\n" ); 
    // This is the same change test as in execute, so the script also rebuilds on its first run and
    // whenever any parameter differs.
    exec.append( "    if ( $prevFreq != $freq || $prevSampleRate != $sampleRate || $prevQ != $q || $prevG != $gain || $prevType != $type  ) {\n" ); 
    exec.append( "		int $tt = (int) $type;\n" ); 
    exec.append( "		switch ( $tt ) {\n" ); 
    exec.append( "			case 5: // band stop\n" ); 
    exec.append( "				#iir:nhishelfcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ); 
    exec.append( "				break;\n" ); 
    exec.append( "			case 4: // band stop\n" ); 
    exec.append( "				#iir:nloshelfcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ); 
    exec.append( "				break;\n" ); 
    exec.append( "			case 3: // band stop\n" ); 
    exec.append( "				#iir:nbscoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ); 
    exec.append( "				break;\n" ); 
    exec.append( "			case 2: // band stop\n" ); 
    exec.append( "				#iir:nbpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ); 
    exec.append( "				break;\n" ); 
    exec.append( "			case 1: // high pass\n" ); 
    exec.append( "				#iir:nhpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ); 
    exec.append( "				break;\n" ); 
    exec.append( "			default: // low pass\n" ); 
    exec.append( "				#iir:nlpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ); 
    exec.append( "				break;\n" ); 
    exec.append( "		}\n" ); 
    exec.append( "		$prevG = $gain;\n" ); 
    exec.append( "		$prevType = $type;\n" ); 
    exec.append( "		$prevFreq = $freq;\n" ); 
    exec.append( "		$prevSampleRate = $sampleRate;\n" ); 
    exec.append( "		$prevQ = $q;\n" ); 
    exec.append( "	}\n" ); 
    exec.append( "  	$out = #iir:niirexec( $in, $coefs, $workfile );\n" ); 
    exec.append( "  \n" ); 

    StringBuilder end = new StringBuilder(); 
    end.append( "\n" ); 
    end.append( "  #makeFree( $coefs );\n" ); 
    end.append( "  #makeFree( $workfile );\n" ); 
    end.append( "  \n" ); 

    StringBuilder draw = new StringBuilder(); 

    m.setData( new Script( "data", data.toString() ) ); 
    m.setInit( new Script( "init", init.toString() ) ); 
    m.setExec( new Script( "exec", exec.toString() ) ); 
    m.setDraw( new Script( "draw", draw.toString() ) ); 
    m.setEnd( new Script( "end", end.toString() ) ); 
    m.setFunctions( this.getDefinedFunctions() ); 
    m.setStructs( this.getDefinedStructs() ); 
  }    /* __INIT FUNCTION__ band pass parametric */
  /* RESULT: res[ 0 ..2] -  b coefficients */
  /* RESULT: res[ 3 - 5] -  -a coefficients */
  private final void iir_nbpcoefs( double[] res, double fs, double gb, double q, double f ) {
    // wo is the normalized angular frequency 2*pi*f/fs; for example, 2000 Hz at 48000 Hz gives
    // about 0.2618 rad. alpha = sin(wo)/(2q) sets the bandwidth.
    double wo = ((float)( 2 * 3.14159274f ) ) * f / fs;
    double alpha = ((float) Math.sin( wo ) ) / ( 2 * q );
    // Converts decibels to amplitude: 0 dB gives 1 and 24 dB gives about 3.98.
    double a = ((float) Math.pow( 10/* base */, gb / 40 ) );
    res[0] = ( ( float )( q * alpha ) );
    res[1] = 0;
    res[2] = ( ( float )(  - q * alpha ) );
    res[3] = ( ( float )( 1 + alpha ) );
    res[4] =  - 2 * ( ( float ) Math.cos( wo ) );
    res[5] = ( ( float )( 1 - alpha ) );
    // Every entry except index 3 is divided by a0 so the exec step can treat a0 as 1, and the b
    // terms are also scaled by a. Index 3 is skipped because dividing it first would turn it into
    // 1 and leave entries 4 and 5 unnormalized.
    for ( int i = 0; i < 6; i++ ) {
      switch( i ) {
        case 0 : 
          case 1 : 
            case 2: 
              // varying values 
              res[i] = ( ( float )(  ( a ) * res[i] / res[3] ) );
            break;

          case 3: 
            // dont process a0 factor 
            break;
          default : 
            res[i] /= res[3];
      }
    }
  }






  /* __EXEC FUNCTION__ IIR filter execution function */
  private final float iir_niirexec( float in, double[] coefs, double[] workfile ) {
    double res = coefs[0] * in + coefs[1] * workfile[0] + // b1x1
      coefs[2] * workfile[1] - // b2x2
      coefs[4] * workfile[2] - // a1z1
      coefs[5] * workfile[3]; // a2z2

    // update workfile 
    workfile[3] = workfile[2]; // z2 = z1 
    // The shifts run oldest first: z2 takes z1 before z1 is overwritten, and x2 takes x1 before x1
    // is overwritten. Reversing either pair would lose one sample of history. The stored output is
    // rounded to float.
    workfile[2] = ( ( float ) res ); // z1 = result 
    workfile[1] = workfile[0]; // x2 = x1 
    workfile[0] = in; // x1 = x0 = input value 
    return ( float ) res;
  }






  /* __INIT FUNCTION __ low shelf parametric */
  /* RESULT: res[ 0 ..2] -  b coefficients */
  /* RESULT: res[ 3 - 5] -  -a coefficients */
  private final void iir_nloshelfcoefs( double[] res, double fs, double gb, double q, double f ) {
    double a = ((float) Math.pow( 10/* base */, gb / 40 ) );
    double wo = ((float)( 2 * 3.14159274f ) ) * f / fs;
    double sinwo = ((float) Math.sin( wo ) );
    double coswo = ((float) Math.cos( wo ) );
    double alpha = sinwo / ( 2 * q );
    // twoSqraAlpha = 2*sqrt(a)*alpha sets the shelf transition; with a = 1 it reduces to 2*alpha.
    double twoSqraAlpha = 2 * ((float) Math.sqrt( a ) ) * alpha;
    res[0] = ( ( float )( a * ( a + 1 - ( a - 1 ) * coswo + twoSqraAlpha ) ) );
    res[1] = ( ( float )( 2 * a * ( a - 1 - ( a + 1 ) * coswo ) ) );
    res[2] = ( ( float )( a * ( a + 1 - ( a - 1 ) * coswo - twoSqraAlpha ) ) );
    res[3] = ( ( float )( a + 1 + ( a - 1 ) * coswo + twoSqraAlpha ) );
    res[4] = ( ( float )( - 2 * ( a - 1 + ( a + 1 ) * coswo ) ) );
    res[5] = ( ( float )( a + 1 + ( a - 1 ) * coswo - twoSqraAlpha ) );
    // Only normalization by a0 happens here. Unlike the pass routines, the b terms are not scaled
    // by a again because these shelf formulas already contain it.
    for ( int i = 0; i < 6; i++ ) {
      if ( 3 != i ) {
        // dont process a0 factor 
        res[i] /= res[3];
      }
    }
  }

  /* __INIT FUNCTION __ low pass parametric */
  /* RESULT: res[ 0 ..2] -  b coefficients */
  /* RESULT: res[ 3 - 5] -  -a coefficients */
  private final void iir_nlpcoefs( double[] res, double fs, double gb, double q, double f ) {
    double wo = ((float)( 2 * 3.14159274f ) ) * f / fs;
    double alpha = ((float) Math.sin( wo ) ) / ( 2 * q );
    double a = ((float) Math.pow( 10/* base */, gb / 40 ) );
    // The numerator (1-c)/2, (1-c), (1-c)/2 with c = cos(wo) sums to 2(1-c), and so does the
    // denominator. After the loop below, the DC gain therefore equals a.
    res[0] = ( ( float )( ( 1 - ( ( float ) Math.cos( wo ) ) ) / 2 ) );
    res[1] = ( ( float )(  ( 1 - ( ( float ) Math.cos( wo ) ) ) ) );
    res[2] = ( ( float )( ( 1 - ( ( float ) Math.cos( wo ) ) ) / 2 ) );
    res[3] = ( ( float )( 1 + alpha ) );
    res[4] =  - 2 * ( ( float ) Math.cos( wo ) );
    res[5] = ( ( float )( 1 - alpha ) );
    for ( int i = 0; i < 6; i++ ) {
      switch( i ) {
        case 0 : 
          case 1 : 
            case 2: 
              // varying values 
              res[i] = ( ( float )(  ( a ) * res[i] / res[3] ) );
            break;

          case 3: 
            // dont process a0 factor 
            break;
          default : 
            res[i] /= res[3];
      }
    }
  }





  /* __INIT FUNCTION __ high shelf parametric */
  /* RESULT: res[ 0 ..2] -  b coefficients */
  /* RESULT: res[ 3 - 5] -  -a coefficients */
  private final void iir_nhishelfcoefs( double[] res, double fs, double gb, double q, double f ) {
    // Worked case gb = 0: a = 1 and twoSqraAlpha = 2*alpha, so res[0] = res[3] = 2 + 2*alpha,
    // res[2] = res[5] = 2 - 2*alpha, and res[1] = res[4] = -4*cos(wo). After normalization the
    // numerator equals the denominator and the response is unity.
    double a = ((float) Math.pow( 10/* base */, gb / 40 ) );
    double wo = ((float)( 2 * 3.14159274f ) ) * f / fs;
    double sinwo = ((float) Math.sin( wo ) );
    double coswo = ((float) Math.cos( wo ) );
    double alpha = sinwo / ( 2 * q );
    double twoSqraAlpha = 2 * ((float) Math.sqrt( a ) ) * alpha;
    res[0] = ( ( float )( a * ( a + 1 + ( a - 1 ) * coswo + twoSqraAlpha ) ) );
    res[1] = ( ( float )( - 2 * a * ( a - 1 + ( a + 1 ) * coswo ) ) );
    res[2] = ( ( float )( a * ( a + 1 + ( a - 1 ) * coswo - twoSqraAlpha ) ) );
    res[3] = ( ( float )( a + 1 - ( a - 1 ) * coswo + twoSqraAlpha ) );
    res[4] = ( ( float )( 2 * ( a - 1 - ( a + 1 ) * coswo ) ) );
    res[5] = ( ( float )( a + 1 - ( a - 1 ) * coswo - twoSqraAlpha ) );
    // Divides all but a0 by a0; index 3 is skipped so it stays the divisor for later entries.
    for ( int i = 0; i < 6; i++ ) {
      if ( 3 != i ) {
        // dont process a0 factor 
        res[i] /= res[3];
      }
    }
  }

  /* __INIT FUNCTION__ high pass parametric */
  /* RESULT: res[ 0 ..2] -  b coefficients */
  /* RESULT: res[ 3 - 5] -  -a coefficients */
  private final void iir_nhpcoefs( double[] res, double fs, double gb, double q, double f ) {
    double wo = ((float)( 2 * 3.14159274f ) ) * f / fs;
    double alpha = ((float) Math.sin( wo ) ) / ( 2 * q );
    double a = ((float) Math.pow( 10/* base */, gb / 40 ) );
    // Mirror of the low pass using 1+cos(wo). Evaluated at the Nyquist frequency, the numerator
    // and denominator both reduce to 2(1+c), so the gain there equals a.
    res[0] = ( ( float )( ( 1 + ( ( float ) Math.cos( wo ) ) ) / 2 ) );
    res[1] = ( ( float )( - (  1 + ( ( float ) Math.cos( wo ) ) ) ) );
    res[2] = ( ( float )( ( 1 + ( ( float ) Math.cos( wo ) ) ) / 2 ) );
    res[3] = ( ( float )( 1 + alpha ) );
    res[4] =  - 2 * ( ( float ) Math.cos( wo ) );
    res[5] = ( ( float )( 1 - alpha ) );
    for ( int i = 0; i < 6; i++ ) {
      switch( i ) {
        case 0 : 
          case 1 : 
            case 2: 
              // varying values 
              res[i] = ( ( float )(  ( a ) * res[i] / res[3] ) );
            break;

          case 3: 
            // dont process a0 factor 
            break;
          default : 
            res[i] /= res[3];
      }
    }
  }






  /* __INIT FUNCTION __ band stop parametric */
  /* RESULT: res[0 ..2] -  b coefficients */
  /* RESULT: res[3 - 5] -  -a coefficients */
  private final void iir_nbscoefs( double[] res, double fs, double gb, double q, double f ) {
    // Same wo and alpha as the other routines.
    double wo = ((float)( 2 * 3.14159274f ) ) * f / fs;
    double alpha = ((float) Math.sin( wo ) ) / ( 2 * q );
    double a = ((float) Math.pow( 10/* base */, gb / 40 ) );
    // The numerator uses alpha*a and the denominator alpha/a. With gb = 0, a = 1, both sides match
    // and the filter is flat; gb = 6 gives a of about 1.41.
    res[0] = ( ( float )( 1 + alpha * a ) );
    res[1] = ( ( float )(  - 2 * ( ( float ) Math.cos( wo ) ) ) );
    res[2] = ( ( float )( 1 - alpha * a ) );
    res[3] = ( ( float )( 1 + alpha / a ) );
    res[4] = ( ( float )(  - 2 * ( ( float ) Math.cos( wo ) ) ) );
    res[5] = ( ( float )( 1 - alpha / a ) );
    for ( int i = 0; i < 6; i++ ) {
      if ( 3 != i ) {
        res[i] /= res[3];
      }
    }
  }
}
