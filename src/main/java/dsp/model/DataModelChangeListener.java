package dsp.model;

/**
 * A general api for notifications after GUI editor components have made changes to the model  
 */
public interface DataModelChangeListener {

	/**
	 * Called after a GUI editor component has changed the template in the model.
	 */
	void templateChanged();
	
	/**
	 * Signals that model has been fully load, so any component that need to 
	 * adjust itself to this fully loaded model can redraw, etc.
	 */
	void modelLoaded();
	
}
