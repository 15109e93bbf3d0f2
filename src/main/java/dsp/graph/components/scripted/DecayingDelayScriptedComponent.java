/*
 * Implements a stereo multi-tap delay as a scripted graph component with two input ports, two
 * output ports and six control ports. The constructor defines and configures the ports, and init
 * allocates two ring buffers of 441000 floats and resets the shared write index. Each execute call
 * stores the current input samples, sums weighted taps read from the past input, mixes that with
 * the dry signal, and then advances the index. addScripts writes the same data, init and exec
 * logic as script text into a ComponentModel, together with empty draw and end scripts.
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

public class DecayingDelayScriptedComponent extends ScriptedComponentBase
{

  float $sampleRate;
    
    InputPort $inl;
    InputPort $inr;
    OutputPort $outl;
    OutputPort $outr;
    ControlPort $delay;
    ControlPort $feed;
    ControlPort $decay;
    ControlPort $split;
    ControlPort $dry;
    ControlPort $wet;
    
  	/**
  	 * Ring buffers that hold only raw input samples, never output. The taps therefore read past
  	 * input and never read earlier echoes back in, so the sum is finite for every feed value.
  	 */
  	float[] $samplesl;
  	float[] $samplesr;
  	/**
  	 * Shared write index for both buffers, kept in the range 0 to 440999 by the modulo in execute.
  	 */
  	int  $pos;
  
  /**
   * Defines ports in a fixed order and gives each control its range, default and starting value.
   * Delay runs from 0 to 44100 samples, and Split runs from -0.5 to 0.5, so each channel's first
   * spacing is between half and one and a half times Delay.
   */
  public DecayingDelayScriptedComponent (java.lang.String aName) 
  {
    super ( "DecayingDelay", aName);
    DecayingDelayScriptedComponent $self = this;
    this. $inl = defineInputPort ( "InL");
    this. $inl.setDescription ( "Signal input, left channel");
    this. $inl.setDataType (null);
    this. $inr = defineInputPort ( "InR");
    this. $inr.setDescription ( "Signal input, right channel");
    this. $inr.setDataType (null);
    this. $outl = defineOutputPort ( "OutL");
    this. $outl.setDescription ( "Signal output, left channel");
    this. $outl.setDataType (null);
    this. $outr = defineOutputPort ( "OutR");
    this. $outr.setDescription ( "Signal output, right channel");
    this. $outr.setDataType (null);
    this. $delay = defineControlPort ( "Delay");
    this. $delay.setDescription ( "Base delay in samples");  
    this. $delay.setMinimumValue (0.0f);
    this. $delay.setMaximumValue (44100.0f);
    this. $delay.setDefaultValue (4410.0f);
    this. $delay.setPreferredDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    this. $delay.setDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    
    if ( dsp.graph.ControlPort.DisplayMode.POT == dsp.graph.ControlPort.DisplayMode.SWITCH) {
      this. $delay.setSteps (0);
      this. $delay.setStateNames ( this.makeArrayList( new String[] {}));
    }
    this. $delay.setValue (4410.0f);
    this. $feed = defineControlPort ( "Feed");
    this. $feed.setDescription ( "Feedback amount");  
    this. $feed.setMinimumValue (0.0f);
    this. $feed.setMaximumValue (1.0f);
    this. $feed.setDefaultValue (0.5f);
    this. $feed.setPreferredDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    this. $feed.setDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    
    if ( dsp.graph.ControlPort.DisplayMode.POT == dsp.graph.ControlPort.DisplayMode.SWITCH) {
      this. $feed.setSteps (0);
      this. $feed.setStateNames ( this.makeArrayList( new String[] {}));
    }
    this. $feed.setValue (0.5f);
    this. $decay = defineControlPort ( "Decay");
    this. $decay.setDescription ( "Time decay rate - growth between taps over time");  
    this. $decay.setMinimumValue (0.0f);
    this. $decay.setMaximumValue (1.0f);
    this. $decay.setDefaultValue (0.10f);
    this. $decay.setPreferredDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    this. $decay.setDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    
    if ( dsp.graph.ControlPort.DisplayMode.POT == dsp.graph.ControlPort.DisplayMode.SWITCH) {
      this. $decay.setSteps (0);
      this. $decay.setStateNames ( this.makeArrayList( new String[] {}));
    }
    this. $decay.setValue (0.1f);
    this. $split = defineControlPort ( "Split");
    this. $split.setDescription ( "Decay delta between left and right");  
    this. $split.setMinimumValue (-0.50f);
    this. $split.setMaximumValue (0.50f);
    this. $split.setDefaultValue (0.0f);
    this. $split.setPreferredDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    this. $split.setDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    
    if ( dsp.graph.ControlPort.DisplayMode.POT == dsp.graph.ControlPort.DisplayMode.SWITCH) {
      this. $split.setSteps (0);
      this. $split.setStateNames ( this.makeArrayList( new String[] {}));
    }
    this. $split.setValue (0.0f);
    this. $dry = defineControlPort ( "Dry");
    this. $dry.setDescription ( "Clean signal passthough");  
    this. $dry.setMinimumValue (0.0f);
    this. $dry.setMaximumValue (1.0f);
    this. $dry.setDefaultValue (0.5f);
    this. $dry.setPreferredDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    this. $dry.setDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    
    if ( dsp.graph.ControlPort.DisplayMode.POT == dsp.graph.ControlPort.DisplayMode.SWITCH) {
      this. $dry.setSteps (0);
      this. $dry.setStateNames ( this.makeArrayList( new String[] {}));
    }
    this. $dry.setValue (0.5f);
    this. $wet = defineControlPort ( "Wet");
    this. $wet.setDescription ( "Effect signal amount");  
    this. $wet.setMinimumValue (0.0f);
    this. $wet.setMaximumValue (1.0f);
    this. $wet.setDefaultValue (0.5f);
    this. $wet.setPreferredDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    this. $wet.setDisplayMode (dsp.graph.ControlPort.DisplayMode.POT);
    
    if ( dsp.graph.ControlPort.DisplayMode.POT == dsp.graph.ControlPort.DisplayMode.SWITCH) {
      this. $wet.setSteps (0);
      this. $wet.setStateNames ( this.makeArrayList( new String[] {}));
    }
    this. $wet.setValue (0.5f);
    
    this.setBenchComponent (false);
    this.setCanChangeBenchState (true);
    
  };
  
  /**
   * Must run before execute, because execute indexes the two buffers that are allocated here.
   */
  @Override
  public void init (DspContext $ctx) {
    this.ctx = $ctx;
    this.resolveResources ( $ctx);
    float $inl = this. $inl.getValue ();
    float $inr = this. $inr.getValue ();
    float $delay = this. $delay.getValue ();
    float $feed = this. $feed.getValue ();
    float $decay = this. $decay.getValue ();
    float $split = this. $split.getValue ();
    float $dry = this. $dry.getValue ();
    float $wet = this. $wet.getValue ();
    float $outl = this. $outl.getValue ();
    float $outr = this. $outr.getValue ();
    $sampleRate = (float)$ctx.getSampleRate();
    // Both buffers get 441000 entries and start at zero, so taps that reach back before the first
    // stored input add nothing.
    $samplesl = this.makeFloat( 44100* 10);
    $samplesr = this.makeFloat( 44100* 10);
    $pos = 0;
    this. $outl.setValue ($outl);
    this. $outr.setValue ($outr);
    // Each control's value is written back to its port unless the port is in PORT display mode.
    // The values were only read above, so the written value is the one just read.
    if ( this. $delay.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $delay.setValue ($delay);
    if ( this. $feed.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $feed.setValue ($feed);
    if ( this. $decay.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $decay.setValue ($decay);
    if ( this. $split.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $split.setValue ($split);
    if ( this. $dry.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $dry.setValue ($dry);
    if ( this. $wet.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $wet.setValue ($wet);
  }
  /**
   * Produces one stereo output sample per call. Weight k is feed to the power k+1, and the gap
   * between taps grows by the factor 1 + decay after each tap. The left and right channels use the
   * same steps but different base spacings.
   */
  @Override
  public void execute () {
    float $inl = this. $inl.getValue ();
    float $inr = this. $inr.getValue ();
    float $delay = this. $delay.getValue ();
    float $feed = this. $feed.getValue ();
    float $decay = this. $decay.getValue ();
    float $split = this. $split.getValue ();
    float $dry = this. $dry.getValue ();
    float $wet = this. $wet.getValue ();
    float $outl = this. $outl.getValue ();
    float $outr = this. $outr.getValue ();
    float $buffer =  0f;
    float $dec = $feed;
    // The Split control skews the spacing in opposite directions per channel. For example, with
    // Delay 4410 and Split 0.5, the left spacing is 6615 and the right spacing is (int)(4410*0.5)
    // = 2205.
    int $dd = (int ) ( $delay * (1 + $split));
    // The current input is stored before the loop, so the tap at i = 0 is the current sample
    // itself, weighted by feed.
    $samplesl [ $pos ] = $inl;
    // sum the feedback taps; the spacing between taps grows by the decay factor
    for ( int $i = 0; $i < 44100* 10 && $dd > 0 ; $i += $dd ) {
      // i is always below 441000, so adding 441000 keeps the sum non-negative before the modulo
      // and wraps the read position backwards around the ring.
      int $p = ( $pos - $i + 44100* 10) % (44100* 10);
      $buffer += $dec * $samplesl [ $p ];
      $dec = $dec*$feed;
      // The int cast truncates. With Delay 4410, Decay 0.1 and Feed 0.5, the taps fall at 0, 4851
      // and 10187 (spacing 4851, then 5336) with weights 0.5, 0.25 and 0.125. If the spacing is 1,
      // then 1.1 truncates back to 1, and the loop visits every one of the 441000 positions.
      $dd = (int ) (( 1. + $decay ) * $dd);
    };  	
    // When the spacing starts at 0, for example with Delay at 0, the loop never runs, the tap sum
    // stays 0, and the output is just dry times input.
    $outl = $wet * $buffer + $dry * $inl;
    $buffer =  0f;
    $dec = $feed;
    // Right channel repeats the left steps, using the buffer for that channel and the opposite
    // Split sign.
    $dd = (int ) ( $delay * (1 - $split));
    $samplesr [ $pos ] = $inr;
    for ( int $i = 0; $i < 44100* 10 && $dd > 0 ; $i += $dd ) {
      int $p = ( $pos - $i + 44100* 10) % (44100* 10);
      $buffer += $dec * $samplesr [ $p ];
      $dec = $dec*$feed;
      $dd = (int ) (( 1. + $decay ) * $dd);
    }
    $outr = $wet * $buffer + $dry * $inr;
    // The index advances only after both channels have written and read, so the two channels
    // always share the same write position.
    $pos = ( $pos + 1) % (44100* 10);
    this. $outl.setValue ($outl);
    this. $outr.setValue ($outr);
    // Same write-back of control values as in init, done after the outputs are set.
    if ( this. $delay.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $delay.setValue ($delay);
    if ( this. $feed.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $feed.setValue ($feed);
    if ( this. $decay.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $decay.setValue ($decay);
    if ( this. $split.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $split.setValue ($split);
    if ( this. $dry.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $dry.setValue ($dry);
    if ( this. $wet.getDisplayMode () != dsp.graph.ControlPort.DisplayMode.PORT)
      this. $wet.setValue ($wet);
  }
  /**
   * Reads every port value into locals but issues no drawing calls on the graphics context.
   */
  @Override
  public void draw () {
    gcontext $g = this.graphicsContext; 
    int $h = $g.h;int $w = $g.w;
    float $inl = this. $inl.getValue ();
    float $inr = this. $inr.getValue ();
    float $delay = this. $delay.getValue ();
    float $feed = this. $feed.getValue ();
    float $decay = this. $decay.getValue ();
    float $split = this. $split.getValue ();
    float $dry = this. $dry.getValue ();
    float $wet = this. $wet.getValue ();
    float $outl = this. $outl.getValue ();
    float $outr = this. $outr.getValue ();
  }
  @Override
  
  public void end () {
    // Delegates to the overload with a null context. That overload has an empty body, so end
    // currently does nothing.
    this.end (null);
  }
  
  public void end (DspContext $ctx) {
  }
  
  
  	/**
     * Adds scripts to the given model
  	 * @param $model
  	 */
  	protected void addScripts (ComponentModel $model)
  	{
  		// The data script declares the two buffers and the index that init and exec use, matching
  		// the fields above.
  		StringBuilder $sbData = new StringBuilder();
  		$sbData.append( "\n");
  		$sbData.append( "  \tfloat[] $samplesl; \n");
  		$sbData.append( "  \tfloat[] $samplesr; \n");
  		$sbData.append( "  \tint $pos;\n");
  		$sbData.append( "  \n");
  
  		StringBuilder $sbInit = new StringBuilder();
  		$sbInit.append( "\n");
  		$sbInit.append( "  \t$samplesl = #makeFloat(441000);\n");
  		$sbInit.append( "  \t$samplesr = #makeFloat(441000);\n");
  		$sbInit.append( "  \t$pos = 0;\n");
  		$sbInit.append( "  \n");
  
  		// The exec script holds the per-sample loop as text. The $-prefixed names refer to the
  		// component's port and data variables.
  		StringBuilder $sbExec = new StringBuilder();
  		$sbExec.append( "\n");
  		$sbExec.append( "  \t\n");
  		$sbExec.append( "\n");
  		$sbExec.append( "\tfloat $buffer = 0;\n");
  		$sbExec.append( "\tfloat $dec = $feed;\n");
  		$sbExec.append( "\tint $dd = (int) ($delay*(1+$split));\n");
  		$sbExec.append( "\t\n");
  		$sbExec.append( "\t$samplesl [ $pos ] = $inl;\n");
  		// In this script text the loop bound is 441000 and there is no spacing check; the Java
  		// execute method adds a check that the spacing is above 0.
  		$sbExec.append( "\tfor ( int $i = 0; $i < 441000 ; $i += $dd ) {\n");
  		$sbExec.append( "\t\tint $p = ( $pos - $i + 441000) % 441000;\n");
  		$sbExec.append( "\t\t$buffer += $dec * $samplesl [ $p ];\n");
  		$sbExec.append( "\t\t$dec = $dec*$feed;\n");
  		$sbExec.append( "\t\t$dd = (int) (( 1. + $decay ) * $dd);\n");
  		$sbExec.append( "\t}  \t\n");
  		$sbExec.append( "\t$outl = $wet * $buffer + $dry * $inl;\n");
  		$sbExec.append( "\t\n");
  		$sbExec.append( "\t$buffer = 0;\n");
  		$sbExec.append( "\t$dec = $feed;\n");
  		$sbExec.append( "\t$dd = (int) ($delay*(1- $split));\n");
  		$sbExec.append( "\t\n");
  		$sbExec.append( "\t$samplesr [ $pos ] = $inr;\n");
  		$sbExec.append( "\tfor ( int $i = 0; $i < 441000 ; $i += $dd ) {\n");
  		$sbExec.append( "\t\tint $p = ( $pos - $i + 441000) % 441000;\n");
  		$sbExec.append( "\t\t$buffer += $dec * $samplesr [ $p ];\n");
  		$sbExec.append( "\t\t$dec = $dec*$feed;\n");
  		$sbExec.append( "\t\t$dd = (int) (( 1. + $decay ) * $dd);\n");
  		$sbExec.append( "\t}  \t\n");
  		$sbExec.append( "\t$outr = $wet * $buffer + $dry * $inr;\n");
  		$sbExec.append( "\t\n");
  		$sbExec.append( "\t\n");
  		$sbExec.append( "\t$pos = ( $pos + 1 ) % 441000;\n");
  		$sbExec.append( "\n");
  		$sbExec.append( "\t\n");
  		$sbExec.append( "  \n");
  
  		StringBuilder $sbEnd = new StringBuilder();
  		$sbEnd.append( "\n");
  		$sbEnd.append( "  \n");
  
  		// The draw script is left empty, which matches the draw method, where nothing is drawn.
  		StringBuilder $sbDraw = new StringBuilder();
  
  		// Each section is stored under a fixed name (data, init, exec, draw, end), and the five
  		// sections appear in the same order as the component's lifecycle methods.
  		$model.setData (new Script("data", $sbData.toString()));
  		$model.setInit (new Script("init", $sbInit.toString()));
  		$model.setExec (new Script("exec", $sbExec.toString()));
  		$model.setDraw (new Script("draw", $sbDraw.toString()));
  		$model.setEnd (new Script("end", $sbEnd.toString()));
  
  		// The defined functions and structs are taken from the component itself and attached to
  		// the model next to the scripts.
  		java.util.Set<dsp.func.Function> $functions = this.getDefinedFunctions();
  		java.util.Set<dsp.func.Struct> $structs = this.getDefinedStructs();
  
  		$model.setFunctions ($functions);
  		$model.setStructs ($structs);
  	}
}
