/*
 * View of class "Gui" at which upward template searches stop.
 */
package dsp.gui.designer.model;

public class vstguidummy extends view {

	public vstguidummy() {
		vclass.setValue("Gui");
	}
	
}
