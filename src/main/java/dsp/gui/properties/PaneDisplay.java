/*
 * Lets the properties pane swap its contents through one interface. Every setter has an empty
 * default, so each implementation overrides only what it shows, and getNode gives the node to
 * place.
 */
package dsp.gui.properties;

import dsp.gui.framework.ViewWithSelection;

import java.util.Set;

import javafx.scene.Node;

/**
 * One kind of content of the properties pane: a message, the properties of a schematic symbol,
 * or of designer objects. The view whose selection is shown edits the properties.
 */
public interface PaneDisplay {

	/**
	 * By default the action client is passed on to setSelection.
	 */
	default void setActionClient(ViewWithSelection client) {
		setSelection(client);
	}

	default void setSelection(ViewWithSelection client) {
	}

	Node getNode();

	default void setTarget(Object target) {
	}

	default void setViews(Set<? extends Object> objects) {
	}

	default void setMessage(String message) {
	}
}
