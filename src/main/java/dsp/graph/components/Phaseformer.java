/*
 * Runs a phase accumulator that, on each execute call, advances by a frequency shifted by the
 * octave and detune controls. It then adds an offset equal to the Mod Beta control times the MOD
 * in input, wraps the result into the 0..TAU range and writes it as a float to the Phase output.
 * init has to run before execute, because until then deltat is zero and the phase never advances.
 * addScripts emits the same arithmetic as script text, with state held in $-prefixed script
 * variables.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.Generator;
import dsp.graph.Port;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.Arrays;

public class Phaseformer extends Generator {
    
    public static final String PHASEFORMER_TYPE_NAME = "Phaseformer";    
    
    public static final String INPUT_MOD_IN = "MOD in", 
                OUTPUT_PHASE = "Phase";
    public static final String
        CONTROL_MOD_BETA = "Mod Beta",
        CONTROL_FREQUENCY = "Freq",
        CONTROL_DETUNE = "Detune",
        CONTROL_OCTAVE = "Octave";
    
    /**
     * Full turn in radians; each sample advances the phase by frequency times TAU / sampleRate.
     */
    static final double TAU = 3.141592653589793 * 2.0;

    
    /**
     * Radians per hertz per sample, set only in init.
     */
    transient double deltat;
    
    double sampleRate = 44100;
    /**
     * Running phase. Each step subtracts TAU once when it passes TAU, so a step larger than TAU
     * leaves it above the range.
     */
    double phi = 0;
    double deltaphi = 0;

    /**
     * Accumulated phase plus the modulation offset; this is the value written to the output.
     */
    double phasedphi = 0;
    
    /**
     * State names for octave switch positions 0..16; position 8 shows "0", meaning no shift.
     */
    String[] octaves = new String[] {
        "-8",
        "-7",
        "-6",
        "-5",
        "-4",
        "-3",
        "-2",
        "-1",
            "0",
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8"
    };

    
    public Phaseformer( String id ) {
        super( PHASEFORMER_TYPE_NAME, id );
        
        ControlPort freq = defineControlPort( CONTROL_FREQUENCY ),
                   octave = defineControlPort( CONTROL_OCTAVE ),
                   detune =  defineControlPort( CONTROL_DETUNE ),
                   modbeta = defineControlPort( CONTROL_MOD_BETA );
        
        // Seventeen steps from 0 to 16 with default 8; execute scales by 2^(octave-8), so position
        // 8 keeps the base frequency and each step doubles or halves it.
        octave.setMinimumValue( 0 );
        octave.setMaximumValue( 16 );
        octave.setSteps( 17 );
        octave.setDefaultValue( 8 );
        octave.setDescription("Select octave relative to freq input.");
        octave.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
        octave.setDisplayMode( ControlPort.DisplayMode.SWITCH );
        octave.setStateNames( Arrays.asList( octaves ) );
        
        freq.setMinimumValue( 0 );
        freq.setMaximumValue( 10000 );
        freq.setDefaultValue( 440 );
        freq.setDescription("Oscillator base frequncy");

        detune.setMinimumValue( -10 );
        detune.setMaximumValue( 10 );
        detune.setDefaultValue( 0 );
        detune.setDescription("Detune %");
 
        // execute multiplies this value by the MOD in input to form a phase offset in radians.
        modbeta.setMinimumValue( 0 );
        modbeta.setMaximumValue( 100 );
        modbeta.setDefaultValue( 1 );
        modbeta.setDescription("Output amplitude");
        
        Port modin = defineInputPort( INPUT_MOD_IN );
        modin.setDescription("Modulator input e.g. from another oscillator");
        
         // output 
        Port out = defineOutputPort( OUTPUT_PHASE );
        out.setDescription("Phase output");
        
        setDescription("Generates variety of signal shapes with a given frequency and phase.");
    }
    
    @Override
    public void init(DspContext ctx) {
        // deltat depends on the context sample rate, so a new rate takes effect only after init
        // runs again.
        sampleRate = ctx.getSampleRate();
        deltat = TAU / sampleRate;
    }

    @Override
    public void execute() {
        double freq = getInputValue( CONTROL_FREQUENCY );
        double detune = getInputValue( CONTROL_DETUNE );
        double modbeta = getInputValue( CONTROL_MOD_BETA );
        double modin = getInputValue( INPUT_MOD_IN );        
        double octave = getInputValue( CONTROL_OCTAVE );
        // Phase offset in radians. It is applied after the accumulator wraps, so it shifts the
        // output without changing phi.
        double totalPhase = modbeta * modin;
        
        // Detune is a percentage of freq. For example, freq 440, detune 10 and octave 9 give 2^1 *
        // (440 + 44) = 968 Hz.
        freq = Math.pow(2, octave -8 ) * ( freq + freq * detune / 100.0 ); 
        deltaphi = freq * deltat;
        // compute phase
        phi += deltaphi;
        if( phi > TAU ) { phi -= TAU; }
        // add phase offset 
        phasedphi = phi + totalPhase;
        // limit / wrap phase 
        if ( phasedphi < 0 ) phasedphi += TAU;
        if ( phasedphi > TAU ) phasedphi -= TAU;
        
        // The cast to float drops double precision only on output; phi and phasedphi stay double.
        setOutputValue(OUTPUT_PHASE, (float) phasedphi);
    }

    protected void addScripts(ComponentModel m) {
        String 
                pfreq = cify(CONTROL_FREQUENCY),
                pdetune = cify(CONTROL_DETUNE),
                pmodbeta = cify(CONTROL_MOD_BETA),
                poctave = cify(CONTROL_OCTAVE),
                pmodin = cify( INPUT_MOD_IN );
        
        // Script state mirroring the fields; $sampleRate is not declared here, yet the init script
        // reads it.
        m.setData( new Script("data", "\tdouble $TAU;\r\n" +
		"\tdouble $t;\r\n" +
		"\tdouble $deltat;\r\n" +
		"\tdouble $deltaphi;\r\n" +
		"\tdouble $phi;\r\n" +
		"\tdouble $phasedphi;\r\n" + 
                " double $totalPhase;\n" + 
                " double $frequency;\n" ));

		// Script init matches init(): it fixes TAU and derives $deltat from the sample rate, and
		// it also zeroes the phase, which init() does not do.
		m.setInit( new Script("init", 
                    "\t$TAU = 6.283185307179586476925286766559;\r\n" + 
                    "\t$deltat = $TAU"+"/$sampleRate;\r\n" +
		    "\t$deltaphi = 0;\r\n" +
		    "\t$phi = 0.;\r\n"
                             ) );
                // Script version of execute; the port names go through cify, and the detune
                // division uses a float literal.
                m.setExec( new Script("exec" , 
                        "\t\t$totalPhase = $" + pmodbeta + " * $" + pmodin + " ;\n" +                        
                        "\t\t$frequency = #math:pow(2, $" + poctave + " - 8) * ( $" + pfreq + " + $" + pfreq + " * $" + pdetune + "/100.f );\n" +
                        
                        " \t\t$deltaphi = $frequency * $deltat;\r\n" +
		        "\t\t// compute phase\n" +
		        "\t\t$phi += $deltaphi;\r\n" +
		        "\t\tif( $phi > $TAU ) { $phi -= $TAU; }\r\n" +
		        "\t\t// add phase offset \n" +
		        "\t\t$phasedphi = $phi + $totalPhase;\r\n" +
		        "\t\t// limit / wrap phase \n" +
		        "\t\tif ( $phasedphi < 0 ) $phasedphi += $TAU;\n" +
		        "\t\tif ( $phasedphi > $TAU ) $phasedphi -= $TAU;\n" +        
		        "\t\t$" + cify( OUTPUT_PHASE ) + " = (float)( $phasedphi);\r\n"));
    }
}
