/*
 * Outputs the absolute value of its input signal on every execute call. The constructor defines
 * one input and one output. init records the context and sample rate and writes the output back
 * unchanged, and addScripts supplies the one-line script that execute mirrors.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class AbsScriptedComponent extends ScriptedComponentBase {





	float sampleRate;

	InputPort in;

	OutputPort out;







	public AbsScriptedComponent(String aName) {

		super("Abs",aName);

		final AbsScriptedComponent helper = this;







		in = defineInputPort("In");

		in.setDescription("Input signal");

		in.setDataType(null);





		out = defineOutputPort("out");

		out.setDescription("Output signal");

		out.setDataType(null);





		setBenchComponent(false);

		setCanChangeBenchState(true);





	}





	/**
	 * The context and resources are set before anything else. The output is then written back with
	 * the value it already had, so init leaves it unchanged.
	 */
	public void init(DspContext ctx) {

		this.ctx = ctx;

		resolveResources(ctx);



		float _in_1 = this.in.getValue();

		float _out_2 = this.out.getValue();

		sampleRate = (float)ctx.getSampleRate();



		this.out.setValue(_out_2);

	}



	public void execute(){



		float _in_1 = this.in.getValue();

		float _out_2 = this.out.getValue();



		// Math.abs on a float turns -0.0 into 0.0 and leaves NaN as NaN. For example, In -0.25
		// gives 0.25.
		_out_2 = Math.abs(_in_1);

			

		this.out.setValue(_out_2);

	}



	public void draw() {



		gcontext g = graphicsContext;

		int height, width;

		height = g.h;

		width = g.w;





		float _in = this.in.getValue();

		float _out = this.out.getValue();

	}		





	/**
	 * Calls end(DspContext) with a null context, and that method does nothing.
	 */
	public void end() {

		end(null);

	}



	public void end(DspContext ctx) {

	}





	/**
	 * Only the exec section carries code, namely #math:abs applied to $in, which corresponds to
	 * Math.abs in execute. The data, init, draw and end sections hold only whitespace or nothing.
	 */
	protected void addScripts(ComponentModel m) {



		StringBuilder data = new StringBuilder();

		data.append("\n");

		data.append("  \n");





		StringBuilder init = new StringBuilder();

		init.append("\n");



		init.append("  \n");





		StringBuilder exec = new StringBuilder();

		exec.append("\n");



		exec.append("\t$out = #math:abs($in);\n");

		exec.append("  \n");





		StringBuilder end = new StringBuilder();

		end.append("\n");



		end.append("  \n");







		StringBuilder draw = new StringBuilder();







		m.setData(new Script("data",data.toString()));

		m.setInit(new Script("init",init.toString()));

		m.setExec(new Script("exec",exec.toString()));

		m.setDraw(new Script("draw",draw.toString()));

		m.setEnd(new Script("end",end.toString()));

		m.setFunctions(getDefinedFunctions());

		m.setStructs(getDefinedStructs());

	}

}
