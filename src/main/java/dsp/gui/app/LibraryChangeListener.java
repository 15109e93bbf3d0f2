/*
 * Callback for library changes whose one default method does nothing unless overridden.
 */
package dsp.gui.app;

/**
 * Told when libraries were installed, removed or reloaded.
 */
public interface LibraryChangeListener {

	default void libraryChanged() {
	}
}
