/*
 * Outputs the logical AND of two inputs as 1 or 0, evaluated per execute call from the current InA
 * and InB values. No state is kept between calls; init only captures the sample rate and writes
 * out back unchanged. addScripts supplies the equivalent one-line exec script to the component
 * model.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class AndScriptedComponent extends ScriptedComponentBase {
	
	float sampleRate;
	// Inputs
	InputPort ina;
	InputPort inb;

	// Outputs
	OutputPort out;

	
	public AndScriptedComponent(String aName) {
		super("And", aName);
		{
			AndScriptedComponent helper = this;
			ina = defineInputPort("InA");
			ina.setDescription("Input A");
			ina.setDataType(null);
			inb = defineInputPort("InB");
			inb.setDescription("Input B");
			inb.setDataType(null);
			out = defineOutputPort("out");
			out.setDescription("Logic A and B");
			out.setDataType(null);
			setBenchComponent(false);
			setCanChangeBenchState(true);
		}
	}

	@Override
	public void init(DspContext ctx) {
		this.ctx = ctx;
		resolveResources(ctx);
		float ina = this.ina.getValue();
		float inb = this.inb.getValue();
		float out = this.out.getValue();
		sampleRate = (float)ctx.getSampleRate();
		
	  
		// init leaves out at whatever value the port already held.
		this.out.setValue(out);
	}

	@Override
	public void execute() {
		float ina = this.ina.getValue();
		float inb = this.inb.getValue();
		float out = this.out.getValue();
		
		// For example, InA 0.6 and InB 0.4 give 0, and an input of exactly 0.5 counts as false.
		out = logic_and( ina, inb ) ;
		
  
		this.out.setValue(out);
	}

	@Override
	public void draw() {
		int h = graphicsContext.h;
		int w = graphicsContext.w;
		
		float ina = this.ina.getValue();
		float inb = this.inb.getValue();
		float out = this.out.getValue();
		
	}

	public void end() {
		end(null);
	}

	public void end( DspContext ctx ) {
		
	  
	}

	@Override
	protected void addScripts(ComponentModel m) {
		
		
		StringBuilder dataScript = new StringBuilder();
		dataScript.append("\n");
		dataScript.append("  \n");

		StringBuilder initScript = new StringBuilder();
		initScript.append("\n");
		initScript.append("  \n");

		StringBuilder execScript = new StringBuilder();
		execScript.append("\n");
		// Only the exec section carries code; the data, init and end sections hold whitespace
		// alone and draw is empty.
		execScript.append("  	$out = #logic:and( $ina, $inb ) ;\n");
		execScript.append("  \n");

		StringBuilder endScript = new StringBuilder();
		endScript.append("\n");
		endScript.append("  \n");

		StringBuilder drawScript = new StringBuilder();

		
		m.setData(new Script("data", dataScript.toString() ));
		m.setInit(new Script("init", initScript.toString() ));
		m.setExec(new Script("exec", execScript.toString() ));
		m.setDraw(new Script("draw", drawScript.toString() ));
		m.setEnd( new Script("end", endScript.toString()) );
		m.setFunctions(getDefinedFunctions());
		m.setStructs(getDefinedStructs());
	}

	
	// Function definitions   
	
	private final float logic_and( float a, float b ) {
		// Strict comparison, so both inputs must be above 0.5; inputs are not clamped, so any
		// larger value such as 3 counts as true.
		return ( a > 0.5 && b > 0.5 ? 1.f : 0.f );   
	}

}
