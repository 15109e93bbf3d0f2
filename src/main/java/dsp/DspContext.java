/*
 * Declares what graph code can read from the running engine: sample rate, buffer size, sample
 * counters, channel counts and tempo. It also lets code register DspContextListener callbacks, ask
 * for a file and reach the resource context.
 */
package dsp;

import dsp.res.ResourceContext;

import java.io.File;
import java.util.Set;

/**
 * The live parameters of the engine that runs a graph.
 */
public interface DspContext {

	double getSampleRate();

	int getBufferSize();

	long getSampleTime();

	long getSamplePosition();

	int getNumberOfInputChannels();

	int getNumberOfOutputChannels();

	void addDspContextListener(DspContextListener listener);

	void removeDspContextListener(DspContextListener listener);

	/**
	 * Asks the user for a file; null when cancelled.
	 */
	File promptForFile(boolean open, String title, Set<String> validExtensions);

	ResourceContext getResourceContext();

	double getTempo();

	void setTempo(double tempo);
}
