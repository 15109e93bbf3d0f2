/*
 * Opens a read stream for a URL whose path names a file: the path minus its leading slash goes to
 * FileInputStream, and getContent returns that same stream. One shared instance is created
 * eagerly.
 */
package dsp.gui.help.engine.imp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Serves the static files of the docs folder under "search://file/&lt;path&gt;", the path being
 * that of the file (relative to the working folder, or absolute after a second slash).
 */
public class SearchContentProvider {
    private static SearchContentProvider instance = new SearchContentProvider();

    public static SearchContentProvider getInstance() {
        return instance;
    }

    /**
     * Nothing here closes the stream, so whoever calls this owns it and must close it.
     */
    public final Object getContent(URL url) throws Exception {
        return openStream(url);
    }

    public final InputStream openStream(URL url) throws Exception {
        // The URL path starts with the slash after the host "file".
        return new FileInputStream(url.getPath().substring(1));
    }
}
