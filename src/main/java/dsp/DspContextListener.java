/*
 * Callback for context changes that receives the changed context, so one listener can serve
 * several contexts.
 */
package dsp;

/**
 * Told when the engine parameters of a DspContext (sample rate, buffer size) change.
 */
public interface DspContextListener {
	void contextChange(DspContext ctx);
}
