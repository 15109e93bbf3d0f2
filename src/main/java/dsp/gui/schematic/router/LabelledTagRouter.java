/*
 * Draws a wire as two separate stubs, each 3 grid spacings long; the second MoveTo breaks the
 * path, so nothing is drawn between them.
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
 * No line across the canvas: a short stub at each port, tagged with the port at the other end
 * ("component.port").
 */
public class LabelledTagRouter implements SchematicRouter {

	@Override
	public final void route(SchematicView schematicView, WireConnection wire) {
		double stub = 3 * SchematicView.gridSpacingX;
		double outX = wire.sink().getX();
		double outY = wire.sink().getY();
		double inX = wire.src().getX();
		double inY = wire.src().getY();
		List<PathElement> path = new ArrayList<PathElement>();
		path.add(new MoveTo(outX, outY));
		path.add(new LineTo(outX + stub, outY));
		path.add(new MoveTo(inX - stub, inY));
		path.add(new LineTo(inX, inY));
		wire.setPathElements(path);
		// The output stub carries the name of the input end it feeds.
		wire.addLabel(wire.getTargetName(), outX + stub + 2, outY + 3);
		String from = wire.getSignalName();
		// The text width is estimated at 4.5 px per character so that the text ends about 2 px
		// before the stub; e.g. "osc1.out" starts 36 px further left.
		wire.addLabel(from, inX - stub - 2 - 4.5 * from.length(), inY + 3);
	}
}
