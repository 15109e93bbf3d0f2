/*
 * Builds an orthogonal polyline from the output pin (sink) to the input pin (src), with turns
 * snapped to SchematicView's grid spacings, and replaces the wire's path with it.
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
 * Orthogonal wires on the grid. A forward wire turns once at a vertical line halfway between
 * the ports. A backward wire leaves the output to the right, runs below (or above) both symbols
 * and enters the input from the left.
 */
public class GridRouter implements SchematicRouter {

	@Override
	public final void route(SchematicView schematicView, WireConnection wire) {
		double gx = SchematicView.gridSpacingX;
		double gy = SchematicView.gridSpacingY;
		double outX = wire.sink().getX();
		double outY = wire.sink().getY();
		double inX = wire.src().getX();
		double inY = wire.src().getY();
		List<PathElement> path = new ArrayList<PathElement>();
		path.add(new MoveTo(outX, outY));
		// Example with gx=10: outX=100 and inX=150 differ by 50 ≥ 40, so the wire is forward and
		// midX=snap(125)=130.
		if (inX - outX >= 4 * gx) {
			double midX = snap((outX + inX) / 2, gx);
			path.add(new LineTo(midX, outY));
			path.add(new LineTo(midX, inY));
		} else {
			double outHubBottom = wire.sink().getHubSpawn().getLayoutY() + wire.sink().getHubSpawn().getHeight();
			double inHubBottom = wire.src().getHubSpawn().getLayoutY() + wire.src().getHubSpawn().getHeight();
			// The detour runs two grid rows below the lower bottom edge of the two ends'
			// getHubSpawn() nodes.
			double belowY = snap(Math.max(outHubBottom, inHubBottom), gy) + 2 * gy;
			double rightX = snap(outX, gx) + 2 * gx;
			double leftX = snap(inX, gx) - 2 * gx;
			path.add(new LineTo(rightX, outY));
			path.add(new LineTo(rightX, belowY));
			path.add(new LineTo(leftX, belowY));
			path.add(new LineTo(leftX, inY));
		}
		path.add(new LineTo(inX, inY));
		wire.setPathElements(path);
	}

	private static double snap(double v, double spacing) {
		// Rounds to the nearest multiple of spacing; Math.round rounds halves up, e.g. 125 at 10
		// gives 130.
		return spacing * Math.round(v / spacing);
	}
}
