/*
 * Splits a control value between 0 and 3 into its two low bits, one per output port. execute
 * truncates Ctrl to an int, writes the bit worth 2 to Bit1 and the bit worth 1 to Bit0, then
 * writes the control back unless it is in PORT mode. init only stores the context and sample rate
 * and rewrites the outputs with their current values, and end does nothing. addScripts supplies
 * the same masking as exec script text.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class BinaryEncoderSwitch2ScriptedComponent extends ScriptedComponentBase
{

  
  float sampleRate;
  
  

  
  

  
  
  
  OutputPort bit0;

  
  
  
  OutputPort bit1;

  
  
  
  /**
   * Ctrl is a four-step switch from 0 to 3 whose state names 00 to 11 spell the resulting Bit1 and
   * Bit0 pair.
   */
  ControlPort ctrl;

  
  
  

  public BinaryEncoderSwitch2ScriptedComponent(String aName) {
    super("BinaryEncoderSwitch2", aName);

    final BinaryEncoderSwitch2ScriptedComponent helper = this;
    


    bit0 = defineOutputPort("Bit0");
    bit0.setDescription("Decoded Bit 0 ");
    bit0.setDataType(null);

    bit1 = defineOutputPort("Bit1");
    bit1.setDescription("Decoded Bit 1 ");
    bit1.setDataType(null);

    ctrl = defineControlPort("Ctrl");
    ctrl.setDescription("Decimal value");
    ctrl.setMinimumValue(0f);
    ctrl.setMaximumValue(3f);
    ctrl.setDefaultValue(0f);
    ctrl.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
    ctrl.setDisplayMode( ControlPort.DisplayMode.SWITCH );

    if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH)
    {
      ctrl.setSteps(  4 );
      ctrl.setStateNames( makeArrayList( 
          "00","01","10","11"
          ));
    }
      
    ctrl.setValue(0f);

    setBenchComponent(false);
    setCanChangeBenchState(true);
  } // ctor
  
  

  /**
   * No state is built here; the outputs keep whatever values they already held until the first
   * execute.
   */
  public void init(DspContext ctx_)
  {
    this.ctx = ctx_;  //set context 
    this.resolveResources( ctx_ );
    
    
    float  ctrl          = this.ctrl.getValue();
    float  bit0          = this.bit0.getValue();
    float  bit1          = this.bit1.getValue();


    
    sampleRate = (float)ctx_.getSampleRate() ;  
      
    this.bit0.setValue((float) bit0 ) ;  
    this.bit1.setValue((float) bit1 ) ;  


    // set configurable comp's value unless it is a PORT
    if ( this.ctrl.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.ctrl.setValue( ctrl ); 
    }

  }

  public void execute()
  {
    float  ctrl          = this.ctrl.getValue();
    float  bit0          = this.bit0.getValue();
    float  bit1          = this.bit1.getValue();

  
  	// The cast truncates toward zero, so 2.7 becomes 2; v = 2 gives Bit1 1 and Bit0 0, and v = 3
  	// sets both to 1.
  	int v = (int) ( ctrl ) ; 
    	 	// Testing the masked value against 0 gives exactly 0 or 1 instead of the raw mask
    	 	// value 2.
    	 	bit1 = (float)(( ( v & (int) (2) ) == (int) (0) )?(int) (0):(int) (1)); 
   	 	bit0 = (float)( v & (int) (1) ); 
	  

  	this.bit0.setValue((float) bit0 ) ;  
  	this.bit1.setValue((float) bit1 ) ; 

    // set configurable comp's value
    if ( this.ctrl.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.ctrl.setValue( ctrl ); 
    }

  } 

  public void draw()
  {
    gcontext context = graphicsContext;
    int h = context.h;
    int w = context.w;


    float  ctrl          = this.ctrl.getValue();
    float  bit0          = this.bit0.getValue();
    float  bit1          = this.bit1.getValue();

  } 
  
  
   public void end() {
	    end( null );
	  }

  /**
   * Nothing is allocated, so there is nothing to release.
   */
  public void end(DspContext ctx_)
  {


   }

  /**
   * Only the exec text carries logic, the same masking as execute; data, init and draw are empty
   * and end holds only whitespace.
   */
  protected void addScripts(ComponentModel m)
  {
    StringBuilder dataScript = new StringBuilder();

    StringBuilder initScript = new StringBuilder();

    StringBuilder execScript = new StringBuilder();
    execScript.append("\n");
    execScript.append("  \t\n");
    execScript.append("  \t\tint $v = (int) $ctrl;\n");
    execScript.append("\t   \t$bit1 = (float)((( $v & 0x02 ) == 0 )?0:1);\n");
    execScript.append("\t  \t$bit0 = (float)($v & 0x01) ;\n");
    execScript.append("\t\n");
    execScript.append("  \n");

    StringBuilder endScript = new StringBuilder();
    endScript.append("\n");
    endScript.append("  \n");


    StringBuilder drawScript = new StringBuilder( );
    m.setData( new Script("data",dataScript.toString()));
    m.setInit( new Script("init",initScript.toString()));
    m.setExec( new Script("exec",execScript.toString()));
    m.setDraw( new Script("draw",drawScript.toString()));
    m.setEnd( new Script("end",endScript.toString()));
    m.setFunctions(getDefinedFunctions());
    m.setStructs(getDefinedStructs());

    
  }



}
