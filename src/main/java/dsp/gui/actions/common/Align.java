/*
 * Computes how far each selected box must move so that all boxes share one edge or centre line of
 * their combined bounding box; LayoutAction then applies the offsets. Horizontal types give only x
 * offsets, and vertical types only y offsets.
 */
package dsp.gui.actions.common;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

/**
 * Lines the selected items up on one edge or centre line of the box around them all.
 */
public class Align extends LayoutAction {

	public enum type {
		left, center, right, top, middle, bottom;

		public static type[] getTypes() {
			return values();
		}
	}

	private final type alignType;

	public Align(type alignType) {
		super("Align " + alignType.name());
		this.alignType = alignType;
	}

	@Override
	Point2D[] offsets(List<Bounds> boxes) {
		// Starts from extreme values so the first box sets the bounds; with no boxes the loops do
		// nothing and an empty array is returned.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Bounds b : boxes) {
			minX = Math.min(minX, b.getMinX());
			minY = Math.min(minY, b.getMinY());
			maxX = Math.max(maxX, b.getMaxX());
			maxY = Math.max(maxY, b.getMaxY());
		}
		Point2D[] offsets = new Point2D[boxes.size()];
		for (int i = 0; i < offsets.length; i++) {
			Bounds b = boxes.get(i);
			double dx = 0, dy = 0;
			switch (alignType) {
			case left:
				dx = minX - b.getMinX();
				break;
			case center:
				// Example: boxes spanning 0 to 100 give a centre of 50, so a box centred at 20
				// moves by 30.
				dx = (minX + maxX) / 2 - b.getCenterX();
				break;
			case right:
				dx = maxX - b.getMaxX();
				break;
			case top:
				dy = minY - b.getMinY();
				break;
			case middle:
				dy = (minY + maxY) / 2 - b.getCenterY();
				break;
			case bottom:
				dy = maxY - b.getMaxY();
				break;
			}
			offsets[i] = new Point2D(dx, dy);
		}
		return offsets;
	}
}
