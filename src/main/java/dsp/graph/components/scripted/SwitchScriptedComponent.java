/*
 * Passes or mutes a signal by multiplying the In input by the OnOff control on each execute call
 * and writing the product to Out. The constructor defines the three ports. init binds the context
 * and writes current port values back. addScripts gives the component editor model the same
 * multiply as script text. end delegates to its context overload, which does nothing here.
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

public class SwitchScriptedComponent extends ScriptedComponentBase
{
float sampleRate;
InputPort in;
OutputPort out;
ControlPort onoff;

public SwitchScriptedComponent( String aName )
{
  super( "Switch", aName );
  final SwitchScriptedComponent helper = this;
    in = defineInputPort( "In" );
  in.setDescription( "Input signal" );
  in.setDataType( null );
  out = defineOutputPort( "Out" );
  out.setDescription( "Output signal" );
  out.setDataType( null );
  onoff = defineControlPort( "OnOff" );
  onoff.setDescription( "Switch on or off" );
  onoff.setMinimumValue( 0.00F );
  onoff.setMaximumValue( 1.00F );
  onoff.setDefaultValue( 1.00F );
  onoff.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
  onoff.setDisplayMode( ControlPort.DisplayMode.SWITCH );
  // Both sides are the same constant, so this block always runs and OnOff becomes a two-state
  // switch labelled Off and On.
  if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH )
  {
    onoff.setSteps( 2 );
    onoff.setStateNames( helper.makeArrayList( new String[] { "Off", "On" } ) );
  }
  // The switch starts at 0 (Off), while its default value is 1.
  onoff.setValue( 0.00F );
    setBenchComponent( false );
  setCanChangeBenchState( true  );

}

public void init( DspContext ctx )
{
  this.ctx = ctx;
  resolveResources( ctx );
float in = this.in.getValue(  );
float onoff = this.onoff.getValue(  );
float out = this.out.getValue(  );
  sampleRate = ( float )ctx.getSampleRate(  );
  this.out.setValue( out );
  // Writes the value just read back to OnOff unless the control is shown as a port.
  if ( this.onoff.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.onoff.setValue( onoff );
}

public void execute(  )
{
float in = this.in.getValue(  );
float onoff = this.onoff.getValue(  );
float out = this.out.getValue(  );
out = in * onoff;
  this.out.setValue( out );
  if ( this.onoff.getDisplayMode(  ) != ControlPort.DisplayMode.PORT ) this.onoff.setValue( onoff );
}

public void draw(  )         
{
  gcontext context = graphicsContext;
int h = context.h;
int w = context.w;
float in = this.in.getValue(  );
float onoff = this.onoff.getValue(  );
float out = this.out.getValue(  );
}

public void end(  )
{
  // Delegates with a null context, which the overload below does not use.
  this.end( null  );
     
}

public void end( DspContext ctx )
{
}

protected void addScripts( ComponentModel m )
{
  // Construct various scripts and set them on componentEditor model
  StringBuilder dataScript = new java.lang.StringBuilder();
  StringBuilder initScript = new java.lang.StringBuilder();
  StringBuilder execScript = new java.lang.StringBuilder();
  // Only the exec script has content, and it carries the same product as execute, with $ names
  // matching the ports.
  execScript.append( "\n" ).append( "    $out = $in * $onoff;\n" ).append( "  \n" );
  StringBuilder endScript = new java.lang.StringBuilder();
  StringBuilder drawScript = new java.lang.StringBuilder();
  m.setData(new Script( "data", dataScript.toString(  ) ) );
  m.setInit(new Script( "init", initScript.toString(  ) ) );
  m.setExec(new Script( "exec", execScript.toString(  ) ) );
  m.setDraw(new Script( "draw", drawScript.toString(  ) ) );
  m.setEnd(new Script( "end", endScript.toString(  ) ) );
  m.setFunctions( getDefinedFunctions(  ) );
  m.setStructs( getDefinedStructs(  ) );
}

}
