package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlChangeListener;
import dsp.graph.ControlPort;

public class TempoSet extends Component {

	ControlPort bpm;
	DspContext ctx;
	
	/**
	 * TempoSet - sets the playback tempo
	 * @param assignedName
	 */	
	public TempoSet(String assignedName) {		
		
		super( "TempoSet", assignedName );

		bpm = defineControlPort("BPM");
		bpm.setMinimumValue(1);
		bpm.setMaximumValue(300);
		bpm.setDefaultValue(120);
		bpm.addControlChangeListener( new ControlChangeListener() {

			@Override
			public void valueChanged( ControlPort p ) {				
				
				// Changes made before init stores a context are skipped here; init itself
				// pushes the current value when the context arrives.
				if ( ctx!=null )
					ctx.setTempo( p.getValue() );
				
			}			
		});
		
		setBenchComponent(true);
		setCanChangeBenchState(false);

	}

	@Override
	public void init(DspContext ctx) {
		this.ctx=ctx;
		ctx.setTempo( bpm.getValue() );
	}
	
	@Override
	public void execute() {
		// noop
	}
	
}
