package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class LowShelfScriptedComponent extends ScriptedComponentBase {

  float sampleRate;
  InputPort in;
  OutputPort out;
  ControlPort freq;
  ControlPort q;
  ControlPort gain;
  int type;
  double[] coefs;
  double[] workfile;
  float prevG;
  float prevFreq;
  float prevSampleRate;
  float prevQ;
  float prevType;

  public LowShelfScriptedComponent( String aName ) {
    super( "Low Shelf", aName );

    LowShelfScriptedComponent $this = this;


    in = defineInputPort( "In" );
    in.setDescription("Signal input");
    in.setDataType( null );
    out = defineOutputPort( "Out" );
    out.setDescription("Signal output");
    out.setDataType( null );

    freq = defineControlPort( "Freq" );
    freq.setDescription("");
    freq.setMinimumValue( 20.000000f );
    freq.setMaximumValue( 18000.000000f );
    freq.setDefaultValue( 2000.000000f );
    freq.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    freq.setDisplayMode( ControlPort.DisplayMode.POT );
    
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      freq.setSteps( (int)(0 > 0 ? 0 : 0) );
      freq.setStateNames( makeArrayList( new String[ 0 ] ) );
    }
    
    freq.setValue( 2000.000000f );

    q = defineControlPort( "Q" );
    q.setDescription("");
    q.setMinimumValue( 0.250000f );
    q.setMaximumValue( 5.000000f );
    q.setDefaultValue( 3.000000f );
    q.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    q.setDisplayMode( ControlPort.DisplayMode.POT );
    
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      q.setSteps( (int)(0 > 0 ? 0 : 0) );
      q.setStateNames( makeArrayList( new String[ 0 ] ) );
    }
    
    q.setValue( 3.000000f );

    gain = defineControlPort( "Gain" );
    gain.setDescription("");
    gain.setMinimumValue( -24.000000f );
    gain.setMaximumValue( 24.000000f );
    gain.setDefaultValue( 1.000000f );
    gain.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    gain.setDisplayMode( ControlPort.DisplayMode.POT );
    
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      gain.setSteps( (int)(0 > 0 ? 0 : 0) );
      gain.setStateNames( makeArrayList( new String[ 0 ] ) );
    }
    
    gain.setValue( 0.000000f );

    setBenchComponent( false );
    setCanChangeBenchState( true );
  }

  public void init(DspContext ctx) {
    this.ctx = ctx;

    // resolve resources pre init
    resolveResources(ctx);

    // get data values
    float in = this.in.getValue();
    float freq = this.freq.getValue();
    float q = this.q.getValue();
    float gain = this.gain.getValue();
    float out = this.out.getValue();
    // init data values
  
    this.sampleRate = (float)ctx.getSampleRate();

    this.type = 4;
    this.coefs = makeDouble( 6 );
    this.workfile = makeDouble( 4 );
    this.prevG = 0.000000f;
    this.prevFreq = 0.000000f;
    this.prevSampleRate = 0.000000f;
    this.prevQ = 0.000000f;
    this.prevType = 0.000000f;
  
    // set data values
    this.out.setValue( out );
    if ( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.freq.setValue( freq );
    if ( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.q.setValue( q );
    if ( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.gain.setValue( gain );
  }

  public void execute() {
    
    // get data values
    float in = this.in.getValue();
    float freq = this.freq.getValue();
    float q = this.q.getValue();
    float gain = this.gain.getValue();
    float out = this.out.getValue();
    // body
  
    if ( this.prevFreq != freq || this.prevSampleRate != this.sampleRate || this.prevQ != q || this.prevG != gain || this.prevType != type  ) {

      int tt = (int)type;

      switch ( tt ) {

        case 5:
          iir_nhishelfcoefs( coefs, sampleRate, gain, q,freq);
          break;

        case 4:
          iir_nloshelfcoefs( coefs, sampleRate, gain, q,freq);
          break;

        case 3:
          iir_nbscoefs( coefs, sampleRate, gain, q,freq);
          break;

        case 2:
          iir_nbpcoefs( coefs, sampleRate, gain, q,freq);
          break;

        case 1:
          iir_nhpcoefs( coefs, sampleRate, gain, q,freq);
          break;

        default:
          iir_nlpcoefs( coefs, sampleRate, gain, q,freq);
          break;
      }

      this.prevG = gain;
      this.prevType = type;
      this.prevFreq = freq;
      this.prevSampleRate = this.sampleRate;
      this.prevQ = q;
    }
  
    out = (float)iir_niirexec( in, coefs,workfile );
  
    // set data values
    this.out.setValue( out );
    if ( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.freq.setValue( freq );
    if ( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.q.setValue( q );
    if ( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.gain.setValue( gain );
  }

  public void draw() {
    gcontext gctx = graphicsContext;
  
    int h = gctx.h;
    int w = gctx.w;
    float in = this.in.getValue();
    float freq = this.freq.getValue();
    float q = this.q.getValue();
    float gain = this.gain.getValue();
    float out = this.out.getValue();
  
  }

  public void end() { end( null ); }
  public void end(DspContext ctx) {
    makeFree( coefs );
    makeFree( workfile );
  }

  protected void addScripts( ComponentModel m ) {

    StringBuilder buff$data = new StringBuilder();
    buff$data.append("\n");
    buff$data.append("  \tint $type;\n");
    buff$data.append("\tdouble[] $coefs;\n");
    buff$data.append("\tdouble[] $workfile;\n");
    buff$data.append("\tfloat $prevG;\n");
    buff$data.append("\tfloat $prevFreq;\n");
    buff$data.append("\tfloat $prevSampleRate;\n");
    buff$data.append("\tfloat $prevQ;\n");
    buff$data.append("\tfloat $prevType;\n");
    buff$data.append("  \n");
    StringBuilder buff$init = new StringBuilder();
    buff$init.append("\n");
    buff$init.append("    $type = 4;\n");
    buff$init.append("    $coefs = #makeDouble( 6 );\n");
    buff$init.append("    $workfile = #makeDouble( 4 );\n");
    buff$init.append("\t$prevG = 0;\n");
    buff$init.append("\t$prevFreq = 0;\n");
    buff$init.append("\t$prevSampleRate = 0;\n");
    buff$init.append("\t$prevQ = 0;\n");
    buff$init.append("\t$prevType = 0;\n");
    buff$init.append("  \n");
    StringBuilder buff$exec = new StringBuilder();
    buff$exec.append("\n");
    buff$exec.append("    if ( $prevFreq != $freq || $prevSampleRate != $sampleRate || $prevQ != $q || $prevG != $gain || $prevType != $type  ) {\n");
    buff$exec.append("\t\tint $tt = (int) $type;\n");
    buff$exec.append("\t\tswitch ( $tt ) {\n");
    buff$exec.append("\t\t\tcase 5: // band stop\n");
    buff$exec.append("\t\t\t\t#iir:nhishelfcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    buff$exec.append("\t\t\t\tbreak;\n");
    buff$exec.append("\t\t\tcase 4: // band stop\n");
    buff$exec.append("\t\t\t\t#iir:nloshelfcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    buff$exec.append("\t\t\t\tbreak;\n");
    buff$exec.append("\t\t\tcase 3: // band stop\n");
    buff$exec.append("\t\t\t\t#iir:nbscoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    buff$exec.append("\t\t\t\tbreak;\n");
    buff$exec.append("\t\t\tcase 2: // band stop\n");
    buff$exec.append("\t\t\t\t#iir:nbpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    buff$exec.append("\t\t\t\tbreak;\n");
    buff$exec.append("\t\t\tcase 1: // high pass\n");
    buff$exec.append("\t\t\t\t#iir:nhpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    buff$exec.append("\t\t\t\tbreak;\n");
    buff$exec.append("\t\t\tdefault: // low pass\n");
    buff$exec.append("\t\t\t\t#iir:nlpcoefs( $coefs, $sampleRate, $gain, $q, $freq);\n");
    buff$exec.append("\t\t\t\tbreak;\n");
    buff$exec.append("\t\t}\n");
    buff$exec.append("\t\t$prevG = $gain;\n");
    buff$exec.append("\t\t$prevType = $type;\n");
    buff$exec.append("\t\t$prevFreq = $freq;\n");
    buff$exec.append("\t\t$prevSampleRate = $sampleRate;\n");
    buff$exec.append("\t\t$prevQ = $q;\n");
    buff$exec.append("\t}\n");
    buff$exec.append("  \t$out = #iir:niirexec( $in, $coefs, $workfile );\n");
    buff$exec.append("  \n");
    StringBuilder buff$end = new StringBuilder();
    buff$end.append("\n");
    buff$end.append("  #makeFree( $coefs );\n");
    buff$end.append("  #makeFree( $workfile );\n");
    buff$end.append("  \n");
    StringBuilder buff$draw = new StringBuilder();
    
    m.setData( new Script( "data", buff$data.toString() ) );
    m.setInit( new Script( "init", buff$init.toString() ) );
    m.setExec( new Script( "exec", buff$exec.toString() ) );
    m.setDraw( new Script( "draw", buff$draw.toString() ) );
    m.setEnd( new Script( "end", buff$end.toString() ) );
    m.setFunctions( getDefinedFunctions() );
    m.setStructs( getDefinedStructs() );
  }

  private final void iir_nbpcoefs( double[] res, double fs, double gb, double q, double f  ) {
    
      // bandpass coefficients
      double wo = 2 * (float)Math.PI * f / fs;
      double alpha = (float)Math.sin(wo)/(2 * q);
      double a = (float)Math.pow( 10, gb/40 );
      
      res[0] = (float) ( q*alpha);
      res[1] = (float) (0);
      res[2] = (float) (-q*alpha);
      res[3] = (float) (1 + alpha);
      res[4] = -2*(float)Math.cos(wo);
      res[5] = (float) (1 - alpha);
      
      
      for ( int i = 0; i < 6; i++ ) {
        switch ( i )   {
        case 0:
        case 1:
        case 2:
          res[i] =  (float) (a * res[i] / res[3]);
                break;
        case 3:
          break;
        default:
          res[i] =  res[i] / res[3];
                break;
        }
      }
    }

  // runs one sample through the biquad and shifts the delay history
  private final float iir_niirexec( float in, double[] coefs, double[] workfile ) {
    double res = (float)(coefs[0] * in + coefs[1] * workfile[0] + coefs[2] * workfile[1] - coefs[4] * workfile[2] - coefs[5] * workfile[3]);
    workfile[3] = workfile[2];
    workfile[2] = (float) res;
    workfile[1] = workfile[0];
    workfile[0] = (float) in;
    return (float) res;
  }

  private final void iir_nloshelfcoefs( double[] res, double fs, double gb, double q, double f  ) {
    
      // shelving filter coefficients
      double a = (float)Math.pow( 10, gb/40);
      double wo = 2 * (float)Math.PI * f / fs;
      double sinwo = (float)Math.sin(wo);
      double coswo = (float)Math.cos(wo);
      double alpha = sinwo / (2 * q);
      double twoSqraAlpha = 2 * (float)Math.sqrt(a) * alpha;
      
      res[0] =  (float) (a * (( a + 1 ) - ( a - 1 ) * coswo + twoSqraAlpha));
      res[1] = (float) (2 *  a * (( a - 1 ) - ( a + 1 ) * coswo));
      res[2] =  (float) (a * (( a + 1 ) - ( a - 1 ) * coswo - twoSqraAlpha));
      res[3] =  (float) (( a + 1 ) + ( a - 1 ) * coswo + twoSqraAlpha);
      res[4] = (float) (-2 * (( a - 1 ) + ( a + 1 ) * coswo));
      res[5] = (float) (( a + 1 ) + ( a - 1 ) * coswo - twoSqraAlpha);
      
      for ( int i = 0; i < 6; i++ ) {
        if ( i != 3 )
          res[i] = res[i] / res[3];
      }
    }
  
  private final void iir_nlpcoefs( double[] res, double fs, double gb, double q, double f  ) {
    
      // lowpass coefficients
      double wo = 2 * (float)Math.PI * f / fs;
      double alpha = (float)Math.sin(wo)/(2 * q);
      double a = (float)Math.pow( 10, gb/40 );
      
      res[0] = (float) ( (1 - (float)Math.cos(wo))/2);
      res[1] = (float) (1 - (float)Math.cos(wo));
      res[2] = (float) ( (1 - (float)Math.cos(wo))/2);
      
      res[3] = (float) (1 + alpha);
      res[4] = -2*(float)Math.cos(wo);
      res[5] = (float) (1 - alpha);
      
      
      for ( int i = 0; i < 6; i++ ) {
        switch ( i )   {
        case 0:
        case 1:
        case 2:
          res[i] =  (float) (a * res[i] / res[3]);
                break;
        case 3:
          break;
        default:
          res[i] =  res[i] / res[3];
                break;
        }
      }
    }
  
  private final void iir_nhishelfcoefs( double[] res, double fs, double gb, double q, double f  ) {
    
      // shelving filter coefficients
      double a = (float)Math.pow( 10, gb/40);
      double wo = 2 * (float)Math.PI * f / fs;
      double sinwo = (float)Math.sin(wo);
      double coswo = (float)Math.cos(wo);
      double alpha = sinwo / (2 * q);
      double twoSqraAlpha = 2 * (float)Math.sqrt(a) * alpha;
      
      res[0] =  (float) (a * (( a + 1 ) + ( a - 1 ) * coswo + twoSqraAlpha));
      res[1] =  (float) (-2 * a * (( a - 1 ) + ( a + 1 ) * coswo));
      res[2] =  (float) (a * (( a + 1 ) + ( a - 1 ) * coswo - twoSqraAlpha));
      res[3] =  (float) (( a + 1 ) - ( a - 1 ) * coswo + twoSqraAlpha);
      res[4] = (float) (2 * (( a - 1 ) - ( a + 1 ) * coswo));
      res[5] =  (float) (( a + 1 ) - ( a - 1 ) * coswo - twoSqraAlpha);
      
      for ( int i = 0; i < 6; i++ ) {
        if ( i != 3 )
          res[i] = res[i] / res[3];
      }
    }
  
  private final void iir_nhpcoefs( double[] res, double fs, double gb, double q, double f  ) {
    
      // highpass coefficients
      double wo = 2 * (float)Math.PI * f / fs;
      double alpha = (float)Math.sin(wo)/(2 * q);
      double a = (float)Math.pow( 10, gb/40 );
      
      res[0] = (float) ( (1 + (float)Math.cos(wo))/2);
      res[1] = (float) (-(1 + (float)Math.cos(wo)));
      res[2] = (float) ( (1 + (float)Math.cos(wo))/2);
      
      res[3] = (float) (1 + alpha);
      res[4] = -2*(float)Math.cos(wo);
      res[5] = (float) (1 - alpha);
      
      
      for ( int i = 0; i < 6; i++ ) {
        switch ( i )   {
        case 0:
        case 1:
        case 2:
          res[i] =  (float) (a * res[i] / res[3]);
                break;
        case 3:
          break;
        default:
          res[i] =  res[i] / res[3];
                break;
        }
      }
    }
  
  private final void iir_nbscoefs( double[] res, double fs, double gb, double q, double f  ) {
    
      // band reject coefficients
      double wo = 2 * (float)Math.PI * f / fs;
      double alpha = (float)Math.sin(wo)/(2 * q);
      double a = (float)Math.pow( 10, gb/40 );
      
      res[0] =  (float) (1 + (alpha * a));
      res[1] = (float) (-2*(float)Math.cos(wo));
      res[2] =  (float) (1 - (alpha * a));
      res[3] =  (float) (1 + (alpha / a));
      res[4] = (float) (-2*(float)Math.cos(wo));
      res[5] =  (float) (1 - (alpha / a));
      
      for ( int i = 0; i < 6; i++ ) {
        if ( i != 3 )
          res[i] = res[i] / res[3];
      }
    }

}
