/*
 * Reads and writes like GraphCodec_2_0_1 but stamps "2.0.0" as the format; newInstance keeps that
 * version.
 */
package dsp.graph;

/**
 * Format 2.0.0: read and written like the current format, with its own version in the format
 * attribute.
 */
public class GraphCodec_2_0_0 extends GraphCodec_2_0_1 {

	@Override
	protected String getFormat() {
		return "2.0.0";
	}

	@Override
	public GraphCodec newInstance() {
		return new GraphCodec_2_0_0();
	}
}
