/*
 * Defines the contract of a versioned graph file codec and holds the component factory that
 * loading falls back on. Loading turns each stored type name into a component through a
 * ComponentFactory. The default is manufactureBuiltIn, and because the field is static,
 * setComponentFactory swaps it for every codec at once.
 */
package dsp.graph;

import dsp.graph.components.AdsrAmp;
import dsp.graph.components.AllPassFilter;
import dsp.graph.components.CombFilter;
import dsp.graph.components.DelayLine;
import dsp.graph.components.Phaseformer;
import dsp.graph.components.Sample;
import dsp.graph.components.Sampler;
import dsp.graph.components.TempoSet;
import dsp.graph.components.Waveformer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves and loads a graph in one version of the graph file format. Components are made from their
 * type name by a component factory; the default one knows the built-in components, and the
 * library can put its own in place with {@link #setComponentFactory}.
 */
public abstract class GraphCodec {

	/**
	 * Makes a component of the given type with the given assigned name.
	 */
	public interface ComponentFactory {
		Component manufacture(String typeName, String assignedName) throws Exception;
	}

	/**
	 * Shared by all codec instances; a load given a null factory reads this field when it runs.
	 */
	private static ComponentFactory componentFactory = GraphCodec::manufactureBuiltIn;

	/**
	 * Sets the factory that loading uses when it is given none.
	 */
	public static void setComponentFactory(ComponentFactory factory) {
		componentFactory = factory;
	}

	public static ComponentFactory getComponentFactory() {
		return componentFactory;
	}

	/**
	 * Makes one of the built-in components by its type name.
	 * @throws Exception when the type is not a built-in one
	 */
	public static Component manufactureBuiltIn(String typeName, String assignedName) throws Exception {
		// Switches on the stored type name. Any name not listed here makes the load fail with an
		// exception naming that type.
		switch (typeName) {
		case AdsrAmp.AMP_TYPE_NAME: return new AdsrAmp(assignedName);
		case AllPassFilter.ALLPASS_TYPE_NAME: return new AllPassFilter(assignedName);
		case CombFilter.COMB_TYPE_NAME: return new CombFilter(assignedName);
		case DelayLine.DELAY_TYPE_NAME: return new DelayLine(assignedName);
		case Phaseformer.PHASEFORMER_TYPE_NAME: return new Phaseformer(assignedName);
		case Waveformer.WAVEFORMER_TYPE_NAME: return new Waveformer(assignedName);
		case "Sample": return new Sample(assignedName);
		case "Sampler": return new Sampler(assignedName);
		case "TempoSet": return new TempoSet(assignedName);
		default: throw new Exception("Unknown component type " + typeName);
		}
	}

	/**
	 * A new codec of the same format.
	 */
	public abstract GraphCodec newInstance();

	/**
	 * Writes the graph to the stream.
	 */
	public abstract void doSave(Graph graph, OutputStream out) throws Exception;

	/**
	 * Replaces the content of the graph with the graph read from the stream.
	 * @param factory makes the components; null for the factory set on this class
	 */
	public abstract void doLoad(ComponentFactory factory, Graph graph, InputStream in) throws Exception;

}
