/*
 * Routes every wire as one SVG-style cubic curve string of the form "M sx,sy C
 * c1x,c1y,c2x,c2y,ex,ey", set through setPathData. The control points sit four grid columns left
 * of the source and four right of the sink, whatever the sink's position, and the numbers use
 * Java's default double formatting.
 */
package dsp.gui.schematic.router;

import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.WireConnection;

/**
 * Creates a spline bezier line connection with a hard-coded 4x multiplier grid spacingx
 */
public class SimpleRouter implements SchematicRouter {

    @Override
    public final void route(SchematicView schematicView, WireConnection wire) {
        StringBuilder path = new StringBuilder();
        path.append("M");
        path.append(wire.src().getX());
        path.append(",");
        path.append(wire.src().getY());
        path.append(" C");
        path.append(wire.src().getX() - 4.0 * SchematicView.gridSpacingX);
        path.append(",");
        path.append(wire.src().getY());
        path.append(",");
        path.append(wire.sink().getX() + 4.0 * SchematicView.gridSpacingX);
        path.append(",");
        path.append(wire.sink().getY());
        path.append(",");
        path.append(wire.sink().getX());
        path.append(",");
        path.append(wire.sink().getY());
        wire.setPathData(path.toString());
    }
}
