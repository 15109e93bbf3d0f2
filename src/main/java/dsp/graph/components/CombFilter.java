/*
 * Runs a feedback comb filter with a sinusoidally modulated delay on the X input. Each execute
 * reads the buffer D samples behind the write position, interpolating between neighbouring
 * samples. It outputs the input plus that delayed value and stores the input plus G times the
 * delayed value. init must run first to size the circular buffer to one second of samples and
 * reset the time base. addScripts emits scripts that repeat these steps and free the buffer at the
 * end.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class CombFilter extends Component {
    public static final String COMB_TYPE_NAME = "Comb filter";
    public static final String INPUT_SIGNAL = "X";
    public static final String CONTROL_DELAY = "D";
    public static final String CONTROL_GAIN = "G";
    public static final String CONTROL_MODULATEDELAY = "M";
    public static final String CONTROL_MODULATEFREQ = "MF";
    public static final String OUTPUT_SIGNAL = "Y";

    float [] buf;
    int pos = 0;

    /**
     * t counts seconds since init, advanced by dt each sample; it is never wrapped, and MF
     * multiplies it inside the sine.
     */
    double t, dt;

    public CombFilter( String assignedName ) {
        super( COMB_TYPE_NAME, assignedName );

        defineInputPort( INPUT_SIGNAL ).setDescription( "Signal input" );

        ControlPort delay = defineControlPort(CONTROL_DELAY);
        ControlPort gain = defineControlPort(CONTROL_GAIN);

        ControlPort moddelay = defineControlPort(CONTROL_MODULATEDELAY);
        ControlPort modfreq = defineControlPort(CONTROL_MODULATEFREQ);

        defineOutputPort( OUTPUT_SIGNAL ).setDescription( "Signal output" );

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
        pos = 0;
        buf = new float[ (int) ctx.getSampleRate() ];
        t = 0;
        dt = 1. / (1. * ctx.getSampleRate());
    }

    public void execute() {
        float in = getInputValue( INPUT_SIGNAL );
        float gain = getInputValue( CONTROL_GAIN );
        float delay = getInputValue( CONTROL_DELAY );
        float modCrtl = getInputValue( CONTROL_MODULATEDELAY );
        float mf = getInputValue( CONTROL_MODULATEFREQ );

        int bufLen = buf.length;

        // The swing is M percent of D; with D 500, M 0.1 and the sine at its peak, it is 0.5
        // samples.
        double modVal = 0.01 * modCrtl * delay * Math.sin( 2. * Math.PI * mf * t);

        t += dt;

        // The 16 * bufLen offset keeps the read point positive. Example: bufLen 44100, pos 0, D
        // 500.5 and no swing give 705099.5, which floors and wraps to 43599 with dx 0.5. That is
        // halfway between the samples 501 and 500 steps back.
        double readPoint = 16. * bufLen + pos - ( delay + modVal );
        int readPointInt = (int)(Math.floor( readPoint )) % bufLen;
        double dx = readPoint - Math.floor( readPoint );

        double readVal = buf[readPointInt] + dx * ( buf[ (readPointInt+1) % bufLen ] - buf[ readPointInt]);

        // Only the stored value carries the feedback gain; the output adds the delayed value at
        // full level.
        buf[ pos ] = (float)( in + gain * readVal );

        setOutputValue( OUTPUT_SIGNAL, (float)( in + readVal ) );

        // Moving the write position after the read makes a delay of D reach the value stored D
        // steps earlier.
        pos = ( pos + 1 ) % bufLen ;
    }

    @Override
    protected void addScripts( ComponentModel m ) {

        m.setData(  new Script( "data",
                "float [] $buf;\r\n" + 
                "int $pos;\r\n" + 
                "int $bufLen;\r\n" + 
                "double $t;\r\n" + 
                "double $dt;\r\n" ) );


        m.setInit( new Script( "init", 
                "$pos = 0;\r\n" + 
                "$bufLen = (int) $sampleRate;\r\n" + 
                "$buf = #makeFloat( $bufLen );\r\n" + 
                "$t = 0.;\r\n" + 
                "$dt = 1. / ( 1. * $sampleRate);\r\n" ) );

        m.setExec( new Script( "exec", "		double $modVal =  ( 0.01 * $m * $d * #math:sin( 2. * #math:PI * $mf * $t) );\r\n" + 
                "		$t += $dt;\n" + 
                "		double $readPoint = 16. * $bufLen + $pos - ($d + $modVal) ;\r\n" + 
                "		int $readPointInt = (int)( #math:floor( $readPoint ) ) % $bufLen;\r\n" + 
                "		double $dx = $readPoint - #math:floor( $readPoint );\r\n" + 
                "		double $readVal = $buf[$readPointInt] + $dx * ( $buf[($readPointInt+1) % $bufLen ] - $buf[ $readPointInt] );\r\n" + 
                "		$buf[ $pos ] = (float)( $x + $g * $readVal );\n" + 
                "		$y = (float)( $x + $readVal ) ;\r\n" + 
                "		$pos = ( $pos + 1 ) % $bufLen ;\n" ) );

        m.setEnd( new Script( "end", "#makeFree($buf);\n" ) );
    }	
}
