/*
 * Implements a graph component with one input port and one output port that negates each sample.
 * Apart from the sample rate read in init it keeps no state, and addScripts supplies the same
 * negation as its only non-empty script.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class InverterScriptedComponent extends ScriptedComponentBase {

  float sampleRate; 
  
  InputPort in; 
  OutputPort out; 

  public InverterScriptedComponent ( String aName ) {
    super( "Inverter", aName ); 
    InverterScriptedComponent helper = this; 
    this.in = defineInputPort( "in" ); 
    this.in.setDescription( "The input" ); 
    this.in.setDataType( null ); 
    this.out = defineOutputPort( "out" ); 
    this.out.setDescription( "The inverted output" ); 
    this.out.setDataType( null ); 

    this.setBenchComponent( false ); 
    this.setCanChangeBenchState( true ); 
  }

  public void init( DspContext ctx ) {
    this.ctx = ctx; 
    resolveResources( this.ctx ); 
    float in = this.in.getValue(); 
    float out = this.out.getValue(); 
    sampleRate=(float)ctx.getSampleRate();
    this.out.setValue( out ); 
  }

  public void execute() {
    float in = this.in.getValue(); 
    float out = this.out.getValue(); 
    // Flips the sign of each sample, so 0.5 becomes -0.5; in float arithmetic 0.0 becomes -0.0 and
    // NaN stays NaN.
    out=-in;
    this.out.setValue( out ); 
  }

  public void draw() {
    gcontext graphicsContext = this.graphicsContext;
    int h = this.graphicsContext.h;
    int w = this.graphicsContext.w;
    float in = this.in.getValue();
    float out = this.out.getValue();
  }

  public void end() {
    // Forwards to end(DspContext), which has nothing to release.
    end( null ); 
  }

  public void end( DspContext ctx ) {
  }



  /**
   * Only the exec script has text. data, init, end and draw are passed as empty scripts, so the
   * model still receives all five.
   */
  protected void addScripts( ComponentModel m ) {

    StringBuilder data = new StringBuilder(); 

    StringBuilder init = new StringBuilder(); 

    StringBuilder exec = new StringBuilder(); 
    exec.append( "\n" ); 
    exec.append( "    $out = -$in; \n" ); 
    exec.append( "  \n" ); 

    StringBuilder end = new StringBuilder(); 

    StringBuilder draw = new StringBuilder(); 

    m.setData( new Script( "data", data.toString() ) ); 
    m.setInit( new Script( "init", init.toString() ) ); 
    m.setExec( new Script( "exec", exec.toString() ) ); 
    m.setDraw( new Script( "draw", draw.toString() ) ); 
    m.setEnd( new Script( "end", end.toString() ) ); 
    m.setFunctions( this.getDefinedFunctions() ); 
    m.setStructs( this.getDefinedStructs() ); 
  }
}
