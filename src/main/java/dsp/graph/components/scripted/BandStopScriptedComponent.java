/*
 * Filters one input signal through a second-order IIR section whose six coefficients are rebuilt
 * only when frequency, Q, gain, sample rate or type change. init caches the sample rate, sets type
 * to 3, allocates a six-slot coefficient array and a four-slot history array, and zeroes the
 * remembered parameters. execute then rebuilds the coefficients if a parameter moved and pushes
 * one sample through iir_niirexec, carrying history in workfile from call to call; end hands both
 * arrays to makeFree. Every coefficient builder fills the same layout, numerator in slots 0 to 2
 * and denominator in 3 to 5, with every slot but 3 divided by slot 3. addScripts gives the
 * component model the same logic as script text.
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

public class BandStopScriptedComponent extends ScriptedComponentBase
{

  
  float sampleRate;
  
  
  InputPort in;

  
  
  
  OutputPort out;

  
  
  
  ControlPort freq;

  
  
  
  ControlPort q;

  
  
  
  ControlPort gain;
  
  
  

  /**
   * Selects the coefficient builder in execute: 5 picks iir_nhishelfcoefs, 4 iir_nloshelfcoefs, 3
   * iir_nbscoefs, 2 iir_nbpcoefs, 1 iir_nhpcoefs and any other value iir_nlpcoefs; init sets it to
   * 3.
   */
  int type;
  /**
   * Slots 0 to 2 weight the current and two past inputs and slots 4 and 5 the two past outputs;
   * slot 3 keeps the raw leading denominator term the others were divided by, and iir_niirexec
   * never reads it.
   */
  double[] coefs;
  /**
   * History for iir_niirexec: slots 0 and 1 hold the last two inputs and slots 2 and 3 the last
   * two outputs, newest first.
   */
  double[] workfile;
  /**
   * Parameters of the last coefficient build; init sets them to 0, and because type is 3 the first
   * execute after init always rebuilds.
   */
  float prevG;
  float prevFreq;
  float prevSampleRate;
  float prevQ;
  float prevType;

  
  
  

  public BandStopScriptedComponent(String aName) {
    super("Band Stop", aName);

    final BandStopScriptedComponent helper = this;



    in = defineInputPort("In");
    in.setDescription("Signal input");
    in.setDataType(null);

    out = defineOutputPort("Out");
    out.setDescription("Signal output");
    out.setDataType(null);

    // Freq is the frequency in Hz that the builders divide by the sample rate to get wo; it is
    // limited to 20 to 18000 and starts at 2000.
    freq = defineControlPort("Freq");
    freq.setDescription("");
    freq.setMinimumValue(20f);
    freq.setMaximumValue(18000f);
    freq.setDefaultValue(2000f);
    freq.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    freq.setDisplayMode( ControlPort.DisplayMode.POT );

    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH)
    {
      freq.setSteps(  0 );
      freq.setStateNames( makeArrayList(
          ));
    }
      
    freq.setValue(2000f);

    // Q divides sin(wo) when alpha is formed, so a larger Q gives a smaller alpha; it ranges from
    // 0.25 to 5 and starts at 3.
    q = defineControlPort("Q");
    q.setDescription("");
    q.setMinimumValue(0.25f);
    q.setMaximumValue(5f);
    q.setDefaultValue(3f);
    q.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    q.setDisplayMode( ControlPort.DisplayMode.POT );

    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH)
    {
      q.setSteps(  0 );
      q.setStateNames( makeArrayList(
          ));
    }
      
    q.setValue(3f);

    // Gain reaches the builders as gb and becomes a = 10^(gb/40); at 0 a is 1, and at -24 a is
    // 10^-0.6, about 0.251.
    gain = defineControlPort("Gain");
    gain.setDescription("");
    gain.setMinimumValue(-24f);
    gain.setMaximumValue(24f);
    gain.setDefaultValue(1f);
    gain.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    gain.setDisplayMode( ControlPort.DisplayMode.POT );

    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH)
    {
      gain.setSteps(  0 );
      gain.setStateNames( makeArrayList(
          ));
    }
      
    gain.setValue(0f);

    setBenchComponent(false);
    setCanChangeBenchState(true);
  } // ctor
  
  

  public void init(DspContext ctx_)
  {
    this.ctx = ctx_;  //set context 
    this.resolveResources( ctx_ );
    
    
    // Every port is read into a local so the same values can be written back at the end of init.
    float  in          = this.in.getValue();
    float  freq          = this.freq.getValue();
    float  q          = this.q.getValue();
    float  gain          = this.gain.getValue();
    float  out          = this.out.getValue();


    
    // The sample rate is cached both for the coefficient math and for the change test in execute.
    sampleRate = (float)ctx_.getSampleRate() ;  type=3;
    coefs = makeDouble( 6 );
    workfile = makeDouble( 4 );
    prevG = (float) 0f ;
    prevFreq = (float) 0f ;
    prevSampleRate = (float) 0f ;
    prevQ = (float) 0f ;
    prevType = (float) 0f ;
      
    this.out.setValue((float) out ) ;  


    // set configurable comp's value unless it is a PORT
    if ( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.freq.setValue( freq ); 
    }
    if ( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.q.setValue( q ); 
    }
    if ( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.gain.setValue( gain ); 
    }

  }

  public void execute()
  {
    float  in          = this.in.getValue();
    float  freq          = this.freq.getValue();
    float  q          = this.q.getValue();
    float  gain          = this.gain.getValue();
    float  out          = this.out.getValue();

    // Comparisons use exact float equality against the last build, so a control that holds still
    // costs only the filter step on each call.
    if (	 (((prevFreq) != (freq)) ||  (((prevSampleRate) != (sampleRate)) ||  (((prevQ) != (q)) ||  (((prevG) != (gain)) ||  (((prevType) != (type)))))) )) 
	{ 
		// With type 3 this reaches iir_nbscoefs; for example at 48000 Hz, Freq 2000 and Q 3 give
		// wo of about 0.2618 and alpha of about 0.0431.
		int tt = (int) type; 
		switch ( tt ) 
		{ 
			case  (int) (5) :  	iir_nhishelfcoefs( coefs, sampleRate, gain, q, freq); 
				break;
	 
			case  (int) (4) :  	iir_nloshelfcoefs( coefs, sampleRate, gain, q, freq); 
				break;
	 
			case  (int) (3) :  	iir_nbscoefs( coefs, sampleRate, gain, q, freq); 
				break;
	 
			case  (int) (2) :  	iir_nbpcoefs( coefs, sampleRate, gain, q, freq); 
				break;
	 
			case  (int) (1) :  	iir_nhpcoefs( coefs, sampleRate, gain, q, freq); 
				break;
	 
			default: { 
	 	iir_nlpcoefs( coefs, sampleRate, gain, q, freq); 
				break;
}
		} 
	// Storing the parameters just used lets the next call skip the rebuild until one of them
	// changes.
	prevG = (float)(gain); 
	prevType = (float)(type); 
	prevFreq = (float)(freq); 
	prevSampleRate = (float)(sampleRate); 
	prevQ = (float)(q); 
	}  
	// Yields one output sample per call with state kept in workfile, so execute has to run once
	// per sample, in order.
	out = iir_niirexec( in, coefs, workfile ) ;  
  
  this.out.setValue((float) out ) ; 

    // set configurable comp's value
    if ( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.freq.setValue( freq ); 
    }
    if ( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.q.setValue( q ); 
    }
    if ( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.gain.setValue( gain ); 
    }

  } 

  public void draw()
  {
    gcontext context = graphicsContext;
    int h = context.h;
    int w = context.w;


    float  in          = this.in.getValue();
    float  freq          = this.freq.getValue();
    float  q          = this.q.getValue();
    float  gain          = this.gain.getValue();
    float  out          = this.out.getValue();

  } 
  
  
   /**
    * Delegates with no context; end(DspContext) does not read its argument.
    */
   public void end() {
	    end( null );
	  }

  public void end(DspContext ctx_)
  {
  	// After coefs and workfile go to makeFree, execute must not run again, since it reads both
  	// arrays.
  	makeFree( coefs );

 	makeFree( workfile );



   }

  /**
   * Builds the data, init, exec, draw and end texts as script versions of this class's fields and
   * steps, then hands them to the model along with the functions and structs from
   * getDefinedFunctions and getDefinedStructs.
   */
  protected void addScripts(ComponentModel m)
  {
    StringBuilder dataScript = new StringBuilder();
    dataScript.append("\n");
    dataScript.append("  \tint $type;\n");
    dataScript.append("\tdouble[] $coefs;\n");
    dataScript.append("\tdouble[] $workfile;\n");
    dataScript.append("\tfloat $prevG;\n");
    dataScript.append("\tfloat $prevFreq;\n");
    dataScript.append("\tfloat $prevSampleRate;\n");
    dataScript.append("\tfloat $prevQ;\n");
    dataScript.append("\tfloat $prevType;\n");
    dataScript.append("  \n");

    StringBuilder initScript = new StringBuilder();
    initScript.append("\n");
    initScript.append("  \t$type = 3;\n");
    initScript.append("    $coefs = #makeDouble( 6 );\n");
    initScript.append("    $workfile = #makeDouble( 4 );\n");
    initScript.append("\t$prevG = 0;\n");
    initScript.append("\t$prevFreq = 0;\n");
    initScript.append("\t$prevSampleRate = 0;\n");
    initScript.append("\t$prevQ = 0;\n");
    initScript.append("\t$prevType = 0;\n");
    initScript.append("  \n");

    StringBuilder execScript = new StringBuilder();
    execScript.append("\n");
    // The exec text repeats the change test and type switch of execute, so the two have to be
    // changed together.
    execScript.append("    if ( $prevFreq != $freq || $prevSampleRate != $sampleRate || $prevQ != $q || $prevG != $gain || $prevType != $type  ) {\n");
    execScript.append("\t\tint $tt = (int) $type;\n");
    execScript.append("\t\tswitch ( $tt ) {\n");
    execScript.append("\t\t\tcase 5: // band stop\n");
    execScript.append("\t\t\t\t#iir:nhishelfcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    execScript.append("\t\t\t\tbreak;\n");
    execScript.append("\t\t\tcase 4: // band stop\n");
    execScript.append("\t\t\t\t#iir:nloshelfcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    execScript.append("\t\t\t\tbreak;\n");
    execScript.append("\t\t\tcase 3: // band stop\n");
    execScript.append("\t\t\t\t#iir:nbscoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    execScript.append("\t\t\t\tbreak;\n");
    execScript.append("\t\t\tcase 2: // band stop\n");
    execScript.append("\t\t\t\t#iir:nbpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    execScript.append("\t\t\t\tbreak;\n");
    execScript.append("\t\t\tcase 1: // high pass\n");
    execScript.append("\t\t\t\t#iir:nhpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    execScript.append("\t\t\t\tbreak;\n");
    execScript.append("\t\t\tdefault: // low pass\n");
    execScript.append("\t\t\t\t#iir:nlpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    execScript.append("\t\t\t\tbreak;\n");
    execScript.append("\t\t}\n");
    execScript.append("\t\t$prevG = $gain;\n");
    execScript.append("\t\t$prevType = $type;\n");
    execScript.append("\t\t$prevFreq = $freq;\n");
    execScript.append("\t\t$prevSampleRate = $sampleRate;\n");
    execScript.append("\t\t$prevQ = $q;\n");
    execScript.append("\t}\n");
    execScript.append("  \t$out = #iir:niirexec( $in, $coefs, $workfile );\n");
    execScript.append("  \n");

    StringBuilder endScript = new StringBuilder();
    endScript.append("\n");
    endScript.append("  #makeFree( $coefs );\n");
    endScript.append("  #makeFree( $workfile );\n");
    endScript.append("  \n");


    // The draw text is left empty.
    StringBuilder drawScript = new StringBuilder( );
    m.setData( new Script("data",dataScript.toString()));
    m.setInit( new Script("init",initScript.toString()));
    m.setExec( new Script("exec",execScript.toString()));
    m.setDraw( new Script("draw",drawScript.toString()));
    m.setEnd( new Script("end",endScript.toString()));
    m.setFunctions(getDefinedFunctions());
    m.setStructs(getDefinedStructs());

    
  }


	/**
	 * Band-pass terms: numerator plus and minus q·alpha around a zero middle term, denominator 1 +
	 * alpha, -2cos(wo), 1 - alpha; after normalization the three numerator slots are also
	 * multiplied by a.
	 */
	private final void iir_nbpcoefs( double[] res, double fs, double gb, double q, double f  )
	{
		// Each intermediate value passes through float, so the stored coefficients carry float
		// precision although the array holds doubles.
		double wo = 2.0f * (float)Math.PI * f / fs;
		double alpha = (float)Math.sin(wo) / (2.0 * q);
		double a = (float)Math.pow(10.0, gb / 40.0);

		res[0 /*a0*/] = (float)(q * alpha);
		res[1 /*a1*/] = 0.0;
		res[2 /*a2*/] = (float)(-q * alpha);
		res[3 /*b0*/] = (float)(1.0 + alpha);
		res[4 /*b1*/] = -2.0f * (float)Math.cos(wo);
		res[5 /*b2*/] = (float)(1.0 - alpha);

		// Slot 3 is skipped so every other slot is divided by the same original b0; dividing slot
		// 3 first would turn it into 1 and leave later slots undivided.
		for( int i=0; i<6; i++ ) {
			switch( i ) 
			{
				case 0:
				case 1:
				case 2: res[i] = (float)(a * res[i] / res[3]); break;
				case 3: break; // leave b0 as-is
				default: res[i] = res[i] / res[3]; break; // normalize overall gain
			}
		}
	}

	/**
	 * Computes y = c0·x + c1·x1 + c2·x2 - c4·y1 - c5·y2 using coefficients already divided by b0,
	 * then shifts the history and returns y.
	 */
	private final float iir_niirexec( float in,double[] coefs, double[] workfile )
	{
		double res;
		res  = (double)(	
			coefs[0] * in + coefs[1] * workfile[0] + coefs[2] * workfile[1] - coefs[4] * workfile[2] - coefs[5] * workfile[3]
			);		// direct filter
		// Each older slot is copied before its newer neighbour is overwritten; swapping either
		// pair of steps would lose a history value.
		workfile[3] = (double)workfile[2] ;
		// The new output and input enter the history rounded to float.
		workfile[2] = (float)res ;
		workfile[1] = (double)workfile[0] ;
		workfile[0] = (float)in;
		return (float) res ;
	}

	/**
	 * Low-shelf terms built from a, cos(wo) and 2·sqrt(a)·alpha; a already appears inside the
	 * numerator formulas, so the loop only divides by b0. At gain 0, a is 1, each numerator term
	 * equals its denominator term, and the response is flat.
	 */
	private final void iir_nloshelfcoefs( double[] res, double fs, double gb, double q, double f  )
	{
		double a = (float)Math.pow(10.0, gb / 40.0);
		double wo = 2.0f * (float)Math.PI * f / fs;
		double sinwo = (float)Math.sin(wo);
		double coswo = (float)Math.cos(wo);
		double alpha = sinwo / (2.0 * q);
		double twoSqraAlpha = 2.0f * (float)Math.sqrt(a) * alpha;

		res[0 /*a0*/] = (float)(a * ((a + 1.0) - (a - 1.0) * coswo + twoSqraAlpha));
		res[1 /*a1*/] = (float)(2.0 * a * ((a - 1.0) - (a + 1.0) * coswo));
		res[2 /*a2*/] = (float)(a * ((a + 1.0) - (a - 1.0) * coswo - twoSqraAlpha));
		res[3 /*b0*/] = (float)((a + 1.0) + (a - 1.0) * coswo + twoSqraAlpha);
		res[4 /*b1*/] = (float)(-2.0 * ((a - 1.0) + (a + 1.0) * coswo));
		res[5 /*b2*/] = (float)((a + 1.0) + (a - 1.0) * coswo - twoSqraAlpha);

		// As in the other builders, slot 3 stays untouched so all divisions use the original b0.
		for( int i=0; i<6; i++ ) {
			switch( i ) 
			{
				case 3: break; // leave b0 as-is
				default: res[i] = res[i] / res[3]; break; // normalize overall gain
			}
		}
	}

	/**
	 * Low-pass numerator is (1 - cos wo)/2, 1 - cos wo, (1 - cos wo)/2 over the shared
	 * denominator, then scaled by a; at 2000 Hz and 48000 Hz, cos wo is about 0.9659, so the outer
	 * numerator terms start near 0.0170 before division.
	 */
	private final void iir_nlpcoefs( double[] res, double fs, double gb, double q, double f  )
	{
		double wo = 2.0f * (float)Math.PI * f / fs;
		double alpha = (float)Math.sin(wo) / (2.0 * q);
		double a = (float)Math.pow(10.0, gb / 40.0);

		res[0 /*a0*/] = (1.0f - (float)Math.cos(wo)) / 2.0f;
		res[1 /*a1*/] = 1.0f - (float)Math.cos(wo);
		res[2 /*a2*/] = (1.0f - (float)Math.cos(wo)) / 2.0f;
		res[3 /*b0*/] = (float)(1.0 + alpha);
		res[4 /*b1*/] = -2.0f * (float)Math.cos(wo);
		res[5 /*b2*/] = (float)(1.0 - alpha);

		for( int i=0; i<6; i++ ) {
			switch( i ) 
			{
				case 0:
				case 1:
				case 2: res[i] = (float)(a * res[i] / res[3]); break;
				case 3: break; // leave b0 as-is
				default: res[i] = res[i] / res[3]; break; // normalize overall gain
			}
		}
	}

	/**
	 * High-shelf terms mirror the low shelf with the sign of every (a - 1)·cos(wo) term swapped
	 * and the middle terms negated; at gain 0 they too reduce to a flat response.
	 */
	private final void iir_nhishelfcoefs( double[] res, double fs, double gb, double q, double f  )
	{
		double a = (float)Math.pow(10.0, gb / 40.0);
		double wo = 2.0f * (float)Math.PI * f / fs;
		double sinwo = (float)Math.sin(wo);
		double coswo = (float)Math.cos(wo);
		double alpha = sinwo / (2.0 * q);
		double twoSqraAlpha = 2.0f * (float)Math.sqrt(a) * alpha;

		res[0 /*a0*/] = (float)(a * ((a + 1.0) + (a - 1.0) * coswo + twoSqraAlpha));
		res[1 /*a1*/] = (float)(-2.0 * a * ((a - 1.0) + (a + 1.0) * coswo));
		res[2 /*a2*/] = (float)(a * ((a + 1.0) + (a - 1.0) * coswo - twoSqraAlpha));
		res[3 /*b0*/] = (float)((a + 1.0) - (a - 1.0) * coswo + twoSqraAlpha);
		res[4 /*b1*/] = (float)(2.0 * ((a - 1.0) - (a + 1.0) * coswo));
		res[5 /*b2*/] = (float)((a + 1.0) - (a - 1.0) * coswo - twoSqraAlpha);

		for( int i=0; i<6; i++ ) {
			switch( i ) 
			{
				case 3: break; // leave b0 as-is
				default: res[i] = res[i] / res[3]; break; // normalize overall gain
			}
		}
	}

	/**
	 * High-pass numerator is (1 + cos wo)/2, -(1 + cos wo), (1 + cos wo)/2 over the same
	 * denominator used by the low-pass and band-pass builders, then scaled by a.
	 */
	private final void iir_nhpcoefs( double[] res, double fs, double gb, double q, double f  )
	{
		double wo = 2.0f * (float)Math.PI * f / fs;
		double alpha = (float)Math.sin(wo) / (2.0 * q);
		double a = (float)Math.pow(10.0, gb / 40.0);

		res[0 /*a0*/] = (1.0f + (float)Math.cos(wo)) / 2.0f;
		res[1 /*a1*/] = -(1.0f + (float)Math.cos(wo));
		res[2 /*a2*/] = (1.0f + (float)Math.cos(wo)) / 2.0f;
		res[3 /*b0*/] = (float)(1.0 + alpha);
		res[4 /*b1*/] = -2.0f * (float)Math.cos(wo);
		res[5 /*b2*/] = (float)(1.0 - alpha);

		for( int i=0; i<6; i++ ) {
			switch( i ) 
			{
				case 0:
				case 1:
				case 2: res[i] = (float)(a * res[i] / res[3]); break;
				case 3: break; // leave b0 as-is
				default: res[i] = res[i] / res[3]; break; // normalize overall gain
			}
		}
	}

	/**
	 * Numerator 1 ± alpha·a and denominator 1 ± alpha/a share the -2cos(wo) middle term; at gain 0
	 * they match and output equals input, while at -24 the numerator alpha shrinks and the
	 * denominator alpha grows about fourfold, pulling the response down around Freq.
	 */
	private final void iir_nbscoefs( double[] res, double fs, double gb, double q, double f  )
	{
		double wo = 2.0f * (float)Math.PI * f / fs;
		double alpha = (float)Math.sin(wo) / (2.0 * q);
		double a = (float)Math.pow(10.0, gb / 40.0);

		res[0 /*a0*/] = (float)(1.0 + alpha * a);
		res[1 /*a1*/] = -2.0f * (float)Math.cos(wo);
		res[2 /*a2*/] = (float)(1.0 - alpha * a);
		res[3 /*b0*/] = (float)(1.0 + alpha / a);
		res[4 /*b1*/] = -2.0f * (float)Math.cos(wo);
		res[5 /*b2*/] = (float)(1.0 - alpha / a);

		for( int i=0; i<6; i++ ) {
			switch( i ) 
			{
				case 3: break; // leave b0 as-is
				default: res[i] = res[i] / res[3]; break; // normalize overall gain
			}
		}
	}


}
