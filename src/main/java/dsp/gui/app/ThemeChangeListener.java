/*
 * Three default no-op callbacks that receive the new theme, true meaning Light. A listener
 * overrides whichever it needs.
 */
package dsp.gui.app;

/**
 * Told when the theme switches between Light and Dark. Listeners override the method under the
 * name they use; DspAppController calls all three.
 */
public interface ThemeChangeListener {

	default void applyTheme(boolean light) {
	}

	default void updateTheme(boolean light) {
	}

	default void onThemeChanged(boolean light) {
	}
}
