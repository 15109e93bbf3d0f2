/*
 * Produces one output sample per execute call from a phase input in radians, where one cycle spans
 * 0 to TAU. The integer Wave control is mapped to a Wavetype, which picks a square, triangle,
 * rising ramp, falling ramp or sine shape, and the amplitude control scales the result. Wavetype
 * converts between integer codes, three-letter labels and the state names shown on the switch
 * control. addScripts emits script text for data, init and exec that computes the same shapes,
 * switching on the same integer codes.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.Generator;
import dsp.graph.Port;
import dsp.res.Resource;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.ArrayList;

public class Waveformer extends Generator {
	
    public final static String WAVEFORMER_TYPE_NAME = "Waveformer";				
    
    
    // control names for modifiers used by scripts and resources 
    public static final String CONTROL_WAVEFORM = "Wave";		
    public static final String CONTROL_MODE = "Mode";		
    public static final String INPUT_PHASE = "Phase";		
    public static final String CONTROL_AMPLITUDE = "Amp";	
    public static final String OUTPUT_SIGNAL = "Outp";		
    
    
    // TAU const 
    static final double TAU = 6.283185307179586476925286766559;

    // transient variables - used for common storage across all scripts for a particular instance
    transient double deltat;
    
    /**
     * Holds a fallback rate until init replaces it with the context's sample rate.
     */
    double sampleRate = 44100.;
    
    int samplePos = 0;
    
	String octaves[] = { "-8","-7","-6","-5","-4","-3","-2","-1","0","1","2","3","4","5","6","7","8" };
	
    
    // waveform types 
    public enum Wavetype 
    { 
    	/**
    	 * These integer codes are what the Wave control carries, and the script's switch cases
    	 * compare against the same literals: 2 square, 3 saw, 4 sweep up, 5 sweep down.
    	 */
    	SINE(1), SQUARE(2), SAW(3), SWEEPUP(4), SWEEPDOWN(5), SAMPLE(6); 
    	
    	// waveform short codes 
    	public final static String SIN_LABEL = "SIN";
    	public final static String SQUARE_LABEL= "SQU";
    	public final static String SAW_LABEL = "SAW";
    	public final static String SWEEPUP_LABEL = "SUP";
    	public final static String SWEEPDOWN_LABEL = "SDN";
    	public final static String SAMPLE_LABEL = "SMP";
    	
    	private int value;    	
    	
    	/**
    	 * Built on the first getStateNames call and reused by every later call.
    	 */
    	static ArrayList<String> statenames = null;
        Wavetype(int value) { this.value = value; }
        
		/**
		 * This overload compares the code against each constant in turn. Any int outside 1..6,
		 * such as 0, throws a RuntimeException. The enum's built-in valueOf(String) still exists
		 * alongside it.
		 */
		public static Wavetype valueOf( int i ) {
			
			if ( i == SINE.getValue() ) return SINE;
			else if ( i == SQUARE.getValue() ) return SQUARE;
			else if ( i == SAW.getValue() ) return SAW;
			else if ( i == SWEEPUP.getValue() ) return SWEEPUP;
			else if ( i == SWEEPDOWN.getValue() ) return SWEEPDOWN;
			else if ( i == SAMPLE.getValue() ) return SAMPLE;
			else throw new RuntimeException("Waveform enum valueOf " + i + " out of range" );
		}
		
		/**
		 * Return integer representation of the wavetype 
		 * @return
		 */
        public int getValue() { 
        	return value; 
        }
        
        /**
         * Return minimum value of Enum
         * @return
         */
        public static int minValue() { return SINE.value; }
        
        /**
         * Return max value of Enum 
         * @return
         */
        public static int maxValue() { return SWEEPDOWN.value; }
        
        /**
         * Return Enum for a shortform string 
         * @param s
         * @return
         */
        public static Wavetype fromString( String s ) { 
        	
        	// A switch on a String throws NullPointerException for null. An unknown label falls to
        	// the default branch and throws a RuntimeException.
        	switch ( s ) {
        	
        	// lookup as short form 
        	case SIN_LABEL: return SINE;
        	case SQUARE_LABEL: return SQUARE;
        	case SAW_LABEL: return SAW;
        	case  SWEEPUP_LABEL: return SWEEPUP;
        	case  SWEEPDOWN_LABEL: return SWEEPDOWN;
        	case SAMPLE_LABEL: return SAMPLE;
        	default: throw new RuntimeException("Waveform enum fromString " + s + " out of range" );        	
        	}
        }
        
        /**
         * Return shortform string for this Enum 
         */
        public String toString() { 
        	// The override makes toString return the short label, so SINE prints as "SIN" while
        	// name() still gives "SINE". fromString reverses this mapping.
        	return toString( this ); 
        }
        
        /**
         * Convert enumstring to shortform In String 
         * @param w
         * @return
         */
        public static String toString( Wavetype w ) {        	        	
        	// A null argument throws NullPointerException at this switch, before the default
        	// branch is reached.
        	switch ( w ) {
        	case SINE: return SIN_LABEL; 
        	case SQUARE: return SQUARE_LABEL; 
        	case SAW: return SAW_LABEL; 
        	case SWEEPUP: return SWEEPUP_LABEL; 
        	case SWEEPDOWN: return SWEEPDOWN_LABEL; 
        	case SAMPLE: return SAMPLE_LABEL; 
        	default: throw new RuntimeException( "Wavetype enum toString out of range" );
        	}
        }
        
        /**
         * Get state enum names 
         * @return
         */
        static ArrayList<String> getStateNames()
        {
        	// Labels are added in code order, so list index i holds the label for code i+1.
        	if ( statenames == null ) {
	        	statenames = new ArrayList<String>();
	        	statenames.add(SIN_LABEL);			
	        	statenames.add(SQUARE_LABEL);
	        	statenames.add(SAW_LABEL);
	        	statenames.add(SWEEPUP_LABEL);
	        	statenames.add(SWEEPDOWN_LABEL);
	        	statenames.add(SAMPLE_LABEL);
        	}
        	return statenames;
        }        
    }
    
    
    /**
     * Registers an audio resource, the Wave and Amp controls, the Phase input and the output port,
     * all under the names the scripts and execute look up.
     */
    public Waveformer( String id ) {
    	
    	super( WAVEFORMER_TYPE_NAME, id );

    	// use our own internally packaged wave file for the sample source 
    	Resource res = new Resource( Resource.ResourceType.Audio, "sound", "class:dsp.graph.components.Waveformer:waveformer.wav");
    	defineResource(res);

    	// waveform control 
    	ControlPort waveform = defineControlPort(CONTROL_WAVEFORM);    	
    	ControlPort amp = defineControlPort(CONTROL_AMPLITUDE);
    	
    	// The range runs from minValue 1 to maxValue 5 with 4 steps, which gives five switch
    	// positions, SIN to SDN. SAMPLE's code 6 lies outside this range.
    	waveform.setMinimumValue( Wavetype.minValue() );
    	waveform.setMaximumValue( Wavetype.maxValue() );
    	waveform.setSteps( (Wavetype.maxValue()-Wavetype.minValue() ) );
    	waveform.setDefaultValue( Wavetype.SINE.getValue() );     	
    	waveform.setDescription( "Select waveform shape." );
    	waveform.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
    	waveform.setDisplayMode( ControlPort.DisplayMode.SWITCH );
    	// This list holds six labels, including SMP.
    	waveform.setStateNames( Wavetype.getStateNames() );

    	// Amplitude runs from 0 to 1 and defaults to full scale.
    	amp.setMinimumValue( 0f );
    	amp.setMaximumValue( 1f );
    	amp.setDefaultValue( 1f );
    	amp.setDescription( "Output amplitude" );
    	
    	Port in = defineInputPort(INPUT_PHASE);    	
    	in.setDescription("Phase input e.g. from Phaseformer");
    	
    	Port out = defineOutputPort( OUTPUT_SIGNAL );     			
    	out.setDescription("Oscillator output");
    	
    	
    	setDescription("Generates variety of signal shapes with a given frequency and phase.");
    	
    	
    }

    /**
     * Phase comes from the input port, so this state is only set up here. At 44100 Hz, deltat is
     * TAU/44100, about 1.4248e-4 radians per sample.
     */
    public void init(DspContext ctx) {
    	
    	// obtain sample rate 
    	sampleRate = ctx.getSampleRate();
    	deltat = TAU/sampleRate;
    	samplePos= 0;
    }
    
    public void execute() {
    	
    	// wave type as integer value 
    	int waveform = (int)( getInputValue( CONTROL_WAVEFORM ));
    	double amp = getInputValue( CONTROL_AMPLITUDE );
    	double phase = getInputValue( INPUT_PHASE );
    	double out = 0;

    	// The cast truncates the control value, so 2.9 selects 2, SQUARE. valueOf throws for any
    	// code outside 1..6. SAMPLE has no case of its own and takes the sine branch through
    	// default.
    	switch ( Wavetype.valueOf( waveform )) {
    		
    	case SQUARE:{
    		out = genSquare(amp, phase );			
    		break;
    	}
    	
    	case SAW:{
    		out = genSaw(amp, phase );
    		break;    			
    	}
    	
    	case SWEEPUP:{
    		out = genSweep(amp, phase, true );
    		break;    			
    	}

    	case SWEEPDOWN:{
    		out = genSweep(amp, phase, false );
    		break;    			
    	}

    	// default to sine wave 
    	default:
    	// default sits directly above case SINE, so both share the sine branch.
    	case SINE: {
    		out = genSine(amp, phase );
    		break;
    	}
    	}

        // The result is computed in double precision and narrowed to float only here.
        setOutputValue(OUTPUT_SIGNAL, (float) out );

    }

    // square wave 
    private double genSquare(double amp, double phase){
    	// tt is the fraction of the cycle. For example, phase PI gives tt 0.5, which is not below
    	// the switch point, so the output is -amp. Any phase at or above TAU also gives -amp.
    	double tt = phase/TAU;
    	double pulseDownPoint = 0.5;
    	if ( tt < pulseDownPoint ) {
    		return amp;
    	} else {
    		return -amp;
    	}
    }

    // triangle waveform 
    private double genSaw(double amp, double phase){
    	double out;
    	double tt = phase/TAU ;
    	
    	// The three segments form a continuous triangle. Tracing amp 1: tt 0 gives 0, tt 0.25
    	// gives 1, tt 0.5 gives 1-4*0.25 = 0, tt 0.75 gives -1, and tt 1 gives -1+4*0.25 = 0.
    	if( tt < 0.25) {
    		// lin ramp from 0 to amp
    		out = 4 * tt * amp;
    	} else if  ( tt < 0.75 ) {
    		// lin ramp down from amp to -amp
    		out = amp-4 * ( tt-0.25 ) * amp; 
    	} else {
    		// lin ramp up from -amp to 0
    		out = -amp + 4 * ( tt - 0.75 ) * amp;
    	}

    	return out;
    }

    // sine wave 
    private double genSine(double amp, double phase){
    	// Unlike the other shapes, the sine uses the phase directly in radians, with no division
    	// by TAU.
    	return amp * Math.sin ( phase );
    }
    
    // up/down sawtooth wave 
    private double genSweep(double amp, double phase, boolean sweepDir){

    	// The ramp goes linearly from -amp at tt 0 to +amp at tt 1. For example, tt 0.25 gives
    	// -0.5*amp. When sweepDir is false the value is negated, so the ramp falls instead.
    	double out;

    	// position in wavcycle [0..1] 
    	double tt = phase/TAU;

    	// lin ramp from -amp to amp over period 0 to 1
    	out = -amp + 2 * tt * amp;

    	if (sweepDir) return out ;
    	else return -out;
    }
    
    
    /**
     * Port identifiers from cify are placed after a $ in the script text, so the generated code
     * reads and writes the same Phase, Amp and Outp ports that execute uses.
     */
    protected void addScripts( ComponentModel m ) {

    	// get component port identifiers 
    	String pout = cify( OUTPUT_SIGNAL );
    	String pamp = cify( CONTROL_AMPLITUDE );    	
    	String pphase = cify( INPUT_PHASE );
    	
    	// Declares the script's per-instance variables, which take the place of the Java fields in
    	// generated code.
    	m.setData( new Script( "data", 
    			
    	        "\tdouble $TAU;\r\n" + 
    	        "\tdouble $t;\r\n" + 
    	        "\tdouble $deltat;\r\n" + 
    	        "\tdouble $deltaphi;\r\n" + 
    	        "\tdouble $phi;\r\n" + 
    	        "\tdouble $phasedphi;\r\n" +
    	        " int $samplePos;\n"+
    	        " double $totalPhase;\n"
    	        +" double $frequency;\n"
    			) );

    	// Matches the Java init: deltat is TAU divided by the script's $sampleRate, and phase and
    	// position are reset to zero.
    	m.setInit( new Script( "init",     		
    			"\t$TAU = 6.283185307179586476925286766559;\r\n" + 
    			"\t$deltat = $TAU/$sampleRate;\r\n" + 
    			"\t$deltaphi = 0;\r\n" + 
    			"\t$phi = 0.;\r\n" +
    			" $samplePos = 0; \n") );

    	// The script truncates the Wave control to an int and switches on the literal codes 2 to
    	// 5. Its default branch outputs sine for 1 and for any other value, where the Java execute
    	// throws for codes outside 1..6. Each case declares its own $tt inside braces, so the
    	// names don't collide. Sweep down negates the same ramp that sweep up computes.
    	m.setExec( new Script( "exec", 
    			
    			"\t\t$phasedphi = $"+pphase+";\n" 
    			// maintain wave type selection in a separate variable to control switch 
				+ "\t\tint $intVal = (int)( $"+cify("Wave")+" );\n"
    			// switch based on wavetype 
    			+ "\t\tswitch( $intVal ) { \r\n" + 

    			// square 
    			"\t\t  case 2: {\r\n" + 
    			"\t\t\t\t// square wave \n" +
    			"\t\t\t\tdouble $tt = $phasedphi / $TAU ; \r\n" + 
    			"\t\t\t\tdouble $pulseDownPoint = 0.5;\r\n" + 
    			"\t\t\t\tif ($tt < $pulseDownPoint) {\r\n" + 
                "\t\t\t\t\t$"+pout+" = $"+pamp+";\r\n" + 
    			"\t\t\t\t} else {\r\n" + 
    			"\t\t\t\t\t$"+pout+" = -$"+pamp+";\r\n" + 
    			"\t\t\t\t}\r\n" + 
    			"\t\t\t\tbreak;\r\n" + 
    			"\t\t  }\r\n" + 

    			// saw 
    			"\t\t  case 3: {\r\n" + 
    			"\t\t\t\t// SAW \n" +
    			"\t\t  \t\tdouble $tt = $phasedphi / $TAU;\r\n" + 
    			"\t\t\t\tif( $tt < 0.25) {\r\n" +     		
    			"\t\t\t\t\t// lin ramp from 0 to amp\r\n" + 
                "\t\t\t\t\t$"+pout+" = (float) (4 * $tt * $"+pamp+" );\r\n" + 
    			"\t\t\t\t} else if  ( $tt < 0.75 ) {\r\n" + 
    			"\t\t\t\t\t// lin ramp down from amp to -amp\r\n" + 
                "\t\t\t\t\t$"+pout+" = (float) ( $"+pamp+"- 4 * ( $tt - 0.25 ) * $"+pamp+" ) ;\r\n" + 
    			"\t\t\t\t} else {\r\n" + 
    			"\t\t\t\t\t// lin ramp up from -amp to 0\r\n" + 
                "\t\t\t\t\t$"+pout+" = (float) ( -$"+pamp+" + 4 * ( $tt - 0.75 ) * $"+pamp+" );\r\n" + 
    			"\t\t\t\t}\r\n" + 
    			"\t\t\t\tbreak;\r\n" + 
    			"\t\t  }\r\n" + 

    			// sawtooth up 
    			"\t\t  case 4: {\r\n" + 
    			"\t\t\t\t// sawtooth up \n" +
    			"\t\t\t\tdouble $tt = $phasedphi / $TAU;\r\n" + 
    			"\t\t\t\t// lin ramp from 0 to amp over period 0 to 1\r\n" + 
                "\t\t\t\tdouble $out = -$"+pamp+"+ 2 * $tt * $"+pamp+";\r\n" + 
                "\t\t\t\t$"+pout+" = (float)$out;\r\n" + 
    			"\t\t\t\tbreak;\r\n" + 
    			"\t\t  }\r\n" + 

    			// sawtooth down  
    			"\t\t  case 5: {\r\n" + 
    			"\t\t\t\t// sawtooth down \n" +
    			"\t\t\t\tdouble $tt = $phasedphi / $TAU;\r\n" + 
    			"\t\t\t\t// lin ramp from amp to 0 over period 0 to 1\r\n" + 
                "\t\t\t\tdouble $out = -$"+pamp+"+ 2 * $tt * $"+pamp+";\r\n" + 
                "\t\t\t\t$"+pout+" = -(float)$out;\r\n" + 
    			"\t\t\t\tbreak;\r\n" + 
    			"\t\t  }\r\n" + 

    			// sin / default 
    			"\t\t  default: {\r\n" +     			 
    			"\t\t\t\t// sin \n" +
                "\t\t    \t$"+pout+" = (float)( $"+pamp+" * #math:sin($phasedphi));\r\n" + 
    			"\t\t\t\tbreak;\r\n" + 
    			"\t\t  }\r\n" + 
    			"\t }\r\n" ) );
    }
}
