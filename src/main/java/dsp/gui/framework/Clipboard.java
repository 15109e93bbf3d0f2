/*
 * Keeps a snapshot of the items a view had selected at the last copy, for a later paste. It also
 * exposes a binding that stays true while that snapshot is not empty.
 */
package dsp.gui.framework;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

/**
 * The copied items of a view. copy() takes what the view has selected now.
 */
public class Clipboard {

	private final ViewWithSelection view;
	private final ObservableSet<Selectable> contents = FXCollections.observableSet(new LinkedHashSet<Selectable>());
	private final BooleanExpression pasteable = Bindings.isNotEmpty(contents);

	public Clipboard(ViewWithSelection view) {
		this.view = view;
	}

	public void copy() {
		// Clearing first makes each copy replace the previous contents rather than extend them.
		// Copying an empty selection empties the clipboard and turns pasteable false.
		contents.clear();
		contents.addAll(view.getSelection().getList());
	}

	/** Read-only view of the copied items. */
	public Set<Selectable> getContents() {
		return Collections.unmodifiableSet(contents);
	}

	/** Read-only view of the copied items. */
	public Set<Selectable> getItems() {
		return getContents();
	}

	public boolean hasContent() {
		return !contents.isEmpty();
	}

	public BooleanExpression pasteableProperty() {
		return pasteable;
	}
}
