/*
 * Applies the offsets a subclass computes to the selected JavaFX nodes as an undoable action.
 * execute gathers the nodes and their bounds in matching order, records each node's layout
 * position, moves it and requests a layout. undo puts the recorded positions back. When the undo
 * context is also a SymbolChangeListener, each move is reported through updateOrigin.
 */
package dsp.gui.actions.common;

import dsp.gui.framework.Selectable;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.gui.schematic.SymbolChangeListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * Moves the selected items to new places, undoably. Subclasses say how far each item moves,
 * from the items' boxes in the view; a view that keeps positions in its model (the designer) is
 * told of each move through updateOrigin.
 */
abstract class LayoutAction extends UndoableAdapter {

	/**
	 * Start positions from the last execute, in move order; cleared on each execute, so undo
	 * restores only that run.
	 */
	private Map<Node, Point2D> from = new LinkedHashMap<Node, Point2D>();

	LayoutAction(String name) {
		super(name);
	}

	/**
	 * How far to move each item: one offset per item, in the order given.
	 */
	abstract Point2D[] offsets(List<Bounds> boxes);

	@Override
	public void execute(UndoContext context) {
		List<Node> nodes = new ArrayList<Node>();
		List<Bounds> boxes = new ArrayList<Bounds>();
		for (Selectable s : getSelectedItems()) {
			// Selected items that are not nodes are skipped, which keeps nodes and boxes
			// index-aligned for offsets.
			if (s instanceof Node) {
				nodes.add((Node) s);
				boxes.add(s.getSelectableBoundsInParentView());
			}
		}
		from.clear();
		Point2D[] offsets = offsets(boxes);
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			from.put(n, new Point2D(n.getLayoutX(), n.getLayoutY()));
			place(context, n, n.getLayoutX() + offsets[i].getX(), n.getLayoutY() + offsets[i].getY());
		}
		context.requestLayout();
		setApplied(true);
	}

	@Override
	public void undo(UndoContext context) {
		for (Map.Entry<Node, Point2D> e : from.entrySet()) {
			place(context, e.getKey(), e.getValue().getX(), e.getValue().getY());
		}
		context.requestLayout();
		setApplied(false);
	}

	private static void place(UndoContext context, Node n, double x, double y) {
		n.setLayoutX(x);
		n.setLayoutY(y);
		// The cast to Selectable holds because every placed node came from the selection.
		if (context instanceof SymbolChangeListener) {
			((SymbolChangeListener) context).updateOrigin((Selectable) n);
		}
	}

	@Override
	public boolean isUndoable() {
		return true;
	}
}
