/*
 * Gives selectable items a default way to report their bounds. The default casts to Node, so an
 * implementation that is not a Node must override it or get a ClassCastException.
 */
package dsp.gui.framework;

import javafx.geometry.Bounds;
import javafx.scene.Node;

/**
 * Anything a view can select: schematic symbols and wires, designer symbols. Selectables are
 * nodes; their bounds in the parent view make the bounds of a selection.
 */
public interface Selectable {

	default Bounds getSelectableBoundsInParentView() {
		return ((Node) this).getBoundsInParent();
	}
}
