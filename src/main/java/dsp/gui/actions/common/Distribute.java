/*
 * Computes offsets along one axis: boxes are ordered by their leading edge, the first keeps its
 * start and the last its end, and the gaps between neighbours become equal.
 */
package dsp.gui.actions.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;

/**
 * Spaces the selected items evenly: they keep the span of the box around them all, and the gaps
 * between neighbours become equal. Fewer than three items stay where they are.
 */
public class Distribute extends LayoutAction {

	public enum type {
		horizontally, vertically;

		public static type[] getTypes() {
			return values();
		}
	}

	private final type distributeType;

	public Distribute(type distributeType) {
		super("Distribute " + distributeType.name());
		this.distributeType = distributeType;
	}

	@Override
	Point2D[] offsets(List<Bounds> boxes) {
		final boolean horizontal = distributeType == type.horizontally;
		Point2D[] offsets = new Point2D[boxes.size()];
		List<Integer> order = new ArrayList<Integer>();
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sizes = 0;
		for (int i = 0; i < boxes.size(); i++) {
			Bounds b = boxes.get(i);
			order.add(i);
			// Every box starts with a zero offset, so the early return for fewer than three boxes
			// moves nothing.
			offsets[i] = Point2D.ZERO;
			min = Math.min(min, horizontal ? b.getMinX() : b.getMinY());
			max = Math.max(max, horizontal ? b.getMaxX() : b.getMaxY());
			sizes += horizontal ? b.getWidth() : b.getHeight();
		}
		if (boxes.size() < 3) {
			return offsets;
		}
		order.sort(Comparator.comparingDouble(i -> horizontal ? boxes.get(i).getMinX() : boxes.get(i).getMinY()));
		// Free space is the span minus the summed sizes, shared among n-1 gaps. Boxes 0-10, 30-40
		// and 90-100 span 100 with sizes totalling 30, so each gap is 35 and the middle box moves
		// to 45-55. Overlapping boxes can give a negative gap.
		double gap = (max - min - sizes) / (boxes.size() - 1);
		double pos = min;
		// Walks in sorted order but writes at each box's original index, so offsets line up with
		// the input list.
		for (int i : order) {
			Bounds b = boxes.get(i);
			if (horizontal) {
				offsets[i] = new Point2D(pos - b.getMinX(), 0);
				pos += b.getWidth() + gap;
			} else {
				offsets[i] = new Point2D(0, pos - b.getMinY());
				pos += b.getHeight() + gap;
			}
		}
		return offsets;
	}
}
