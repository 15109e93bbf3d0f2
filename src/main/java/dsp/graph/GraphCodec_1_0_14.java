/*
 * Reads and writes like GraphCodec_2_0_1 but stamps "1.0.14" as the format; newInstance keeps that
 * version.
 */
package dsp.graph;

/**
 * Format 1.0.14: read and written like the current format, with its own version in the format
 * attribute.
 */
public class GraphCodec_1_0_14 extends GraphCodec_2_0_1 {

	@Override
	protected String getFormat() {
		return "1.0.14";
	}

	@Override
	public GraphCodec newInstance() {
		return new GraphCodec_1_0_14();
	}
}
