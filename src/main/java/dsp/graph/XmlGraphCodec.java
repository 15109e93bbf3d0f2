package dsp.graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Loads and saves Graph objects as XML. Each save format version is handled by its own codec; when
 * loading, the format attribute of the root element selects the codec to use.
 * </p>
 */
public class XmlGraphCodec {

  /**
   * The current version of the graph format to load/save. This should equal the highest version of
   * plugin available.
   */
  private static final String FORMAT_VERSION = "2.0.1";

  /**
   * Available plugin versions. Each key can be specified in the save file. If no format version is
   * specified in the graph, then the first plugin is selected; unknown versions use the current one.
   */
  private static HashMap<String, GraphCodec> formats;

  static {
    // Keys match as exact strings, so "1.0.10" and "1.0.1" are separate entries.
    formats = new HashMap<String, GraphCodec>();
    formats.put("1.0.0", new GraphCodec_1_0_0());
    formats.put("1.0.1", new GraphCodec_1_0_1());
    formats.put("1.0.2", new GraphCodec_1_0_2());
    formats.put("1.0.3", new GraphCodec_1_0_3());
    formats.put("1.0.10", new GraphCodec_1_0_10());
    formats.put("1.0.14", new GraphCodec_1_0_14());
    formats.put("2.0.0", new GraphCodec_2_0_0());
    formats.put("2.0.1", new GraphCodec_2_0_1());
  }

  /**
   * Saves the graph to the output stream using the most recent plugin.
   * 
   * @param graph the graph to save to output
   * @param out the stream to write the graph model to.
   * @throws Exception if something goes wrong in the save
   */
  public static void save(Graph graph, OutputStream out) throws Exception {
    save(XmlGraphCodec.FORMAT_VERSION, graph, out);
  }

  /**
   * Save the graph to the given output stream using the specified format.
   * 
   * @param format The format version to be saved.
   * @param graph The graph to save.
   * @param out The output stream to write the graph to.
   * @throws Exception If something goes wrong in the save.
   */
  public static void save(String format, Graph graph, OutputStream out) throws Exception {
    GraphCodec codec = getCodec(format);
    codec.doSave(graph, out);
  }

  /**
   * Return a codec for the given format. Known formats get a new codec instance; unknown formats
   * fall back to the codec of the current format version.
   * 
   * @param format the requested format
   * @return the codec that implements the named format.
   */
  private static GraphCodec getCodec(String format) {
    if (formats.containsKey(format)) {
      // Known formats get a fresh codec from newInstance; the fallback below returns the shared
      // instance kept in this map.
      return (formats.get(format)).newInstance();
    }
    // Unknown versions load and save with the current codec instead of failing.
    return formats.get(XmlGraphCodec.FORMAT_VERSION);
  }

  /**
   * Creates a new Graph object from the supplied stream.
   * 
   * @param in the stream to read the graph data from.
   * @return the loaded graph.
   * @throws Exception if something goes wrong in the load
   */
  public static Graph load(InputStream in) throws Exception {
    Graph graph = new ThreadSafeGraph("");
    load(graph, in);
    return graph;
  }

  /**
   * Loads data from the stream into the given graph object.
   * 
   * @param graph the graph object to load.
   * @param in the stream to load data from.
   * @throws Exception If something goes wrong while loading.
   */
  public static void load(Graph graph, InputStream in)
    throws Exception {

    // Create a byte array for input
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The whole stream is buffered because it is parsed twice: once for the format attribute, then
    // again by the chosen codec.
    copyStream(in, baos);
    byte[] content = baos.toByteArray();

    // work out which format this is, then delegate to that codec
    String fmt = XmlGraphCodec.scanForFormat(new ByteArrayInputStream(content));
    GraphCodec codec = XmlGraphCodec.getCodec(fmt);
    // A new stream over the same bytes is needed, since scanForFormat consumed the first one.
    codec.doLoad(null, graph, new ByteArrayInputStream(content));

    // Runs only after the codec has filled the graph.
    graph.readAttributes();
  }

  /**
   * Loads a graph object from the specified file.
   * 
   * @param file the file from which to load the graph.
   * @return the loaded graph.
   * @throws Exception If something goes wrong while loading.
   */
  public static Graph load(String file) throws Exception {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      return XmlGraphCodec.load(fis);
    } finally {
      // Close failures are ignored so they cannot replace the loaded result or an exception
      // already thrown.
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  /**
   * Loads a graph file into a pre-existing graph.
   * 
   * @param graph the graph to load
   * @param file the file to load it from
   * @throws Exception If something goes wrong while loading.
   */
  public static void load(Graph graph, String file)
    throws Exception {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      XmlGraphCodec.load(graph, fis);
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  /**
   * Copy from an input stream to an output stream.
   * 
   * @param in - a src input stream.
   * @param out - a destination output stream.
   * @throws IOException - if something goes wrong in the stream process.
   */
  public static final void copyStream(InputStream in, OutputStream out)
    throws IOException {
    byte[] buf = new byte[4096];
    XmlGraphCodec.copyStream(in, out, buf);
  }

  /**
   * This method copies from an input stream to an output stream, using a buffer that has been
   * supplied.
   * 
   * @param in The input stream that will be used as the source.
   * @param out The output stream to save the data to.
   * @param buf The buffer to use for copying.
   * @throws IOException If reading or writing fails.
   */
  public static final void copyStream(InputStream in, OutputStream out, byte[] buf)
    throws IOException {
    int len;

    // read returns -1 only at end of stream, and a short read writes just len bytes. Neither
    // stream is closed here.
    while ((len = in.read(buf)) != -1) {
      out.write(buf, 0, len);
    }
  }

  /**
   * Parse the stream and find the graph format
   * 
   * @param in the stream to read from.
   * @return the graph format attribute, or "1.0.0" if none
   */
  private static String scanForFormat(InputStream in)
    throws Exception {

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    factory.setIgnoringElementContentWhitespace(false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    // The whole document is parsed just to read one attribute of the root element.
    Document doc = builder.parse(in);
    Element graphNode = doc.getDocumentElement();
    String format = graphNode.getAttribute("format");
    // DOM returns an empty string for a missing attribute, so a missing or empty format both map
    // to 1.0.0.
    if (format == null || format.isEmpty()) {
      return "1.0.0";
    }
    return format;
  }
}
