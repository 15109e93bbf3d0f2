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

/**
 * Plays back an audio sample, resampled to a target pitch when triggered.
 */
public class Sampler extends Component {

	// component type name used in serialization
	static final String TYPE_NAME = "Sampler";

	InputPort trigger;
	ControlPort baseNote;
	ControlPort targetNote;
	/**
	 * Starts high so that a trigger input already above 0.5 on the first sample does not fire; the
	 * input must drop below 0.5 first.
	 */
	float prevInput = 1f;

	// Resource ID for resource type 
	public static final String RESOURCE_NAME = "sound";
	
	// Port names for the left and right output channels
	public static final String RIGHT = "Right";
	public static final String LEFT = "Left";

	// hifi 
	private static final int hifiSincTicks   = 2048;
	/**
	 * Sinc settings used by the script init for the one-off conversion of the whole buffer to the
	 * engine sample rate.
	 */
	private static final int hifiSincSamples = 16;

	// livehack
	private static final int resampleSincTicks   = 512;
	/**
	 * Coarser sinc settings used for per-sample pitch shifting during playback: 512 ticks × 9 =
	 * 4608 table entries plus two header slots.
	 */
	private static final int resampleSincLen = 8;

	// outputs - needed to make sure number of channels is always 2
	private OutputPort left = null;
	private OutputPort right = null;

	// playbackprogress 
	Progress playbackProgress = null;
	int playbackPosPercent = 0;

	// playback position 
	int ptr = 0;

	// Audio data 
	buffer srcb = null;

	// resampling ratio for playback, from the target and base note frequencies 
	float trgRatio = 1;

	// length of resampled version 
	int resampledLen = 0;

	// path of the source file 
	String sourceFile = null;

	/**
	 * Layout from resample_sincinit: [0] ticks per sample, [1] one-sided length in samples, then
	 * the windowed sinc from index 2.
	 */
	float[] resampleSinc;

	/**
	 * New instance 
	 * @param assignedName
	 */
	public Sampler(String assignedName) {

		super(TYPE_NAME, assignedName);

		setBenchComponent(false);
		setCanChangeBenchState(true);

		// add an input buffer for trigger 
		trigger = defineInputPort( "Trigger");
		trigger.setDescription("Triggers sample playback when input signal becomes greater than 0.5");
		
		// Two output ports 
		left= defineOutputPort( LEFT );
		left.setDescription("Output port");
		right = defineOutputPort( RIGHT );			
		right.setDescription("Output port");
		
		// define audio resource 
		Resource res = new Resource( Resource.ResourceType.Audio, RESOURCE_NAME, "" );
		
		baseNote = defineControlPort( "Base" );
		baseNote.setDescription("Source sample base frequency / pitch");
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

	/**
	 * Load a sample, ask for one if necessary. 
	 */
	public void init(DspContext ctx) {

		String filepath = sourceFile;
		if (filepath==null) {

			AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();
			Set<String> extensions = new HashSet<String>();			
			for ( AudioFileFormat.Type type : types ) 
				extensions.add( type.getExtension() );
			
			File file = ctx.promptForFile( true, "Please select file for File source " + assignedName, extensions );
			if ( file != null && file.exists() ) {
				filepath = file.getAbsolutePath();
				sourceFile = filepath;
			}
		}

		// get audio from audio resource 
		Resource res = getResource(RESOURCE_NAME);	
		if ( filepath != null ) {		

			res.setDesignLocation( filepath );		
			try {
				srcb = ResourceManager.getResourceAudio( ctx.getResourceContext(), res );
			} catch ( Exception e ) {
				srcb = new buffer();
				Logger.logSevere( "Unable to load resource " +res.getName() + " for component Sample:" 
								  + getAssignedName() + " from " + res.getRuntimeVersion() );
			}
			// Parking the pointer at the end makes execute output silence until the first rising
			// trigger resets it to 0.
			ptr = srcb.len;
			resampledLen = srcb.len;


			// Rebuilt on every init; it depends only on the two constants, so it is always 4610
			// floats.
			resampleSinc = resample_sincinit( resampleSincTicks, resampleSincLen );


		// no sample - clear buffer 
		} else {
			srcb = null;			
			ptr = 0;
		}


	}

	public void execute() {

		float t = trigger.getValue();
		// Rising edge only: fires when the input goes from below 0.5 to above it. An input of
		// exactly 0.5 counts as neither, and a held-high input does not retrigger.
		if ( srcb != null && t > 0.5 && prevInput < 0.5 ) {

			// calculate resample ratio between current and target playback rates 
			trgRatio = targetNote.getValue()/baseNote.getValue();			
			resampledLen = resample_resampleLen( trgRatio, srcb.len );
			ptr = 0;					
		}
		prevInput = t;

		// guard against something horrible happening 
		if( srcb==null || srcb.len==0 || ptr + srcb.channels >= resampledLen ) {

			// ptr and resampledLen count interleaved values, not frames. Silence is output with no
			// sample loaded, or once a whole frame no longer fits before resampledLen.
			left.setValue(0);
			right.setValue(0);

			// depending on number of channels in file, do stuff 
		} else { 

			switch ( srcb.channels ) {

			// no channels - output silence
			case 0: {
				left.setValue(0);
				right.setValue(0);
				break;
			}

			// duplicate mono on outputs 
			case 1: {

				float v;

				v = resample_sincexecInterlaced(resampleSinc, ptr, trgRatio, srcb.buffer, srcb.channels, srcb.len );
				left.setValue( v );
				right.setValue( v );
				break;			
			}

			// map stereo outputs to file 
			default: {

				float vl, vr;

				// With two or more channels only channels 0 and 1 are played. ptr advances in
				// whole frames from 0, so ptr + 1 is channel 1 of the current frame.
				vl = resample_sincexecInterlaced(resampleSinc, ptr, trgRatio, srcb.buffer, srcb.channels, srcb.len );
				vr = resample_sincexecInterlaced(resampleSinc, ptr + 1, trgRatio, srcb.buffer, srcb.channels, srcb.len );


				left.setValue( vl );
				right.setValue( vr );
				break;			
			}

			} 

			// report on progress 
			if ( playbackProgress != null ) {
				// Percent of the resampled length, e.g. ptr 22050 of 44100 gives 50. The update is
				// sent only when the whole percent changes, about 100 times per playback.
				int pos = (int)( 100.0*ptr/resampledLen );
				if ( pos != playbackPosPercent ) {				
					playbackProgress.update(pos, "");
					playbackPosPercent = pos;
				}
			}

			// advance buffer pointer 
			ptr+=srcb.channels;

		}

	}

	/**
	 * reset playback of wave 
	 * @param ctx
	 */
	public void end(DspContext ctx) {
		// Rewinds to the first frame. Unlike init, this does not park the pointer at the end, so a
		// later execute plays from the start without waiting for a trigger.
		ptr = 0;
	}

	/**
	 * Return the file associated with this file component 
	 * @return The File object 
	 */
	public File getFile() {			
		return new File( getResource( RESOURCE_NAME ).getDesignLocation() );
	}

	/**
	 * Set the file associated with the sampler 
	 * @param file
	 * @throws Exception 
	 */
	public void setFile(File file, DspContext ctx) throws Exception {

		// Set before init so that init uses this path instead of prompting for a file.
		sourceFile = file.getAbsolutePath();

		// get resource for the sample file
		Resource res = getResource( RESOURCE_NAME );
		res.setDesignLocation( file.getAbsolutePath() );
		ctx.getResourceContext().transform( res, ctx );

		ptr = 0;
		playbackPosPercent = 0;
		if ( playbackProgress != null )
			playbackProgress.update( 0, "" );

		// init reloads the buffer and parks ptr at the new end, so the new sample stays silent
		// until the next rising trigger.
		init(ctx);
	}

	/**
	 * Return the playback progress 
	 * @return
	 */
	public Progress getPlaybackProgress() {
		// Created on first request and kept; execute reports progress only after this has been
		// called.
		if ( playbackProgress == null )
			playbackProgress = new Progress();
		return playbackProgress;
	}

	/**
	 * Seek playback to the given percentage 
	 * @param percent
	 */
	public void seekTo( int percent ) {


		// Converts percent to a whole frame index. For example, 50% of resampledLen 88201 with 2
		// channels gives (int)22050.25 = 22050, so ptr becomes 44100. Results out of range are
		// ignored and ptr stays put.
		if ( srcb == null )
			return;
		int newBufferPointer = (int)( percent*(double)resampledLen/(100.*srcb.channels) );

		if ( newBufferPointer >= 0 && newBufferPointer * srcb.channels < resampledLen )
			ptr =  newBufferPointer  * srcb.channels;

	}


	/**
	 * Add scripts for sample prop 
	 */
	protected void addScripts(ComponentModel m ) { 

		// obtain reference to resource to embed as Ds token
		Resource res = getResource(Sampler.RESOURCE_NAME);	

		// State shared by the script sections of one instance; the names mirror the Java fields.
		m.setData( new Script( "data", 
				
					 "\tfloat $prevInput;\n"
					 +"\tbuffer $srcb;\n" 
					 +"\tint $ptr;\n"
					 +"\tfloat[] $sincTable;\n"
					 +"\tint $sincTicksPerSample;\n"
					 +"\tint $sincLenInSamples;\n"
					 +"\tfloat $trgRatio;\n"
					 +"\tint $resampledLen;\n"
					 +"\tint $initDone;\n" ) 
				);

					
		// On a repeat init, initDone holds the marker set at the end of the else branch, so the
		// converted buffer is kept and only playback state resets. Otherwise the sample is loaded
		// and resampled once to the engine rate with the hifi table. For example, a 48000 Hz file
		// on a 44100 Hz engine uses a factor of about 1.088. The table is then rebuilt with the
		// live settings. Old buffer and table are freed only after their replacements exist.
		m.setInit( new Script( "init",

					 "\n"
					 +"\t$prevInput = 1;\n"
					 +"\tif ( $initDone == 17 ) {\n" 
					 +"\t\t$ptr = $resampledLen;\n"
					 +"\t\t$trgRatio = 1;\n"
					 +"\t} else { \n" 					 
					 +"\t\t$srcb = #resource:audio( "+res.getID()+" );\n"
					 +"\t\t$sincTicksPerSample = " + Sampler.hifiSincTicks + "; \n"
					 +"\t\t$sincLenInSamples = " + Sampler.hifiSincSamples + "; \n"
					 +"\t\t$sincTable = #resample:sincinit($sincTicksPerSample, $sincLenInSamples );\n"
					 +"\t\t$resampledLen = #resample:resampleLen((float)( $srcb.sampleRate / $sampleRate), $srcb.len );\n"
					 +"\t\tfloat[] $nbbuffer = #resample:resampleInterlaced($sincTable, (float)( $srcb.sampleRate / $sampleRate), $srcb.buffer, $srcb.channels, $srcb.len );\n"
					 +"\t\t$srcb.len = $resampledLen;\n"
					 +"\t\t$srcb.sampleRate = (int) $sampleRate;\n"
					 +"\t\t#makeFree($srcb.buffer);\n"
					 +"\t\t$srcb.buffer = $nbbuffer;\n"
					 +"\t\t// reinit sinc for live \n"
					 +"\t\t$sincTicksPerSample = " + Sampler.resampleSincTicks + "; \n"
					 +"\t\t$sincLenInSamples = " + Sampler.resampleSincLen + "; \n"
					 +"\t\t#makeFree($sincTable);\n"
					 +"\t\t$sincTable = #resample:sincinit($sincTicksPerSample, $sincLenInSamples );\n"
					 +"\t\t$ptr = $resampledLen;\n"
					 +"\t\t$trgRatio = 1;\n"
					 +"\t\t$initDone = 17;\n"
					 +"\t}\n" ) 
				);
					
		// Same per-sample logic as execute(); keep the two in step when changing either.
		m.setExec( new Script( "exec", 	 
				 "\t\n"
				 +"\t\t// trigger \n"
				 +"\t\tif ( $trigger > 0.5 && $prevInput < 0.5 ) {\n"
				 +"\t\t\t$trgRatio = (float)($target / $base); \n"
				 +"\t\t\t$resampledLen = #resample:resampleLen( $trgRatio, $srcb.len );\n"
				 +"\t\t\t$ptr = 0;\n"
				 +"\t\t}\n"
				 +"\t\t$prevInput = $trigger;\n"
				 +"\t\t\n"
				 +"\t\t// guard against something horrible happening \n"
				 +"\t\tif( $srcb.len==0 || $ptr + $srcb.channels >= $resampledLen ) {\n"
				 +"\t\t\t$left = 0;\n"
				 +"\t\t\t$right = 0;\n"
				 +"\t\t} else { \n"
				 +"\t\t\t// depending on number of channels in file, do stuff \n"
				 +"\t\t\tswitch ( $srcb.channels ) {\n"
				 +"\t\t\tcase 0: {\n" 
				 +"\t\t\t\t$left = 0;\n"
				 +"\t\t\t\t$right = 0;\n" 
				 +"\t\t\t\tbreak;\n"
				 +"\t\t\t}\n"
				 +"\t\t\tcase 1: {\n" 
				 +"\t\t\t\tfloat $v = #resample:sincexecInterlaced($sincTable, $ptr, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n"
				 +"\t\t\t\t$left  = $v ;\n"
				 +"\t\t\t\t$right = $v ;\n"
				 +"\t\t\t\tbreak;\t\t\t\n"
				 +"\t\t\t}\n"
				 +"\t\t\tdefault: {\n"
				 +"\t\t\t\tfloat $vl = #resample:sincexecInterlaced($sincTable, $ptr, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n"
				 +"\t\t\t\tfloat $vr = #resample:sincexecInterlaced($sincTable, $ptr + 1, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n"
				 +"\t\t\t\t$left  = $vl ;\n"
				 +"\t\t\t\t$right = $vr ;\n"
				 +"\t\t\t\tbreak;\t\t\t\n"
				 +"\t\t\t}\n"
				 +"\t\t\t}\n"
				 +"\t\t\t$ptr += $srcb.channels;\n"
				 +"\t\t}\n" ) );
		
		// Clearing initDone makes the next init reload and reconvert the sample, since the buffer
		// and table were just freed.
		m.setEnd( new Script( "end", "\n#makeFree( $sincTable );\n#makeFreeBuffer( $srcb );\n$initDone = 0;\n" ) );		
	}

	/**
	 * Output length for a pitch factor: 44100 values at factor 2 gives 22051, and at 0.5 gives
	 * 88201. The +1 covers the truncated fraction.
	 */
	private final int resample_resampleLen( float pitchFactor, int inLen ) {	    		
		return (int)( ( (inLen )/pitchFactor ) + 1 );
	}

	/**
	 * Four-term Blackman-Nuttall window over [0, size-1]. As called from sincinit with pos = N + i
	 * and size = 2N, i = 0 hits the centre, where the terms sum to 1.0000000. As i nears N the
	 * value falls to about 0.0003628.
	 */
	private final double window_blackmanNuttall( double pos, double size ) {
		size-=1;
		double TAU = 6.283185307179586476925286766559;
		final double a0 = 0.3635819;
		double a1 = 0.4891775;
		double a2 = 0.1365995;
		double a3 = 0.0106411;
		a1 *=(float)Math.cos((TAU*pos)/size);
		a2 *=(float)Math.cos((2*TAU*pos)/size);
		a3 *=(float)Math.cos((3*TAU*pos)/size);	    
		double win = a0 - a1 + a2 - a3;
		return win;	    
	}


	// interlaced sinc 
	private  final float resample_sincexecInterlaced( float[] sinc, int pos, float pitchFactor, 
			float[] in, int numChannels, int inLen ) {

		// Parameters come from the two header slots, so each table carries its own settings.
		int sincTicksPerSample = (int) sinc[0];
		int sincLenInSamples = (int) sinc[1];


		// determine real number of samples 
		int realLen = inLen / numChannels;

		// determine channel  
		int ch = pos % numChannels;


		// calculate current position taking channel into account 
		float accuratePos = pitchFactor * (pos/numChannels);
		// pos is an interleaved index. For example, pos 10 with 2 channels and factor 1.5 is
		// channel 0, frame 5, source position 7.5, so srcpos is 7.
		int srcpos = (int)accuratePos;

		// XXX shouldn't need both this and the actual check later 	
		if ( accuratePos >= realLen - 1 ) {			
			return 0 ;
		}

		// calculate source position of input window:
		int start = srcpos - sincLenInSamples;
		// Window of sincLenInSamples frames on each side, clipped to the buffer. With the live
		// table and srcpos 7 this covers frames 0 to 15.
		int end = srcpos + sincLenInSamples + 1;

		if(start < 0) start = 0;
		if(end >= realLen) end = realLen - 1;

		float result = 0;

		// execute convolution across input buffer window, accumulating weighted sinc function into result:
		for(int i = start; i < end; i++) {

			// |accuratePos - i| stays below sincLenInSamples + 1. So index stays below ticks ×
			// (len + 1), e.g. 4608 for the live table, and index + 2 stays inside the table.
			int index = (int)(((float)(accuratePos - (float)i)) * (float)sincTicksPerSample);
			if(index < 0) index = -index; // lookup sinc table index


			// input is interlaced frame by frame, e.g. left,right,left,right,left,...
			// calculate input index 
			int dei = (numChannels * i + ch);			
			result = result + sinc[index + 2] * in[dei];
		}

		return result;
	}


	/**
	 * Builds one side of a symmetric windowed sinc, sampled sincTicksPerSample times per input
	 * sample. Zero crossings therefore fall every sincTicksPerSample entries. Sizes: hifi 2048 ×
	 * 17 + 2 = 34818 floats, live 4610.
	 */
	private final float[] resample_sincinit( int sincTicksPerSample, int sincLenInSamples ) {

		// map sumsize onto sincmapspace 
		int sincmapsize = sincTicksPerSample * (sincLenInSamples + 1);

		// and reserve elements for parameters sincTicksPerSample and sincLenInSamples:
		float[] sincmap = new float[sincmapsize + 2];		

		// store these parameters there:
		sincmap[0] = sincTicksPerSample;
		sincmap[1] = sincLenInSamples;

		// calculate size of one tick in [0,1] units:
		double timeQuant = (double)1.0/sincTicksPerSample;

		double PI = 3.1415926535897;

		// Set directly because sin(x)/x at 0 would be 0/0.
		sincmap[2] = 1.0f; // position 0 maps to Sinc(0) = 1.0f

		// fill the map from the center to one side 
		for(int i = 1; i < sincmapsize; i++) 
		{
			double w;

			// calculate Blackman-Nuttall window function which limits the 
			// infinitely long sinc function to the current band resolution:
			w = window_blackmanNuttall( (double)(sincmapsize + i), 2.0 * sincmapsize );

			// calculate real valued version of the sinus cardinalis function.
			double pi_Fs_t = PI * i * timeQuant;
			double sinc = (float)Math.sin(pi_Fs_t) / pi_Fs_t;

			// put the value in the slot, with offset 2
			// (the first two slots are storing parameters)

			sincmap[i+2] = (float)( (double)sinc * w );

		}

		return sincmap;

	} // sincinit()




}
