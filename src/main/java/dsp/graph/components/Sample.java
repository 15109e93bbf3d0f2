/*
 * Plays an audio resource once per rising edge on the Trigger input, pitch-shifted by the ratio of
 * the Target to the Base control, and writes one frame to the Left and Right outputs on each
 * execute call. init loads the file, prompting for one when none is set, and builds a
 * windowed-sinc table. On each trigger, execute computes the ratio and the output length and
 * resets ptr; then, on each call, it interpolates the current frame from the interleaved buffer
 * and advances ptr by the channel count. seekTo and the optional Progress read and move the same
 * ptr. addScripts emits a script variant that, on its first init, resamples the whole buffer to
 * the context rate with a larger table.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.Note;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.res.ResourceManager;
import dsp.runtime.buffer;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.Logger;
import dsp.util.Progress;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class Sample extends Component {

    static final String TYPE_NAME = "Sample";
    InputPort trigger;
    ControlPort baseNote, targetNote;
    
    /**
     * Starts at 1 so an input that is already high at start does not fire; it has to fall below
     * 0.5 before a trigger can fire.
     */
    float prevInput = 1f;
    public static final String RESOURCE_NAME = "sound";
    public static final String 
        RIGHT = "Right",
        LEFT = "Left"
    ;
    /**
     * The hifi values are used only by the generated init script for one-time conversion; the
     * resample values size the per-sample table.
     */
    private final static int hifiSincTicks = 2048, hifiSincSamples = 16, resampleSincTicks = 512, resampleSincLen = 8;
    private OutputPort left = null, right = null;
    Progress playbackProgress = null;
    int playbackPosPercent = 0;
    /**
     * Index into the interleaved output timeline, always a multiple of the channel count.
     */
    int ptr = 0;
    buffer srcb = null;
    /**
     * target / base; a ratio above 1 reads the source faster, which raises the pitch and shortens
     * playback.
     */
    float trgRatio = 1f;
    /**
     * Output length in interleaved samples at the current ratio; playback stops once ptr +
     * channels reaches it.
     */
    int resampledLen = 0;
    String sourceFile = null;
    /**
     * Element 0 holds the ticks per sample, element 1 the length in samples, and the rest are
     * table values.
     */
    float[] resampleSinc;
    
    
    
    public Sample( String assignedName ) {
        super(TYPE_NAME, assignedName);
        setBenchComponent(false);
        setCanChangeBenchState(true);
        trigger = defineInputPort( "Trigger" );
        trigger.setDescription("Triggers sample playback when input signal becomes greater than 0.5");
        left = defineOutputPort( LEFT );
        left.setDescription("Output port");
        right = defineOutputPort( RIGHT );
        right.setDescription("Output port");
        // Created with an empty location; init or setFile fills in the real path.
        Resource res = new Resource( Resource.ResourceType.Audio, RESOURCE_NAME , "");
        
        baseNote = defineControlPort( "Base" );
        baseNote.setDescription("Source sample base frequency / pitch");
        // Both notes span C0 to C8 and default to C3, so an untouched pair gives a ratio of 1.
        baseNote.setMinimumValue( (float)Note.C.frequency(0) );
        baseNote.setDefaultValue( (float)Note.C.frequency(3) );
        baseNote.setMaximumValue( (float)Note.C.frequency(8) );
        
        targetNote = defineControlPort( "Target" );
        targetNote.setDescription("Target note frequency");
        targetNote.setMinimumValue( (float)Note.C.frequency(0) );
        targetNote.setDefaultValue( (float)Note.C.frequency(3) );
        targetNote.setMaximumValue( (float)Note.C.frequency(8) );
        
        defineResource( res );
    }

    @Override
    public void init(DspContext ctx) {
        String filepath = sourceFile;
        if ( sourceFile == null ) { 
            // prompt for file 
            AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();        
            // The prompt is filtered by the extensions of every file type AudioSystem reports.
            Set<String> extensions = new HashSet<>();        
            for( AudioFileFormat.Type type : types ) { 
                extensions.add( type.getExtension() );
            }
            File file = ctx.promptForFile( true, "Please select file for File source " + this.assignedName, extensions );            
            // When the prompt is cancelled, filepath stays null and the else branch leaves srcb
            // null, so execute outputs silence.
            if ( file != null && file.exists() ) {
                filepath = file.getAbsolutePath();
                sourceFile = filepath;
            }
        }
        
        Resource res = getResource( RESOURCE_NAME );
        if ( filepath != null ) {            
            res.setDesignLocation( filepath );
            resolveResources( ctx );
            try { 
                srcb = ResourceManager.getResourceAudio( 
                    ctx.getResourceContext(), res );
            } catch( Exception x ) {                
                // An empty buffer makes execute output zeros instead of failing on a null buffer.
                srcb = new buffer();
                Logger.logSevere("Unable to load resource " + res.getName() + " for component Sample:" + this.getAssignedName() + " from " + res.getRuntimeVersion());
            }
            // Setting ptr to the end keeps the component silent until the first trigger.
            ptr = srcb.len; 
            resampledLen = srcb.len;            
            // The table is rebuilt on every init, for example after setFile.
            resampleSinc = resample_sincinit(resampleSincTicks, resampleSincLen );                    
        } else {
            srcb = null;
            ptr = 0;
        }                        
    }

    
    @Override
    public void execute() {
        float t = trigger.getValue();        
        // Rising edge only: the current value must be above 0.5 while the previous one was below
        // 0.5.
        if ( t > 0.5 && prevInput < 0.5 ) { 
            // a trigger. reset everything
            trgRatio = (float)( targetNote.getValue() / baseNote.getValue() );
            resampledLen = resample_resampleLen( trgRatio, srcb != null ? srcb.len : 0 );
            ptr = 0;
        }
        prevInput = t;
        // Checking ptr + channels rather than ptr keeps the whole frame, including the right
        // channel at ptr + 1, inside the output length.
        if ( srcb == null || srcb.len==0 || ptr + srcb.channels >= resampledLen ) { 
            left.setValue(0f);
            right.setValue(0f);            
        } else { 
            // depending on number of channels in file, do stuff 
            switch ( srcb.channels ) { 
                case 0: {
                    left.setValue(0f);
                    right.setValue(0f);
                    break;
                }
                case 1: {
                    // Mono sources are copied to both outputs.
                    float v = resample_sincexecInterlaced( resampleSinc, ptr, trgRatio, srcb.buffer, srcb.channels, srcb.len );
                    left.setValue( v );
                    right.setValue( v );
                    break;
                }
                default: {
                    float vl = resample_sincexecInterlaced( resampleSinc, ptr, trgRatio, srcb.buffer, srcb.channels, srcb.len );
                    // Offset 1 selects channel 1 of the frame; any channels beyond the second are
                    // read past and never output.
                    float vr = resample_sincexecInterlaced( resampleSinc, ptr + 1, trgRatio, srcb.buffer, srcb.channels, srcb.len );
                    left.setValue( vl );
                    right.setValue( vr );
                }
            }
            ptr += srcb.channels;
            if ( playbackProgress != null ) {
                // The percent is derived from the output length, and update is called only when
                // the whole-number percent changes.
                int pos = (int)( 100.0 * ptr / (resampledLen ) );
                if ( pos != playbackPosPercent ) {
                    playbackProgress.update( pos, "" );
                    playbackPosPercent = pos;
                }                    
            }
        }                    
    }   
    
    @Override 
    public void end( DspContext ctx ) { 
        // ptr returns to the start; init later sets it to the end again.
        ptr = 0;
    }
            
        
    public File getFile() {
        // Reads the resource's design location, so it reflects setFile or the path chosen in init.
        return new File( getResource( RESOURCE_NAME ).getDesignLocation() );        
    }

    
    public void setFile(File file, DspContext ctx ) throws Exception {
        // Storing the path means the next init skips the file prompt.
        sourceFile = file.getAbsolutePath();
        
        Resource res = getResource( RESOURCE_NAME );
        res.setDesignLocation( file.getAbsolutePath() );
        
        // With a null context, only the path is recorded; the buffer is loaded on the next init.
        if ( ctx != null ) { 
            ctx.getResourceContext().transform( res, ctx );        
        }
        ptr = 0;
        playbackPosPercent = 0;
        if ( playbackProgress != null ) { 
            playbackProgress.update( 0, "" );
        }
        
        if ( ctx != null ) {
            // Reloads the buffer and table; init then sets ptr to the end, so playback waits for a
            // trigger.
            init( ctx );
        }
    }

    public Progress getPlaybackProgress() {
        // Created on first request; until then execute skips progress updates.
        if ( playbackProgress == null ) { 
            playbackProgress = new Progress();
        }
        return playbackProgress;
    }

    public void seekTo(int percent) {
        if ( srcb == null ) {
            return;
        }
        // The division by channels aligns the result to whole frames. For example, 50 percent of
        // 1001 with 2 channels gives 250, so ptr becomes 500.
        int newBufferPointer = (int)( ( (double)percent * resampledLen ) / (double)(srcb.channels * 100d ) );
        // Positions outside the output leave ptr unchanged.
        if ( newBufferPointer >= 0 && newBufferPointer * srcb.channels < resampledLen ) { 
            ptr = newBufferPointer * srcb.channels;
        }        
    }
    
    protected void addScripts( ComponentModel m) {                               
        
                Resource res = getResource( RESOURCE_NAME );                
		// Script state; $initDone marks whether the buffer has already been converted.
		m.setData( new Script("data", "\tfloat $prevInput;\n" +
                        "\tbuffer $srcb;\n" +
                        "\tint $ptr;\n" +
                        "\tfloat[] $sincTable;\n"+
                        "\tint $sincTicksPerSample;\n"+
                        "\tint $sincLenInSamples;\n"+
                        "\tfloat $trgRatio;\n"+
                        "\tint $resampledLen;\n"+
                        "\tint $initDone;\n"));
                        
		// With $initDone equal to 17, init only resets ptr and the ratio. Otherwise it loads the
		// resource, resamples it to the context rate with the 2048×16 table, swaps in the new
		// buffer, and replaces the table with the smaller live one.
		m.setInit( new Script("init", "\n" + 
                    "\t$prevInput = 1;\n"+
                    "\tif ( $initDone == 17 ) {\n" +
                    "\t\t$ptr = $resampledLen;\n" +
                    "\t\t$trgRatio = 1;\n"+
                    "\t} else { \n"+
                    "\t\t$srcb = #resource:audio( " + res.getID() + " );\n" +
                    "\t\t$sincTicksPerSample = " + hifiSincTicks + "; \n" +
                    "\t\t$sincLenInSamples = " + hifiSincSamples + "; \n" +
                    "\t\t$sincTable = #resample:sincinit($sincTicksPerSample, $sincLenInSamples );\n" +
                    "\t\t$resampledLen = #resample:resampleLen((float)( $srcb.sampleRate / $sampleRate), $srcb.len );\n" +
                    "\t\tfloat[] $nbbuffer = #resample:resampleInterlaced($sincTable, (float)( $srcb.sampleRate / $sampleRate), $srcb.buffer, $srcb.channels, $srcb.len );\n" +
                    "\t\t$srcb.len = $resampledLen;\n" +
                    "\t\t$srcb.sampleRate = (int) $sampleRate;\n" +
                    "\t\t#makeFree($srcb.buffer);\n" +
                    "\t\t$srcb.buffer = $nbbuffer;\n" + 
                    "\t\t// reinit sinc for live \n" +
                    "\t\t$sincTicksPerSample = " + resampleSincTicks + "; \n" +
                    "\t\t$sincLenInSamples = " + resampleSincLen + "; \n" +    
                    "\t\t#makeFree($sincTable);\n"+
                    "\t\t$sincTable = #resample:sincinit($sincTicksPerSample, $sincLenInSamples );\n" + 
                    "\t\t$ptr = $resampledLen;\n" +
                    "\t\t$trgRatio = 1;\n"+
                    "\t\t$initDone = 17;\n" +
                    "\t}\n"
                             ));    
                // Same logic as execute, but without the null buffer check or progress updates.
                m.setExec( new Script("exec" , 
                        "\t\n" + 
                        "\t\t// trigger \n" +
                        "\t\tif ( $trigger > 0.5 && $prevInput < 0.5 ) {\n" +
                        "\t\t\t$trgRatio = (float)($target / $base); \n" + 
                        "\t\t\t$resampledLen = #resample:resampleLen( $trgRatio, $srcb.len );\n" +
                        "\t\t\t$ptr = 0;\n" +
                        "\t\t}\n" +
                        "\t\t$prevInput = $trigger;\n" +
                        "\t\t\n" +
                        "\t\t// guard against something horrible happening \n" +
                        "\t\tif( $srcb.len==0 || $ptr + $srcb.channels >= $resampledLen ) {\n" +
                        "\t\t\t$left = 0;\n" +
                        "\t\t\t$right = 0;\n" +
                        "\t\t} else { \n" +
                        "\t\t\t// depending on number of channels in file, do stuff \n" +
                        "\t\t\tswitch ( $srcb.channels ) {\n" +
                        "\t\t\tcase 0: {\n" +
                        "\t\t\t\t$left = 0;\n" +
                        "\t\t\t\t$right = 0;\n" +
                        "\t\t\t\tbreak;\n" +
                        "\t\t\t}\n" +
                        "\t\t\tcase 1: {\n" +
                        "\t\t\t\tfloat $v = #resample:sincexecInterlaced($sincTable, $ptr, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n" +
                        "\t\t\t\t$left  = $v ;\n" +
                        "\t\t\t\t$right = $v ;\n" +
                        "\t\t\t\tbreak;\t\t\t\n" +
                        "\t\t\t}\n" +
                        "\t\t\tdefault: {\n" +
                        "\t\t\t\tfloat $vl = #resample:sincexecInterlaced($sincTable, $ptr, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n" +
                        "\t\t\t\tfloat $vr = #resample:sincexecInterlaced($sincTable, $ptr + 1, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n" +
                        "\t\t\t\t$left  = $vl ;\n" +
                        "\t\t\t\t$right = $vr ;\n" +
                        "\t\t\t\tbreak;\t\t\t\n" +
                        "\t\t\t}\n" +
                        "\t\t\t}\n" +
                        "\t\t\t$ptr += $srcb.channels;\n" +
                        "\t\t}\n"));
                // Frees both tables and clears $initDone, so the next init reloads and converts
                // the resource.
                m.setEnd( new Script("end" , 
                        "\n#makeFree( $sincTable );\n" +
                        "#makeFreeBuffer( $srcb );\n" +
                        "$initDone = 0;\n"
                        ));                
	}
    
     private final int resample_resampleLen(float pitchFactor, int inLen  ) {    
        // Float division truncated after adding 1; for example, 1000 samples at a ratio of 2 give
        // 501.
        int outlen = (int) (  inLen / pitchFactor + 1 );    
        
        return outlen;
    }

    
    /**
     * Four-term Blackman-Nuttall window; size is reduced by one so the window's ends fall at
     * positions 0 and size - 1.
     */
    private final double window_blackmanNuttall( double pos, double size ) {
        size -= 1;
        double TAU = 6.283185307179586;
        double 
            a0 = 0.3635819,
            a1 = 0.4891775,
            a2 = 0.1365995,
            a3 = 0.0106411;
        
         a1 *= (float)( (double)Math.cos( TAU * pos / size ) );
         a2 *= (float)( (double)Math.cos( 2 * TAU * pos / size ) );
         a3 *= (float)( (double)Math.cos( 3 * TAU * pos / size ) );                                
         
         double w = a0 - a1 + a2 - a3;
         return w;
    }
              

    
    private final float resample_sincexecInterlaced( float[] sinc, int pos, 
                float pitchFactor, float[] in, int numChannels, int inLen ) 
    {           
            // # interlaced indexing 
            int sincTicksPerSample = (int) sinc[0];
            int sincLenInSamples = (int) sinc[1];
            // realLen counts frames; ch is the channel of pos within its frame.
            int realLen = inLen / numChannels;
            int ch = pos % numChannels;
            // Source frame position for output frame pos / channels. For example, pos 10, 2
            // channels and ratio 1.5 give frame 5, which maps to 7.5, so srcpos is 7.
            float accuratePos = pitchFactor * (pos / numChannels );
            int srcpos = (int) accuratePos;
            float result = 0;
            
            // Positions on or past the last source frame produce 0.
            if ( accuratePos >= realLen - 1)
                return 0;

            // The kernel spans sincLenInSamples frames on each side of srcpos and is clamped to
            // the buffer; because end is exclusive after clamping, the last frame is never summed.
            int start = srcpos - sincLenInSamples,
                end = srcpos + sincLenInSamples + 1;
            
            if  ( start < 0 )
                start = 0;
            if ( end >= realLen )
                end = realLen - 1;

            for (int i = start; i < end; i++) {
                    // slow simple for now 
                    int index = (int) ((accuratePos - i) * sincTicksPerSample );
                    if ( index < 0 )
                        index = -index;
                    // array is interlaced 
                    int dei = numChannels * i + ch;
                    // The +2 skips the header; the weighted sum is not renormalized.
                    result += sinc[ index + 2 ] * in[ dei ];
            }
            return result;
    }

   
    private final float[] resample_sincinit( int sincTicksPerSample, int sincLenInSamples ) {
        // This covers distances from 0 up to len + 1 samples at ticks-per-sample resolution, plus
        // two header slots.
        int sincmapsize = sincTicksPerSample * (sincLenInSamples + 1);

        float[] sincmap = new float[ sincmapsize + 2 ];
        sincmap[0] = sincTicksPerSample;
        sincmap[1] = sincLenInSamples;

        double 
                timeQuant = 1d / sincTicksPerSample;

        final double PI = 3.1415926535897d;

        // The value at distance zero is set directly, since sin x / x would divide 0 by 0.
        sincmap[2] = 1f;
        for (int i = 1; i < sincmapsize; i++) {    
                // Passing position sincmapsize + i within a window of size 2 * sincmapsize samples
                // the half of the window just past its center, so the weight falls toward the
                // table end.
                double w = window_blackmanNuttall( sincmapsize + i, 2 * sincmapsize );            
                // Entry i is at distance i / ticks samples; for example, i 512 with 512 ticks lies
                // at 1 sample, where the sinc is near zero.
                double pi_Fs_t = PI * i * timeQuant;
                double sinc = (float)Math.sin(pi_Fs_t) / pi_Fs_t; // sin x / x 
                sincmap[i + 2] = (float)( sinc * w );
        }
        return sincmap;
    }

}
