/*
 * Converts an analogue input into a two-bit code. execute scales In against the Max control,
 * truncates the result to an integer and drives Bit0 and Bit1 from its low two bits as 0 or 1. The
 * constructor defines the ports and registers a listener on Max. That listener does nothing until
 * init has allocated the thresholds array, and from then on it refills the array whenever Max
 * changes. addScripts supplies the script text that init and execute mirror in Java.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlChangeListener;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class ADConverter2ScriptedComponent extends ScriptedComponentBase {





	float sampleRate;

	InputPort in;

	OutputPort bit0;

	OutputPort bit1;

	ControlPort max;

	/**
	 * Holds the levels i / Max for i = 1..3. With Max 1 they are 1, 2 and 3; with Max 0 the
	 * int-by-float division gives infinity.
	 */
	float []thresholds;





	public ADConverter2ScriptedComponent(String aName) {

		super("AD Converter 2",aName);

		final ADConverter2ScriptedComponent helper = this;







		in = defineInputPort("In");

		in.setDescription("Analogue (signal) in");

		in.setDataType(null);





		bit0 = defineOutputPort("Bit0");

		bit0.setDescription("Bit 0 of the AD converter");

		bit0.setDataType(null);





		bit1 = defineOutputPort("Bit1");

		bit1.setDescription("Bit 1 of the AD converter");

		bit1.setDataType(null);





		// Max ranges from 0 to 100 and starts at 1, so the full-scale input is 1 until the control
		// is moved.
		max = defineControlPort("Max");

		max.setDescription("Maximum analogue value, coresponding to output 11");

		max.setMinimumValue(0);

		max.setMaximumValue(100);

		max.setDefaultValue(1);





		max.setPreferredDisplayMode(ControlPort.DisplayMode.POT);

		max.setDisplayMode(ControlPort.DisplayMode.POT);

		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {

			// switchPort
			max.setSteps(0);

			max.setStateNames(makeArrayList(new String[]{}));

		}

		max.setValue(1);

		max.addControlChangeListener(new ControlChangeListener() {

			@Override

			public void valueChanged(final ControlPort p) {

				float controlValue = p.getValue();

				final int value = (int) p.getValue();



				float _in_1 = helper.in.getValue();

				float _max_2 = helper.max.getValue();



				// Max can change before init has allocated the array, so the listener returns
				// while thresholds is still null.
				if ( ADConverter2ScriptedComponent.this.thresholds == null ) { 

					return;

				}

				for ( int i =1; i < 4 ; i++ ) {

					ADConverter2ScriptedComponent.this.thresholds[i-1] = (float)(i / _max_2);

				}

			}



		});

		

		



		setBenchComponent(false);

		setCanChangeBenchState(true);





	}





	/**
	 * The context and resources are set first, so that makeFloat and the sample rate are
	 * available. Thresholds are then built from the current Max, the outputs are written back
	 * unchanged, and Max is rewritten only when its display mode is not PORT.
	 */
	public void init(DspContext ctx) {

		this.ctx = ctx;

		resolveResources(ctx);



		float _in_1 = this.in.getValue();

		float _max_2 = this.max.getValue();

		float _bit0_3 = this.bit0.getValue();

		float _bit1_4 = this.bit1.getValue();

		sampleRate = (float)ctx.getSampleRate();



		thresholds = makeFloat(3);

		for ( int i =1; i < 4 ; i++ ) {

			thresholds[i-1] = (float)(i / _max_2);

		}

		



		this.bit0.setValue(_bit0_3);

		this.bit1.setValue(_bit1_4);



		if ( this.max.getDisplayMode() != ControlPort.DisplayMode.PORT ) {

			this.max.setValue(_max_2);

		}

	}



	public void execute(){



		float _in_1 = this.in.getValue();

		float _max_2 = this.max.getValue();

		float _bit0_3 = this.bit0.getValue();

		float _bit1_4 = this.bit1.getValue();



		// quantise the input into a 2-bit value and split it into its bits

		int _val_5 = (int) ( 4. * _in_1 / (_max_2+.1));

		// Example with Max 1: In 0.6 gives 4 * 0.6 / 1.1 = 2.18, truncated to 2, so Bit1 is 1 and
		// Bit0 is 0. The added 0.1 keeps the divisor above zero when Max is 0. Only the low two
		// bits are read, so In 1.5 gives 5 and outputs 01.
		_bit1_4 = (float)((( _val_5 & 0x02 ) == 0 )?0:1);

		_bit0_3 = (float)(_val_5 & 0x01) ;

		

		this.bit0.setValue(_bit0_3);

		this.bit1.setValue(_bit1_4);



		if ( this.max.getDisplayMode() != ControlPort.DisplayMode.PORT ) {

			this.max.setValue(_max_2);

		}

	}



	public void draw() {



		gcontext g = graphicsContext;

		int height, width;

		height = g.h;

		width = g.w;





		float _in = this.in.getValue();

		float _max = this.max.getValue();

		float _bit0 = this.bit0.getValue();

		float _bit1 = this.bit1.getValue();

	}		





	/**
	 * Delegates to end(DspContext) with a null context, and that method has an empty body.
	 */
	public void end() {

		end(null);

	}



	public void end(DspContext ctx) {

	}





	/**
	 * Builds the source text for each lifecycle section and stores it in the model together with
	 * the inherited functions and structs. data declares thresholds, init fills it, exec quantises
	 * In, and draw and end stay empty. In this text $ prefixes ports and variables.
	 */
	protected void addScripts(ComponentModel m) {



		StringBuilder data = new StringBuilder();

		data.append("\n");

		data.append("\tfloat [] $thresholds;\n");

		data.append("  \n");





		StringBuilder init = new StringBuilder();

		init.append("\n");



		init.append("    \n");

		init.append("    $thresholds = #makeFloat(3);\n");

		init.append("    for ( int $i = 1; $i < 4 ; $i++ ) {\n");

		init.append("       $thresholds[$i-1] = (float)($i / ($max));\n");

		init.append("    }\n");

		init.append("    \n");

		init.append("  \n");





		StringBuilder exec = new StringBuilder();

		exec.append("\n");





		exec.append("  \t\n");

		exec.append("\t   \tint $val = (int) ( 4. * $in / ($max+.1));\n");

		exec.append("\t  \t$bit1 = (float)((( $val & 0x02 ) == 0 )?0:1);\n");

		exec.append("\t  \t$bit0 = (float)($val & 0x01) ;\n");

		exec.append("\t\n");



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
