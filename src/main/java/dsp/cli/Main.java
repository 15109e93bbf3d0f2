/*
 * Sets up the library manager, the runner's resource context and the project file that the export
 * relies on. It then turns the remaining arguments into settings and runs one export with progress
 * reporting. This shared setup happens before the graph is loaded and exported.
 */
package dsp.cli;

import dsp.graph.Graph;
import dsp.graph.XmlGraphCodec;
import dsp.gui.app.DspAppController;
import dsp.gui.app.export.Exporter;
import dsp.lib.LibraryBase;
import dsp.lib.LibraryManagerBase;
import dsp.runner.Runner;
import dsp.util.Progress;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Command-line export: loads a project graph and runs the Exporter on it without the GUI. The
 * arguments after the graph file are the export wizard's settings, one "name=value" each, e.g.
 * <pre>
 * dsp.cli.Main song.dgml "Export type=Source" "Export language=Java" "Component name=Fx" "Target folder=out"
 * </pre>
 * The libraries are those the program has installed in its user home. The resource context is the
 * one of a MockDspContext; Export prints the progress.
 */
public class Main
	{
	public static void main(String[] args) throws Exception
		{
		// Exits with status 2 when no graph file is given.
		if (args.length < 1)
			{
			System.err.println("Usage: dsp.cli.Main <graph file> [\"setting=value\" ...]");
			System.exit(2);
			}
		// The instance initialiser of this anonymous subclass runs before init, so init sees
		// libraryFile already resolved against the program's user home.
		LibraryManagerBase libraries = new LibraryManagerBase()
			{
				{
				libraryFile = new File(dsp.System.getUserHome(), libraryFile).getAbsolutePath();
				}
			};
		libraries.setAutosave(false);
		libraries.init();
		LibraryBase.registerFactory(libraries);
		Runner.getInstance().setResourceContext(new MockDspContext().getResourceContext());

		Graph graph = XmlGraphCodec.load(args[0]);
		// the project's presets go into a plug-in export, as from the open project in the wizard
		DspAppController.getProject().setProjectFile(new File(args[0]).getAbsoluteFile());
		// A LinkedHashMap keeps the settings in command-line order, and a later argument with the
		// same name replaces the earlier value.
		HashMap<String, String> settings = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++)
			{
			int eq = args[i].indexOf('=');
			// Arguments without '=', or starting with '=' and so having an empty name, are
			// ignored. The value is everything after the first '=', so "Target folder=a=b" gives
			// the value "a=b".
			if (eq > 0) settings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		Progress progress = new Progress();
		progress.addListener(new Export());
		new Exporter(libraries, graph, settings, progress).run();
		}
	}
