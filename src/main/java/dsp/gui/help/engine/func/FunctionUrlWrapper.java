/*
 * Converts functions and structs to their func URLs and parses such URLs back into their parts.
 * Building from a Function or Struct always writes the version into the path. Parsing accepts an
 * optional version and marks anything that is not a function or struct page as a search URL. Only
 * the path is kept, so toUrlString returns the URL without its anchor or query.
 */
package dsp.gui.help.engine.func;

import dsp.func.Function;
import dsp.func.Struct;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A func:// URL of the function reference. Pages of functions and structs are
 * "func://content/function/tribe/name[/version]" and "func://content/struct/tribe/name[/version]";
 * any other "func://content/path" is a static file of the docs folder (a search URL).
 */
public class FunctionUrlWrapper {
    static final String PREFIX = "func://content/";
    static final String FUNCTION = "function";
    static final String STRUCT = "struct";

    private String path;
    private boolean document;
    private boolean struct;
    private String tribe;
    private String name;
    private int version = -1;

    public FunctionUrlWrapper(Function f) {
        this(false, f.getTribe(), f.getName(), f.getVersion());
    }

    public FunctionUrlWrapper(Struct s) {
        this(true, s.getTribe(), s.getName(), s.getVersion());
    }

    private FunctionUrlWrapper(boolean struct, String tribe, String name, int version) {
        this.document = true;
        this.struct = struct;
        this.tribe = tribe;
        this.name = name;
        this.version = version;
        // Example: a struct with tribe audio, name Frame and version 2 gives the path
        // struct/audio/Frame/2.
        this.path = (struct ? STRUCT : FUNCTION) + "/" + tribe + "/" + name + "/" + version;
    }

    public FunctionUrlWrapper(URL url) throws MalformedURLException {
        this(url.toExternalForm());
    }

    public FunctionUrlWrapper(String url) throws MalformedURLException {
        if (!url.startsWith(PREFIX)) {
            throw new MalformedURLException("Not a function reference URL: " + url);
        }
        path = url.substring(PREFIX.length());
        // Anchors and queries do not change the page.
        int end = path.indexOf('#');
        // Example: function/math/sin/2#args becomes function/math/sin/2. Cutting the anchor first
        // also drops any '?' inside it.
        if (end != -1) {
            path = path.substring(0, end);
        }
        end = path.indexOf('?');
        if (end != -1) {
            path = path.substring(0, end);
        }

        // split drops trailing empty strings, so function/math/sin/ still gives three parts. An
        // empty middle segment, as in function//sin, gives an empty tribe.
        String[] parts = path.split("/");
        // Any other shape, such as guide/intro.html with two parts or a path with five parts,
        // keeps document false and counts as a search URL. The kind word is matched
        // case-sensitively.
        if ((parts.length == 3 || parts.length == 4) && (FUNCTION.equals(parts[0]) || STRUCT.equals(parts[0]))) {
            document = true;
            struct = STRUCT.equals(parts[0]);
            tribe = parts[1];
            name = parts[2];
            // Three parts leave version at -1, so hasVersion is false. A fourth part that is not a
            // number is rejected.
            if (parts.length == 4) {
                try {
                    version = Integer.parseInt(parts[3]);
                } catch (NumberFormatException e) {
                    throw new MalformedURLException("Bad version in " + url);
                }
            }
        }
    }

    public String toUrlString() {
        return PREFIX + path;
    }

    /**
     * @return true for a static file of the docs folder rather than a function or struct page
     */
    public boolean isSearchUrl() {
        return !document;
    }

    public boolean isDocumentUrl() {
        return document;
    }

    /**
     * @return the part after "func://content/"
     */
    public String getPath() {
        return path;
    }

    public boolean isStruct() {
        return struct;
    }

    public boolean hasVersion() {
        return version != -1;
    }

    public String getTribe() {
        return tribe;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }
}
