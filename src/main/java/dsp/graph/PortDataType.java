/*
 * Names the data types ports can carry and keeps a process-wide registry from type name to
 * instance. The constructor fills the registry, and getDataType reads it.
 */
package dsp.graph;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The kind of data a port carries beyond a plain float signal, known by its type name. A data
 * type registers itself by name when it is created; concrete types have a public no-argument
 * constructor, since generated code creates them with it.
 */
public abstract class PortDataType<T> {

	private static final ConcurrentHashMap<String, PortDataType<?>> types = new ConcurrentHashMap<String, PortDataType<?>>();

	private final String typeName;

	protected PortDataType(String typeName) {
		this.typeName = typeName;
		// putIfAbsent keeps the first instance made for a name; later instances with that name
		// still work, but getDataType never returns them.
		types.putIfAbsent(typeName, this);
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * The data type registered under the name, or null when there is none.
	 */
	public static PortDataType<?> getDataType(String typeName) {
		return types.get(typeName);
	}
}
