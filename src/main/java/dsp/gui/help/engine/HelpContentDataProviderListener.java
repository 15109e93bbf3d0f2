/*
 * Callback a help provider uses to report that its topic tree changed.
 */
package dsp.gui.help.engine;

/**
 * Told when a provider rebuilt its topics.
 */
public interface HelpContentDataProviderListener {

    void contentChanged(HelpContentDataProvider provider);
}
