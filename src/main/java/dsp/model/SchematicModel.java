/*
 * Wraps a ThreadSafeGraph so the editor can add, remove and wire components and take undo
 * snapshots of it. Backups go through XmlGraphCodec in UTF-8. Restores load into the same graph
 * object, so references obtained from getGraph stay valid, and listeners learn of each restore
 * through modelLoaded.
 */
package dsp.model;

import dsp.graph.Component;
import dsp.graph.Graph;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.graph.ThreadSafeGraph;
import dsp.graph.XmlGraphCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * The model a schematic edits: a graph whose components have unique assigned names. Backups are
 * the graph in XML.
 */
public class SchematicModel implements DataModel {

	/**
	 * Final and never replaced; restoreFromStream refills this same instance.
	 */
	private final Graph graph = new ThreadSafeGraph("");

	private final Set<DataModelChangeListener> listeners = new HashSet<DataModelChangeListener>();

	public Graph getGraph() {
		return graph;
	}

	/**
	 * Adds the component to the graph. A component whose assigned name is empty or taken is renamed
	 * to the name without its trailing digits (or its type name) followed by the first free number.
	 */
	public void addComponent(Component c) {
		String name = c.getAssignedName();
		if (name == null || name.isEmpty() || graph.getComponent(name) != null) {
			// Only trailing digits are stripped; for example, a taken 'Osc12' gives the base
			// 'Osc'.
			String base = name == null ? "" : name.replaceAll("[0-9]+$", "");
			// A name made only of digits, or no name at all, falls back to the type name.
			if (base.isEmpty()) base = c.getTypeName();
			int n = 1;
			while (graph.getComponent(base + n) != null) n++;
			c.setAssignedName(base + n);
		}
		graph.addComponent(c);
	}

	public void removeComponent(Component c) {
		graph.removeComponent(c);
	}

	public void connect(OutputPort source, InputPort target) {
		graph.connect(source, target);
	}

	public void disconnect(InputPort target, OutputPort source) {
		// The target comes first here, but the graph is given the source first.
		graph.disconnect(source, target);
	}

	@Override
	public String backupToString() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		backupToStream(out);
		// Decoded as UTF-8 to match the encoding restoreFromString uses.
		return out.toString(StandardCharsets.UTF_8);
	}

	@Override
	public void backupToStream(OutputStream os) throws Exception {
		XmlGraphCodec.save(graph, os);
	}

	@Override
	public void restoreFromString(String backup) throws Exception {
		restoreFromStream(new ByteArrayInputStream(backup.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void restoreFromStream(InputStream is) throws Exception {
		XmlGraphCodec.load(graph, is);
		// Listeners hear only of restores, not of adds, removes or connections.
		for (DataModelChangeListener l : listeners) {
			l.modelLoaded();
		}
	}

	@Override
	public void addChangeListener(DataModelChangeListener l) {
		listeners.add(l);
	}

	@Override
	public void removeChangeListener(DataModelChangeListener l) {
		listeners.remove(l);
	}
}
