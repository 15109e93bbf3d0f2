/*
 * Converts an analogue input into a four-bit code. execute scales In by 16 against the Max
 * control, truncates the result and drives Bit0 to Bit3 from the low four bits as 0 or 1. The
 * constructor defines five signal ports and the Max control, and registers a listener on Max. That
 * listener refreshes fifteen threshold levels, but only after init has allocated them. addScripts
 * holds the script text that init and execute reproduce in Java.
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

public class ADConverter4ScriptedComponent extends ScriptedComponentBase {





	float sampleRate;

	InputPort in;

	OutputPort bit0;

	OutputPort bit1;

	OutputPort bit2;

	OutputPort bit3;

	ControlPort max;

	/**
	 * Holds fifteen levels i / Max for i = 1..15. With Max 2 they run 0.5, 1.0, and so on up to
	 * 7.5; with Max 0 every entry is infinity.
	 */
	float []thresholds;





	public ADConverter4ScriptedComponent(String aName) {

		super("AD Converter 4",aName);

		final ADConverter4ScriptedComponent helper = this;







		in = defineInputPort("In");

		in.setDescription("Analogue (signal) in");

		in.setDataType(null);





		bit0 = defineOutputPort("Bit0");

		bit0.setDescription("Bit 0 of the AD converter");

		bit0.setDataType(null);





		bit1 = defineOutputPort("Bit1");

		bit1.setDescription("Bit 1 of the AD converter");

		bit1.setDataType(null);





		bit2 = defineOutputPort("Bit2");

		bit2.setDescription("Bit 2 of the AD converter");

		bit2.setDataType(null);





		bit3 = defineOutputPort("Bit3");

		bit3.setDescription("Bit 3 of the AD converter");

		bit3.setDataType(null);





		max = defineControlPort("Max");

		// Max ranges from 0 to 100 with default and initial value 1, which sets the input treated
		// as full scale.
		max.setDescription("Maximum analogue value, coresponding to output 1111");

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

				float _max_5 = helper.max.getValue();



				// Before init runs, thresholds is null, so a change to Max at that point is
				// ignored. init later builds the array from whatever Max holds then.
				if ( ADConverter4ScriptedComponent.this.thresholds == null ) { 

					return;

				}

				// The loop bound of 16 must stay one above the array length of 15 that init
				// allocates, or index i-1 overruns the array.
				for ( int i =1; i < 16 ; i++ ) {

					ADConverter4ScriptedComponent.this.thresholds[i-1] = (float)(i / _max_5);

				}

			}



		});

		

		



		setBenchComponent(false);

		setCanChangeBenchState(true);





	}





	/**
	 * The context and resources are set before thresholds is allocated through makeFloat. The
	 * outputs are then written back unchanged, and Max is rewritten only when its display mode is
	 * not PORT.
	 */
	public void init(DspContext ctx) {

		this.ctx = ctx;

		resolveResources(ctx);



		float _in_1 = this.in.getValue();

		float _max_5 = this.max.getValue();

		float _bit0_8 = this.bit0.getValue();

		float _bit1_9 = this.bit1.getValue();

		float _bit2_10 = this.bit2.getValue();

		float _bit3_11 = this.bit3.getValue();

		sampleRate = (float)ctx.getSampleRate();



		thresholds = makeFloat(15);

		for ( int i =1; i < 16 ; i++ ) {

			thresholds[i-1] = (float)(i / _max_5);

		}

		



		this.bit0.setValue(_bit0_8);

		this.bit1.setValue(_bit1_9);

		this.bit2.setValue(_bit2_10);

		this.bit3.setValue(_bit3_11);



		if ( this.max.getDisplayMode() != ControlPort.DisplayMode.PORT ) {

			this.max.setValue(_max_5);

		}

	}



	public void execute(){



		float _in_1 = this.in.getValue();

		float _max_5 = this.max.getValue();

		float _bit0_8 = this.bit0.getValue();

		float _bit1_9 = this.bit1.getValue();

		float _bit2_10 = this.bit2.getValue();

		float _bit3_11 = this.bit3.getValue();



		// quantise the input into a 4-bit value and split it into its bits

		int _val_12 = (int) ( 16. * _in_1 / (_max_5+.1));

		// Example with Max 1: In 0.5 gives 16 * 0.5 / 1.1 = 7.27, truncated to 7, so the outputs
		// are 0111. In 1 gives 14.5, so 14, which is 1110. With Max 100, In 100 gives 15.98, so
		// 15, which is 1111. The 0.1 keeps the divisor nonzero when Max is 0. Higher codes wrap,
		// because only bits 0 to 3 are read.
		_bit3_11 = (float)((( _val_12 & 0x08 ) == 0 )?0f:1f);

		_bit2_10 = (float)((( _val_12 & 0x04 ) == 0 )?0f:1f);

		_bit1_9 = (float)((( _val_12 & 0x02 ) == 0 )?0f:1f);

		// Masking with 0x01 already yields 0 or 1, so Bit0 needs no comparison. The other three
		// bits are tested against zero.
		_bit0_8 = (float)(_val_12 & 0x01) ;

		

		this.bit0.setValue(_bit0_8);

		this.bit1.setValue(_bit1_9);

		this.bit2.setValue(_bit2_10);

		this.bit3.setValue(_bit3_11);



		if ( this.max.getDisplayMode() != ControlPort.DisplayMode.PORT ) {

			this.max.setValue(_max_5);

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

		float _bit2 = this.bit2.getValue();

		float _bit3 = this.bit3.getValue();

	}		





	/**
	 * Forwards to end(DspContext) with null, and that method's body is empty.
	 */
	public void end() {

		end(null);

	}



	public void end(DspContext ctx) {

	}





	/**
	 * Assembles the data, init, exec, draw and end sections as script text and hands them to the
	 * model with the inherited functions and structs. The init and exec text matches the Java
	 * bodies of init and execute, apart from the literal 0 and 1 in the bit tests.
	 */
	protected void addScripts(ComponentModel m) {



		StringBuilder data = new StringBuilder();

		data.append("\n");

		data.append("\tfloat [] $thresholds;\n");

		data.append("  \n");





		StringBuilder init = new StringBuilder();

		init.append("\n");



		init.append("      \n");

		init.append("\t    $thresholds = #makeFloat(15);\n");

		init.append("\t    for ( int $i = 1; $i < 16 ; $i++ ) {\n");

		init.append("\t       $thresholds[$i-1] = (float)($i / $max);\n");

		init.append("\t    }\n");

		init.append("    \t\n");

		init.append("  \n");





		StringBuilder exec = new StringBuilder();

		exec.append("\n");



		exec.append("    \n");

		exec.append("  \tint $val = (int) ( 16. * $in / ($max+.1));\n");

		exec.append("  \t$bit3 = (float)((( $val & 0x08 ) == 0 )?0:1);\n");

		exec.append("  \t$bit2 = (float)((( $val & 0x04 ) == 0 )?0:1);\n");

		exec.append("  \t$bit1 = (float)((( $val & 0x02 ) == 0 )?0:1);\n");

		exec.append("  \t$bit0 = (float)($val & 0x01) ;\n");

		exec.append("  \t\n");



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
