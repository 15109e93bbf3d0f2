/*
 * Reduces the resolution of a signal by clearing its low-order bits, with the amount set by a 0–1
 * control. execute splits each input sample into a sign and a magnitude, scales the magnitude to a
 * long, clears bitsToRemove low bits by shifting right and then left, and scales back to a float.
 * addScripts registers the same steps as $-prefixed script text, so the Java and script forms have
 * to be edited together.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.ControlPort.DisplayMode;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

/** scripted component reducing the bit depth of a signal */ 
public class BitDecayScriptedComponent extends ScriptedComponentBase { 
  /**
   * Filled from the context in init; none of the code shown reads it afterwards.
   */
  float sampleRate;  

  // Input ports
  InputPort in;
  // Output Ports
  OutputPort out;
  // Control Ports
  ControlPort redux;
  
  /** Constructor for Bit Decay Scripted Component */
  public BitDecayScriptedComponent(String aName) { 
    super("BitDecay", aName); 
    // Input ports
    in = defineInputPort("in");
    in.setDescription("Signal input");
    in.setDataType(null);


    // Output Ports
    out = defineOutputPort("Out");
    out.setDescription("Signal output");
    out.setDataType(null);

    // Control Ports
    redux = defineControlPort("Redux");
    redux.setDescription("From 0 to 1 where 0 is no reduction (signal remains on 32 bits) 0.5 is reduction to 16 bits and 1 is reduction to 1 bit");
    redux.setMinimumValue(0.0f);
    redux.setMaximumValue(1.0f);
    redux.setDefaultValue(0.0f);
    redux.setPreferredDisplayMode(DisplayMode.POT);
    redux.setDisplayMode(DisplayMode.POT);
    // POT never equals SWITCH, so this block is skipped and no steps or state names are set.
    if ( DisplayMode.POT == DisplayMode.SWITCH ) {
      redux.setSteps(0);
      redux.setStateNames(makeArrayList(new String[] {  }));
    }
      // Starting at 0 means the signal passes through unreduced.
      redux.setValue(0.0f);


    /* set benchComponent here */
    setBenchComponent(false);
    setCanChangeBenchState(true);

  } 
  /** init */
  public void init(DspContext ctx) { 
    this.ctx = ctx ;
    resolveResources(ctx);
       float in =  this.in.getValue();
    float redux =  this.redux.getValue();
    float out =  this.out.getValue();
    
    sampleRate = (float) ctx.getSampleRate();

    // Writes back the value just read, so init leaves the output unchanged.
    this.out.setValue(out);
    // write the control value back unless it is driven by a port
    if ( this.redux.getDisplayMode() != DisplayMode.PORT) {
      this.redux.setValue(redux);
    }
  }
  /** mainloop */
  public void execute() {
       float in =  this.in.getValue();
    float redux =  this.redux.getValue();
    float out =  this.out.getValue();

    
    	// convert input from float to long
		int sign = 1;
		// The magnitude is handled separately because right-shifting a negative long would round
		// toward negative infinity rather than toward zero.
		float absol = in;
		if ( in < 0 ) {
		  absol = - in;
		  sign = -1;
		}
		// As a float, 0x7fffffff rounds to 2147483648.0 (2^31), so this is the value that both
		// scales and unscales.
		float cons = (float) ( 0x7fffffffL );
					
		// A long holds the product without overflow, even for a magnitude somewhat above 1.
		// Example: input -0.25 gives sign -1, absol 0.25 and inlong 536870912.
		long inlong = (long)( cons * absol);

		// compute how many bits we want to get rid of
		int bitsToRemove = (int)( 31. * redux);
		long shiftedBack = inlong;
		
		if ( bitsToRemove > 0 ) {
			// Worked example: in 0.3 gives inlong 644245094, and with 15 bits removed, 19660 << 15
			// gives 644218880.
			long shifted = inlong >> bitsToRemove;
			shiftedBack = shifted << bitsToRemove;
		}
		
		// The long is divided by the float, so the division is done in floating point. Continuing
		// the example, 644218880 / 2^31 is about 0.29999. With 31 bits removed, any magnitude
		// below 1 becomes 0.
		out = (float) ( sign * shiftedBack /  cons);
	
    this.out.setValue(out);
    if ( this.redux.getDisplayMode() != DisplayMode.PORT) {
      this.redux.setValue(redux);
    }
  }
  /** draw */
  public void draw() {
    // The surface size and port values are read, but nothing is drawn.
    gcontext context = graphicsContext;
    int h = context.h ;
    int w = context.w ;
       float in =  this.in.getValue();
    float redux =  this.redux.getValue();
    float out =  this.out.getValue();

  }
  /** end */
  public void end() {
    // Delegates to the context form, which does nothing.
    end(null);
  }
  public void end(DspContext ctx) {
  }
  /** registers the scripts, functions and structs of this component */ 
  protected void addScripts(ComponentModel model) {
    StringBuilder dataScript = new StringBuilder();
    StringBuilder initScript = new StringBuilder();
    StringBuilder execScript = new StringBuilder();
    execScript.append("\n");
    execScript.append("  \t\n");
    // Same steps as execute, written with $-prefixed names; if the reduction changes, this text
    // must change with it.
    execScript.append("\t\t// covert input fron float to long\n");
    execScript.append("\t\tint $sign = 1;\n");
    execScript.append("\t\tfloat $absol = $in;\n");
    execScript.append("\t\tif ( $in < 0 ) {\n");
    execScript.append("\t\t  $absol = - $in;\n");
    execScript.append("\t\t  $sign = -1;\n");
    execScript.append("\t\t}\n");
    execScript.append("\t\tfloat $cons = (float) ( 0x7fffffffL );\n");
    execScript.append("\t\t\t\t\n");
    execScript.append("\t\tlong $inlong = (long)( $cons * $absol);\n");
    execScript.append("\n");
    execScript.append("\t\t// compute how many bits we want to get rid of\n");
    execScript.append("\t\tint $bitsToRemove = (int)( 31. * $redux);\n");
    execScript.append("\t\tlong $shiftedBack = $inlong;\n");
    execScript.append("\t\t\n");
    execScript.append("\t\tif ( $bitsToRemove > 0 ) {\n");
    execScript.append("\t\t\tlong $shifted = $inlong >> $bitsToRemove;\n");
    execScript.append("\t\t\t$shiftedBack = $shifted << $bitsToRemove;\n");
    execScript.append("\t\t}\n");
    execScript.append("\t\t\n");
    execScript.append("\t\t$out = (float) ( $sign * $shiftedBack /  $cons);\n");
    execScript.append("\t\n");
    execScript.append("  \n");
    StringBuilder endScript = new StringBuilder();
    endScript.append("\n");
    endScript.append("  \n");
    StringBuilder drawScript = new StringBuilder();
    // The data, init and draw scripts are empty, and the end script holds only whitespace.
    model.setData(new Script("data",dataScript.toString()));
    model.setInit(new Script("init",initScript.toString()));
    model.setExec(new Script("exec",execScript.toString()));
    model.setDraw(new Script("draw",drawScript.toString()));
    model.setEnd(new Script("end",endScript.toString()));
    model.setFunctions(getDefinedFunctions());
    model.setStructs(getDefinedStructs());
  }
}
