/*
 * Band-pass filters one sample per execute call with a second-order IIR section, then scales the
 * result by a gain given in decibels. Coefficients are recomputed into the shared filt array only
 * when Freq, Q or the sample rate has changed. The same array also holds the filter's input and
 * output history, so init must allocate it before execute runs, and end frees it. addScripts
 * passes the equivalent script text to the component model.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class BandPassScriptedComponent extends ScriptedComponentBase {
	// Script data
	float[] filt;
	/**
	 * Parameter values behind the current coefficients; init sets them to 0, which differs from
	 * any Freq in its 20..18000 range, so the first execute call computes coefficients.
	 */
	float prevFreq;
	float prevSampleRate;
	float prevQ;

	
	float sampleRate;
	// Inputs
	InputPort in;

	// Outputs
	OutputPort out;

	// Control Fields
	ControlPort freq;
	ControlPort q;
	ControlPort gain;
	
	public BandPassScriptedComponent(String aName) {
		super("Band pass", aName);
		{
			BandPassScriptedComponent helper = this;
			in = defineInputPort("In");
			in.setDescription("Signal input");
			in.setDataType(null);
			out = defineOutputPort("Out");
			out.setDescription("Signal output");
			out.setDataType(null);
			freq = defineControlPort("Freq");
			freq.setDescription("");
			freq.setMinimumValue(20f);
			freq.setMaximumValue(18000f);
			freq.setDefaultValue(2000f);
			freq.setPreferredDisplayMode(
				ControlPort.DisplayMode.POT);
			freq.setDisplayMode(ControlPort.DisplayMode.POT);
			if (ControlPort.DisplayMode.POT != ControlPort.DisplayMode.SWITCH)
				;
			else {
				freq.setSteps(0);
				freq.setStateNames(makeArrayList(
					
				));
			}
			freq.setValue(2000f);
			q = defineControlPort("Q");
			q.setDescription("");
			q.setMinimumValue(0.5f);
			q.setMaximumValue(5f);
			q.setDefaultValue(3f);
			q.setPreferredDisplayMode(
				ControlPort.DisplayMode.POT);
			q.setDisplayMode(ControlPort.DisplayMode.POT);
			if (ControlPort.DisplayMode.POT != ControlPort.DisplayMode.SWITCH)
				;
			else {
				q.setSteps(0);
				q.setStateNames(makeArrayList(
					
				));
			}
			q.setValue(3f);
			gain = defineControlPort("Gain");
			gain.setDescription("");
			gain.setMinimumValue(-24f);
			gain.setMaximumValue(24f);
			gain.setDefaultValue(1f);
			gain.setPreferredDisplayMode(
				ControlPort.DisplayMode.POT);
			gain.setDisplayMode(ControlPort.DisplayMode.POT);
			if (ControlPort.DisplayMode.POT != ControlPort.DisplayMode.SWITCH)
				;
			else {
				gain.setSteps(0);
				gain.setStateNames(makeArrayList(
					
				));
			}
			gain.setValue(0f);
			setBenchComponent(false);
			setCanChangeBenchState(true);
		}
	}

	@Override
	public void init(DspContext ctx) {
		this.ctx = ctx;
		resolveResources(ctx);
		float in = this.in.getValue();
		float freq = this.freq.getValue();
		float q = this.q.getValue();
		float gain = this.gain.getValue();
		float out = this.out.getValue();
		sampleRate = (float)ctx.getSampleRate();
		// Init code
		
    	filt = makeFloat( 11 );
    	prevFreq = 0;
    	prevSampleRate = 0;
    	prevQ = 0;
  
		this.out.setValue(out);
		if( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.freq.setValue(freq);
		if( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.q.setValue(q);
		if( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.gain.setValue(gain);
	}

	@Override
	public void execute() {
		float in = this.in.getValue();
		float freq = this.freq.getValue();
		float q = this.q.getValue();
		float gain = this.gain.getValue();
		float out = this.out.getValue();
		
		
		// Recompute coefficients only when a parameter changed
		if ( prevFreq != freq || prevSampleRate != sampleRate || prevQ != q ) {
			// The 0.5 passed as gb sets the damping term. Recomputing writes only filt[0..4], so
			// the history survives a parameter change.
			iir_bpcoefs( filt, sampleRate, 0.5, q, freq);
			prevFreq = freq;
			prevSampleRate = sampleRate;
			prevQ = q;
		}
		// Converts decibels to a linear factor: 0 gives 1, 6 gives about 1.995, -24 gives about
		// 0.063.
		float lg = (float)Math.pow( 10., gain/20. ); 
  		out = lg * iir_bpexec( in, filt );
  
		this.out.setValue(out);
		if( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.freq.setValue(freq);
		if( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.q.setValue(q);
		if( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.gain.setValue(gain);
	}

	@Override
	public void draw() {
		int h = graphicsContext.h;
		int w = graphicsContext.w;
		
		float in = this.in.getValue();
		float freq = this.freq.getValue();
		float q = this.q.getValue();
		float gain = this.gain.getValue();
		float out = this.out.getValue();
		
	}

	public void end() {
		end(null);
	}

	public void end( DspContext ctx ) {
		
    // Releases the coefficient and history array allocated in init.
    makeFree( filt );
    
	}

	@Override
	protected void addScripts(ComponentModel m) {
		
		
		StringBuilder dataScript = new StringBuilder();
		dataScript.append("\n");
		dataScript.append("	float[] $filt;\n");
		dataScript.append("	float $prevFreq;\n");
		dataScript.append("	float $prevSampleRate;\n");
		dataScript.append("	float $prevQ;\n");
		dataScript.append("  \n");

		StringBuilder initScript = new StringBuilder();
		initScript.append("\n");
		initScript.append("    $filt = #makeFloat( 11 );\n");
		initScript.append("	$prevFreq = 0;\n");
		initScript.append("	$prevSampleRate = 0;\n");
		initScript.append("	$prevQ = 0;\n");
		initScript.append("  \n");

		StringBuilder execScript = new StringBuilder();
		execScript.append("\n");
		// Same change test and dB gain as execute, expressed with $ fields and # library calls.
		execScript.append("    if ( $prevFreq != $freq || $prevSampleRate != $sampleRate || $prevQ != $q ) {\n");
		execScript.append("		#iir:bpcoefs( $filt, $sampleRate, 0.5, $q, $freq);\n");
		execScript.append("		$prevFreq = $freq;\n");
		execScript.append("		$prevSampleRate = $sampleRate;\n");
		execScript.append("		$prevQ = $q;\n");
		execScript.append("	}\n");
		execScript.append("	float $lg = (float)#math:pow(10., $gain/20.); \n");
		execScript.append("  	$out = $lg * #iir:bpexec( $in, $filt );\n");
		execScript.append("  \n");

		StringBuilder endScript = new StringBuilder();
		endScript.append("\n");
		endScript.append("  #makeFree( $filt );\n");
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
	
	// Coefficients go to res[0..4]; res[5..10] hold the filter's x and y history
	private final void iir_bpcoefs( float[] res, double fs, double gb, double q, double f ) {
	    // With gb = 0.5, damp = 0.5/sqrt(0.75), about 0.577, and wo is the angular frequency
	    // 2πf/fs. Example at fs 48000, f 2000, q 3: wo is about 0.2618 and tan(0.0436) about
	    // 0.0437, so e is about 0.9754 and p about 0.9659. That gives res[0] about 0.0246, res[1]
	    // about 1.884 and res[2] about 0.951.
	    double damp = gb / (float) Math.sqrt( 1f - (float) Math.pow( gb, 2 ) );
	    double wo = 6.283185307 * f / fs;
	    double e = 1 / ( 1 + damp * (float) Math.tan( wo / (2 * q) ) );
	    double p = (float) Math.cos( wo );
	    res[0] = (float) ( 1 - e );
	    res[1] = (float)( 2 * e * p );
	    res[2] = (float)( 2 * e - 1 );
	    res[3] = (float) e;
	    res[4] = (float) p;
	}

	private final float iir_bpexec( float in, float[] coefs ) {
	    // Shifts both histories one step, with the newest value at offset +2: inputs live in
	    // coefs[5..7] and outputs in coefs[8..10]. The shift is why the method must run exactly
	    // once per sample.
	    int xoff = 5;
	    int yoff = xoff + 3;
	    coefs[xoff] = coefs[xoff + 1];
	    coefs[xoff + 1] = coefs[xoff + 2];
	    coefs[xoff + 2] = in;
	    coefs[yoff] = coefs[yoff + 1];
	    coefs[yoff + 1] = coefs[yoff + 2];
	    // Implements y[n] = c0*(x[n] - x[n-2]) + c1*y[n-1] - c2*y[n-2]. With no x[n-1] term, the
	    // numerator 1 - z^-2 puts zeros at DC and at half the sample rate.
	    double res = coefs[0] * coefs[xoff + 2] - coefs[0] * coefs[xoff] + coefs[1] * coefs[yoff + 1]
	        - coefs[2] * coefs[yoff];
	    coefs[yoff + 2] = (float) res;
	    return (float) res;
	}

}
