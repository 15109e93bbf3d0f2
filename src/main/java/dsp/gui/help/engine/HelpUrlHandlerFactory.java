/*
 * Lets java.net.URL, and so the web views, open the func and search help protocols. Each handler's
 * connection defers all work to getInputStream. That method sends func URLs to
 * FunctionContentProvider and every other URL it serves to SearchContentProvider. Paths without a
 * recognisable extension are reported as HTML.
 */
package dsp.gui.help.engine;

import dsp.gui.help.engine.imp.FunctionContentProvider;
import dsp.gui.help.engine.imp.SearchContentProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stream handlers of the help protocols: "func:" (function reference pages and the docs they link,
 * served by FunctionContentProvider) and "search:" (static doc files, served by
 * SearchContentProvider). The help pages are shown in web views, which load these URLs.
 */
public class HelpUrlHandlerFactory implements URLStreamHandlerFactory {

    /**
     * Installs the handlers; call once at start, before any help URL is made.
     */
    public static void register() {
        // The JVM accepts a stream handler factory only once; a second call throws an Error.
        URL.setURLStreamHandlerFactory(new HelpUrlHandlerFactory());
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if ("func".equals(protocol) || "search".equals(protocol)) {
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    return new HelpConnection(u);
                }
            };
        }
        // Other protocols keep the built-in handlers.
        return null;
    }

    static class HelpConnection extends URLConnection {

        HelpConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            // Nothing is opened here; the content is fetched only when the stream is requested.
            connected = true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            try {
                if ("func".equals(url.getProtocol())) {
                    return FunctionContentProvider.getInstance().openStream(url);
                }
                return SearchContentProvider.getInstance().openStream(url);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Other exceptions are wrapped because callers of getInputStream expect only
                // IOException.
                throw new IOException(e);
            }
        }

        @Override
        public String getContentType() {
            // Function and struct pages have no file name extension.
            String type = guessContentTypeFromName(url.getPath());
            // Example: a path ending in .png is guessed as image/png. A path such as
            // function/math/sin/2 has no extension and is served as text/html.
            return type != null ? type : "text/html";
        }
    }
}
