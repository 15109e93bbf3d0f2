/*
 * Models a one-bit latch that keeps its stored bit in `val` and drives it to `q` and its
 * complement to `qinv` on every `execute` call. `init` clears the clock and edge memory before
 * processing starts. `execute` then reads all ports, updates `val` only while `enable` is above
 * 0.5, and writes the outputs back. In D Line mode a rising clock edge samples `d`; in SetRes mode
 * rising edges on `s` and `r` set or clear the bit without the clock. `addScripts` supplies the
 * same data, init and exec logic as script text with `$`-prefixed names.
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

public class LatchScriptedComponent extends ScriptedComponentBase {
	
	float sampleRate;
	InputPort d;
	InputPort s;
	InputPort r;
	InputPort clk;
	OutputPort q;
	OutputPort qinv;
	ControlPort enable;
	ControlPort mode;
	/**
	 * Clock level seen on the last edge, either 0 or 1; a new edge is recognised only when `clk`
	 * differs from it.
	 */
	int pck;
	int val;
	/**
	 * Previous `s` and `r` samples, used to turn the set and reset levels into rising-edge events.
	 */
	float pset;
	float preset;
	
	/**
	 * Declares four signal inputs, two outputs and two two-step switch controls. `enable` starts
	 * at 1 (On) and `mode` at 0 (D Line).
	 */
	public LatchScriptedComponent(String aName) {
		super("Latch", aName);
		
		LatchScriptedComponent helper = this;
		
		{
			InputPort port = defineInputPort("d");
			port.setDescription("Latch data input");
			port.setDataType(null); 
			d = port;
		}
	
		{
			InputPort port = defineInputPort("s");
			port.setDescription("Latch set input");
			port.setDataType(null); 
			s = port;
		}
	
		{
			InputPort port = defineInputPort("r");
			port.setDescription("Latch reset input");
			port.setDataType(null); 
			r = port;
		}
	
		{
			InputPort port = defineInputPort("clk");
			port.setDescription("Clock");
			port.setDataType(null); 
			clk = port;
		}
	
		{
			OutputPort port = defineOutputPort("q");
			port.setDescription("Latch data output");
			port.setDataType(null); 
			q = port;
		}
	
		{
			OutputPort port = defineOutputPort("qinv");
			port.setDescription("Inverted output");
			port.setDataType(null); 
			qinv = port;
		}
	
		{
			ControlPort port = defineControlPort("enable");
			port.setDescription("When greater than 0.5, latch is enabled counts. Otherwise, latch ignores inputs");
			port.setMinimumValue(0);
			port.setMaximumValue(1);
			port.setDefaultValue(1);
			port.setPreferredDisplayMode(DisplayMode.SWITCH);
			port.setDisplayMode(DisplayMode.SWITCH);
			if ( DisplayMode.SWITCH == DisplayMode.SWITCH ) {
				port.setSteps(2);
				port.setStateNames(helper.makeArrayList("Off", "On"));
			}
			port.setValue(1);
			enable = port;
		}
	
		{
			ControlPort port = defineControlPort("mode");
			port.setDescription("D line mode reads data from D input on clock change. SetRes mode uses Set and Reset rising edges asynchronously.");
			port.setMinimumValue(0);
			port.setMaximumValue(1);
			port.setDefaultValue(0);
			port.setPreferredDisplayMode(DisplayMode.SWITCH);
			port.setDisplayMode(DisplayMode.SWITCH);
			if ( DisplayMode.SWITCH == DisplayMode.SWITCH ) {
				port.setSteps(2);
				port.setStateNames(helper.makeArrayList("D Line", "SetRes"));
			}
			port.setValue(0);
			mode = port;
		}
	
		// not required to be loaded in bench
		setBenchComponent(false);
		
		// will allow state (on/off) changes in bench when/if loaded
		setCanChangeBenchState(true);		
	}// ctor
	
	/**
	 * Clears the bit and the edge memory so each run starts with `q` = 0. It also writes current
	 * output and control values back so the ports hold consistent values before the first
	 * `execute`.
	 */
	public void init(DspContext ctx) {
		this.ctx = ctx;
		resolveResources(ctx);
		float d = this.d.getValue();
		float s = this.s.getValue();
		float r = this.r.getValue();
		float clk = this.clk.getValue();
		float enable = this.enable.getValue();
		float mode = this.mode.getValue();
		float q = this.q.getValue();
		float qinv = this.qinv.getValue();
		
		this.sampleRate = (float)ctx.getSampleRate();
		this.pck = 0;
		this.val = 0;
		this.pset = 0;
		this.preset = 0;
		
		this.q.setValue(q);
		this.qinv.setValue(qinv);
		// Controls whose display mode is `PORT` are skipped here, so a value driven through the
		// port is not overwritten.
		if ( this.enable.getDisplayMode() != DisplayMode.PORT ) {
			this.enable.setValue(enable);
		}
		if ( this.mode.getDisplayMode() != DisplayMode.PORT ) {
			this.mode.setValue(mode);
		}
	}// init
	
	public void execute() {
		float d = this.d.getValue();
		float s = this.s.getValue();
		float r = this.r.getValue();
		float clk = this.clk.getValue();
		float enable = this.enable.getValue();
		float mode = this.mode.getValue();
		float q = this.q.getValue();
		float qinv = this.qinv.getValue();
		
		
		// While disabled, `val`, `pck`, `pset` and `preset` are frozen, but the outputs below are
		// still written, so `q` holds its last bit.
		if ( enable > 0.5 ) {
			int ckstate = (int)( 0.5 + clk );
			
			// Edges need `clk` to be exactly 1 or 0. For example, with `pck` 0, a clock of 0.9 is
			// not a rising edge, and a later sample of exactly 1 is.
			if ( pck != clk && clk == 1) {
				// rising clock edge
			
				if ( mode == 0 ) {
					// Rounds `d` to a bit by adding 0.5 and truncating: 0.7 gives 1 and 0.3 gives
					// 0.
					val = (int)( d + 0.5) ;
				} 
			
				pck = 1;
			} else if ( pck != clk && clk == 0){
				// falling clock edge
				
				pck = 0;
			}

			// async SetRes mode
			if ( mode == 1 ) {
				// Set is tested before reset, so if both rise in the same sample, reset wins and
				// `val` ends at 0.
				if ( s > 0.5 && pset < 0.5 ){
					val = 1;
				}
				if ( r > 0.5 && preset < 0.5 ) {
					val = 0;
				}
			}
			// Stored on every enabled sample in either mode, so switching to SetRes does not treat
			// an already-high `s` or `r` as a fresh edge.
			pset = s;
			preset = r;
  		}
  		
  		// `qinv` is 1 - `val`, so the two outputs are always 0/1 or 1/0.
  		q = val;
  		qinv = 1 - val;
  		this.q.setValue(q);
  		this.qinv.setValue(qinv);
		if ( this.enable.getDisplayMode() != DisplayMode.PORT ) {
			this.enable.setValue(enable);
		}
		if ( this.mode.getDisplayMode() != DisplayMode.PORT ) {
			this.mode.setValue(mode);
		}
	}// exec
	
	/**
	 * Reads the graphics size and port values but draws nothing.
	 */
	public void draw() { 
		gcontext context = this.graphicsContext;
		int h = context.h;
		int w = context.w;
		
		float d = this.d.getValue();
		float s = this.s.getValue();
		float r = this.r.getValue();
		float clk = this.clk.getValue();
		float enable = this.enable.getValue();
		float mode = this.mode.getValue();
		float q = this.q.getValue();
		float qinv = this.qinv.getValue();
		
		
	}// draw
	
	/**
	 * The no-argument form passes a null context to `end`, which does nothing.
	 */
	public void end() { end(null); }
	public void end(DspContext ctx) { 
		
	}// end
	
	
	/**
	 * Builds the script form of this component. The data script declares the four state variables,
	 * and the init script zeroes them to match `init`. The exec script repeats the body of
	 * `execute`, so a behaviour change must be made in both places. Only the `q`/`qinv` assignment
	 * is kept in the exec script, without the port write-back calls.
	 */
	protected void addScripts(ComponentModel m) {
		StringBuilder dataScript = new StringBuilder();
		dataScript.append("\n");
		dataScript.append("    // prev clock state\n");
  		dataScript.append("  	int $pck;\n");
  		dataScript.append("  	int $val;\n");
  		dataScript.append("  	float $pset;\n");
  		dataScript.append("  	float $preset;\n");
  		dataScript.append("  \n");
		StringBuilder initScript = new StringBuilder();
		initScript.append("\n");
  		initScript.append("  	$pck = 0;\n");
  		initScript.append("  	$val = 0;\n");
  		initScript.append("  	$pset = 0;\n");
  		initScript.append("  	$preset = 0;\n");
  		initScript.append("  \n");
		StringBuilder execScript = new StringBuilder();
		execScript.append("\n");
  		execScript.append("  \n");
  		execScript.append("  	if ( $enable > 0.5 ) {\n");
		execScript.append("		int $ckstate = (int)( 0.5 + $clk );\n");
		execScript.append("		\n");
		execScript.append("		if ( $pck != $clk && $clk == 1) {\n");
		execScript.append("			// rising clock edge\n");
		execScript.append("		\n");
		execScript.append("			if ( $mode == 0 ) {\n");
		execScript.append("				$val = (int)( $d + 0.5) ;\n");
		execScript.append("			} \n");
		execScript.append("		\n");
		execScript.append("			$pck = 1;\n");
		execScript.append("		} else if ( $pck != $clk && $clk == 0){\n");
		execScript.append("			// falling clock edge\n");
		execScript.append("			\n");
		execScript.append("			$pck = 0;\n");
		execScript.append("		}\n");
		execScript.append("\n");
		execScript.append("		// async SetRes mode\n");
		execScript.append("		if ( $mode == 1 ) {\n");
		execScript.append("			if ( $s > 0.5 && $pset < 0.5 ){\n");
		execScript.append("				$val = 1;\n");
		execScript.append("			}\n");
		execScript.append("			if ( $r > 0.5 && $preset < 0.5 ) {\n");
		execScript.append("				$val = 0;\n");
		execScript.append("			}\n");
		execScript.append("		}\n");
		execScript.append("		$pset = $s;\n");
		execScript.append("		$preset = $r;\n");
		execScript.append("  	}\n");
		execScript.append("  	\n");
		execScript.append("  	$q = $val;\n");
		execScript.append("  	$qinv = 1 - $val;\n");
		execScript.append("  	\n");
		execScript.append("	 \n");
  		execScript.append("  \n");
		StringBuilder endScript = new StringBuilder();
		endScript.append("\n");
  		endScript.append("  \n");
		StringBuilder drawScript = new StringBuilder();

		// Draw is empty and end holds only whitespace, matching the empty `draw` and `end`
		// methods.
		m.setData(new Script("data", dataScript.toString()));
		m.setInit(new Script("init", initScript.toString()));
		m.setExec(new Script("exec", execScript.toString()));
		m.setDraw(new Script("draw", drawScript.toString()));
		m.setEnd(new Script("end", endScript.toString()));

		m.setFunctions(this.getDefinedFunctions());
		m.setStructs(this.getDefinedStructs());
	}
	
}// LatchScriptedComponent
