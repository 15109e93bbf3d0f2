/*
 * Stands in for a DspContext where no engine is running. Every audio property reports zero,
 * listener registration does nothing, and file prompting fails. Tempo is plain stored state. The
 * resource context is built on first request unless one was set earlier.
 */
package dsp.cli;

import dsp.DspContext;
import dsp.DspContextListener;
import dsp.res.ResourceContext;
import dsp.res.ResourceManager;

import java.io.File;
import java.util.Set;

/**
 * Mock object for an instance of {@code DspContext}.
 */
public class MockDspContext implements DspContext
	{
	/**
	 * Stays 0 until setTempo is called.
	 */
	private double tempo;
	private ResourceContext resourceContext;

	@Override
	public double getSampleRate()
		{
		return 0;
		}


	@Override
	public int getBufferSize()
		{
		return 0;
		}

	@Override
	public long getSampleTime()
		{
		return 0;
		}

	@Override
	public long getSamplePosition()
		{
		return 0;
		}

	@Override
	public int getNumberOfInputChannels()
		{
		return 0;
		}

	@Override
	public int getNumberOfOutputChannels()
		{
		return 0;
		}

	@Override
	public void addDspContextListener(DspContextListener listener)
		{
		}

	@Override
	public void removeDspContextListener(DspContextListener listener)
		{
		}

	@Override
	public File promptForFile(boolean open, String title, Set<String> validExtensions)
		{
		// No prompt can be answered here, so any caller that asks for a file fails at once with a
		// RuntimeException.
		throw new RuntimeException("promptForFile");
		}


	@Override
	public ResourceContext getResourceContext()
		{
		// The context is built only on the first call. A context passed to setResourceContext
		// first is returned as given, without the Export stage or the target folders applied to
		// it.
		if (resourceContext == null)
			{
			resourceContext = ResourceManager.getContext();
			resourceContext.setCurrentStage(ResourceContext.ExecutionStage.Export);
			resourceContext.setRuntimeTarget("target/temptestfles/run/");
			resourceContext.setExportTarget("target/temptestfles/export/");
			resourceContext.setTestTarget("target/temptestfles/test/");
			}
		return resourceContext;
		}

	public void setResourceContext(ResourceContext resourceContext)
		{
		this.resourceContext = resourceContext;
		}

	@Override
	public double getTempo()
		{
		return tempo;
		}

	@Override
	public void setTempo(double tempo)
		{
		this.tempo = tempo;
		}

	}
