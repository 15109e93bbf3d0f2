/*
 * Collects the assigned names of every component with a graphics context in the active schematic's
 * graph, walking nested graphs depth first, and passes them as the values of a
 * ChoicePropertyEditor.
 */
package dsp.gui.properties;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.gui.framework.ViewWithSelection;
import dsp.gui.schematic.SchematicController;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.GridPane;

/**
 * Choice of the viewports of the schematic's graph: a viewport is tagged with the assigned name
 * of the component that has it, nested graphs included.
 */
public class ViewtagPropertyEditor extends ChoicePropertyEditor {

	@Override
	public final Node createEditor(ViewWithSelection selection, Object target, GridPane grid, String keyName, StringProperty runPropertyValue, String[] str, boolean bWriteable) {
		List<String> tags = new ArrayList<String>();
		// The list is rebuilt each time an editor is made, so it matches the graph at that moment;
		// SchematicController must already have a view attached.
		addTags(SchematicController.getInstance().getActiveSchematic().getGraph(), tags);
		return (ChoiceBox) super.createEditor(selection, target, grid, keyName, runPropertyValue, tags.toArray(new String[0]), bWriteable);
	}

	private static void addTags(Graph graph, List<String> tags) {
		for (Component c : graph.getComponents()) {
			if (c.getGraphicsContext() != null)
				tags.add(c.getAssignedName());
			// A Graph component that has a viewport adds its own name before its children's.
			if (c instanceof Graph)
				addTags((Graph) c, tags);
		}
	}
}
