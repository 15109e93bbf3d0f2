/*
 * Callbacks that a Symbol's parent view may implement; all four default to doing nothing, so each
 * view overrides only what it uses. Symbol.layoutChildren calls selectableChanged after the symbol
 * resizes.
 */
package dsp.gui.schematic;

import dsp.gui.framework.Selectable;

/**
 * Told when a symbol on a view has changed. The schematic view reroutes the symbol's wires
 * (refreshSelectable, selectableChanged); the designer view moves or reselects its symbols
 * (updateOrigin, onSelectionChanged). Each view overrides the ones it needs.
 */
public interface SymbolChangeListener {

	/**
	 * The symbol has moved: bring everything attached to it up to date.
	 */
	default void refreshSelectable(Selectable s) {
	}

	/**
	 * The symbol has changed its size or content.
	 */
	default void selectableChanged(Selectable s) {
	}

	default void updateOrigin(Selectable s) {
	}

	default void onSelectionChanged(Selectable s) {
	}
}
