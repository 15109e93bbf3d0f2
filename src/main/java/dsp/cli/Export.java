/*
 * Sends progress updates and completion messages from command-line runs to the Logger instead of
 * to a UI.
 */
package dsp.cli;

import dsp.util.Logger;
import dsp.util.Progress;

/**
 * Implementation of a listener for command-line (non-UI) output.
 */
public class Export implements Progress.Listener
	{
	@Override
	public void update(int percent, String msg)
		{
		// A percent of exactly 0 or 100, or outside that range, logs the bare message, while 40
		// logs "40% msg".
		if (percent > 0 && percent < 100)
			{
			Logger.log(percent + "% " + msg);
			}
		else
			{
			Logger.log(msg);
			}
		}

	@Override
	public void complete(String msg)
		{
		Logger.log(msg);
		}

	}
