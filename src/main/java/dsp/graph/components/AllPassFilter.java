/*
 * Applies a modulated all-pass filter to the X input. execute reads the sample D samples behind
 * the write position, swings D sinusoidally by the M and MF controls, and interpolates the value
 * from a circular buffer. It then combines that value with the input using gain G and writes the
 * feedback value back into the buffer. init must run first: it sizes the buffer to one second of
 * samples, caps D at that length and resets the modulation phase. addScripts emits scripts that
 * repeat these steps and free the buffer at the end.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class AllPassFilter extends Component {
    public static final String ALLPASS_TYPE_NAME = "All-pass filter";
    public static final String INPUT_SIGNAL = "X";
    public static final String CONTROL_DELAY = "D";
    public static final String CONTROL_GAIN = "G";
    public static final String CONTROL_MODULATEDELAY = "M";
    public static final String CONTROL_MODULATEFREQ = "MF";
    public static final String OUTPUT_SIGNAL = "Y";

    /** Audio signal buffer */
    float [] buf;
    /** Current write position in the buffer */
    int pos = 0;

    /**
     * t is the modulation phase in cycles; dt is one sample in seconds, set by init.
     */
    double t, dt;

    public AllPassFilter( String assignedName ) {
        super( ALLPASS_TYPE_NAME, assignedName );

        defineInputPort( INPUT_SIGNAL ).setDescription( "Signal input" );

        ControlPort delay = defineControlPort(CONTROL_DELAY);
        ControlPort gain = defineControlPort(CONTROL_GAIN);

        ControlPort moddelay = defineControlPort(CONTROL_MODULATEDELAY);
        ControlPort modfreq = defineControlPort(CONTROL_MODULATEFREQ);

        defineOutputPort( OUTPUT_SIGNAL ).setDescription( "Output signal" );

        delay.setMinimumValue( 1 );
        delay.setMaximumValue( 44100 );
        delay.setDefaultValue( 500 );
        delay.setDescription( "Delay" );

        gain.setMinimumValue( 0 );
        gain.setMaximumValue( 1 );
        gain.setDefaultValue( 0.7f );
        gain.setDescription( "Gain" );

        moddelay.setMinimumValue( 0 );
        moddelay.setMaximumValue( 5 );
        moddelay.setDefaultValue( 0.1f );
        moddelay.setDescription( "Modulation amount (%)" );

        modfreq.setMinimumValue( 0 );
        modfreq.setMaximumValue( 10 );
        modfreq.setDefaultValue( 1 );
        modfreq.setDescription( "Modulation frequency" );

    }

    @Override
    public void init( DspContext ctx ) {
        ControlPort delay = (ControlPort) this.getPort( CONTROL_DELAY );
        if( delay == null ) throw new RuntimeException( "AllPassFilter has not been constructed correctly - missing ControlPort" );

        // Raising D's maximum to the sample rate matches the buffer length set next, so the full
        // delay range fits in one buffer.
        delay.setMaximumValue( (float) ctx.getSampleRate() );

        buf = new float[ (int) ctx.getSampleRate() ];

        pos = 0;
        t = 0;
        dt = 1. / ctx.getSampleRate();
    }

    public void execute() {
        float in = getInputValue( INPUT_SIGNAL );
        float gain = getInputValue( CONTROL_GAIN );
        float delay = getInputValue( CONTROL_DELAY );
        float modCrtl = getInputValue( CONTROL_MODULATEDELAY );
        float mf = getInputValue( CONTROL_MODULATEFREQ );

        // M is a percentage of the delay. With D = 500 and M = 0.1, the swing is 0.01 * 0.1 * 500
        // = 0.5 samples. t is the modulation phase in cycles.
        float modVal = (float) (0.01 * modCrtl * delay * Math.sin( 2 * Math.PI * t ));

        // Phase advances by MF cycles per second; at 44100 Hz with MF = 1, each step adds about
        // 0.0000227.
        t += mf * dt;
        // Keeps t within one cycle.
        if( t > 1 ) t -= 1;

        int bufLen = buf.length;
        // Adding 2 * bufLen keeps the read point positive before the modulo. Example: bufLen
        // 44100, pos 10, D 500 and no swing give 87710, which wraps to 43610, exactly 500 samples
        // behind pos.
        float readPoint = 2 * bufLen + pos - ( delay + modVal );

        int readPointInt = ((int) readPoint ) % bufLen;

        // The fractional part blends the two neighbouring samples linearly, so the non-integer
        // delays produced by modulation change smoothly.
        float dx = (float) ( readPoint - Math.floor( readPoint ));

        float readVal = buf[ readPointInt ] + dx * ( buf[(readPointInt+1) % bufLen] - buf[ readPointInt ]);

        int writepoint = pos ;

        // Both paths use the same gain. With y = d + G x and stored w = x - G y, a fixed delay
        // gives the all-pass response (G + z^-D) / (1 + G z^-D).
        float out = readVal + gain * in ;
        buf[ writepoint ] = in - gain * out ;

        setOutputValue( OUTPUT_SIGNAL, out );

        // The write position moves only after the read, so a delay of D reads the value written D
        // steps earlier.
        pos = ( pos + 1 ) % bufLen ;
    }

    @Override
    protected void addScripts( ComponentModel m ) {

        m.setData( new Script( "data",
                "float [] $buf;\r\n" + 
                "int $pos;\r\n;" + 
                "int $bufLen;\r\n;" + 
                "double $t;\r\n" + 
                "double $dt;\r\n") ); 	

        // Sizes the script buffer to one second, as init does, and keeps that length in $bufLen
        // for the modulo steps.
        m.setInit( new Script( "init", 
                "$pos = 0;\r\n$bufLen = (int) $sampleRate;\r\n;$buf = #makeFloat( $bufLen );\r\n$t = 0;\r\n$dt = 1. / $sampleRate;\r\n") );

        m.setExec( new Script( "exec", 
                "		float $modVal = (float) ( 0.01 * $m * $d * #math:sin(2. * #math:PI * $t) );\r\n" + 
                "		$t += $mf * $dt;\n" + 
                "		if ( $t > 1 ) $t -= 1;\n" + 
                "		float $readPoint = 2 * $bufLen + $pos - ( $d + $modVal );\r\n" + 
                "		int $readPointInt = ((int) $readPoint ) % $bufLen;\r\n" + 
                "		float $dx = (float) ( $readPoint - #math:floor( $readPoint ));\r\n" + 
                "		float $readVal = $buf[ $readPointInt ] + $dx * ( $buf[( $readPointInt+1) % $bufLen] - $buf[ $readPointInt ]);\r\n" + 
                "		int $writepoint = $pos ;\r\n" + 
                "		float $out = $readVal + $g * $x ;\r\n" + 
                "		$buf[ $writepoint ] = $x - $g * $out;\r\n" + 
                "		$y = $out ;\r\n" + 
                "		$pos = ( $pos + 1 ) % $bufLen ;" ) );

        // Frees the buffer allocated by #makeFloat in the init script.
        m.setEnd( new Script( "end", "#makeFree($buf);\n" ) );
    }	
}
