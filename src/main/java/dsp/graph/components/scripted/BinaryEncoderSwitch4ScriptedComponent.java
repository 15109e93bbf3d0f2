/*
 * Decodes a 0–15 control value into four separate 0/1 outputs, one per binary digit, as a scripted
 * graph component. The constructor declares the outputs and a 16-position switch control. execute
 * truncates the control to an int, tests each bit with a mask, and writes the results to the
 * output ports. addScripts registers the same decoding as $-prefixed script text, so the Java and
 * script forms have to be edited together.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.ControlPort.DisplayMode;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

/** scripted component decoding a 4 bit switch value into its bits */ 
public class BinaryEncoderSwitch4ScriptedComponent extends ScriptedComponentBase { 
  /**
   * Filled from the context in init; none of the code shown reads it afterwards.
   */
  float sampleRate;  

  // Output Ports
  OutputPort bit0;
  /**
   * Each output carries a float that is exactly 0 or 1; bit3 is the most significant digit.
   */
  OutputPort bit1;
  OutputPort bit2;
  OutputPort bit3;
  // Control Ports
  ControlPort ctrl;
  
  /** Constructor for Binary Encoder Switch 4 Scripted Component */
  public BinaryEncoderSwitch4ScriptedComponent(String aName) { 
    super("BinaryEncoderSwitch4", aName); 
    // Output Ports
    bit0 = defineOutputPort("Bit0");
    bit0.setDescription("Decoded Bit 0 ");
    bit0.setDataType(null);
    bit1 = defineOutputPort("Bit1");
    bit1.setDescription("Decoded Bit 1 ");
    bit1.setDataType(null);
    bit2 = defineOutputPort("Bit2");
    bit2.setDescription("Decoded Bit 2 ");
    bit2.setDataType(null);
    bit3 = defineOutputPort("Bit3");
    bit3.setDescription("Decoded Bit 3 ");
    bit3.setDataType(null);

    // Control Ports
    ctrl = defineControlPort("Ctrl");
    ctrl.setDescription("Decimal value");
    // The range 0–15 covers every value four bits can hold.
    ctrl.setMinimumValue(0.0f);
    ctrl.setMaximumValue(15.0f);
    ctrl.setDefaultValue(0.0f);
    ctrl.setPreferredDisplayMode(DisplayMode.SWITCH);
    ctrl.setDisplayMode(DisplayMode.SWITCH);
    // Both sides are the same constant, so this condition always holds and the switch always gets
    // its steps and state names.
    if ( DisplayMode.SWITCH == DisplayMode.SWITCH ) {
      ctrl.setSteps(16);
      // Sixteen names to match the 16 steps, in binary with the most significant bit first; a
      // step's index equals the decimal value its name spells.
      ctrl.setStateNames(makeArrayList(new String[] { "0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111" }));
    }
      ctrl.setValue(0.0f);

    /* set benchComponent here */
    setBenchComponent(false);
    setCanChangeBenchState(true);

  } 
  /** init */
  public void init(DspContext ctx) { 
    // The context is stored before resolveResources, which receives the same context.
    this.ctx = ctx ;
    resolveResources(ctx);
    float ctrl =  this.ctrl.getValue();
    float bit0 =  this.bit0.getValue();
    float bit1 =  this.bit1.getValue();
    float bit2 =  this.bit2.getValue();
    float bit3 =  this.bit3.getValue();
    
    sampleRate = (float) ctx.getSampleRate();

    // The outputs are written back with the values just read, so init leaves them unchanged.
    this.bit0.setValue(bit0);
    this.bit1.setValue(bit1);
    this.bit2.setValue(bit2);
    this.bit3.setValue(bit3);
    // write the control value back unless it is driven by a port
    if ( this.ctrl.getDisplayMode() != DisplayMode.PORT) {
      this.ctrl.setValue(ctrl);
    }
  }
  /** mainloop */
  public void execute() {
    float ctrl =  this.ctrl.getValue();
    float bit0 =  this.bit0.getValue();
    float bit1 =  this.bit1.getValue();
    float bit2 =  this.bit2.getValue();
    float bit3 =  this.bit3.getValue();

  	  
  	  // The cast truncates toward zero, so 5.9 decodes as 5.
  	  int v = (int) ctrl;
	   	// Worked example: ctrl 11.0 gives v = 11 (binary 1011), so bit3 = 1, bit2 = 0, bit1 = 1
	   	// and bit0 = 1.
	   	bit3 = (float)((( v & 0x08 ) == 0 )?0:1);
	   	bit2 = (float)((( v & 0x04 ) == 0 )?0:1);
	   	bit1 = (float)((( v & 0x02 ) == 0 )?0:1);
	  	// The lowest bit needs no comparison because masking with 1 already yields 0 or 1.
	  	bit0 = (float)(v & 0x01) ;

    this.bit0.setValue(bit0);
    this.bit1.setValue(bit1);
    this.bit2.setValue(bit2);
    this.bit3.setValue(bit3);
    if ( this.ctrl.getDisplayMode() != DisplayMode.PORT) {
      this.ctrl.setValue(ctrl);
    }
  }
  /** draw */
  public void draw() {
    // The surface size and port values are read, but nothing is drawn.
    gcontext context = graphicsContext;
    int h = context.h ;
    int w = context.w ;
    float ctrl =  this.ctrl.getValue();
    float bit0 =  this.bit0.getValue();
    float bit1 =  this.bit1.getValue();
    float bit2 =  this.bit2.getValue();
    float bit3 =  this.bit3.getValue();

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
    // Same steps as execute, written with $-prefixed names; if the decoding changes, this text
    // must change with it.
    execScript.append("  \t\tint $v = (int) $ctrl;\n");
    execScript.append("\t   \t$bit3 = (float)((( $v & 0x08 ) == 0 )?0:1);\n");
    execScript.append("\t   \t$bit2 = (float)((( $v & 0x04 ) == 0 )?0:1);\n");
    execScript.append("\t   \t$bit1 = (float)((( $v & 0x02 ) == 0 )?0:1);\n");
    execScript.append("\t  \t$bit0 = (float)($v & 0x01) ;\n");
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
