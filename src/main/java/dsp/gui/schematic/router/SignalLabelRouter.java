/*
 * Draws each wire as one straight segment from output to input, with the signal name at its
 * midpoint.
 */
package dsp.gui.schematic.router;

import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.WireConnection;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;

/**
 * Straight line from the output to the input, labelled in its middle with the name of the
 * signal it carries (the output "component.port").
 */
public class SignalLabelRouter implements SchematicRouter {

	@Override
	public final void route(SchematicView schematicView, WireConnection wire) {
		double outX = wire.sink().getX();
		double outY = wire.sink().getY();
		double inX = wire.src().getX();
		double inY = wire.src().getY();
		List<PathElement> path = new ArrayList<PathElement>();
		path.add(new MoveTo(outX, outY));
		path.add(new LineTo(inX, inY));
		wire.setPathElements(path);
		// The label starts at the midpoint and its baseline is raised 3 px, so the text runs right
		// of centre, just above the line.
		wire.addLabel(wire.getSignalName(), (outX + inX) / 2, (outY + inY) / 2 - 3);
	}
}
