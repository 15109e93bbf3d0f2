/*
 * Builds a four-page wizard from FXML files beside this class, in the fixed order type, component,
 * target, export. The graph being exported is kept in a static field, so the pages reach it
 * through getGraph without holding the wizard.
 */
package dsp.gui.app.export;

import dsp.graph.Graph;
import dsp.gui.controls.Wizard;

import java.io.IOException;

import javafx.stage.Window;

/**
 * File &gt; Export: the wizard that exports the open schematic's graph. Its pages choose the
 * export type with the method or language, the component's name and description (category and
 * icon for a library), and the target library or folder (with the VST wrapper for C); the last
 * page runs the Exporter on these settings.
 */
public class ExportWizard extends Wizard {

	/**
	 * Holds the graph of the most recent show call; each call replaces it.
	 */
	private static Graph graph;

	/**
	 * @return the graph being exported
	 */
	public static Graph getGraph() {
		return graph;
	}

	private ExportWizard() throws IOException {
		super("Export");
		addPage(ExportWizard.class.getResource("exWizType.fxml"));
		addPage(ExportWizard.class.getResource("exWizComponent.fxml"));
		addPage(ExportWizard.class.getResource("exWizTarget.fxml"));
		addPage(ExportWizard.class.getResource("exWizExport.fxml"));
	}

	/**
	 * Opens the wizard on the graph.
	 */
	public static void show(Window owner, Graph g) throws IOException {
		// Assigned before the wizard is built, so the pages find the graph through getGraph from
		// the start.
		graph = g;
		new ExportWizard().show(owner);
	}
}
