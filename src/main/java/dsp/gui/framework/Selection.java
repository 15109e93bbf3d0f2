/*
 * Holds the ordered set of selected items of a view and reports every change to two kinds of
 * listeners. Every edit except remove goes through change, which removes items, adds items and
 * moves the focus. It then calls notifyChanged once, so SelectionListeners get the per-item events
 * before the summary calls. SetChangeListeners sit on the backing set, so they hear each single
 * add and remove as it happens, including the re-announcement made by fillProperties.
 */
package dsp.gui.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;

/**
 * The selected items of a view, in the order they were selected. Each change tells the
 * SelectionListeners: gained/lost per item, then focus, then selectionComplete and
 * selectionChanged once. SetChangeListeners follow the underlying set directly.
 */
public class Selection {

	/**
	 * A LinkedHashSet keeps selection order and ignores duplicates; getList and the focus rule
	 * both rely on this.
	 */
	private final ObservableSet<Selectable> items = FXCollections.observableSet(new LinkedHashSet<Selectable>());
	private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();
	private final BooleanExpression notEmpty = Bindings.isNotEmpty(items);
	/** The item picked last, null when the selection is empty. */
	private Selectable focus = null;

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void addSelectionListener(SetChangeListener<Selectable> listener) {
		items.addListener(listener);
	}

	/** Live, read-only view of the selected items. */
	public Set<Selectable> getSelected() {
		return Collections.unmodifiableSet(items);
	}

	/** Copy of the selected items. */
	public Collection<Selectable> getItems() {
		return getList();
	}

	/** Copy of the selected items. */
	public Collection<Selectable> getSymbols() {
		return getList();
	}

	/** Copy of the selected items, in selection order. */
	public List<Selectable> getList() {
		return new ArrayList<Selectable>(items);
	}

	public boolean isSelected(Selectable s) {
		return items.contains(s);
	}

	public boolean contains(Selectable s) {
		return items.contains(s);
	}

	public boolean hasSelection() {
		return !items.isEmpty();
	}

	public boolean hasItems() {
		return !items.isEmpty();
	}

	public boolean isSingle() {
		return items.size() == 1;
	}

	public boolean isMultiple() {
		return items.size() > 1;
	}

	/** A selection can be moved when it holds something. */
	public boolean canMove() {
		return !items.isEmpty();
	}

	/**
	 * Union of the items' bounds in the parent view, null when nothing is selected.
	 */
	public Rectangle2D getBounds() {
		if (items.isEmpty()) {
			return null;
		}
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		// The max bounds start at -Double.MAX_VALUE rather than Double.MIN_VALUE. Double.MIN_VALUE
		// is the smallest positive double and would clamp negative coordinates.
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Selectable s : items) {
			Bounds b = s.getSelectableBoundsInParentView();
			minX = Math.min(minX, b.getMinX());
			minY = Math.min(minY, b.getMinY());
			maxX = Math.max(maxX, b.getMaxX());
			maxY = Math.max(maxY, b.getMaxY());
		}
		// Example: item bounds (0,0)-(10,10) and (20,5)-(30,15) give minX 0, minY 0, maxX 30 and
		// maxY 15. The result is a rectangle at (0,0) with width 30 and height 15.
		return new Rectangle2D(minX, minY, maxX - minX, maxY - minY);
	}

	public void clear() {
		change(Collections.<Selectable>emptyList(), true);
	}

	/** Adds one item. */
	public void add(Selectable s) {
		change(Collections.singletonList(s), false);
	}

	/** Adds one item. */
	public void select(Selectable s) {
		add(s);
	}

	/** Adds the items. */
	public void addAll(Collection<? extends Selectable> c) {
		change(c, false);
	}

	/** Adds the items. */
	public void select(Collection<? extends Selectable> c) {
		addAll(c);
	}

	/** Adds the items. */
	public void selectAll(Collection<? extends Selectable> c) {
		addAll(c);
	}

	/** Replaces the selection by this one item. */
	public void selectOnly(Selectable s) {
		change(Collections.singletonList(s), true);
	}

	/** Replaces the selection by the items. */
	public void setSelected(Collection<? extends Selectable> c) {
		change(c, true);
	}

	public void remove(Selectable s) {
		// Removing an item that is not selected does nothing and notifies nobody. Removing the
		// focused item clears the focus rather than moving it to another item.
		if (items.remove(s)) {
			for (SelectionListener l : listeners) {
				l.lostSelection(s);
			}
			if (s == focus) {
				setFocus(null);
			}
			notifyChanged();
		}
	}

	/**
	 * Sends selectionComplete and selectionChanged without changing anything.
	 */
	public void notifyChanged() {
		// Iterates over a copy, so a listener may register further listeners during the call
		// without disturbing this loop.
		for (SelectionListener l : new ArrayList<SelectionListener>(listeners)) {
			l.selectionComplete();
			l.selectionChanged(this);
		}
	}

	/**
	 * Announces the current items again to the SetChangeListeners (the properties pane), which
	 * fill their view from them.
	 */
	public void fillProperties() {
		List<Selectable> current = getList();
		// Clearing and re-adding sends removal events and then addition events to the
		// SetChangeListeners only. SelectionListeners and the focus are left untouched.
		items.clear();
		items.addAll(current);
	}

	public BooleanExpression copyableProperty() {
		return notEmpty;
	}

	public BooleanExpression deletableProperty() {
		return notEmpty;
	}

	public BooleanExpression wrappableProperty() {
		return notEmpty;
	}

	/**
	 * Adds the items, after removing every other item when replace is set. Listeners hear of it
	 * only when something changed.
	 */
	private void change(Collection<? extends Selectable> add, boolean replace) {
		boolean changed = false;
		if (replace) {
			// Iterates over a copy because items changes inside the loop. Items that are also in
			// add are kept here, and items.add later skips them, so they fire no events.
			for (Selectable s : getList()) {
				if (!add.contains(s)) {
					items.remove(s);
					changed = true;
					for (SelectionListener l : listeners) {
						l.lostSelection(s);
					}
				}
			}
		}
		Selectable last = null;
		for (Selectable s : add) {
			// items.add returns false for an item already selected, so only new items count as
			// changes. The last new item takes the focus.
			if (items.add(s)) {
				changed = true;
				last = s;
				for (SelectionListener l : listeners) {
					l.gainedSelection(s);
				}
			}
		}
		if (last != null) {
			setFocus(last);
		} else if (focus != null && !items.contains(focus)) {
			setFocus(null);
		}
		// Example: selectOnly(A) when only A is selected changes nothing, so no selectionComplete
		// or selectionChanged is sent.
		if (changed) {
			notifyChanged();
		}
	}

	private void setFocus(Selectable s) {
		// Listeners hear focusLost for the old item before focusGained for the new one.
		if (focus != null) {
			for (SelectionListener l : listeners) {
				l.focusLost(focus);
			}
		}
		focus = s;
		if (focus != null) {
			for (SelectionListener l : listeners) {
				l.focusGained(focus);
			}
		}
	}
}
