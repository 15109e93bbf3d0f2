/*
 * Builds a cubic Bezier path for one wire and stores it on the wire through setPathElements. When
 * the sink lies left of the source, a single curve joins the two pins. Otherwise the path starts
 * at the sink and leaves it two grid columns to the right. It then crosses back at heights
 * weighted by both hubs' spawn boxes and enters the source from two columns to its left.
 */
package dsp.gui.schematic.router;

import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.WireConnection;

import java.util.ArrayList;

import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.MoveTo;

/**
 * Creates a spline bezier line connection with a hard-coded 4x multiplier grid spacingx
 */
public class MultiSplineRouter implements SchematicRouter {
    @Override
    public final void route(SchematicView schematicView, WireConnection wire) {
        // Only a sink strictly left of the source takes the single-curve branch; an equal x falls
        // through to the looping route.
        if (wire.sink().getX() < wire.src().getX()) {
            ArrayList path = new ArrayList<>();
            path.add(new MoveTo(wire.src().getX(), wire.src().getY()));
            // Example: with src x=100, sink x=20 and gridSpacingX=10, both control points land at
            // x=60, so the curve leaves and enters its pins horizontally.
            path.add(new CubicCurveTo(
                    wire.src().getX() - 4 * SchematicView.gridSpacingX, wire.src().getY(),
                    wire.sink().getX() + 4 * SchematicView.gridSpacingX, wire.sink().getY(),
                    wire.sink().getX(), wire.sink().getY()));
            wire.setPathElements(path);
        }
        else {
            // sink is not left of the source: loop the wire around both hubs
            double srcX = wire.src().getX();
            double srcY = wire.src().getY();
            double dstX = wire.sink().getX();
            double dstY = wire.sink().getY();

            double dstMinY = wire.sink().getHubSpawn().getLayoutY();
            double dstMaxY = dstMinY + wire.sink().getHubSpawn().getHeight();
            double dstHeight = wire.sink().getHubSpawn().getHeight();
            double srcMinY = wire.src().getHubSpawn().getLayoutY();
            double srcMaxY = srcMinY + wire.src().getHubSpawn().getHeight();
            double srcHeight = wire.src().getHubSpawn().getHeight();

            double ofs = SchematicView.gridSpacingX;
            // The sign of the vertical offset picks which hub edges weight the crossing; a level
            // wire (dir 0) is handled by the else branch.
            float dir = (dstY - srcY) > 0 ? +1 : ((dstY - srcY) < 0 ? -1 : 0);
            // Example: srcY=0 and dstY=90 give midY=45 and dvY=30; each crossing height is then
            // moved from 45 by dvY times the share of its hub's height between the pin and that
            // hub's edge.
            double midY = dstY - ((dstY - srcY) / 2.0f);
            double dvY = (dstY - srcY) / 3.0f;
            double tgtSd = midY;
            double tgtDs = midY;
            if (dir > 0) {
                tgtSd += dvY * Math.abs(dstY - dstMaxY) / dstHeight;
                tgtDs -= dvY * Math.abs(srcY - srcMinY) / srcHeight;
            } else {
                tgtSd += dvY * Math.abs(dstMinY - dstY) / dstHeight;
                tgtDs -= dvY * Math.abs(srcY - srcMaxY) / srcHeight;
            }
            ArrayList path = new ArrayList<>();
            // The path is drawn from sink to source, the reverse of the source-to-sink direction
            // used in the other branch.
            path.add(new MoveTo(dstX, dstY));

            // All three points share x = dstX + 2·ofs, so this segment swings right of the sink
            // and turns down or up to the sink-side crossing height tgtSd.
            path.add(new CubicCurveTo(
                    dstX + ofs * 2, dstY,
                    dstX + ofs * 2, dstY,
                    dstX + ofs * 2, tgtSd));

            // The control points reduce to (dstX + 2·ofs, tgtDs) and (srcX - 2·ofs, tgtSd), so
            // each end of the crossing bends toward the other end's height.
            path.add(new CubicCurveTo(
                    dstX + ofs * 2, tgtSd - (tgtSd - tgtDs),
                    srcX - ofs * 2, tgtDs + (tgtSd - tgtDs),
                    srcX - ofs * 2, tgtDs));

            // The final segment comes in from two grid columns left of the source and meets the
            // source pin horizontally.
            path.add(new CubicCurveTo(
                    srcX - ofs * 2, srcY,
                    srcX - ofs * 2, srcY,
                    srcX, srcY));
            wire.setPathElements(path);
        }
    }

    enum DUD
    {
        UP,
        DOWN,
    }

    enum DLR
    {
        LEFT,
        RIGHT,
    }
}
