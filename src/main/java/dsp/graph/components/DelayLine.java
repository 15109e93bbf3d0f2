/*
 * Delays the In signal by a fractional number of samples, with feedback. execute reads the
 * circular buffer Length samples behind the write position, interpolating linearly, and sends only
 * that delayed value to Out. It writes the input plus Feedback times the delayed value back into
 * the buffer. init must run first; it sizes the buffer to one second of samples and caps Length at
 * that size. addScripts emits scripts that hold the same buffer state, repeat the per-sample steps
 * and free the buffer at the end.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class DelayLine extends Component {

    public static final String DELAY_TYPE_NAME = "Delay";

    /** Length of the delay: positive value <= buffer length */
    public static final String CONTROL_LENGTH = "Length";
    /** How much delayed signal is fed back to input */
    public static final String CONTROL_FEEDBACK = "Feedback";

    public static final String INPUT_SIGNAL = "In";
    public static final String OUTPUT_SIGNAL = "Out";

    /**
     * Marked transient, so the buffer is left out of Java serialization; init rebuilds it.
     */
    private transient float [] buffer;
    private transient int pos = 0;
    private transient int buffLen = 0;

    public DelayLine( String id ) {
        super( DELAY_TYPE_NAME, id );

        defineInputPort( INPUT_SIGNAL ).setDescription( "Signal input" );

        ControlPort feed = defineControlPort( CONTROL_FEEDBACK );
        feed.setMinimumValue( 0 );
        feed.setMaximumValue( 1 );
        feed.setValue( 0.5f );
        feed.setDescription( "Feedback" );

        ControlPort len = defineControlPort( CONTROL_LENGTH );
        len.setMinimumValue( 1 );
        len.setMaximumValue( 44100 );
        len.setDefaultValue( 2756 );
        len.setValue( 2756 );
        len.setPreferredDisplayMode( ControlPort.DisplayMode.PROPERTY );
        len.setDescription( "Length in samples" );

        defineOutputPort( OUTPUT_SIGNAL ).setDescription( "Signal input" );
    }

    @Override
    public void init( DspContext ctx ) {
        ControlPort length = (ControlPort) getPort( CONTROL_LENGTH );

        length.setMaximumValue( (float) ctx.getSampleRate() );
        // Brings an earlier Length value, such as the 2756 default, down to the new maximum when
        // the sample rate is lower.
        if( length.getValue() > ctx.getSampleRate() ) length.setValue( (float) ctx.getSampleRate() );

        pos = 0;
        buffLen = (int) ctx.getSampleRate();
        buffer = new float[ buffLen ];
    }

    public void execute() {
        float in = getInputValue( INPUT_SIGNAL, 0 );
        float feedback = getInputValue( CONTROL_FEEDBACK, 0.5f );
        // The value buffer.length / 16 passed here is 2756.25 at 44100 Hz, close to the port
        // default. The clamp to buffLen keeps readPos from going negative.
        float len = getInputValue( CONTROL_LENGTH, buffer.length / 16.f );
        if( len > buffLen ) len = buffLen;

        // Example: buffLen 44100, pos 0 and len 2756.25 give 41343.75, so indices 41343 and 41344
        // are blended with dx 0.75. Because readPos is never negative, the int cast acts as floor;
        // len equal to buffLen reads the slot about to be overwritten.
        float readPos = buffLen + pos - len;
        int readPosInt = ((int) readPos) % buffLen;
        float dx = (float) ( readPos - Math.floor(readPos) );
        float delayed = buffer[readPosInt] + dx * ( buffer[ (readPosInt+1) % buffLen ] - buffer[readPosInt]);

        buffer[pos] = in + feedback * delayed;
        // Advancing after the write means the next read measures the delay from the sample just
        // stored.
        pos = (pos+1) % buffLen ;

        setOutputValue( OUTPUT_SIGNAL, delayed );
    }

    @Override
    protected void addScripts( ComponentModel m ) {
        String pout = cify( OUTPUT_SIGNAL );
        String plen = cify( CONTROL_LENGTH );
        String pin = cify( INPUT_SIGNAL );

        m.setData( new Script( "data", "float [] $buffer;\n" + 
                "int $pos;\n;" + 
                "int $buffLen;\n" ) );

        m.setInit( new Script( "init", "$pos = 0;\r\n"
                + "$buffLen = (int) $sampleRate;\n"
                + "$buffer = #makeFloat( $buffLen );\n"
                + "" ) );

        // Script exec repeats execute, clamping $len to $buffLen the same way.
        m.setExec( new Script( "exec", "		float $len = $" + plen + ";\n" + 
                "		if ( $len > $buffLen ) $len = $buffLen ;\n" + 
                "		float $readPos = ($buffLen + $pos - $len) ;\n" + 
                "		int $readPosInt = ((int)($readPos)) % $buffLen;\n" + 
                "		float $dx = (float) ( $readPos - #math:floor($readPos) );\n" + 
                "		float $delayed = $buffer[$readPosInt] + $dx * ( $buffer[ ( $readPosInt + 1 ) % $buffLen ] - $buffer[$readPosInt]) ;\n" + 
                " 	$buffer[$pos] = $" + pin + " + $feedback * $delayed;\n" + 
                " 	$pos = ($pos+1) % $buffLen;\n" + 
                "		$" + pout + " = $delayed;\n" ) );

        m.setEnd( new Script( "end", "#makeFree($buffer);\n" ) );
    }
}
