/*
 * LinkedHashSet with lookup by position, which walks from the start, so get(i) takes time
 * proportional to i.
 */
package dsp.util;

import java.util.LinkedHashSet;

/**
 * Insertion-ordered set with access by position.
 */
public class OrderedSet<T> extends LinkedHashSet<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the element at the index in insertion order, or null when the index is out of range.
	 */
	public T get(int index) {
		// Out-of-range indexes give null, as does a stored null element.
		if (index < 0 || index >= size()) {
			return null;
		}
		int i = 0;
		for (T t : this) {
			if (i++ == index) {
				return t;
			}
		}
		return null;
	}
}
