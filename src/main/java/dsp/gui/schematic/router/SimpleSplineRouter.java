/*
 * Draws each wire as a single cubic curve that leaves the output and enters the input
 * horizontally.
 */
package dsp.gui.schematic.router;

import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.WireConnection;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;

/**
 * One bezier curve from the output to the input; the control points stand out horizontally by
 * half the distance between the ends, at least 4 grid spacings.
 */
public class SimpleSplineRouter implements SchematicRouter {

	@Override
	public final void route(SchematicView schematicView, WireConnection wire) {
		double outX = wire.sink().getX();
		double outY = wire.sink().getY();
		double inX = wire.src().getX();
		double inY = wire.src().getY();
		// With gx=10: ends 30 px apart give max(40,15)=40, and ends 200 px apart give 100; abs
		// keeps the offset positive for backward wires, so those loop outward.
		double ofs = Math.max(4 * SchematicView.gridSpacingX, Math.abs(inX - outX) / 2);
		List<PathElement> path = new ArrayList<PathElement>();
		path.add(new MoveTo(outX, outY));
		path.add(new CubicCurveTo(outX + ofs, outY, inX - ofs, inY, inX, inY));
		wire.setPathElements(path);
	}
}
