/*
 * Stereo audio visualiser. Each execute call stores one left and one right sample in capture
 * buffers. When a block of size samples is full, the block is copied into draw buffers and FFT
 * work buffers, and log-magnitude spectra are computed into lfft and rfft. draw renders the last
 * complete block into the graphics context in one of four modes chosen by the Mode control
 * (waveform, spectrum, drifting colour blobs, fire), keeping images between frames. init must run
 * first, because it sizes every buffer from the sample rate and builds the FFT tables. end
 * releases them. addScripts hands an equivalent script text of the same init, exec, draw and end
 * logic to a ComponentModel.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.runtime.gcontext;
import dsp.runtime.image;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

/**
 * Component state lives in fields shared by init, execute, draw and end. Locals in each method
 * shadow the port fields with the current control values.
 */
public class VisualiserScriptedComponent extends ScriptedComponentBase {

    /**
     * Set in init from the context. It sizes the capture block and is passed to fft_mags to map
     * FFT indices to bins.
     */
    float sampleRate;
   
    /**
     * Audio inputs, read once per execute call as a single sample each.
     */
    InputPort inl;
    InputPort inr;

    /**
     * Controls, read at the start of init, execute and draw. Fractional values pass through
     * unchanged, so draw compares floats against the int mode constants.
     */
    ControlPort mode;
    ControlPort elements;
    ControlPort palette;
    ControlPort round;
    ControlPort shadow;
    ControlPort scale;
    ControlPort style;

    /**
     * Assigned 0 to 3 in init, matching the order of the Mode state names. Before init runs, all
     * four are 0.
     */
    int MODE_WAVEFORM;
    int MODE_SPECTRUM;
    int MODE_BOXES;
    int MODE_FIRE;
   
    
    /**
     * Capture buffers of length size, written at ptr and overwritten on every block.
     */
    float [] ldata;
    float [] rdata;
    /**
     * Copies handed to fft_mags, which overwrites them in place with windowed samples and then
     * transform output. This is why the raw blocks are kept apart in ldata and ldatadraw.
     */
    float [] ldatafft;
    float [] rdatafft;
    float [] ldatadraw;  // this is only for drawing - it is gated such that we never change it until an FFT refresh is called
    float [] rdatadraw;

    /**
     * Per-bin log magnitudes written by fft_mags. Only the first numBins entries are reset to -200
     * on each refresh.
     */
    float [] lfft;
    float [] rfft;



    /**
     * Next write index into ldata and rdata, kept in 0..size-1 by the reset in execute.
     */
    int ptr;
    /**
     * Block length; a power of two taken from fftdata.n, so it always matches the transform
     * length.
     */
    int size;
    /**
     * Block refreshes per second aimed for; the block holds about sampleRate / fps samples before
     * rounding.
     */
    int fps;
    
    /**
     * FFT tables built once in init and released in end through fft_fftend.
     */
    fftprecomp fftdata;

    /**
     * Stays 0 until the first full block, so draw paints nothing before any data exists.
     */
    int hasData;
    /**
     * end frees bgdata only when this is non-zero.
     */
    int hasBgData;
    
    /**
     * In Boxes mode this is the w by h frame image; in Fire mode it is the scw by sch fire buffer
     * whose data array is replaced every frame.
     */
    image boxImage;
    /**
     * Pattern images of 2w by 2h pixels, built once in Boxes mode and sampled at moving offsets.
     */
    image boxImageA;
    image boxImageB;
    image boxImageC;
    image boxImageD;
    /**
     * Non-zero once boxImage has been allocated; draw and end use it to decide what to create or
     * free.
     */
    int hasImage;
    /**
     * Offsets applied when sampling each pattern image. They start at random positions and are
     * jittered every Boxes frame.
     */
    int bixa;
    int biya;
    int bixb;
    int biyb;
    int bixc;
    int biyc;
    int bixd;
    int biyd;

    float [] bgdata;
    float bgdatamx;
    
    /**
     * Frame counter advanced by Boxes and Fire frames, wrapping at 1000.
     */
    long t;

    /**
     * FFT setup. amp multiplies every sample before the transform. forward is +1 or -1 and sets
     * the sign of the twiddle sines; -1 also triggers 1/n scaling. n is 1 << logn. w1, w2 and w3
     * hold per-stage twiddle recurrence terms, and window holds n sample weights.
     */
    class fftprecomp {
    	float amp;
    	int forward;
    	int n;
    	int logn;    
    	float [] w1;
    	float [] w2;
    	float [] w3;
    	float [] window; 
    }
    

    /**
     * Registers the two inputs and seven controls with their ranges, defaults and display hints. A
     * switch control gets its step count and state names, which label its positions in index
     * order.
     */
    public VisualiserScriptedComponent (String aName){
        
        // "Visualiser" is passed as the component type and aName as the instance name.
        super("Visualiser",aName);
        
        final VisualiserScriptedComponent helper = this;

        // Ports
        
        inl = defineInputPort("InL");
        inl.setDescription("Left channel input");
        inl.setDataType(null);
        inr = defineInputPort("InR");
        inr.setDescription("Right channel input");
        inr.setDataType(null);
            
        // Controls
        
        mode = defineControlPort("Mode");
        // Mode: 0 waveform, 1 spectrum, 2 boxes, 3 fire. These values match the MODE_ constants
        // set in init.
        mode.setDescription("Visualisation mode");
        mode.setMinimumValue(0);
        mode.setMaximumValue(3);
        mode.setDefaultValue(0);
        mode.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
        mode.setDisplayMode(ControlPort.DisplayMode.SWITCH);
        // The comparison is between two constants. This block therefore always runs for switch
        // controls, and the matching blocks for pot controls never run.
        if (ControlPort.DisplayMode.SWITCH==ControlPort.DisplayMode.SWITCH){
        	mode.setSteps(4);
        	mode.setStateNames(makeArrayList(new String[]{"Waveform", "Spectrum", "Boxes", "Fire"}));
        }
        mode.setValue(0);

        elements = defineControlPort("Elements");
        // Elements sets the bar count and per-element width in draw. In bars style it also sets
        // the FFT bin count, at half its value.
        elements.setDescription("Number of visual elements");
        elements.setMinimumValue(8);
        elements.setMaximumValue(128);
        elements.setDefaultValue(32);
        elements.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
        elements.setDisplayMode(ControlPort.DisplayMode.POT);
        if (ControlPort.DisplayMode.POT==ControlPort.DisplayMode.SWITCH){
        	elements.setSteps(0);
        	elements.setStateNames(makeArrayList(new String[]{}));
        }
        elements.setValue(32);
        
        palette = defineControlPort("Palette");
        // Palette indices 0 to 5 follow the state names. Fire mode always uses index 4 and Boxes
        // mode uses indices 0 to 3, whatever this is set to.
        palette.setDescription("Colour palette");
        palette.setMinimumValue(0);
        palette.setMaximumValue(5);
        palette.setDefaultValue(0);
        palette.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
        palette.setDisplayMode(ControlPort.DisplayMode.SWITCH);
        if (ControlPort.DisplayMode.SWITCH==ControlPort.DisplayMode.SWITCH){
        	palette.setSteps(6);
        	palette.setStateNames(makeArrayList(new String[]{"Violet", "Sky", "Rosy", "Leafy", "Fire", "Gray" }));
        }
        palette.setValue(0);
        
        round = defineControlPort("Round");
        // Round is a fraction of the shorter viewport side, used as the background corner arc.
        round.setDescription("Corner rounding");
        round.setMinimumValue(0);
        round.setMaximumValue(1);
        round.setDefaultValue(0);
        round.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
        round.setDisplayMode(ControlPort.DisplayMode.POT);
        if (ControlPort.DisplayMode.POT==ControlPort.DisplayMode.SWITCH){
        	round.setSteps(0);
        	round.setStateNames(makeArrayList(new String[]{}));
        }
        round.setValue(0);
        
        shadow = defineControlPort("Shadow");
        // Shadow sets the background fill alpha as 255 * (1 - shadow). The default 0.1 gives alpha
        // 229, so some of what is already drawn shows through each new fill.
        shadow.setDescription("Shadowing between frames");
        shadow.setMinimumValue(0);
        shadow.setMaximumValue(1);
        shadow.setDefaultValue(0.1f);
        shadow.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
        shadow.setDisplayMode(ControlPort.DisplayMode.POT);
        if (ControlPort.DisplayMode.POT==ControlPort.DisplayMode.SWITCH){
        	shadow.setSteps(0);
        	shadow.setStateNames(makeArrayList(new String[]{}));
        }
        shadow.setValue(0.1f);

        scale = defineControlPort("Scale");
        // Scale becomes the FFT amplitude in bars style. In Fire mode, scale / 10 is the pixel
        // block size.
        scale.setDescription("Spectrum scale adjust");
        scale.setMinimumValue(0);
        scale.setMaximumValue(200);
        scale.setDefaultValue(50);
        scale.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
        scale.setDisplayMode(ControlPort.DisplayMode.POT);
        if (ControlPort.DisplayMode.POT==ControlPort.DisplayMode.SWITCH){
        	scale.setSteps(0);
        	scale.setStateNames(makeArrayList(new String[]{}));
        }
        scale.setValue(50);

        style = defineControlPort("Style");
        // Style: 0 draws lines and 1 draws bars. Bars also switch execute to elements/2 FFT bins
        // with the amplitude taken from Scale.
        style.setDescription("Bars or lines");
        style.setMinimumValue(0);
        style.setMaximumValue(1);
        style.setDefaultValue(0);
        style.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
        style.setDisplayMode(ControlPort.DisplayMode.SWITCH);
        if (ControlPort.DisplayMode.SWITCH==ControlPort.DisplayMode.SWITCH){
        	style.setSteps(2);
        	style.setStateNames(makeArrayList(new String[]{"Lines", "Bars"}));
        }
        style.setValue(0);

        defineViewport(200,50);
        
        // Other settings
        
        setBenchComponent(false);
        setCanChangeBenchState(true);
        
    }

    /**
     * Prepares buffers and flags for a run. execute and draw index arrays that only exist after
     * this call.
     */
    public void init(final DspContext ctx) {
        
        this.ctx = ctx;
        resolveResources(ctx);
        // initialise vars
        
		float inl = this.inl.getValue(); 
		float inr = this.inr.getValue(); 
		float mode = this.mode.getValue(); 
		float elements = this.elements.getValue(); 
		float palette = this.palette.getValue(); 
		float round = this.round.getValue(); 
		float shadow = this.shadow.getValue(); 
		float scale = this.scale.getValue(); 
		float style = this.style.getValue(); 

		this.sampleRate = (float) ctx.getSampleRate();
        this.MODE_WAVEFORM = 0;
        this.MODE_SPECTRUM = 1;
        this.MODE_BOXES = 2;
        this.MODE_FIRE = 3;

        // init buffers
        
        fps = 10;
        ptr = 0;
        // Example: at 44100 Hz, 44100 / 10 gives 4410 samples. fft_fftinit rounds this down to
        // 4096, so each block lasts about 93 ms.
        int smps = (int)( sampleRate / fps);
        // Arguments: amplitude 1, forward transform, and window type 3 (Blackman-Nuttall).
        fftdata = fft_fftinit( 1 , smps, 1, 3);
        size = fftdata.n;

        // All eight buffers share length size, which is what fft_fft and the copy loop in execute
        // index up to.
        this.ldata= makeFloat(size);
        this.rdata= makeFloat(size);
        this.ldatadraw= makeFloat(size);
        this.rdatadraw= makeFloat(size);
        this.ldatafft= makeFloat(size);
        this.rdatafft= makeFloat(size);
        this.lfft= makeFloat(size);
        this.rfft= makeFloat(size);
        
        // Cleared so draw waits for fresh data and Boxes or Fire rebuild their images on first
        // use.
        hasData = 0;
        hasBgData = 0;
        hasImage = 0;
        t=0;

        // Each control not driven as a port gets back the value read above. Port-driven controls
        // are left alone.
        if (this.mode.getDisplayMode() != ControlPort.DisplayMode.PORT){
        	this.mode.setValue(mode);
        }
        if (this.elements.getDisplayMode() != ControlPort.DisplayMode.PORT){
        	this.elements.setValue(elements);
        }
        if (this.palette.getDisplayMode() != ControlPort.DisplayMode.PORT){
        	this.palette.setValue(palette);
        }
        if (this.round.getDisplayMode() != ControlPort.DisplayMode.PORT){
        	this.round.setValue(round);
        }
        if (this.shadow.getDisplayMode() != ControlPort.DisplayMode.PORT){
        	this.shadow.setValue(shadow);
        }
        if (this.scale.getDisplayMode() != ControlPort.DisplayMode.PORT){
        	this.scale.setValue(scale);
        }
        if (this.style.getDisplayMode() != ControlPort.DisplayMode.PORT){
        	this.style.setValue(style);
        }

    }
    
    /**
     * Called once per sample. It captures the sample and, when the block completes, refreshes the
     * data that draw reads.
     */
    public void execute() {
    	
		float inl = this.inl.getValue(); 
		float inr = this.inr.getValue(); 
		float mode = this.mode.getValue(); 
		float elements = this.elements.getValue(); 
		float palette = this.palette.getValue(); 
		float round = this.round.getValue(); 
		float shadow = this.shadow.getValue(); 
		float scale = this.scale.getValue(); 
		float style = this.style.getValue(); 

		// The sample goes in at ptr before the increment, so the block is full exactly when ptr
		// reaches size.
		ldata[ ptr ] = inl;
		rdata[ ptr ] = inr;
		ptr++;
		
		// The block is copied twice. The draw copies stay untouched until the next refresh, while
		// the FFT copies are consumed in place by fft_mags.
		if ( ptr == size ) {
			for ( int i = 0 ; i < size ; i ++ ) {
				ldatadraw [i] = ldata[i]; 
				ldatafft [i] = ldata[i]; 
				rdatadraw [i] = rdata[i]; 
				rdatafft [i] = rdata[i]; 
			}

			// In bars style the amplitude comes from Scale, and the bin count is (int) elements /
			// 2: the cast applies first, so 32 elements give 16 bins. In lines style the amplitude
			// is left at its last value (1 from init, or the last Scale), and the bin count is
			// size.
			if ( style == 1 ) {
				fftdata.amp = scale;
				fft_mags( fftdata, lfft, ldatafft, (int) elements/2 , (int) sampleRate );
				fft_mags( fftdata, rfft, rdatafft, (int) elements/2 , (int) sampleRate );		
			} else {
				fft_mags( fftdata, lfft, ldatafft, (int) size , (int) sampleRate );
				fft_mags( fftdata, rfft, rdatafft, (int) size , (int) sampleRate );		
			}
			// Restarting at zero makes the capture buffers act as a block buffer, not a rolling
			// window.
			ptr = 0;
			hasData = 1;
		}
		

		// The same write-back as in init, so control values pass through execute unchanged.
		if ( this.mode.getDisplayMode() != ControlPort.DisplayMode.PORT ) 	this.mode.setValue( mode );
		if ( this.elements.getDisplayMode() != ControlPort.DisplayMode.PORT ) 	this.elements.setValue( elements );
		if ( this.palette.getDisplayMode() != ControlPort.DisplayMode.PORT ) 	this.palette.setValue( palette );
		if ( this.round.getDisplayMode() != ControlPort.DisplayMode.PORT ) 	this.round.setValue( round );
		if ( this.shadow.getDisplayMode() != ControlPort.DisplayMode.PORT ) 	this.shadow.setValue( shadow );
		if ( this.scale.getDisplayMode() != ControlPort.DisplayMode.PORT ) 	this.scale.setValue( scale );
		if ( this.style.getDisplayMode() != ControlPort.DisplayMode.PORT ) 	this.style.setValue( style );
    }
    
    /**
     * Paints one frame from the last completed block, using the viewport size from the graphics
     * context.
     */
    public void draw() {
    	
		gcontext context = graphicsContext;

		int h = context.h;
		int w = context.w;

		float inl = this.inl.getValue(); 
		float inr = this.inr.getValue(); 
		float mode = this.mode.getValue(); 
		float elements = this.elements.getValue(); 
		float palette = this.palette.getValue(); 
		float round = this.round.getValue(); 
		float shadow = this.shadow.getValue(); 
		float scale = this.scale.getValue(); 
		float style = this.style.getValue(); 

	    // Until the first block completes there are no spectra or draw buffers to show, so the
	    // frame is left as it is.
	    if ( hasData == 0 ) return;
	    
	    // Example: shadow 0.1 gives (int)(255 * 0.9) = 229, so the alpha byte is 0xE5. Shadow 1
	    // gives alpha 0.
	    int bgtransp = ( (int) ( 0xff * ( 1 - shadow ) ) ) << 24 ;
	    
	    // The mask keeps only the alpha byte and combines it with a fixed dark gray RGB.
	    int bgfill = ( bgtransp & 0xff000000 ) | 0x00202020;
	    
	    // background
	    if ( round > 0 ) {
	    	// rounded rect
	    	int arc = (int) ( round * base_min( w, h) );
	    	// The arc is round times the shorter side. For example, round 0.5 with a 200 by 50
	    	// viewport gives 25.
	    	fillRoundRect( context, 0, 0, w ,h , arc, bgfill );
	    } else {
	    	// plain rect
	    	fillRect( context, 0, 0, w ,h , bgfill );
	    }
	    
	    // Elements is a float, so the division keeps fractions. With w 200 and 32 elements, a slot
	    // is 6.25 px, barw is 4 and xoff is 0, so bars fill 70% of a slot, inset by 15%.
	    float pixelsPerElem = w / elements;
	    int barw = (int) ( pixelsPerElem * 0.7 );
	    int xoff = (int) ( pixelsPerElem * 0.15 );
	    
	  	// A fractional mode value matches none of the branches, and only the background is drawn.
	  	if ( mode == MODE_WAVEFORM ) {

 		// hmid is the vertical centre that waveform bars are drawn around.
 		int hmid = (int)( h / 2. );


		// lines
		if ( style == 0 ) {
			// size / w is integer division before widening. With size 4096 and w 200 it gives 20,
			// so the line reads every 20th sample and the last index read is 3980.
			double dincr = size / w;
	
			// The polyline starts at the left offset on the centre line, so the first segment
			// rises from there.
			int px = xoff;
			int pyl = (int)( h / 2.f );
			int pyr = (int)( h / 2.f );
	
	  		for ( int i = 0 ; i < w ; i++ ) {
	  			int dx = (int)( xoff + i );
				// A sample of +1 maps to h/6 from the top and 0 maps to the centre. Example: h 50
				// and sample 0.5 give 25 - 8.33, truncated to 16.
				int dyl = (int)( h / 2.f - h / 3.f * ldatadraw[ (int)( i * dincr) ] );
				int dyr = (int)( h / 2.f - h / 3.f * rdatadraw[ (int)( i * dincr) ] );
				
				// Clamping keeps large samples inside the viewport, from 0 to h.
				if ( dyl < 0 ) dyl = 0;
				if ( dyr < 0 ) dyr = 0;
				if ( dyl > h ) dyl = h;
				if ( dyr > h ) dyr = h;
				
				// The colour index uses integer arithmetic. With dyl 16 and h 50, 8 * 16 / 50 = 2,
				// so the left index is 6 and the right index at the same height would be 2. The
				// offset of 4 keeps the two channels apart in colour.
				int cl = makeColorPalInt( context, (int) palette, (int)( 4 + 8 * dyl / h ) % 8 );
				// Each segment joins the previous point to the current one at width 0.5.
				drawLine( context, px, pyl, dx, dyl, 0.5f, cl) ;
	
				int cr = makeColorPalInt( context, (int) palette, (int)( 8 * dyr / h ) % 8 );
				drawLine( context, px, pyr, dx, dyr, 0.5f, cr) ;
				
				// The current endpoint becomes the start of the next segment for both channels.
				px = dx;
				pyl = dyl;
				pyr = dyr;
	  		}
  		}
  		else {
			//waveform bars	
 		int bararc = (int) ( barw / 3 );
	  		
	  		// Waveform bars sample only the left channel, evenly spaced. With 32 elements and size
	  		// 4096, bar 1 reads index 128.
	  		for ( int i = 0 ; i < elements ; i++ ) {
	  			int px = xoff + (int)( i * pixelsPerElem);
	  			// Height is 40% of the viewport per unit of sample value. The rectangle is centred
	  			// on hmid by offsetting its top by half the height.
	  			int py = (int)( 0.4 * h * ldatadraw[ (int)( 1.f * i * size / elements) ] );
	  			
	  			// Palette entry 1 at the bottom edge (y = h) fades to entry 6 at the top (y = 0).
	  			int c1 = makeColorPalInt( context, (int) palette, 1 );
	  			int c2 = makeColorPalInt( context, (int) palette, 6 );
	  			gradientFillRoundRect ( context, px, hmid - py/2, barw , py , bararc,
	  				px, h, c1, px, 0, c2);				
	  		}
	  		
	  	}
	
  	} else if ( mode == MODE_SPECTRUM ) {

  		// hmid is recomputed for the spectrum branch; only the bars style below uses it.
  		int hmid = (int)( h / 2. );

		
		// lines
		if ( style == 0 ) {
			// Unlike the waveform line, this division is done in double. Example: size 4096 and w
			// 200 give 10.24 entries per pixel column, covering entries 0 to about 2048.
			double dincr = 0.5 * size / w;
	
			// Both lines start one pixel left of the offset at 90% of the height, the baseline for
			// quiet bins.
			int px = xoff-1;
			int pyl = (int)( 0.9 * h );
			int pyr = (int)( 0.9 * h );
	
	  		// Each pixel column takes one starting entry from each spectrum.
	  		for ( int i = 0 ; i < w ; i++ ) {
	  			int dx = (int)( xoff + i );
	  			
	  			// The column's starting value. It is replaced below by the strongest entry in its
	  			// span.
	  			double lv = lfft[ (int)( i * dincr) ] ;
	  			double rv = rfft[ (int)( i * dincr) ] ;
	  			
	  			// When a column spans two or more entries, the loop keeps the maximum over dincr +
	  			// 1 of them. For 10.24 that is k from 0 to 10, so peaks between sampled entries
	  			// still show and bins left at -200 are skipped.
	  			if ( dincr >= 2. ) {
	  				// Each scan reaches one entry past the column's own span.
	  				for ( int k = 0 ; k < dincr+1 ; k++ ) {
	  					double tlv = lfft[ (int)( i * dincr + k) ] ;
	  					double trv = rfft[ (int)( i * dincr + k) ] ;
	  					if ( tlv > lv ) lv = tlv;
	  					if ( trv > rv ) rv = trv;
	  				}
	  			}
	  			
				// Log magnitudes are near or below 0, so the negation puts louder values higher.
				// Example: h 50 and lv -60 give 18; lv -150 gives 0.9h.
				int dyl = (int)( - 0.9 * h * lv  / 150 );
				int dyr = (int)( - 0.9 * h * rv  / 150 );
				
				// Very quiet bins are held at 95% of the height. A bin still at -200 would
				// otherwise land at 1.2h.
				if ( dyl > 0.95 * h ) dyl = (int)( 0.95* h );
				if ( dyr > 0.95 * h ) dyr = (int)( 0.95* h );
				
				// The same colour index scheme as the waveform lines, based on each channel's own
				// height.
				int cl = makeColorPalInt( context, (int) palette, (int)( 4 + 8 * dyl / h ) % 8 );
				drawLine( context, px, pyl, dx, dyl, 0.5f, cl) ;
	
				// The right channel is drawn with the palette index unshifted, so its colours
				// differ from the left at the same height.
				int cr = makeColorPalInt( context, (int) palette, (int)( 8 * dyr / h ) % 8 );
				drawLine( context, px, pyr, dx, dyr, 0.5f, cr) ;
				
				// Carries the endpoint forward as in the waveform lines.
				px = dx;
				pyl = dyl;
				pyr = dyr;
	  		}
  		} 		
  		else {
	  		// Integer division: barw 4 gives an arc of 1.
	  		int bararc = (int) ( barw / 3 );
	  		
	  		// The bars mirror the spectrum around the centre. With 32 elements, i = 0 reads
	  		// lfft[15], i = 15 reads lfft[0], and i = 16 reads rfft[0], so low bins meet in the
	  		// middle.
	  		for ( int i = 0 ; i < elements ; i++ ) {
	  			// Bars are placed left to right, one per slot.
	  			int px = xoff + (int)( i * pixelsPerElem);
	  			// Height defaults to 0 before the channel choice below.
	  			int py = 0;
	  			
	  			// elements is a float here, so an odd count such as 33 gives 16.5, and the cast
	  			// inside the index truncates.
	  			if ( i < elements/2) {
	  				// Example: h 50 and bin -20 give 0.8 * 50 * -20 = -800, then (0.8 + 800) / 200
	  				// = 4.004, and the height is 25 - 4.004, truncated to 20. With amplitude from
	  				// Scale 50, every bin rises by 20 * ln 50, about 78.
	  				py = (int)( h / 2.f - (0.8- 0.8 * h * lfft[ (int)( elements/2 - i - 1 ) ])/200 );  			
	  			} else {	
	  				// The right half reads rfft from bin 0 outward, with the same height formula
	  				// as the left.
	  				py = (int)( h / 2.f - (0.8- 0.8 * h * rfft[ (int)( i - elements/2 ) ])/200 );  			
	  			}
	  			
	  			// The same bottom-to-top gradient as the waveform bars.
	  			int c1 = makeColorPalInt( context, (int) palette, 1 );
	  			int c2 = makeColorPalInt( context, (int) palette, 6 );
	  			gradientFillRoundRect ( context, px, hmid - py/2, barw , py , bararc,
	  				px, h, c1, px, 0, c2);
	  		}
  		}
  	} else if (mode == MODE_BOXES ) {

		// Boxes mode uses four fixed colours, one from each of palettes 0 to 3, so the Palette
		// control does not apply.
		int c1 = makeColorPalInt( context, 0, 6 );
		int c2 = makeColorPalInt( context, 1, 2 );
		int c3 = makeColorPalInt( context, 2, 4 );
		int c4 = makeColorPalInt( context, 3, 1 );

  		// If the pattern images are missing (for example, only Fire has run), everything is
  		// rebuilt below. If only the width changed, just boxImage is recreated at the new size,
  		// keeping the patterns and offsets.
  		if ( hasImage != 0 && ( boxImageA == null || boxImage.w != w ) ) {
  			// The old frame image is released before either branch replaces or abandons it.
  			makeFreeImage( boxImage );
  			// A new frame image is made at the new viewport size when the patterns already exist.
  			if ( boxImageA != null ) boxImage = makeImage(context, w, h);
  			else hasImage = 0;
  		}
  		// Runs on first use, or after the check above cleared hasImage.
  		if ( hasImage == 0 ) {
  			// The frame image is made at viewport size; the four patterns are made at twice the
  			// width and height.
  			boxImage = makeImage(context, w, h);
  			boxImageA = makeImage(context, 2 * w, 2 * h);
  			boxImageB = makeImage(context, 2 * w, 2 * h);
  			boxImageC = makeImage(context, 2 * w, 2 * h);
  			boxImageD = makeImage(context, 2 * w, 2 * h);
  			hasImage = 1;
  			
  			  	  	// data used in "boxes" shader
		  	bixa = (int)( w * (float) Math.random() );
		  	// Starting offsets are uniform in [0, w) and [0, h) for each pattern.
		  	biya = (int)( h * (float) Math.random() );
		  	bixb = (int)( w * (float) Math.random() );
		  	biyb = (int)( h * (float) Math.random() );
		  	bixc = (int)( w * (float) Math.random() );
		  	biyc = (int)( h * (float) Math.random() );
		  	bixd = (int)( w * (float) Math.random() );
		  	biyd = (int)( h * (float) Math.random() );
		  		
  			// fill images
	  		for ( int x = 0 ; x < 2 * w ; x++ ) {
		  		// Each pattern blends a pair of the four colours, by the factor 0.5 + 0.5 * sin *
		  		// cos. This stays in 0 to 1 and completes one period per w horizontally and per h
		  		// vertically.
		  		for ( int y = 0 ; y < 2* h ; y++ ) {
		  			// The row stride used here is w.
		  			int idx = y * w + x;
		  			// Successive patterns pair the colours cyclically: 1 with 2, 2 with 3, 3 with
		  			// 4, and 4 with 1.
		  			boxImageA.data[idx] = mix( c1 , c2, 0.5 + 0.5 * (float) Math.sin ( 6.28 * ( x - bixa ) / w ) * (float) Math.cos ( 6.28 * ( y - biya ) / h ) );
		  			boxImageB.data[idx] = mix( c2 , c3, 0.5 + 0.5 * (float) Math.sin ( 6.28 * ( x - bixb ) / w ) * (float) Math.cos ( 6.28 * ( y - biyb ) / h ));
		  			boxImageC.data[idx] = mix( c3 , c4, 0.5 + 0.5 * (float) Math.sin ( 6.28 * ( x - bixc ) / w ) * (float) Math.cos ( 6.28 * ( y - biyc ) / h ));
		  			boxImageD.data[idx] = mix( c4 , c1, 0.5 + 0.5 * (float) Math.sin ( 6.28 * ( x - bixd ) / w ) * (float) Math.cos ( 6.28 * ( y - biyd ) / h ));
		  		}
	  		}
  			
	  		// All four pattern images are committed to the context once filled.
	  		commitImage( context, boxImageA );
  			commitImage( context, boxImageB );
  			commitImage( context, boxImageC );
  			commitImage( context, boxImageD );
		}

  		
  		
  		// Pixels are blended in place, so last frame's colours carry into this one.
  		int [] pixels = boxImage.data;  		
  		
  		  		
  		// Every viewport pixel samples each pattern at its own offset.
  		for ( int x = 0 ; x < w ; x++ ) {
	  		for ( int y = 0 ; y < h ; y++ ) {
	  			int idx = y * w + x;
	  			// The double modulo wraps offsets that have drifted negative. Example: x + bixa =
	  			// -3 with w 200 gives -3 % 200 = -3, plus 200 is 197, and 197 % 200 = 197.
	  			int idxa = ( ( (y + biya) % h + h ) % h ) * w + ( ( x + bixa) % w + w ) % w;
	  			int idxb = ( ( (y + biyb) % h + h ) % h ) * w + ( ( x + bixb) % w + w ) % w;
	  			int idxc = ( ( (y + biyc) % h + h ) % h ) * w + ( ( x + bixc) % w + w ) % w;
	  			int idxd = ( ( (y + biyd) % h + h ) % h ) * w + ( ( x + bixd) % w + w ) % w;

	  			// compute pixel
				int newpx12 = mix(boxImageA.data[idxa], boxImageB.data[idxb], 0.5f);
				// Two half-and-half mixes followed by a third weigh all four pattern samples
				// equally.
				int newpx34 = mix(boxImageC.data[idxc], boxImageD.data[idxd], 0.5f);
				int newpx = mix(newpx12, newpx34, 0.5f);
				
				
				// dilute
				pixels[idx] = mix(pixels[idx], newpx, 0.6f);
	  		}
  		}
  		
  		// move / 2 is integer 2, so each step is (int) of a value in [-2, 3). Truncation toward
  		// zero gives -1, 0, 1 or 2, with 0 twice as likely as each of the others.
  		int move = 5;
  		// move
	  	bixa += (int)( move * (float) Math.random() - move / 2);
	  	// Offsets are not wrapped here; the modulo in the pixel loop handles any value.
	  	biya += (int)( move * (float) Math.random() - move / 2);
  		bixb += (int)( move * (float) Math.random() - move / 2);
  		biyb += (int)( move * (float) Math.random() - move / 2);
  		bixc += (int)( move * (float) Math.random() - move / 2);
  		biyc += (int)( move * (float) Math.random() - move / 2);
  		bixd += (int)( move * (float) Math.random() - move / 2);
  		biyd += (int)( move * (float) Math.random() - move / 2);
  		
  		
  		// The updated frame image is committed and then drawn at the origin.
  		commitImage( context, boxImage );
  		drawImage( context, 0, 0, boxImage);
  		// Keeps the frame counter within 0 to 999.
  		t = (t + 1) % 1000;
  	} else if (mode == MODE_FIRE ) {
  	
  		// The cast applies before the division, so Scale 50 gives 5. Anything below 10 gives 0 and
  		// is raised to 1 below.
  		int myscale = (int) scale / 10;
  		if ( myscale < 1 ) myscale = 1;
  	
  		// The fire grid is the viewport divided into myscale-sized cells. Example: 200 by 50 with
  		// myscale 5 gives 40 by 10.
  		int scw = w / myscale;
  		int sch = h / myscale;
  	
  		// Only the width is compared, so a change of Scale or viewport width reallocates the
  		// buffer on this frame.
  		if ( hasImage != 0 ) {
			// has scale changed?
			if ( scw != boxImage.w ) {
				// The old buffer is freed and hasImage cleared so a new one is made below.
				makeFreeImage( boxImage );
				hasImage = 0;
			}	
  		}
  	
  		// The blur radius is a tenth of the grid width: 40 gives rad 4 and an 8 by 8 filter. A
  		// grid narrower than 10 gives rad 0, an empty filter, and a blend step that only darkens.
  		int rad = scw / 10;
  		int rad2 = 2 * rad;
  		// Allocates the fire buffer on first use or after a size change.
  		if ( hasImage == 0 ) {
  			boxImage = makeImage(context, scw, sch);
  			hasImage = 1;
		}

  		// The filter is allocated fresh each frame.
  		float [] filter = makeFloat( rad2 * rad2);
  		int radLessOne = rad - 1;
  		// Floating-point division, so rad 0 gives infinity rather than an exception.
  		float filterScale = (float) ( 5. / rad );
  		// compute coefs
  		for ( int i = 0 ; i < rad2 ; i ++ ) {
	  		// Coefficients fall off with squared distance and are 1 at the centre. Example: rad 4
	  		// gives filterScale 1.25, so an axis edge (d² 16) gets 4 / 24 = 0.167 and a corner (d²
	  		// 32) gets 4 / 44 = 0.091.
	  		for ( int j = 0 ; j < rad2 ; j ++ ) {
	  			int	xp = i - rad;
	  			int yp = j - rad;
  				float dsq = xp * xp + yp * yp;
  				float v = 4.f / (4.f + filterScale * dsq);
  				// Stored with yp selecting the row, which matches how gfx_blend indexes the
  				// coefficients by dy then dx.
  				filter[ i + j * rad2 ] = v;
  			}	
  		}	

		
		// fill image
  		int [] pixels = boxImage.data;  		
		// Palette index 4, the one the Palette control names "Fire".
		int firepal = 4;

		// random last row
		int lastRowOffset = ( sch - 1 ) * scw;
		// The bottom row is reseeded every frame with random palette entries 0 to 7.
		for ( int x = 0 ; x < scw ; x ++ ) {
			int rnd = (int) ( 8 * (float) Math.random() );
			pixels[lastRowOffset + x] = makeColorPalInt( context, firepal, rnd );
		}
		// darken
		for ( int y = 0 ; y < sch ; y ++ ) {
			// Darkening grows toward the bottom. With sch 10, row 0 keeps its full colour and row
			// 9 keeps 55%, mixed toward opaque black.
			int yoff = y * scw ;
			for ( int x = 0 ; x < scw ; x ++ ) {
				pixels[ yoff + x ] = mix(0xff000000, pixels[ yoff + x ], (float)(0.5 + 0.5 * (sch-y) / sch ) );
			}
		}		
		// blend 
		int [] newPixels = gfx_blend( pixels, scw, sch, rad, filter);
		
		// draw to screen  		
		for ( int x = 0 ; x < scw ; x ++ ) {
			// Each grid cell is painted as a myscale by myscale square in its own blurred colour.
			for ( int y = 0 ; y < sch ; y ++ ) {
				fillRect(context, x * myscale, y * myscale, myscale, myscale, newPixels[ x + y * scw ] );  		
			}
		}		  		
		
		// The previous pixel array is freed, and the blurred result becomes the buffer for the
		// next frame. This feedback carries the fire from frame to frame.
		makeFree( pixels );
		boxImage.data = newPixels;
  		// Keeps the frame counter within 0 to 999, as in Boxes mode.
  		t = (t + 1) % 1000;
  	}
    	
    }

    /**
     * Delegates to end with a null context, which the body never reads.
     */
    public void end() {
        end(null);
    }

    /**
     * Releases the capture, draw, FFT and spectrum buffers, then the FFT tables. Images are freed
     * only when hasImage says they were made.
     */
    public void end(final DspContext ctx) {

    	makeFree( ldata );
    	makeFree( rdata );
    	makeFree( ldatadraw );
    	makeFree( rdatadraw );
    	makeFree( ldatafft );
    	makeFree( rdatafft );
    	makeFree( lfft );
    	makeFree( rfft );
    	fft_fftend( fftdata );
    	// bgdata is freed only under its flag.
    	if ( hasBgData != 0 )
	  	makeFree( bgdata );
  	if ( hasImage != 0 ) {
	  	makeFreeImage( boxImage );
	  	makeFreeImage( boxImageA );
	  	makeFreeImage( boxImageB );
	  	makeFreeImage( boxImageC );
	  	makeFreeImage( boxImageD );
	}  	
    }

    
    /**
     * Builds five script texts (data, init, exec, end, draw) mirroring the Java logic in the
     * script dialect, and registers them on the model. Names with $ are script variables and
     * #prefix:name entries are calls into script libraries.
     */
    protected void addScripts(final ComponentModel model){
    
        // One builder is reused; each section is turned into a Script and then the builder is
        // replaced.
        StringBuilder sb = new StringBuilder();
        
        // DATA
        sb.append("\n");
        sb.append("  \n");
        sb.append("  \t// constants\n");
        sb.append("  \tint $MODE_WAVEFORM;\n");
        sb.append("  \tint $MODE_SPECTRUM;\n");
        sb.append("  \tint $MODE_BOXES;\n");
        sb.append("  \tint $MODE_FIRE;\n");
        sb.append("  \n");
        sb.append("    // data buffers\n");
        sb.append("  \tfloat[] $ldata;\n");
        sb.append("\tfloat[] $rdata;\n");
        sb.append("  \tfloat[] $ldatafft;\n");
        sb.append("\tfloat[] $rdatafft;\n");
        sb.append("  \tfloat[] $ldatadraw;\n");
        sb.append("\tfloat[] $rdatadraw;\n");
        sb.append("\t\n");
        sb.append("\t// fft buffers\n");
        sb.append("\tfloat[] $lfft;\n");
        sb.append("\tfloat[] $rfft;\n");
        sb.append("\t\n");
        sb.append("\t// counters and limits\n");
        sb.append("\tint $ptr;\n");
        sb.append("\tint $size;\n");
        sb.append("\tint $fps;\n");
        sb.append("\t\n");
        sb.append("\t// fft data\n");
        sb.append("  \t#fft:fftprecomp $fftdata;\n");
        sb.append("  \t\n");
        sb.append("  \t\n");
        sb.append("  \t// previous control values for change detection\n");
        sb.append("  \tint $hasData;\n");
        sb.append("  \tint $hasBgData;\n");
        sb.append("  \t\n");
        sb.append("  \timage $boxImage;\n");
        sb.append("  \timage $boxImageA;\n");
        sb.append("  \timage $boxImageB;\n");
        sb.append("  \timage $boxImageC;\n");
        sb.append("  \timage $boxImageD;\n");
        sb.append("  \tint $hasImage;\n");
        sb.append("  \t\n");
        sb.append("  \t// data used in \"boxes\" shader\n");
        sb.append("  \tint $bixa;\n");
        sb.append("  \tint $biya;\n");
        sb.append("  \tint $bixb;\n");
        sb.append("  \tint $biyb;\n");
        sb.append("  \tint $bixc;\n");
        sb.append("  \tint $biyc;\n");
        sb.append("  \tint $bixd;\n");
        sb.append("  \tint $biyd;\n");
        sb.append("  \tfloat [] $bgdata;\n");
        sb.append("\tfloat $bgdatamx;\n");
        sb.append("  \tlong $t;\n");
        sb.append("  \t\n");
        sb.append("  \n");       
        // The data section declares the script-side state that the later sections assign.
        model.setData(new Script("data", sb.toString()));
        sb = new StringBuilder();

        sb.append("\n");
        sb.append("\n");
        sb.append("  \t// constants\n");
        sb.append("  \t$MODE_WAVEFORM = 0;\n");
        sb.append("  \t$MODE_SPECTRUM = 1;\n");
        sb.append("  \t$MODE_BOXES = 2;\n");
        sb.append("  \t$MODE_FIRE = 3;\n");
        sb.append("\n");
        sb.append("\t// counters and limits\n");
        sb.append("  \t$fps = 10;\n");
        sb.append("  \t$ptr = 0;\n");
        // The script computes its block length from $sampleRate and $fps, as init does.
        sb.append("  \tint $smps = (int)( $sampleRate / $fps);\n");
        sb.append("\n");
        sb.append("  \t// amp, n, forward(1=forward), window(3=blackman)\n");
        sb.append("  \t$fftdata = #fft:fftinit( 1.0F , $smps, 1, 3);\n");
        sb.append("\n");
        sb.append("  \t$size = $fftdata.n;\n");
        sb.append("  \t\n");
        sb.append("  \t// buffers\n");
        sb.append("  \t$ldata = #makeFloat( $size );\n");
        sb.append("\t$rdata = #makeFloat( $size );\n");
        sb.append("  \t$ldatadraw = #makeFloat( $size );\n");
        sb.append("\t$rdatadraw = #makeFloat( $size );\n");
        sb.append("  \t$ldatafft = #makeFloat( $size );\n");
        sb.append("\t$rdatafft = #makeFloat( $size );\n");
        sb.append("  \t$lfft = #makeFloat( $size );\n");
        sb.append("\t$rfft = #makeFloat( $size );\n");
        sb.append("  \t\n");
        sb.append("  \t\n");
        sb.append("  \t// flags\n");
        sb.append("  \t$hasData = 0;\n");
        sb.append("  \t$hasBgData = 0;\n");
        sb.append("  \t$hasImage = 0;\n");
        sb.append("  \t$t=0;\n");
        sb.append("  \t\n");
        sb.append("  \t\n");
        sb.append("  \n");        
        // The init script repeats the Java init, minus the control write-back.
        model.setInit(new Script("init", sb.toString())); 
        sb = new StringBuilder();

        sb.append("\n");
        sb.append("\t\n");
        sb.append("\t$ldata[ $ptr ] = $inl;\n");
        sb.append("\t$rdata[ $ptr ] = $inr;\n");
        sb.append("\t$ptr++;\n");
        sb.append("\tif ( $ptr == $size ) {\n");
        sb.append("\t\tfor ( int $i = 0 ; $i < $size ; $i ++ ) {\n");
        sb.append("\t\t\t$ldatadraw [$i] = $ldata[$i]; \n");
        sb.append("\t\t\t$ldatafft [$i] = $ldata[$i]; \n");
        sb.append("\t\t\t$rdatadraw [$i] = $rdata[$i]; \n");
        sb.append("\t\t\t$rdatafft [$i] = $rdata[$i]; \n");
        sb.append("\t\t}\n");
        sb.append("\t\tif ( $style == 1 ) {\n");
        sb.append("\t\t\t$fftdata.amp = $scale;\n");
        sb.append("\t\t\t#fft:mags( $fftdata, $lfft, $ldatafft, (int) $elements/2 , (int) $sampleRate );\n");
        sb.append("\t\t\t#fft:mags( $fftdata, $rfft, $rdatafft, (int) $elements/2 , (int) $sampleRate );\t\t\n");
        sb.append("\t\t} else {\n");
        sb.append("\t\t\t#fft:mags( $fftdata, $lfft, $ldatafft, (int) $size , (int) $sampleRate );\n");
        sb.append("\t\t\t#fft:mags( $fftdata, $rfft, $rdatafft, (int) $size , (int) $sampleRate );\t\t\n");
        sb.append("\t\t}\n");
        sb.append("\t\t$ptr = 0;\n");
        sb.append("\t\t$hasData = 1;\n");
        sb.append("\t}\n");
        sb.append("\t\n");
        sb.append("\t \n");
        sb.append("  \n");
        

        // The exec script holds the capture and spectrum refresh only; controls are not written
        // back here.
        model.setExec(new Script("exec", sb.toString()));
        sb = new StringBuilder();
        
        // END
        sb.append("\n");
        sb.append("  \t#makeFree( $ldata );\n");
        sb.append("  \t#makeFree( $rdata );\n");
        sb.append("  \t#makeFree( $ldatadraw );\n");
        sb.append("  \t#makeFree( $rdatadraw );\n");
        sb.append("  \t#makeFree( $ldatafft );\n");
        sb.append("  \t#makeFree( $rdatafft );\n");
        sb.append("  \t#makeFree( $lfft );\n");
        sb.append("  \t#makeFree( $rfft );\n");
        sb.append("  \t#fft:fftend( $fftdata );\n");
        sb.append("  \tif ( $hasBgData != 0 )\n");
        sb.append("\t  \t#makeFree( $bgdata );\n");
        sb.append("  \tif ( $hasImage != 0 ) {\n");
        sb.append("\t  \t#makeFreeImage( $boxImage );\n");
        sb.append("\t  \t#makeFreeImage( $boxImageA );\n");
        sb.append("\t  \t#makeFreeImage( $boxImageB );\n");
        sb.append("\t  \t#makeFreeImage( $boxImageC );\n");
        sb.append("\t  \t#makeFreeImage( $boxImageD );\n");
        sb.append("\t}  \t\n");
        sb.append("  \n");
        
        // The end script frees the same resources in the same order as end(ctx).
        model.setEnd(new Script("end", sb.toString()));
        sb = new StringBuilder();

        // DRAW
        
        sb.append("\n");
        sb.append("    \n");
        sb.append("    \n");
        sb.append("    if ( $hasData == 0 ) return;\n");
        sb.append("    \n");
        sb.append("    int $bgtransp = ( (int) ( 0xff * ( 1 - $shadow ) ) ) << 24 ;\n");
        sb.append("    \n");
        sb.append("    int $bgfill = ( $bgtransp & 0xff000000 ) | 0x00202020;\n");
        sb.append("    \n");
        sb.append("    // background\n");
        sb.append("    if ( $round > 0 ) {\n");
        sb.append("    \t// rounded rect\n");
        sb.append("    \tint $arc = (int) ( $round * #base:min( $w, $h) );\n");
        sb.append("    \t#draw:fillRoundRect( $context, 0, 0, $w ,$h , $arc, $bgfill);\n");
        sb.append("    } else {\n");
        sb.append("    \t// plain rect\n");
        sb.append("    \t#draw:fillRect( $context, 0, 0, $w ,$h , $bgfill);\n");
        sb.append("    }\n");
        sb.append("    \n");
        sb.append("    float $pixelsPerElem = $w / $elements;\n");
        sb.append("    int $barw = (int) ( $pixelsPerElem * 0.7 );\n");
        sb.append("    int $xoff = (int) ( $pixelsPerElem * 0.15 );\n");
        sb.append("    \n");
        sb.append("  \tif ( $mode == $MODE_WAVEFORM ) {\n");
        sb.append("\n");
        sb.append(" \t\tint $hmid = (int)( $h / 2. );\n");
        sb.append("\n");
        sb.append("\n");
        sb.append("\t\t// lines\n");
        sb.append("\t\tif ( $style == 0 ) {\n");
        sb.append("\t\t\tdouble $dincr = $size / $w;\n");
        sb.append("\t\n");
        sb.append("\t\t\tint $px = $xoff;\n");
        sb.append("\t\t\tint $pyl = (int)( $h / 2.f );\n");
        sb.append("\t\t\tint $pyr = (int)( $h / 2.f );\n");
        sb.append("\t\n");
        sb.append("\t  \t\tfor ( int $i = 0 ; $i < $w ; $i++ ) {\n");
        sb.append("\t  \t\t\tint $dx = (int)( $xoff + $i );\n");
        sb.append("\t\t\t\tint $dyl = (int)( $h / 2.f - $h / 3.f * $ldatadraw[ (int)( $i * $dincr) ] );\n");
        sb.append("\t\t\t\tint $dyr = (int)( $h / 2.f - $h / 3.f * $rdatadraw[ (int)( $i * $dincr) ] );\n");
        sb.append("\t\t\t\t\n");
        sb.append("\t\t\t\tif ( $dyl < 0 ) $dyl = 0;\n");
        sb.append("\t\t\t\tif ( $dyr < 0 ) $dyr = 0;\n");
        sb.append("\t\t\t\tif ( $dyl > $h ) $dyl = $h;\n");
        sb.append("\t\t\t\tif ( $dyr > $h ) $dyr = $h;\n");
        sb.append("\t\t\t\t\n");
        sb.append("\t\t\t\tint $cl = #draw:makeColorPalInt( $context, (int) $palette, (int)( 4 + 8 * $dyl / $h ) % 8 );\n");
        sb.append("\t\t\t\t#draw:drawLine( $context, $px, $pyl, $dx, $dyl, 0.5f, $cl) ;\n");
        sb.append("\t\n");
        sb.append("\t\t\t\tint $cr = #draw:makeColorPalInt( $context, (int) $palette, (int)( 8 * $dyr / $h ) % 8 );\n");
        sb.append("\t\t\t\t#draw:drawLine( $context, $px, $pyr, $dx, $dyr, 0.5f, $cr) ;\n");
        sb.append("\t\t\t\t\n");
        sb.append("\t\t\t\t$px = $dx;\n");
        sb.append("\t\t\t\t$pyl = $dyl;\n");
        sb.append("\t\t\t\t$pyr = $dyr;\n");
        sb.append("\t  \t\t}\n");
        sb.append("  \t\t}\n");
        sb.append("  \t\telse {\n");
        sb.append("\t\t\t//waveform bars\t\n");
        sb.append("\t \t\tint $bararc = (int) ( $barw / 3 );\n");
        sb.append("\t  \t\t\n");
        sb.append("\t  \t\tfor ( int $i = 0 ; $i < $elements ; $i++ ) {\n");
        sb.append("\t  \t\t\tint $px = $xoff + (int)( $i * $pixelsPerElem);\n");
        sb.append("\t  \t\t\tint $py = (int)( 0.4 * $h * $ldatadraw[ (int)( 1.f * $i * $size / $elements) ] );\n");
        sb.append("\t  \t\t\t\n");
        sb.append("\t  \t\t\tint $c1 = #draw:makeColorPalInt( $context, (int) $palette, 1 );\n");
        sb.append("\t  \t\t\tint $c2 = #draw:makeColorPalInt( $context, (int) $palette, 6 );\n");
        sb.append("\t  \t\t\t#draw:gradientFillRoundRect ( $context, $px, $hmid - $py/2, $barw , $py , $bararc,\n");
        sb.append("\t  \t\t\t\t$px, $h, $c1, $px, 0, $c2);\t\t\t\t\n");
        sb.append("\t  \t\t}\n");
        sb.append("\t\t}\n");
        sb.append("  \t\t\n");
        sb.append("  \t} else if ( $mode == $MODE_SPECTRUM ) {\n");
        sb.append("\n");
        sb.append("  \t\tint $hmid = (int)( $h / 2. );\n");
        sb.append("\n");
        sb.append(" \t\t// lines\n");
        sb.append("\t\tif ( $style == 0 ) {\n");
        sb.append("\t\t\tdouble $dincr = 0.5 * $size / $w;\n");
        sb.append("\t\n");
        sb.append("\t\t\tint $px = $xoff-1;\n");
        sb.append("\t\t\tint $pyl = (int)( 0.9 * $h );\n");
        sb.append("\t\t\tint $pyr = (int)( 0.9 * $h );\n");
        sb.append("\t\n");
        sb.append("\t  \t\tfor ( int $i = 0 ; $i < $w ; $i++ ) {\n");
        sb.append("\t  \t\t\tint $dx = (int)( $xoff + $i );\n");
        sb.append("\t  \t\t\t\n");
        sb.append("\t  \t\t\tdouble $lv = $lfft[ (int)( $i * $dincr) ] ;\n");
        sb.append("\t  \t\t\tdouble $rv = $rfft[ (int)( $i * $dincr) ] ;\n");
        sb.append("\t  \t\t\t\n");
        sb.append("\t  \t\t\tif ( $dincr >= 2. ) {\n");
        sb.append("\t  \t\t\t\tfor ( int $k = 0 ; $k < $dincr+1 ; $k++ ) {\n");
        sb.append("\t  \t\t\t\t\tdouble $tlv = $lfft[ (int)( $i * $dincr + $k) ] ;\n");
        sb.append("\t  \t\t\t\t\tdouble $trv = $rfft[ (int)( $i * $dincr + $k) ] ;\n");
        sb.append("\t  \t\t\t\t\tif ( $tlv > $lv ) $lv = $tlv;\n");
        sb.append("\t  \t\t\t\t\tif ( $trv > $rv ) $rv = $trv;\n");
        sb.append("\t  \t\t\t\t}\n");
        sb.append("\t  \t\t\t}\n");
        sb.append("\t  \t\t\t\n");
        sb.append("\t\t\t\tint $dyl = (int)( - 0.9 * $h * $lv  / 150 );\n");
        sb.append("\t\t\t\tint $dyr = (int)( - 0.9 * $h * $rv  / 150 );\n");
        sb.append("\t\t\t\t\n");
        sb.append("\t\t\t\tif ( $dyl > 0.95 * $h ) $dyl = (int)( 0.95* $h );\n");
        sb.append("\t\t\t\tif ( $dyr > 0.95 * $h ) $dyr = (int)( 0.95* $h );\n");
        sb.append("\t\t\t\t\n");
        sb.append("\t\t\t\tint $cl = #draw:makeColorPalInt( $context, (int) $palette, (int)( 4 + 8 * $dyl / $h ) % 8 );\n");
        sb.append("\t\t\t\t#draw:drawLine( $context, $px, $pyl, $dx, $dyl, 0.5f, $cl) ;\n");
        sb.append("\t\n");
        sb.append("\t\t\t\tint $cr = #draw:makeColorPalInt( $context, (int) $palette, (int)( 8 * $dyr / $h ) % 8 );\n");
        sb.append("\t\t\t\t#draw:drawLine( $context, $px, $pyr, $dx, $dyr, 0.5f, $cr) ;\n");
        sb.append("\t\t\t\t\n");
        sb.append("\t\t\t\t$px = $dx;\n");
        sb.append("\t\t\t\t$pyl = $dyl;\n");
        sb.append("\t\t\t\t$pyr = $dyr;\n");
        sb.append("\t  \t\t}\n");
        sb.append("  \t\t} \t\t\n");
        sb.append("  \t\telse {\n");
        sb.append("\t  \t\tint $bararc = (int) ( $barw / 3 );\n");
        sb.append("\t  \t\t\n");
        sb.append("\t  \t\tfor ( int $i = 0 ; $i < $elements ; $i++ ) {\n");
        sb.append("\t  \t\t\tint $px = $xoff + (int)( $i * $pixelsPerElem);\n");
        sb.append("\t  \t\t\tint $py = 0;\n");
        sb.append("\t  \t\t\t\n");
        sb.append("\t  \t\t\tif ( $i < $elements/2) {\n");
        sb.append("\t  \t\t\t\t$py = (int)( $h / 2.f - (0.8- 0.8 * $h * $lfft[ (int)( $elements/2 - $i - 1 ) ])/200 );  \t\t\t\n");
        sb.append("\t  \t\t\t} else {\t\n");
        sb.append("\t  \t\t\t\t$py = (int)( $h / 2.f - (0.8- 0.8 * $h * $rfft[ (int)( $i - $elements/2 ) ])/200 );  \t\t\t\n");
        sb.append("\t  \t\t\t}\n");
        sb.append("\t  \t\t\t\n");
        sb.append("\t  \t\t\tint $c1 = #draw:makeColorPalInt( $context, (int) $palette, 1 );\n");
        sb.append("\t  \t\t\tint $c2 = #draw:makeColorPalInt( $context, (int) $palette, 6 );\n");
        sb.append("\t  \t\t\t#draw:gradientFillRoundRect ( $context, $px, $hmid - $py/2, $barw , $py , $bararc,\n");
        sb.append("\t  \t\t\t\t$px, $h, $c1, $px, 0, $c2);\n");
        sb.append("\t  \t\t\t\t\n");
        sb.append("\t  \t\t\t//#draw:fillRoundRect( $context, $px, $hmid - $py/2, $barw , $py , $bararc, 0xa09932cc);\n");
        sb.append("\t  \t\t}\n");
        sb.append("  \t\t}\n");
        sb.append("  \t} else if ($mode == $MODE_BOXES ) {\n");
        sb.append("\n");
        sb.append("\t\tint $c1 = #draw:makeColorPalInt( $context, 0, 6 );\n");
        sb.append("\t\tint $c2 = #draw:makeColorPalInt( $context, 1, 2 );\n");
        sb.append("\t\tint $c3 = #draw:makeColorPalInt( $context, 2, 4 );\n");
        sb.append("\t\tint $c4 = #draw:makeColorPalInt( $context, 3, 1 );\n");
        sb.append("\n");
        sb.append("  \t\tif ( $hasImage == 0 ) {\n");
        sb.append("  \t\t\t$boxImage = #makeImage($context, $w, $h);\n");
        sb.append("  \t\t\t$boxImageA = #makeImage($context, 2 * $w, 2 * $h);\n");
        sb.append("  \t\t\t$boxImageB = #makeImage($context, 2 * $w, 2 * $h);\n");
        sb.append("  \t\t\t$boxImageC = #makeImage($context, 2 * $w, 2 * $h);\n");
        sb.append("  \t\t\t$boxImageD = #makeImage($context, 2 * $w, 2 * $h);\n");
        sb.append("  \t\t\t$hasImage = 1;\n");
        sb.append("  \t\t\t\n");
        sb.append("  \t\t\t  \t  \t// data used in \"boxes\" shader\n");
        sb.append("\t\t  \t$bixa = (int)( $w * #math:random() );\n");
        sb.append("\t\t  \t$biya = (int)( $h * #math:random() );\n");
        sb.append("\t\t  \t$bixb = (int)( $w * #math:random() );\n");
        sb.append("\t\t  \t$biyb = (int)( $h * #math:random() );\n");
        sb.append("\t\t  \t$bixc = (int)( $w * #math:random() );\n");
        sb.append("\t\t  \t$biyc = (int)( $h * #math:random() );\n");
        sb.append("\t\t  \t$bixd = (int)( $w * #math:random() );\n");
        sb.append("\t\t  \t$biyd = (int)( $h * #math:random() );\n");
        sb.append("\t\t  \t\t\t\n");
        sb.append("  \t\t\t// fill images\n");
        sb.append("\t  \t\tfor ( int $x = 0 ; $x < 2 * $w ; $x++ ) {\n");
        sb.append("\t\t  \t\tfor ( int $y = 0 ; $y < 2* $h ; $y++ ) {\n");
        sb.append("\t\t  \t\t\tint $idx = $y * $w + $x;\n");
        sb.append("\t\t  \t\t\t$boxImageA.data[$idx] = #gfx:mix( $c1 , $c2, 0.5 + 0.5 * #math:sin ( 6.28 * ( $x - $bixa ) / $w ) * #math:cos ( 6.28 * ( $y - $biya ) / $h ) );\n");
        sb.append("\t\t  \t\t\t$boxImageB.data[$idx] = #gfx:mix( $c2 , $c3, 0.5 + 0.5 * #math:sin ( 6.28 * ( $x - $bixb ) / $w ) * #math:cos ( 6.28 * ( $y - $biyb ) / $h ));\n");
        sb.append("\t\t  \t\t\t$boxImageC.data[$idx] = #gfx:mix( $c3 , $c4, 0.5 + 0.5 * #math:sin ( 6.28 * ( $x - $bixc ) / $w ) * #math:cos ( 6.28 * ( $y - $biyc ) / $h ));\n");
        sb.append("\t\t  \t\t\t$boxImageD.data[$idx] = #gfx:mix( $c4 , $c1, 0.5 + 0.5 * #math:sin ( 6.28 * ( $x - $bixd ) / $w ) * #math:cos ( 6.28 * ( $y - $biyd ) / $h ));\n");
        sb.append("\t\t  \t\t}\n");
        sb.append("\t\t  \t}\n");
        sb.append("  \t\t\t\n");
        sb.append("\t  \t\t#draw:commitImage( $context, $boxImageA );\n");
        sb.append("  \t\t\t#draw:commitImage( $context, $boxImageB );\n");
        sb.append("  \t\t\t#draw:commitImage( $context, $boxImageC );\n");
        sb.append("  \t\t\t#draw:commitImage( $context, $boxImageD );\n");
        sb.append("\t\t}\n");
        sb.append("\n");
        sb.append("\n");
        sb.append("  \t\n");
        sb.append("  \t\tint [] $pixels = $boxImage.data;  \t\t\n");
        sb.append("  \t\t\n");
        sb.append("  \t\t  \t\t\n");
        sb.append("  \t\tfor ( int $x = 0 ; $x < $w ; $x++ ) {\n");
        sb.append("\t  \t\tfor ( int $y = 0 ; $y < $h ; $y++ ) {\n");
        sb.append("\t  \t\t\tint $idx = $y * $w + $x;\n");
        sb.append("\t  \t\t\tint $idxa = ( ( ($y + $biya) % $h + $h ) % $h ) * $w + ( ( $x + $bixa) % $w + $w ) % $w;\n");
        sb.append("\t  \t\t\tint $idxb = ( ( ($y + $biyb) % $h + $h ) % $h ) * $w + ( ( $x + $bixb) % $w + $w ) % $w;\n");
        sb.append("\t  \t\t\tint $idxc = ( ( ($y + $biyc) % $h + $h ) % $h ) * $w + ( ( $x + $bixc) % $w + $w ) % $w;\n");
        sb.append("\t  \t\t\tint $idxd = ( ( ($y + $biyd) % $h + $h ) % $h ) * $w + ( ( $x + $bixd) % $w + $w ) % $w;\n");
        sb.append("\n");
        sb.append("\t  \t\t\t// compute pixel\n");
        sb.append("\t\t\t\tint $newpx12 = #gfx:mix($boxImageA.data[$idxa], $boxImageB.data[$idxb], 0.5f);\n");
        sb.append("\t\t\t\tint $newpx34 = #gfx:mix($boxImageC.data[$idxc], $boxImageD.data[$idxd], 0.5f);\n");
        sb.append("\t\t\t\tint $newpx = #gfx:mix($newpx12, $newpx34, 0.5f);\n");
        sb.append("\t\t\t\t\n");
        sb.append("\t\t\t\t\n");
        sb.append("\t\t\t\t// dilute\n");
        sb.append("\t\t\t\t$pixels[$idx] = #gfx:mix($pixels[$idx], $newpx, 0.6f);\n");
        sb.append("\t  \t\t}\n");
        sb.append("  \t\t}\n");
        sb.append("  \t\t\n");
        sb.append("  \t\tint $move = 5;\n");
        sb.append("  \t\t// move\n");
        sb.append("\t  \t$bixa += (int)( $move * #math:random() - $move / 2);\n");
        sb.append("\t  \t$biya += (int)( $move * #math:random() - $move / 2);\n");
        sb.append("  \t\t$bixb += (int)( $move * #math:random() - $move / 2);\n");
        sb.append("  \t\t$biyb += (int)( $move * #math:random() - $move / 2);\n");
        sb.append("  \t\t$bixc += (int)( $move * #math:random() - $move / 2);\n");
        sb.append("  \t\t$biyc += (int)( $move * #math:random() - $move / 2);\n");
        sb.append("  \t\t$bixd += (int)( $move * #math:random() - $move / 2);\n");
        sb.append("  \t\t$biyd += (int)( $move * #math:random() - $move / 2);\n");
        sb.append("  \t\t\n");
        sb.append("  \t\t\n");
        sb.append("  \t\t#draw:commitImage( $context, $boxImage );\n");
        sb.append("  \t\t#draw:drawImage( $context, 0, 0, $boxImage);\n");
        sb.append("  \t\t$t = ($t + 1) % 1000;\n");
        sb.append("  \t} else if ($mode == $MODE_FIRE ) {\n");
        sb.append("  \t\n");
        sb.append("  \t\tint $myscale = (int) $scale / 10;\n");
        sb.append("  \t\tif ( $myscale < 1 ) $myscale = 1;\n");
        sb.append("  \t\n");
        sb.append("  \t\tint $scw = $w / $myscale;\n");
        sb.append("  \t\tint $sch = $h / $myscale;\n");
        sb.append("  \t\n");
        sb.append("  \t\tif ( $hasImage != 0 ) {\n");
        sb.append("\t\t\t// has scale changed?\n");
        sb.append("\t\t\tif ( $scw != $boxImage.w ) {\n");
        sb.append("\t\t\t\t#makeFreeImage( $boxImage );\n");
        sb.append("\t\t\t\t$hasImage = 0;\n");
        sb.append("\t\t\t}\t\n");
        sb.append("  \t\t}\n");
        sb.append("  \t\n");
        sb.append("  \t\tint $rad = $scw / 10;\n");
        sb.append("  \t\tint $rad2 = 2 * $rad;\n");
        sb.append("  \t\tif ( $hasImage == 0 ) {\n");
        sb.append("  \t\t\t$boxImage = #makeImage($context, $scw, $sch);\n");
        sb.append("  \t\t\t$hasImage = 1;\n");
        sb.append("\t\t}\n");
        sb.append("\n");
        sb.append("  \t\tfloat [] $filter = #makeFloat( $rad2 * $rad2);\n");
        sb.append("  \t\tint $radLessOne = $rad - 1;\n");
        sb.append("  \t\tfloat $filterScale = (float) ( 5. / $rad );\n");
        sb.append("  \t\t// compute coefs\n");
        sb.append("  \t\tfor ( int $i = 0 ; $i < $rad2 ; $i ++ ) {\n");
        sb.append("\t  \t\tfor ( int $j = 0 ; $j < $rad2 ; $j ++ ) {\n");
        sb.append("\t  \t\t\tint $xp = $i - $rad;\n");
        sb.append("\t  \t\t\tint $yp = $j - $rad;\n");
        sb.append("  \t\t\t\tfloat $dsq = $xp * $xp + $yp * $yp;\n");
        sb.append("  \t\t\t\tfloat $v = 4.f / (4.f + $filterScale * $dsq);\n");
        sb.append("  \t\t\t\t$filter[ $i + $j * $rad2 ] = $v;\n");
        sb.append("  \t\t\t}\t\n");
        sb.append("  \t\t}\t\n");
        sb.append("\n");
        sb.append("\t\t\n");
        sb.append("\t\t// fill image\n");
        sb.append("  \t\tint [] $pixels = $boxImage.data;  \t\t\n");
        sb.append("\t\tint $firepal = 4;\n");
        sb.append("\n");
        sb.append("\t\t// random last row\n");
        sb.append("\t\tint $lastRowOffset = ( $sch - 1 ) * $scw;\n");
        sb.append("\t\tfor ( int $x = 0 ; $x < $scw ; $x ++ ) {\n");
        sb.append("\t\t\tint $rnd = (int) ( 8 * #math:random() );\n");
        sb.append("\t\t\t$pixels[$lastRowOffset + $x] = #draw:makeColorPalInt( $context, $firepal, $rnd );\n");
        sb.append("\t\t}\n");
        sb.append("\t\t// darken\n");
        sb.append("\t\tfor ( int $y = 0 ; $y < $sch ; $y ++ ) {\n");
        sb.append("\t\t\tint $yoff = $y * $scw ;\n");
        sb.append("\t\t\tfor ( int $x = 0 ; $x < $scw ; $x ++ ) {\n");
        sb.append("\t\t\t\t$pixels[ $yoff + $x ] = #gfx:mix(0xff000000, $pixels[ $yoff + $x ], (float)(0.5 + 0.5 * ($sch-$y) / $sch ) );\n");
        sb.append("\t\t\t}\n");
        sb.append("\t\t}\t\t\n");
        sb.append("\t\t// blend \n");
        sb.append("\t\tint [] $newPixels = #gfx:blend( $pixels, $scw, $sch, $rad, $filter);\n");
        sb.append("\t\t\n");
        sb.append("\t\t// draw to screen  \t\t\n");
        sb.append("\t\tfor ( int $x = 0 ; $x < $scw ; $x ++ ) {\n");
        sb.append("\t\t\tfor ( int $y = 0 ; $y < $sch ; $y ++ ) {\n");
        sb.append("\t\t\t\t#draw:fillRect($context, $x * $myscale, $y * $myscale, $myscale, $myscale, $newPixels[ $x + $y * $scw ] );  \t\t\n");
        sb.append("\t\t\t}\n");
        sb.append("\t\t}\t\t  \t\t\n");
        sb.append("\t\t\n");
        sb.append("\t\t#makeFree( $pixels );\n");
        sb.append("\t\t$boxImage.data = $newPixels;\n");
        sb.append("//\t\t#draw:commitImage( $context, $boxImage );\n");
        sb.append("  \t\t$t = ($t + 1) % 1000;\n");
        sb.append("  \t}\n");
        sb.append("  \t \n");
        sb.append("  \t// $hasData = 0;\n");
        sb.append("   \n");
        sb.append("  \n");

        // The draw script follows the Java draw branch for branch.
        model.setDraw(new Script("draw", sb.toString()));

        // functions and structs used by the scripts
         
        model.setFunctions(getDefinedFunctions());
        model.setStructs(getDefinedStructs());
    }

	/**
	 * Builds a Hamming window of the given length: win[i] = 0.54 - 0.46 cos(2πi/size), so entry 0
	 * is 0.08.
	 */
	private final float[] window_hammingwindow(int size) {
		float [] win = makeFloat( size );
		for ( int i = 0 ; i < size ; i ++ ) {
			win[i] = (float) window_hamming( i , size);
		}
		return win;
	}

	/**
	 * Interpolates two ARGB colours channel by channel, with t clamped to 0..1. t = 0 returns a
	 * and t = 1 returns b exactly. Example: black 0xff000000 toward 0xff804020 at 0.5 gives
	 * 0xff402010.
	 */
	private final int mix( int a, int b, double t ) {
		// Clamping keeps each channel within the span between its two inputs.
		if ( t < 0. ) t = 0.;
		if ( t > 1. ) t = 1.;
		
		// The shift is arithmetic, so the 0xff mask is needed to strip sign bits from the alpha
		// byte.
		int aa = 0xff & ( a >> 24 );
		int ra = 0xff & ( a >> 16) ;
		int ga = 0xff & ( a >> 8) ;
		int ba = 0xff & ( a >> 0) ;
		
		int ab = 0xff & ( b >> 24 );
		int rb = 0xff & ( b >> 16) ;
		int gb = 0xff & ( b >> 8) ;
		int bb = 0xff & ( b >> 0) ;
		
		// Each step truncates toward zero, so partial moves round toward the first colour.
		int ar = 0xff & ( aa + (int)( t * ( ab - aa ) ) );
		int rr = 0xff & ( ra + (int)( t * ( rb - ra ) ) ); 
		int gr = 0xff & ( ga + (int)( t * ( gb - ga ) ) ); 
		int br = 0xff & ( ba + (int)( t * ( bb - ba ) ) );
		
		// The masks keep each channel in its own byte when the four are recombined.
		return ( ( 0xff000000 & ( ar << 24  ) ) | ( 0x00ff0000 & ( rr << 16  ) ) | ( 0x0000ff00 &  ( gr << 8 ) ) | ( 0x000000ff & br ) );
	}

	/**
	 * Hann weight 0.5 - 0.5 cos(2π pos/size): 0 at pos 0 and 1 at pos size/2.
	 */
	private final double window_hanning(double pos, double size) {
		return 0.5 - 0.5 * (float) Math.cos( 6.28318530718 * pos / size);
	}

	/**
	 * Rounds n down to a power of two, precomputes per-stage twiddle terms, and builds the chosen
	 * window at the rounded length.
	 */
	private final fftprecomp  fft_fftinit( float amp, int n, int forward, int windowFunc ) {
	   	fftprecomp ret = new fftprecomp();
	
		ret.amp = amp;
		ret.forward = forward;
	
		// Example: 4410 gives logn 12, so n is 4096. Any samples past n in a block are not part of
		// the transform length.
		ret.logn = fft_log2rounded( n );
		ret.n = 1 << ret.logn;
	
		ret.w1 = makeFloat( ret.logn );
		ret.w2 = makeFloat( ret.logn );
		ret.w3 = makeFloat( ret.logn );
	
		int N = 1;
		// Stage k covers N = 2^(k+1) points with angle -2π/N.
		for ( int k = 0 ; k < ret.logn ; k ++ ) {
			N <<= 1;
			double angle = -6.2831854820251465 / N;
			// w2 = -2 sin²(angle/2) equals cos(angle) - 1. Together with w3 = sin(angle), it
			// drives the twiddle recurrence in fft_butterflies.
			ret.w1[k] = (float) Math.sin( 0.5 * angle );
			ret.w2[k] = -2.f * ret.w1[k] * ret.w1[k];
			ret.w3[k] = (float) Math.sin( angle );
		}
	
		// Window codes: 0 is rectangular, 1 Hann, 2 Hamming and 3 Blackman-Nuttall. Any other code
		// leaves window null.
		if ( windowFunc == 0 ) {
			ret.window = makeFloat( ret.n );
			for ( int i = 0 ; i < ret.n ; i++ ) {
				ret.window[i] = 1;
			}
		}
		else if ( windowFunc == 1 ) {
			ret.window = window_hanningwindow( ret.n );
		}
		else if ( windowFunc == 2 ) {
			ret.window = window_hammingwindow( ret.n );
		}
		else if ( windowFunc ==3 ) {
			ret.window = window_blackmanwindow( ret.n );
		}
	
		return ret;	
	}

	/**
	 * Returns floor(log2 n). Example: 4410 gives m 8192 at count 13, which is not equal to n, so
	 * it returns 12; 4096 returns 12 exactly. n = 1 gives 0, and n ≤ 0 gives -1.
	 */
	private final int fft_log2rounded(int n) {
	    int m = 1, log2n = 0;
	
	    while (m < n) {
	    	m = m * 2;
	    	log2n++;
	    }
	
	    if (m == n) {
			return log2n;
	    } else {
			return log2n - 1;
		}
	}

	/**
	 * Fills a Blackman-Nuttall window of the given length.
	 */
	private final float[] window_blackmanwindow(int size) {
		float [] win = makeFloat( size );
		for ( int i = 0 ; i < size ; i ++ ) {
			win[i] = (float) window_blackmanNuttall( i , size);
		}
		return win;
	}

	/**
	 * Four-term cosine window. Subtracting 1 from size makes it symmetric: both ends give a0 - a1
	 * + a2 - a3 = 0.0003628, and the centre gives a0 + a1 + a2 + a3 = 1.0.
	 */
	private final double window_blackmanNuttall(double pos, double size) {
		size -= 1;
		double TAU = 6.283185307179586;
		double a0 = 0.3635819;
		double a1 = 0.4891775;
		double a2 = 0.1365995;
		double a3 = 0.0106411;
		a1 *= (float) Math.cos( TAU * pos / size);
		a2 *= (float) Math.cos( 2.0 * TAU * pos / size);
		a3 *= (float) Math.cos( 3.0 * TAU * pos / size);
		double win = a0 - a1 + a2 - a3;
		return win;
	}

	/**
	 * Transforms in place. The caller's real array is first scaled by amp and the window, and imag
	 * is left unscaled. Both arrays need at least precomp.n entries.
	 */
	private final void fft_fft(fftprecomp precomp, float [] real, float [] imag) {
		// apply window and amplitude
		for ( int i = 0 ; i < precomp.n ; i ++ ) {
			real[i] = precomp.amp * real[i] * precomp.window[i];
		}
		
		// The bit-reversal reordering must come before the butterflies, which assume that input
		// order.
		fft_scramble(precomp.n, real, imag);
		fft_butterflies(precomp, real, imag);
	}

	private final float base_min(float x, float y) {
		if ( x < y ) return x;
		return y;
	}

	/**
	 * Frees the three twiddle tables and the window, then the struct itself; fftdata is not usable
	 * afterwards.
	 */
	private final void fft_fftend(fftprecomp fftdata) {
		makeFree( fftdata.w1 );
		makeFree( fftdata.w2 );
		makeFree( fftdata.w3 );
		makeFree( fftdata.window );
		makeFree( fftdata );
	}

	/**
	 * Hamming weight 0.54 - 0.46 cos(2π pos/size), ranging from 0.08 to 1.
	 */
	private final double window_hamming(double pos, double size) {
		return 0.54 - 0.46 * (float) Math.cos( 6.28318530718 * pos / size);
	}

	/**
	 * Returns a new w by h array; the source pixels are only read. Each output pixel starts as 80%
	 * of its source over black. It is then mixed in turn toward each in-bounds neighbour in the
	 * square from -radius up to radius - 1, by that offset's coefficient.
	 */
	private final int [] gfx_blend(int [] pixels, int w, int h, int radius, float[] coefs) {
		int len = 2 * radius;
		
		int [] newpixels = makeInt( w * h );
		
		for ( int y = 0 ; y < h ; y ++ ) {
			for ( int x = 0 ; x < w ; x ++ ) {
				int idx = x + y * w;
				// Starting from a mix with opaque black dims each frame, so the fire fades where
				// it is not reseeded.
				newpixels[idx] = mix( 0xff000000 , pixels[idx], 0.8);
				for ( int dy = -radius ; dy < radius ; dy ++ ) {
					int sy = y + dy;
					// Neighbours outside the grid are skipped rather than wrapped, so edge pixels
					// blend with fewer samples.
					if ( sy >= 0 && sy < h ) {
						int syoff = sy * w ;
						for ( int dx = -radius ; dx < radius ; dx ++ ) {
							int sx = x + dx;
							if ( sx >= 0 && sx < w ) {
								// Maps (dy, dx) to the row-major 2r by 2r coefficient layout built
								// in draw.
								int ci = (dy + radius) * 2* radius + dx + radius;
								newpixels[idx] = mix( newpixels[idx], pixels[syoff + sx], coefs[ci]);
							}
						}
					}
				}
			}
		}
		return newpixels;

	}

	/**
	 * In-place bit-reversal permutation. j tracks the bit-reverse of i, and a pair is swapped only
	 * when i > j, so each pair swaps once. Example: n 8 swaps 1 with 4 and 3 with 6.
	 */
	private final void fft_scramble(int n, float [] real, float [] imag) {
		
		int j = 0;
		for (int i = 0; i < n; ++i) {
			if (i > j) {
			    //swap
			    float t = real[j];
			    real[j] = real[i];
			    real[i] = t;
			    t = imag[j];
			    imag[j] = imag[i];
			    imag[i] = t;
			}
	
		    // Advancing j adds 1 to its reversed bits: leading 1 bits are cleared from the top
		    // down, then the first 0 bit is set.
		    int m = n >> 1;
	
		    while (j >= m && m >= 2) {
		    	j -= m;
				m >>= 1;
		    }
		    j += m;
		}
	}
	
	/**
	 * Iterative radix-2 stages over bit-reversed data, doubling N each stage.
	 */
	private final void fft_butterflies(fftprecomp precomp, float [] real, float [] imag) {
		int N = 1;
	
		for (int k = 0; k < precomp.logn; ++k) {
			int half_N = N;
			N <<= 1;
	
			// wt is overwritten before it is read again in the offset loop.
			float wt = precomp.forward * precomp.w1[k];
			float wp_re = precomp.w2[k];
			float wp_im = precomp.forward * precomp.w3[k];
	
			// The twiddle factor restarts at 1 for each stage and advances once per offset.
			float w_re = 1.f;
			float w_im = 0.f;
	
			for (int offset = 0; offset < half_N; ++offset) {
		    	// Butterfly pairs within a stage are half_N apart, and groups repeat every N
		    	// entries.
		    	for (int i = offset; i < precomp.n; i += N) {
					int j = i + half_N;
	
					float re = real[j];
					float im = imag[j];
					// Complex product of the twiddle and the lower element.
					float temp_re = w_re * re - w_im * im;
					float temp_im = w_im * re + w_re * im;
	
					// The lower element becomes the difference and the upper the sum. Reading j
					// before writing i keeps the original values.
					real[j] = real[i] - temp_re;
					real[i] += temp_re;
	
					imag[j] = imag[i] - temp_im;
					imag[i] += temp_im;
		    	}
	
				wt = w_re;
				// The recurrence w ← w + w·(wp_re + i·wp_im) rotates w by the stage angle, since
				// wp_re + 1 is cos and wp_im is ±sin.
				w_re = w_re * wp_re - w_im * wp_im + w_re;
				w_im = w_im * wp_re + wt * wp_im + w_im;
			}
		}
	
		// Only an inverse transform is scaled by 1/n.
		if (precomp.forward == -1) {
			float nr = 1.f / precomp.n;
	
			for (int i = 0; i < precomp.n; ++i) {
		    	real[i] *= nr;
		    	imag[i] *= nr;
			}
		}
	}

	/**
	 * Writes numBins peak log magnitudes into mags from a transform of samples. samples is
	 * destroyed in the process, which is why execute passes copies.
	 */
	private final void fft_mags( fftprecomp precomp, float [] mags, float [] samples, int numBins, int sampleRate ) {

		// Recomputing from precomp.n gives n back unchanged, since n is already a power of two.
		int logN = fft_log2rounded( precomp.n );
		int n = 1 << logN;
		// A zeroed imaginary buffer is allocated per call and freed at the end.
		float [] imag = makeFloat( n );
		for ( int i = 0 ; i < n ; i++ ) imag[i] = 0;
		fft_fft( precomp, samples, imag);

		// init to -200
		for ( int i = 0 ; i < numBins ; i ++ ) {
			// -200 marks bins that no FFT index maps to.
			mags[i] = -200;
		}
		// compute fft mags
		double maxFreq = sampleRate / 2.; 
		// Only indices up to 20000 Hz are scanned. Example: at 44100 Hz with n 4096, maxn is about
		// 1857.6, so with 16 bins each bin collects about 116 indices.
		double maxFreqOfInterest = 20000.; 
		double frequencyRatio = maxFreqOfInterest / maxFreq; 
		double maxn = frequencyRatio * n / 2.;
		
		for ( int i = 0 ; i < maxn ; i ++ ) {
			// i * numBins is an int product divided by the double maxn. The bin rises steadily
			// with i and reaches numBins only at the end.
			int bin = (int) ( i * numBins / maxn );
			// maxn exceeds n only when the sample rate is below 20000 Hz. This check then stops
			// reads past the arrays.
			if ( bin >= numBins || i >= n ) break;
		
			// Twenty times the natural log of magnitude over n. Example: 0.01 gives -92.1. A zero
			// magnitude gives negative infinity, which never replaces -200.
			double val = 20.f * (float) Math.log( (float) Math.sqrt( samples[i] * samples[i] + imag[i] * imag[i] ) / n );
			// keep the max
			if ( val > mags[ bin ] ) {
				// Each bin keeps the largest value among the FFT indices mapped to it.
				mags[ bin ] = (float) val;
			}
			
		}
	
		// The scratch imaginary buffer is released; mags and the overwritten samples stay with the
		// caller.
		makeFree( imag );
	}

	/**
	 * Fills a Hann window of the given length, from 0 at index 0 to 1 at index size/2.
	 */
	private final float[] window_hanningwindow(int size) {
		float [] win = makeFloat( size );
		for ( int i = 0 ; i < size ; i ++ ) {
			win[i] = (float) window_hanning( i , size);
		}
		return win;
	}
}
