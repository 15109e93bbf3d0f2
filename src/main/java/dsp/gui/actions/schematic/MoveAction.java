/*
 * Records symbol moves a drag has already made: the caller passes the start positions, and the
 * constructor reads the current layout positions as targets. Redo and undo relocate every symbol
 * in one map and refresh its selection display. They then reset the selection bounds and request a
 * layout.
 */
package dsp.gui.actions.schematic;

import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.gui.schematic.SchematicView;
import dsp.gui.schematic.Symbol;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Point2D;

/**
 * Undoable move of symbols. Made after the drag has moved them: the positions at the time of
 * construction are the targets, the given ones the starting points.
 */
public class MoveAction extends UndoableAdapter {
	private SchematicView view;
	private Map<Symbol, Point2D> from;
	private Map<Symbol, Point2D> to = new HashMap<Symbol, Point2D>();

	public MoveAction(SchematicView view, Map<Symbol, Point2D> from, String name) {
		super(name);
		this.view = view;
		// Copied, so later changes to the caller's map do not alter undo.
		this.from = new HashMap<Symbol, Point2D>(from);
		for (Symbol s : from.keySet()) {
			to.put(s, new Point2D(s.getLayoutX(), s.getLayoutY()));
		}
	}

	@Override
	public final void redo(UndoContext c) {
		place(to);
		setApplied(true);
	}

	@Override
	public final void undo(UndoContext c) {
		place(from);
		setApplied(false);
	}

	private void place(Map<Symbol, Point2D> positions) {
		for (Map.Entry<Symbol, Point2D> e : positions.entrySet()) {
			Symbol s = e.getKey();
			s.relocate(e.getValue().getX(), e.getValue().getY());
			view.refreshSelectable(s);
		}
		view.resetSelectionBounds();
		view.requestLayout();
	}

	/**
	 * True when some symbol is not where it started.
	 */
	public final boolean isMove() {
		// Point2D compares by coordinates, so a drag that ends where it began gives equal maps and
		// false.
		return !from.equals(to);
	}

	@Override
	public final boolean isUndoable() {
		return true;
	}
}
