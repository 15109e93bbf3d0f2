/*
 * A Properties subclass whose entrySet returns a key-sorted snapshot; save relies on store writing
 * entries in that order. copyTo, sameContent and changesFrom copy and compare two instances
 * through the same sorted view.
 */
package dsp.gui.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties listed and saved in key order, so a saved file only changes where a value does.
 */
public class OProperties extends java.util.Properties {

	private static final long serialVersionUID = 1L;

	/** Snapshot of the entries, sorted by key. */
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		// Keys are sorted as strings, e.g. "b", "a2", "a" lists as a, a2, b; two keys with the
		// same text keep only the later entry.
		TreeMap<String, Map.Entry<Object, Object>> sorted = new TreeMap<String, Map.Entry<Object, Object>>();
		for (Map.Entry<Object, Object> e : super.entrySet()) {
			sorted.put(String.valueOf(e.getKey()), e);
		}
		// The snapshot is unmodifiable and detached, so later changes to the properties do not
		// appear in it.
		return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(sorted.values()));
	}

	/** Writes the entries in key order, with the header as comment. */
	@Override
	public void save(OutputStream out, String header) {
		try {
			store(out, header);
		} catch (IOException e) {
			// Wrapped unchecked because save declares no IOException.
			throw new RuntimeException(e);
		}
	}

	public void copyTo(OProperties target) {
		// Cleared first so that keys missing here do not survive in the target.
		target.clear();
		target.putAll(this);
	}

	public boolean sameContent(OProperties other) {
		// Compares as sets; a null other is never the same.
		return other != null && entrySet().equals(other.entrySet());
	}

	/**
	 * The differences from other, as "key=value" for new or changed keys and "-key" for removed
	 * ones.
	 */
	public String changesFrom(OProperties other) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Object, Object> e : entrySet()) {
			// Example: this {a=1, b=2} and other {a=1, b=3, c=4} give "b=2, -c"; a null other
			// lists every entry.
			if (other == null || !e.getValue().equals(other.get(e.getKey()))) {
				sb.append(sb.length() > 0 ? ", " : "").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		if (other != null) {
			for (Map.Entry<Object, Object> e : other.entrySet()) {
				if (!containsKey(e.getKey())) {
					sb.append(sb.length() > 0 ? ", " : "").append('-').append(e.getKey());
				}
			}
		}
		return sb.toString();
	}
}
