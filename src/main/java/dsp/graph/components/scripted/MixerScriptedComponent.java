package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class MixerScriptedComponent extends ScriptedComponentBase {

  float sampleRate;
  InputPort in1;
  InputPort in2;
  InputPort in3;
  InputPort in4;
  OutputPort out;
  ControlPort vol1;
  ControlPort vol2;
  ControlPort vol3;
  ControlPort vol4;

  public MixerScriptedComponent( String aName ) {
    super( "Mixer", aName );

    MixerScriptedComponent $this = this;


    in1 = defineInputPort( "In1" );
    in1.setDescription("Input 1");
    in1.setDataType( null );
    in2 = defineInputPort( "In2" );
    in2.setDescription("Input 2");
    in2.setDataType( null );
    in3 = defineInputPort( "In3" );
    in3.setDescription("Input 3");
    in3.setDataType( null );
    in4 = defineInputPort( "In4" );
    in4.setDescription("Input 4");
    in4.setDataType( null );
    out = defineOutputPort( "Out" );
    out.setDescription("The output");
    out.setDataType( null );

    vol1 = defineControlPort( "Vol1" );
    vol1.setDescription("Channel 1 volume");
    vol1.setMinimumValue( 0.000000f );
    vol1.setMaximumValue( 1.000000f );
    vol1.setDefaultValue( 1.000000f );
    vol1.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    vol1.setDisplayMode( ControlPort.DisplayMode.POT );
    
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      vol1.setSteps( (int)(0 > 0 ? 0 : 0) );
      vol1.setStateNames( makeArrayList( new String[ 0 ] ) );
    }
    
    vol1.setValue( 1.000000f );

    vol2 = defineControlPort( "Vol2" );
    vol2.setDescription("Channel 2 volume");
    vol2.setMinimumValue( 0.000000f );
    vol2.setMaximumValue( 1.000000f );
    vol2.setDefaultValue( 1.000000f );
    vol2.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    vol2.setDisplayMode( ControlPort.DisplayMode.POT );
    
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      vol2.setSteps( (int)(0 > 0 ? 0 : 0) );
      vol2.setStateNames( makeArrayList( new String[ 0 ] ) );
    }
    
    vol2.setValue( 1.000000f );

    vol3 = defineControlPort( "Vol3" );
    vol3.setDescription("Channel 3 volume");
    vol3.setMinimumValue( 0.000000f );
    vol3.setMaximumValue( 1.000000f );
    vol3.setDefaultValue( 1.000000f );
    vol3.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    vol3.setDisplayMode( ControlPort.DisplayMode.POT );
    
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      vol3.setSteps( (int)(0 > 0 ? 0 : 0) );
      vol3.setStateNames( makeArrayList( new String[ 0 ] ) );
    }
    
    vol3.setValue( 1.000000f );

    vol4 = defineControlPort( "Vol4" );
    vol4.setDescription("Channel 4 volume");
    vol4.setMinimumValue( 0.000000f );
    vol4.setMaximumValue( 1.000000f );
    vol4.setDefaultValue( 1.000000f );
    vol4.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
    vol4.setDisplayMode( ControlPort.DisplayMode.POT );
    
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
      vol4.setSteps( (int)(0 > 0 ? 0 : 0) );
      vol4.setStateNames( makeArrayList( new String[ 0 ] ) );
    }
    
    vol4.setValue( 1.000000f );

    setBenchComponent( false );
    setCanChangeBenchState( true );
  }

  public void init(DspContext ctx) {
    this.ctx = ctx;

    // resolve resources pre init
    resolveResources(ctx);

    // get data values
    float in1 = this.in1.getValue();
    float in2 = this.in2.getValue();
    float in3 = this.in3.getValue();
    float in4 = this.in4.getValue();
    float vol1 = this.vol1.getValue();
    float vol2 = this.vol2.getValue();
    float vol3 = this.vol3.getValue();
    float vol4 = this.vol4.getValue();
    float out = this.out.getValue();
    // init data values
  
    this.sampleRate = (float)ctx.getSampleRate();
  
    // set data values
    this.out.setValue( out );
    if ( this.vol1.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.vol1.setValue( vol1 );
    if ( this.vol2.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.vol2.setValue( vol2 );
    if ( this.vol3.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.vol3.setValue( vol3 );
    if ( this.vol4.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.vol4.setValue( vol4 );
  }

  public void execute() {
    
    // get data values
    float in1 = this.in1.getValue();
    float in2 = this.in2.getValue();
    float in3 = this.in3.getValue();
    float in4 = this.in4.getValue();
    float vol1 = this.vol1.getValue();
    float vol2 = this.vol2.getValue();
    float vol3 = this.vol3.getValue();
    float vol4 = this.vol4.getValue();
    float out = this.out.getValue();
    // body
  
    out = in1*vol1 + in2*vol2 + in3*vol3 + in4*vol4;
  
    // set data values
    this.out.setValue( out );
    if ( this.vol1.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.vol1.setValue( vol1 );
    if ( this.vol2.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.vol2.setValue( vol2 );
    if ( this.vol3.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.vol3.setValue( vol3 );
    if ( this.vol4.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.vol4.setValue( vol4 );
  }

  public void draw() {
    gcontext gctx = graphicsContext;
  
    int h = gctx.h;
    int w = gctx.w;
    float in1 = this.in1.getValue();
    float in2 = this.in2.getValue();
    float in3 = this.in3.getValue();
    float in4 = this.in4.getValue();
    float vol1 = this.vol1.getValue();
    float vol2 = this.vol2.getValue();
    float vol3 = this.vol3.getValue();
    float vol4 = this.vol4.getValue();
    float out = this.out.getValue();
  
  }

  public void end() { end( null ); }
  public void end(DspContext ctx) {
  }

  protected void addScripts( ComponentModel m ) {

    StringBuilder buff$data = new StringBuilder();
    
    StringBuilder buff$init = new StringBuilder();
    
    StringBuilder buff$exec = new StringBuilder();
    buff$exec.append("\n");
    buff$exec.append("    $out = $in1 * $vol1\n");
    buff$exec.append("         + $in2 * $vol2\n");
    buff$exec.append("         + $in3 * $vol3\n");
    buff$exec.append("         + $in4 * $vol4;\n");
    buff$exec.append("  \n");
    StringBuilder buff$end = new StringBuilder();
    
    StringBuilder buff$draw = new StringBuilder();
    
    m.setData( new Script( "data", buff$data.toString() ) );
    m.setInit( new Script( "init", buff$init.toString() ) );
    m.setExec( new Script( "exec", buff$exec.toString() ) );
    m.setDraw( new Script( "draw", buff$draw.toString() ) );
    m.setEnd( new Script( "end", buff$end.toString() ) );
    m.setFunctions( getDefinedFunctions() );
    m.setStructs( getDefinedStructs() );
  }

}
