package dsp.gui.framework;

/**
 * Told of selection changes. Every method has an empty body, so a listener overrides only what it
 * needs.
 */
public interface SelectionListener {

	/** An item entered the selection. */
	default void gainedSelection(Selectable sel) {
	}

	/** An item left the selection. */
	default void lostSelection(Selectable sel) {
	}

	/** Sent once after each change of the selection, when all gained/lost calls are done. */
	default void selectionComplete() {
	}

	/** The item picked last got the focus. */
	default void focusGained(Selectable sel) {
	}

	/** The item that had the focus lost it. */
	default void focusLost(Selectable sel) {
	}

	/** Sent with selectionComplete, with the selection itself. */
	default void selectionChanged(Selection selection) {
	}
}
