/*
 * Publishes the host tempo in beats per minute on a single Tempo output, refreshing it from
 * getTempo on each execute call. init stores the context and sample rate and writes the output's
 * current value back. addScripts gives the component editor an exec script that makes the same
 * assignment.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class TempoGetScriptedComponent extends ScriptedComponentBase
{
float sampleRate;
OutputPort tempo;

public TempoGetScriptedComponent( String aName )
{
  super( "TempoGet", aName );
  final TempoGetScriptedComponent helper = this;
    tempo = defineOutputPort( "Tempo" );
  tempo.setDescription( "Tempo as number (e.g. 120) in BPM" );
  tempo.setDataType( null );
    setBenchComponent( false );
  setCanChangeBenchState( true  );

}

public void init( DspContext ctx )
{
  this.ctx = ctx;
  resolveResources( ctx );
float tempo = this.tempo.getValue(  );
  sampleRate = ( float )ctx.getSampleRate(  );
  this.tempo.setValue( tempo );
}

public void execute(  )
{
float tempo = this.tempo.getValue(  );
	// The result of getTempo is narrowed to float before it goes to the output, so a tempo of 120
	// arrives as 120.0f.
	tempo = ( float )getTempo(  );
  this.tempo.setValue( tempo );
}

public void draw(  )         
{
  gcontext context = graphicsContext;
int h = context.h;
int w = context.w;
float tempo = this.tempo.getValue(  );
}

public void end(  )
{
  // Calls the context overload with null; that overload has nothing to release here.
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
  // Only the exec script has content; the data, init, draw and end scripts stay empty.
  execScript.append( "\n" ).append( "\t$tempo = (float)#getTempo();\n" ).append( "  \n" );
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
