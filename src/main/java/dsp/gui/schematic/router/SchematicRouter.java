/*
 * Strategy for drawing a wire: an implementation computes the path from the wire's two port views
 * and sets it, with any labels, on the wire.
 */
package dsp.gui.schematic.router;

import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.WireConnection;

/**
 * Lays out the path of a wire between its two port views.
 */
public interface SchematicRouter {
	void route(SchematicView schematicView, WireConnection wire);
}
