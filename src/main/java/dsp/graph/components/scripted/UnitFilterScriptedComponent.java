/*
 * Runs a second-order IIR filter over the In signal, with the response chosen by the Type switch
 * among low pass, high pass, band pass, band stop, low shelf and high shelf. init allocates a
 * six-slot coefficient array and a four-slot history array and zeroes the remembered parameters.
 * execute recomputes coefficients only when Freq, Q, Gain, Type or the sample rate differs from
 * those remembered values, then feeds the sample through iir_niirexec. Every coefficient method
 * writes the six-slot layout that iir_niirexec reads. end frees both arrays, so init must run
 * before execute and end after the last execute.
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

public class UnitFilterScriptedComponent extends ScriptedComponentBase
{
float sampleRate;
InputPort in;
OutputPort out;
ControlPort freq;
ControlPort q;
ControlPort gain;
ControlPort type;
/**
 * Slots 0 to 2 weight the current and two previous inputs, slots 4 and 5 weight the two previous
 * outputs, and slot 3 holds the divisor the others were scaled by.
 */
double[] coefs;
/**
 * History in the order: previous input, the input before that, previous output, the output before
 * that.
 */
double[] workfile;
/**
 * Parameter values from the last coefficient calculation, compared against on every execute call.
 */
float prevG;
float prevFreq;
float prevSampleRate;
float prevQ;
float prevType;

public UnitFilterScriptedComponent( String aName )
{
  super( "Unit filter", aName );
  final UnitFilterScriptedComponent helper = this;
    in = defineInputPort( "In" );
  in.setDescription( "Signal input" );
  in.setDataType( null );
  out = defineOutputPort( "Out" );
  out.setDescription( "Signal output" );
  out.setDataType( null );
  freq = defineControlPort( "Freq" );
  freq.setDescription( "" );
  freq.setMinimumValue( 20.00F );
  freq.setMaximumValue( 18000.00F );
  freq.setDefaultValue( 2000.00F );
  freq.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
  freq.setDisplayMode( ControlPort.DisplayMode.POT );
  // The two constants differ, so this block is skipped for the pot controls; only Type below gets
  // steps and state names.
  if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH )
  {
    freq.setSteps( 0 );
    freq.setStateNames( helper.makeArrayList( new String[] {  } ) );
  }
  freq.setValue( 2000.00F );
  q = defineControlPort( "Q" );
  q.setDescription( "" );
  q.setMinimumValue( 0.25F );
  q.setMaximumValue( 5.00F );
  q.setDefaultValue( 3.00F );
  q.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
  q.setDisplayMode( ControlPort.DisplayMode.POT );
  if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH )
  {
    q.setSteps( 0 );
    q.setStateNames( helper.makeArrayList( new String[] {  } ) );
  }
  q.setValue( 3.00F );
  gain = defineControlPort( "Gain" );
  gain.setDescription( "" );
  gain.setMinimumValue( -24.00F );
  gain.setMaximumValue( 24.00F );
  gain.setDefaultValue( 1.00F );
  gain.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
  gain.setDisplayMode( ControlPort.DisplayMode.POT );
  if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH )
  {
    gain.setSteps( 0 );
    gain.setStateNames( helper.makeArrayList( new String[] {  } ) );
  }
  gain.setValue( 0.00F );
  type = defineControlPort( "Type" );
  type.setDescription( "" );
  type.setMinimumValue( 0.00F );
  type.setMaximumValue( 5.00F );
  type.setDefaultValue( 0.00F );
  type.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
  type.setDisplayMode( ControlPort.DisplayMode.SWITCH );
  // The step names follow the case numbers in execute, so step 0 is Low pass and step 5 is High
  // shelf.
  if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH )
  {
    type.setSteps( 6 );
    type.setStateNames( helper.makeArrayList( new String[] { "Low pass", "High pass", "Band pass (PEQ)", "Band stop", "Low shelf", "High shelf" } ) );
  }
  type.setValue( 0.00F );
    setBenchComponent( false );
  setCanChangeBenchState( true  );

}

public void init( DspContext ctx )
{
  this.ctx = ctx;
  resolveResources( ctx );
float in = this.in.getValue(  );
float freq = this.freq.getValue(  );
float q = this.q.getValue(  );
float gain = this.gain.getValue(  );
float type = this.type.getValue(  );
float out = this.out.getValue(  );
  sampleRate = ( float )ctx.getSampleRate(  );
  coefs = makeDouble( 6 );
  workfile = makeDouble( 4 );
  // Starting at 0 forces a coefficient calculation on the first execute whenever any parameter is
  // non-zero, as Freq is at its 2000 default.
  prevG = ( float )0.00;
  prevFreq = ( float )0.00;
  prevSampleRate = ( float )0.00;
  prevQ = ( float )0.00;
  prevType = ( float )0.00;
  this.out.setValue( out );
  if ( this.freq.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.freq.setValue( freq );
  if ( this.q.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.q.setValue( q );
  if ( this.gain.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.gain.setValue( gain );
  if ( this.type.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.type.setValue( type );
}

public void execute(  )
{
float in = this.in.getValue(  );
float freq = this.freq.getValue(  );
float q = this.q.getValue(  );
float gain = this.gain.getValue(  );
float type = this.type.getValue(  );
float out = this.out.getValue(  );
// Float comparison is exact, so any change of a control, however small, triggers a new
// calculation, while steady settings cost only the comparisons.
if (prevFreq != freq || prevSampleRate != sampleRate || prevQ != q || prevG != gain || prevType != type )
  {
		// Truncation picks the case: 2.7 becomes 2 (band pass), and 0, negatives or anything from
		// 6 up fall to the default low pass.
		int tt = (int) type;
    switch(tt) {
    	case 5: // high shelf
				iir_nhishelfcoefs( coefs, sampleRate, gain, q, freq);
      	break;
    	case 4: // low shelf
				iir_nloshelfcoefs( coefs, sampleRate, gain, q, freq);
      	break;
    	case 3: // band stop
				iir_nbscoefs( coefs, sampleRate, gain, q, freq);
      	break;
    	case 2: // band pass
				iir_nbpcoefs( coefs, sampleRate, gain, q, freq);
      	break;
    	case 1: // high pass
				iir_nhpcoefs( coefs, sampleRate, gain, q, freq);
      	break;
    	default: // low pass
				iir_nlpcoefs( coefs, sampleRate, gain, q, freq);
      	break;
    };
    // The remembered values are updated only after coefs is rewritten, so the next call compares
    // against the values that coefs reflects.
    prevG = gain;
    prevType = type;
    prevFreq = freq;
    prevSampleRate = sampleRate;
    prevQ = q;
  }
  // The history in workfile carries over when the coefficients are replaced; it is not reset.
  out = iir_niirexec( in, coefs, workfile );
  this.out.setValue( out );
  if ( this.freq.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.freq.setValue( freq );
  if ( this.q.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.q.setValue( q );
  if ( this.gain.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.gain.setValue( gain );
  if ( this.type.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.type.setValue( type );
}

public void draw(  )         
{
  gcontext context = graphicsContext;
int h = context.h;
int w = context.w;
float in = this.in.getValue(  );
float freq = this.freq.getValue(  );
float q = this.q.getValue(  );
float gain = this.gain.getValue(  );
float type = this.type.getValue(  );
float out = this.out.getValue(  );
}

public void end(  )
{
  this.end( null  );
     
}

public void end( DspContext ctx )
{
  // Releases the arrays allocated in init; end() reaches here with a null context, which this
  // overload does not use.
  makeFree( coefs );
  makeFree( workfile );
}

protected void addScripts( ComponentModel m )
{
  // Construct various scripts and set them on componentEditor model
  StringBuilder dataScript = new java.lang.StringBuilder();
  // The data script declares the same state fields as this class, and the init, exec and end
  // scripts mirror the Java methods, with # calls for the same helpers.
  dataScript.append( "\n" ).append( "\tdouble[] $coefs;\n" ).append( "\tdouble[] $workfile;\n" ).append( "\tfloat $prevG;\n" ).append( "\tfloat $prevFreq;\n" ).append( "\tfloat $prevSampleRate;\n" ).append( "\tfloat $prevQ;\n" ).append( "\tfloat $prevType;\n" ).append( "  \n" );
  StringBuilder initScript = new java.lang.StringBuilder();
  initScript.append( "\n" ).append( "    $coefs = #makeDouble( 6 );\n" ).append( "    $workfile = #makeDouble( 4 );\n" ).append( "\t$prevG = 0;\n" ).append( "\t$prevFreq = 0;\n" ).append( "\t$prevSampleRate = 0;\n" ).append( "\t$prevQ = 0;\n" ).append( "\t$prevType = 0;\n" ).append( "  \n" );
  StringBuilder execScript = new java.lang.StringBuilder();
  execScript.append( "\n" ).append( "    if ( $prevFreq != $freq || $prevSampleRate != $sampleRate || $prevQ != $q || $prevG != $gain || $prevType != $type  ) {\n" ).append( "\t\tint $tt = (int) $type;\n" ).append( "\t\tswitch ( $tt ) {\n" ).append( "\t\t\tcase 5: // band stop\n" ).append( "\t\t\t\t#iir:nhishelfcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ).append( "\t\t\t\tbreak;\n" ).append( "\t\t\tcase 4: // band stop\n" ).append( "\t\t\t\t#iir:nloshelfcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ).append( "\t\t\t\tbreak;\n" ).append( "\t\t\tcase 3: // band stop\n" ).append( "\t\t\t\t#iir:nbscoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ).append( "\t\t\t\tbreak;\n" ).append( "\t\t\tcase 2: // band stop\n" ).append( "\t\t\t\t#iir:nbpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ).append( "\t\t\t\tbreak;\n" ).append( "\t\t\tcase 1: // high pass\n" ).append( "\t\t\t\t#iir:nhpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ).append( "\t\t\t\tbreak;\n" ).append( "\t\t\tdefault: // low pass\n" ).append( "\t\t\t\t#iir:nlpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n" ).append( "\t\t\t\tbreak;\n" ).append( "\t\t}\n" ).append( "\t\t$prevG = $gain;\n" ).append( "\t\t$prevType = $type;\n" ).append( "\t\t$prevFreq = $freq;\n" ).append( "\t\t$prevSampleRate = $sampleRate;\n" ).append( "\t\t$prevQ = $q;\n" ).append( "\t}\n" ).append( "  \t$out = #iir:niirexec( $in, $coefs, $workfile );\n" ).append( "  \n" );
  StringBuilder endScript = new java.lang.StringBuilder();
  endScript.append( "\n" ).append( "  #makeFree( $coefs );\n" ).append( "  #makeFree( $workfile );\n" ).append( "  \n" );
  StringBuilder drawScript = new java.lang.StringBuilder();
  m.setData(new Script( "data", dataScript.toString(  ) ) );
  m.setInit(new Script( "init", initScript.toString(  ) ) );
  m.setExec(new Script( "exec", execScript.toString(  ) ) );
  m.setDraw(new Script( "draw", drawScript.toString(  ) ) );
  m.setEnd(new Script( "end", endScript.toString(  ) ) );
  m.setFunctions( getDefinedFunctions(  ) );
  m.setStructs( getDefinedStructs(  ) );
}

/**
 * Uses wo = 2·pi·f/fs and alpha = sin(wo)/(2q); f 2000, fs 48000 and q 3 give wo ≈ 0.2618 and
 * alpha ≈ 0.0431. The dB gain becomes a = 10^(gb/40), which scales only the input weights.
 */
private final void iir_nbpcoefs( double[] res, double fs, double gb, double q, double f ) {

		float a;
		double wo = 2 * 3.1415927f * f / fs;
		double alpha = (float)Math.sin(wo)/(2*q);

		a = (float) Math.pow(10,gb/40);


		// With those numbers q·alpha = sin(wo)/2 ≈ 0.1294, so before scaling slots 0 and 2 hold
		// ±0.1294, slot 3 holds 1.0431, slot 4 holds −1.9319 and slot 5 holds 0.9569.
		res[0] = (float)(q*alpha);
		res[1] = 0;
		res[2] = (float)(-q*alpha);
		res[3] = (float)(1 + alpha);
		res[4] = -2*(float)Math.cos(wo);
		res[5] = (float)(1 - alpha);

		{
			// Slot 3 is skipped so it keeps the divisor while the other slots are divided by it;
			// at 0 dB (a = 1) slot 0 becomes about 0.1241 and slot 5 about 0.9174.
			for(int i=0;i<6;i++) {
				switch( i ) {
					case 0 :
					case 1 :
					case 2 :
						res[i] = (float)(a*res[i]/res[3]);
						break;
					case 3 :
						; break;
					default :
						res[i] = res[i]/res[3];
						break;
				};
			}
		}

	}

/**
 * Direct form: y = c0·x + c1·x1 + c2·x2 − c4·y1 − c5·y2, with the history taken from workfile;
 * coefs[3] holds the divisor already applied and is not read.
 */
private final float iir_niirexec( float in, double[] coefs, double[] workfile ) {

		double res  = coefs[ 0 ]* in  + // coefs[0]*(b0)
						coefs[ 1 ]* workfile[ 0 ] + // coefs[1]*(b1)
            coefs[ 2 ]* workfile[ 1 ] - // coefs[2]*b2
						coefs[ 4 ]* workfile[ 2 ] - // coefs[4]*a1
						coefs[ 5 ]* workfile[ 3 ];   // coefs[5]*a2
  	// The history shifts oldest first, so each slot is copied before it is overwritten; the stored
  	// output is the float-rounded value that is returned.
  	workfile[ 3 ] = workfile[ 2 ];
		workfile[ 2 ] = (float) res;
		workfile[ 1 ] = workfile[ 0 ];
		workfile[ 0 ] = in;
		return (float) res;

	}

/**
 * A = 10^(gb/40), so 0 dB gives A = 1 and +20 dB gives about 3.162.
 */
private final void iir_nloshelfcoefs( double[] res, double fs, double gb, double q, double f ) {

		double a; // this is not the gain!! (10^(dbgain/40))
		double wo = 2*3.1415927f*f/fs;
		double sinwo = (float)Math.sin(wo), coswo = (float)Math.cos(wo);
		double alpha = sinwo/(2*q),
		 a0,a1,a2,b0,b1,b2, twoSqraAlpha;

		a = (float) Math.pow(10,gb/40);

		twoSqraAlpha = 2*(float)Math.sqrt(a)*alpha;

		// a0 to a2 fill slots 0 to 2 (input weights) and b0 to b2 fill slots 3 to 5. At A = 1 both
		// triples become 2+2·alpha, −4·cos(wo), 2−2·alpha, so after division the input passes
		// unchanged.
		a0 = a*( (a+1) - (a-1)*coswo + twoSqraAlpha );
		a1 =  2*a*( (a-1) - (a+1)*coswo             );
		a2 =   a*( (a+1) - (a-1)*coswo - twoSqraAlpha );
		b0 =       (a+1) + (a-1)*coswo + twoSqraAlpha ;
		b1 =  -2*( (a-1) + (a+1)*coswo             );
		b2 =       (a+1) + (a-1)*coswo - twoSqraAlpha ;

		res[0] = (float) a0;
		res[1] = (float) a1;
		res[2] = (float) a2;
		res[3] = (float) b0;
		res[4] = (float) b1;
		res[5] = (float) b2;

		// Slot 3 stays undivided during the loop, so every other slot is divided by the same
		// original b0.
		for(int i=0;i<6;i++){
			if(i!=3) res[i] = res[i]/res[3];
		}

	}
	  // Computes a 2nd order low pass filter from the cookbook
  	//  formulae and the specified frequency, Q and gain.
		private final void iir_nlpcoefs(double[] res, double fs,double gb, double q, double f) {

		double wo = 2*3.1415927f*f/fs;
		double alpha = (float)Math.sin(wo)/(2*q);

		double a0,a1,a2,b0,b1,b2;
    // Here a scales only the input weights, so +20 dB multiplies the low-frequency level by about
    // 3.162.
    float a = (float) Math.pow(10,gb/40);


   	// With the earlier numbers the input weights are about 0.0170, 0.0341 and 0.0170, over the
   	// denominator 1.0431.
   	b0 = (1 - (float) Math.cos(wo))/2;
   	b1 = 1 - (float) Math.cos(wo);
   	b2 = (1 - (float) Math.cos(wo))/2;
   	a0 = (float)(1 + alpha);
   	a1 = -2*(float)Math.cos(wo);
   	a2 = (float)(1 - alpha);

    res[0] = b0;
    res[1] = b1;
    res[2] = b2;
    res[3] = a0;
    res[4] = a1;
    res[5] = a2;

		// Division uses the local a0, so skipping slot 3 leaves the raw a0 there as the divisor.
		for(int i=0;i<6;i++) {
			switch( i ) {
				case 0 :
				case 1 :
				case 2 :
					res[i] = (float)(a*res[i]/a0);
					break;
				case 3 :
					; break;
				default :
					res[i] = res[i]/a0;
					break;
			};
		}

	}

	/**
	 * Same structure as the low shelf, but the signs on the (A−1)·cos terms swap between the input
	 * and output triples. A = 1 again makes both triples equal, which passes the input unchanged.
	 */
	private final void iir_nhishelfcoefs( double[] res, double fs,double gb, double q, double f ) {

		double a; // this is not the gain!! (10^(dbgain/40))
		double wo = 2*3.1415927f*f/fs;
		float sinwo = (float)Math.sin(wo), coswo = (float)Math.cos(wo);
		double alpha = sinwo/(2*q);
		double twoSqraAlpha;

		double a0,a1,a2,b0,b1,b2;
		a = (float) Math.pow(10,gb/40);
		twoSqraAlpha = 2*(float)Math.sqrt(a)*alpha;

		a0 = a*( (a+1) + (a-1)*coswo + twoSqraAlpha );
		a1 = -2*a*( (a-1) + (a+1)*coswo               );
		a2 = a*( (a+1) + (a-1)*coswo - twoSqraAlpha );
		b0 = (a+1) - (a-1)*coswo + twoSqraAlpha ;
		b1 = 2*( (a-1) - (a+1)*coswo               );
		b2 = (a+1) - (a-1)*coswo - twoSqraAlpha ;

		res[0] = (float) a0;
		res[1] = (float) a1;
		res[2] = (float) a2;
		res[3] = (float) b0;
		res[4] = (float) b1;
		res[5] = (float) b2;

		// As in the low shelf, slot 3 is left in place and stays the common divisor.
		for(int i=0;i<6;i++){
			if( i != 3 ) res[i] = res[i]/res[3];
		}

	}

  /**
   * Shares the low-pass denominator; with the earlier numbers the input weights are about 0.9830,
   * −1.9659 and 0.9830 before division by 1.0431 and scaling by a.
   */
  private final void iir_nhpcoefs(double[] res, double fs,double gb, double q, double f) {
		double b0,b1,b2,a0,a1,a2;
		double wo = 2 * 3.1415927f * f / fs;
		double alpha = (float)Math.sin(wo)/(2*q);

    float a = (float) Math.pow(10,gb/40);

		b0 = (1 + (float) Math.cos(wo))/2;
		b1 = -(1 + (float) Math.cos(wo));
		b2 = (1 + (float) Math.cos(wo))/2;
		a0 = (float)(1 + alpha);
		a1 = -2*(float)Math.cos(wo);
		a2 = (float)(1 - alpha);

		res[0] = b0;
		res[1] = b1;
		res[2] = b2;
		res[3] = a0;
		res[4] = a1;
		res[5] = a2;

		for(int i=0;i<6;i++) {
			switch( i ) {
				case 0 :
				case 1 :
				case 2 :
					res[i] = (float)(a*res[i]/a0);
					break;
				case 3 :
					; break;
				default :
					res[i] = res[i]/a0;
					break;
			};
		}

	}


	/**
	 * alpha·aa sets the input weights and alpha/aa the output weights, so at 0 dB both triples are
	 * 1±alpha around −2·cos(wo) and the input passes unchanged.
	 */
	private final void iir_nbscoefs( double[] res, double fs,double gb, double q, double f ) {

		double wo = 2*3.1415927f*f/fs;
 		double alpha = (float)Math.sin(wo)/(2*q);

    float aa = (float) Math.pow(10,gb/40);

		res[0] = (float)(1 + alpha*aa);
   	res[1] = -2*(float)Math.cos(wo);
   	res[2] = (float)(1 - alpha*aa);
   	res[3] = (float)(1 + alpha/aa);
		res[4] = -2*(float)Math.cos(wo);
		res[5] = (float)(1 - alpha/aa);

		// Slot 3 keeps its original value, 1 + alpha/aa, and serves as the divisor.
		for(int i=0;i<6;i++){
			if(i!=3) res[i] = res[i]/res[3];
		}

	}



}
