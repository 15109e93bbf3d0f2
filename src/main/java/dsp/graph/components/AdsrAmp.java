/*
 * Generates an amplitude envelope from a key trigger. execute turns the Trigger control into
 * key-on and key-off edges and counts samples from those edges. For each sample it asks LADSR.adsr
 * for the level, using the attack, decay, sustain, sustain level and release controls, and sends
 * it to Out with a 0/1 flag on Activity. Activity drops back to 0 once a released envelope falls
 * below a small threshold. addScripts emits data, init and exec scripts that hold the same state
 * and repeat the same per-sample logic.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.math.LADSR;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.ArrayList;

public class AdsrAmp extends Component {

    public static final String AMP_TYPE_NAME = "ADSR";

    /** Key press control */
    public static final String CONTROL_TRIGGER = "Trigger";

    /** Attack time, in seconds */
    public static final String CONTROL_ATTACK = "Attack";
    /** Decay time, in seconds */
    public static final String CONTROL_DECAY = "Decay";
    /** Sustain time */
    public static final String CONTROL_SUSTAIN = "Sustain";
    /** Sustain level */
    public static final String CONTROL_SUSTAIN_LEVEL = "Sustain Level";
    /** Release time, in seconds */
    public static final String CONTROL_RELEASE = "Release";

    public static final String OUTPUT_SIGNAL = "Out";

    /** Activity state indicator */
    public static final String ACTIVITY = "Activity";

    /**
     * Level below which a released envelope counts as finished; the init script assigns the same
     * 1e-6 to $actThreshold.
     */
    private static final float act_threshold = 0.000001f;

    OutputPort outAmp;
    OutputPort activity;
    ControlPort cTrigger;
    ControlPort cAttack, cDecay, cSustain, cSustainLevel, cRelease;

    /**
     * Used until init replaces it with the context's rate; it is truncated to an int when passed
     * to LADSR.adsr.
     */
    double sampleRate = 44100;

    /**
     * Last seen trigger state, 0 or 1, so that execute reacts only to changes and not to a held
     * key.
     */
    int previousTriggerState = 0;

    public AdsrAmp( String id ) {
        super( AMP_TYPE_NAME, id );

        cTrigger = defineControlPort( CONTROL_TRIGGER );
        cTrigger.setDescription( "Key press trigger: 0 key off, 1 key on" );
        cTrigger.setMinimumValue( 0.f );
        cTrigger.setMaximumValue( 1.f );
        cTrigger.setDefaultValue(0.f);
        cTrigger.setDisplayMode(ControlPort.DisplayMode.SWITCH);
        ArrayList<String> cTriggerStates = new ArrayList<String>();
        cTriggerStates.add("KeyOff");
        cTriggerStates.add("KeyOn");
        cTrigger.setSteps(2);
        cTrigger.setStateNames(cTriggerStates);

        cAttack = defineControlPort( CONTROL_ATTACK );
        cAttack.setDescription( "Attack time in seconds" );
        cAttack.setMinimumValue( 0.0f );
        cAttack.setMaximumValue( 1.f );
        cAttack.setDefaultValue( 0.1f );

        cDecay = defineControlPort( CONTROL_DECAY );
        cDecay.setDescription( "Decay time in seconds" );
        cDecay.setMinimumValue( 0.0f );
        cDecay.setMaximumValue( 1.f );
        cDecay.setDefaultValue( 0.7f );

        cSustain = defineControlPort( CONTROL_SUSTAIN );
        cSustain.setDescription( "Sustain time" );
        cSustain.setMinimumValue( 0.0f );
        cSustain.setMaximumValue( 1.f );
        cSustain.setDefaultValue( 0.1f );

        cSustainLevel = defineControlPort( CONTROL_SUSTAIN_LEVEL );
        cSustainLevel.setDescription( "Sustain level" );
        cSustainLevel.setMinimumValue( 0.0f );
        cSustainLevel.setMaximumValue( 1.f );
        cSustainLevel.setDefaultValue( 0.8f );

        cRelease = defineControlPort( CONTROL_RELEASE );
        cRelease.setDescription( "Release time in seconds" );
        cRelease.setMinimumValue( 0.0f );
        cRelease.setMaximumValue( 10.f );
        cRelease.setDefaultValue( 0.5f );

        outAmp = defineOutputPort( OUTPUT_SIGNAL );
        outAmp.setDescription( "Amplitude output" );

        activity = defineOutputPort( ACTIVITY );
        activity.setDescription( "1 indicates that the operator is active, 0 for inactive" );
    }

    @Override
    public void init( DspContext ctx ) {
        sampleRate = ctx.getSampleRate();
    }

    /**
     * -1 means no envelope is running. Key on sets it to 0, and since counter also restarts at 0,
     * counter - tt is the number of samples since the note began.
     */
    int tt = -1;
    /**
     * -1 while the key is held or idle; after release it holds the counter value at release, so
     * counter - tr counts samples since release.
     */
    int tr = -1;
    int counter = 0;

    public void execute() {
        int v = 0;

        // Any trigger value above 0.5 counts as key on, so a continuous source still gives a clean
        // 0/1 state.
        if( cTrigger.getValue() > 0.5 ) v = 1;

        if( v != previousTriggerState ) {
            // Key off records the release point. Key on restarts the count and clears the release
            // mark, even if a previous note is still releasing.
            if ( v == 0 ) {
                tr = counter;
            } else {
                counter = 0;
                tt = 0;
                tr = -1;
            }

            previousTriggerState = v;
        }

        float ret = 0.f;
        float act = 0.f;

        if ( tt >= 0 ) {
            counter++;

            // Example: key on resets counter to 0, so the first call gets (1, 2). If the key is
            // released when counter is 100, tr becomes 100 and the next call gets (101, 1), with
            // the second argument now counting samples since release.
            ret = LADSR.adsr( counter - tt, counter - tr, 
                    cAttack.getValue(), 
                    cDecay.getValue(), 
                    cSustain.getValue(), 
                    cSustainLevel.getValue(), 
                    cRelease.getValue(), 
                    (int) sampleRate);
            act = 1.f;

            // A held note never ends here, because a release must be recorded first. The reset
            // returns tt and tr to idle and forces silent output.
            if( tr > 0 && ret < act_threshold ) {
                tt = -1;
                tr = -1;

                ret = 0.f;

                act = 0.f;
            }
        }

        outAmp.setValue(ret);
        activity.setValue(act);
    }

    @Override
    protected void addScripts(ComponentModel m) {

        // Port names pass through cify and appear in the script after a $ prefix.
        String pout = cify( OUTPUT_SIGNAL );
        String pact = cify( ACTIVITY );

        String ptrigger = cify( CONTROL_TRIGGER );

        String pattack = cify( CONTROL_ATTACK );
        String pdecay = cify( CONTROL_DECAY );
        String psustain = cify( CONTROL_SUSTAIN );
        String psustainl = cify( CONTROL_SUSTAIN_LEVEL );
        String prelease = cify( CONTROL_RELEASE );

        // Script variables stand in for the fields previousTriggerState, tt, tr and counter, plus
        // the release threshold.
        m.setData(  new Script( "data",
                " int $previousTriggerState;\n" + 
                " int $tt;\n" + 
                " int $tr;\n" + 
                " int $counter;\n" + 
                " float $actThreshold;\n") );

        // Gives the same starting values as the Java fields, so generated code begins idle.
        m.setInit(  new Script( "init",
                "	$tt = -1;\n" + 
                "	$tr = -1;\n" + 
                "	$counter = 0;\n" + 
                "   $previousTriggerState = 0;\n" + 
                "	$actThreshold = 0.000001f;\n") );

        // Follows execute step for step, with #base:adsr in place of LADSR.adsr and $sampleRate in
        // place of the field.
        m.setExec( new Script( "exec", "			int $v = 0;\n" + 
                "		if( $" + ptrigger + " > 0.5 ) $v = 1;\n" +
                "		if( $v != $previousTriggerState ) {\r\n" + 
                "			if ($v==0) {\r\n" + 
                "				// key off\n" + 
                "				$tr = $counter;\n" + 
                "			} else {\r\n" + 
                "				// key on\n" +
                "				$counter = 0;\n" + 
                "				$tt = 0;\n" + 
                "				$tr = -1;\n" + 
                "			}\n" + 
                "			$previousTriggerState = $v;\r\n" + 
                "		}\r\n" + 
                "		\n" + 
                "		float $ret = 0.f;\r\n" + 
                "		float $act = 0.f;\r\n" + 
                "		if ( $tt >= 0 ) {\r\n" + 
                "			$counter++;\r\n" + 
                "			$ret = #base:adsr(\n" + 
                "					$counter - $tt, $counter - $tr, \n" + 
                "					$" + pattack + ",\n" + 
                "					$" + pdecay + ", \n" + 
                "					$" + psustain + ", \n" + 
                "					$" + psustainl + ", \n" + 
                "					$" + prelease + ", \n" + 
                "					(int) $sampleRate" + ");\r\n" + 
                "			$act = 1.f;\n" + 

                "			if ( $tr > 0 && $ret < $actThreshold  ) {\n" + 
                "				$tt = -1;\n" + 
                "				$tr = -1;\n" + 
                "				$ret = 0.f;\n" + 
                "				$act = 0.f;\n" + 
                "			}\n" + 
                "		}" + 
                "		$" + pout + " = $ret;\r\n" + 
                "		$" + pact + " = $act;\r\n" + 
                "	" ) );
    }
}
