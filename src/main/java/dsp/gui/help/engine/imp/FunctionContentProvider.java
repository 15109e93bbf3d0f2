/*
 * Builds the help browser's functions-reference tree and serves the HTML for its pages. load fills
 * the root topic with one child per tribe from FunctionManager, each holding a topic per public
 * function and then per public struct, whose URLs come from FunctionUrlWrapper. libraryChanged
 * reruns load and notifies the registered listeners. getHtml, getContent and openStream turn a URL
 * into a page through generateHtml, which looks up the function or struct and wraps DocGenerator's
 * output in a header and footer cut from template.html; getContent and openStream instead forward
 * search URLs to SearchContentProvider. Template and search paths are built by plain concatenation
 * with basePath, so it needs a trailing separator: basePath "docs/" gives "docs/template.html".
 */
package dsp.gui.help.engine.imp;

import dsp.doc.DocGenerator;
import dsp.func.Function;
import dsp.func.FunctionManager;
import dsp.func.Struct;
import dsp.gui.app.LibraryChangeListener;
import dsp.gui.help.engine.HelpContentDataProvider;
import dsp.gui.help.engine.HelpContentDataProviderListener;
import dsp.gui.help.engine.Topic;
import dsp.gui.help.engine.func.FunctionUrlWrapper;
import dsp.util.Logger;
import dsp.util.Progress;
import dsp.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javafx.scene.image.Image;

public class FunctionContentProvider implements LibraryChangeListener, HelpContentDataProvider {
    private Topic rootTopic;
    private String basePath;

    /**
     * Most recently constructed provider, returned by getInstance; each construction overwrites
     * it.
     */
    private static FunctionContentProvider instance;
    private Image functionIcon;
    private Image structIcon;

    private Set<HelpContentDataProviderListener> listeners = new HashSet<>();
    /**
     * Template halves are cached in static fields on first use by wrapWithTemplate and shared by
     * all instances, so a later basePath change doesn't reload them.
     */
    private static String headerHtml = null;
    private static String footerHtml = null;

    /**
     * Icons that fail to load are only logged and stay null, so the topics load builds are then
     * given null icons.
     */
    public FunctionContentProvider(Progress p) throws Exception {
        // The root has no parent and no URL, so getHtml returns an empty page for it.
        rootTopic = new Topic(null, "Functions reference", null);
        rootTopic.setProvider(this);
        instance = this;

        try {
            functionIcon = loadIcon("function.png");
            structIcon = loadIcon("struct.png");
        } catch (Exception e) {
            Logger.log("No icons for Function and Script");
        }
    }

    @Override
    public final void init() {
    }

    @Override
    public final void load() throws Exception {
        // Each call rebuilds the tribes from scratch.
        rootTopic.getChildren().clear();
        for (String tribe : FunctionManager.getTribes()) {
            Topic tribeTopic = new Topic(rootTopic, tribe, null);
            rootTopic.addChild(tribeTopic);
            tribeTopic.setProvider(this);

            // Within a tribe, function topics come before struct topics; each carries the URL
            // string FunctionUrlWrapper builds, which getHtml later parses back into a wrapper.
            for (Function f : FunctionManager.getPublicFunctions(tribe)) {
                FunctionUrlWrapper w = new FunctionUrlWrapper(f);
                Topic funcTopic = new Topic(tribeTopic, f.getName(), w.toUrlString());
                tribeTopic.addChild(funcTopic);
                funcTopic.setProvider(this);
                funcTopic.setIcon(functionIcon);
            }

            for (Struct s : FunctionManager.getPublicStructs(tribe)) {
                FunctionUrlWrapper w = new FunctionUrlWrapper(s);
                Topic funcTopic = new Topic(tribeTopic, s.getName(), w.toUrlString());
                tribeTopic.addChild(funcTopic);
                funcTopic.setProvider(this);
                funcTopic.setIcon(structIcon);
            }
        }
    }

    /**
     * Returns the root topic of the functions reference
     *
     * @return Topic - the root topic
     */
    @Override
    public final Topic getRootTopic() {
        return rootTopic;
    }

    @Override
    public final String resolveUrl(String url) {
        if (url == null)
            return "";
        if (url.startsWith("func://"))
            return url;
        return "func://content/" + url;
    }

    @Override
    public final String getHtml(Topic topic) {
        // Null topics and topics without a URL, such as the root and the tribe topics, yield an
        // empty page.
        if (topic == null)
            return "";

        String targetUri = null;
        if ((targetUri = topic.getUrl()) == null)
            return "";

        String html = "";
        try {
            html = generateHtml(new FunctionUrlWrapper(topic.getUrl()));
        } catch (Exception e) {
            e.printStackTrace();
            // Generation failures are rethrown unchecked after the stack trace is printed, so
            // callers see a RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }

        return html;
    }

    /**
     * Rebuilds the topics and tells the listeners.
     */
    @Override
    public final void libraryChanged() {
        // A failed reload is only logged and listeners are still notified, so they see whatever
        // topics load had built before it failed.
        try {
            load();
        } catch (Exception e) {
            Logger.log(e);
        }
        for (HelpContentDataProviderListener l : listeners) {
            l.contentChanged(this);
        }
    }

    @Override
    public final void addListener(HelpContentDataProviderListener l) {
        // Listeners sit in a HashSet, so adding an equal listener twice notifies it once, and
        // notification order is unspecified.
        listeners.add(l);
    }

    public static FunctionContentProvider getInstance() {
        return instance;
    }

    /**
     * Resolves a func:// URL to its content: search results or the generated HTML
     *
     * @param url - URL to resolve
     * @return content for the URL
     * @throws Exception if the URL cannot be resolved
     */
    public final Object getContent(URL url) throws Exception {
        FunctionUrlWrapper w = new FunctionUrlWrapper(url);

        if (w.isSearchUrl())
            return SearchContentProvider.getInstance().getContent(toSearchUrl(w));
        return generateHtml(w);
    }


    /**
     * Opens a stream on the content of a func:// URL
     */
    public final InputStream openStream(URL url) throws Exception {
        FunctionUrlWrapper w = new FunctionUrlWrapper(url);
        if (w.isSearchUrl())
            return SearchContentProvider.getInstance().openStream(toSearchUrl(w));

        String html = generateHtml(w);
        // getBytes uses the platform default charset, so the page's non-ASCII characters are
        // encoded with it.
        return new ByteArrayInputStream(html.getBytes());
    }

    public final void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    private URL toSearchUrl(FunctionUrlWrapper w) throws MalformedURLException {
        return new URL("search://file/" + basePath + w.getPath());
    }

    private String generateHtml(FunctionUrlWrapper w) throws Exception {
        // Only document URLs produce a page; any other kind raises IllegalArgumentException. The
        // versioned lookup is used only when the URL carries a version, otherwise the unversioned
        // overload.
        if (w.isDocumentUrl()) {
            if (w.isStruct()) {
                // generate struct doc
                Struct s = null;
                if (w.hasVersion()) {
                    s = FunctionManager.getStruct(w.getTribe(), w.getName(), w.getVersion());
                } else {
                    s = FunctionManager.getStruct(w.getTribe(), w.getName());
                }
                return wrapWithTemplate(DocGenerator.generateDocs(s));
            } else {
                // generate function doc
                Function f = null;
                if (w.hasVersion()) {
                    f = FunctionManager.getFunction(w.getTribe(), w.getName(), w.getVersion());
                } else {
                    f = FunctionManager.getFunction(w.getTribe(), w.getName());
                }
                return wrapWithTemplate(DocGenerator.generateDocs(f));
            }
        } else {
            throw new IllegalArgumentException("Topic should refer to a function only.");
        }
    }


    private String wrapWithTemplate(String content) {
        if (headerHtml == null) {
            try {
                File oFile = new File(basePath + "template.html");
                String template = Util.loadFile(oFile);

                int index = template.indexOf("CONTENTTOREPLACE");

                headerHtml = rewriteLinks(template.substring(0, index), "href");
                headerHtml = rewriteLinks(headerHtml, "src");
                footerHtml = rewriteLinks(template.substring(index + 16), "href");
            } catch (IOException e) {
                String cssUri = "search://file/" + basePath + "css/site.css";
                headerHtml = "<html><head><link rel=\"stylesheet\" href=\"" + cssUri + "\" /></head><body>";
                footerHtml = "</body></html>";
            }
        }
        return headerHtml + content + footerHtml;
    }

    private String rewriteLinks(String template, String attribute) {
        int searchPos = 0;
        int nextHref = 0;

        StringBuilder rewritten = new StringBuilder();
        String compareTemplate = template.toLowerCase();
        nextHref = compareTemplate.indexOf(attribute);
        while (nextHref != -1) {
            rewritten.append(template.substring(searchPos, nextHref));

            int startUri = compareTemplate.indexOf('"', nextHref);
            int endUri = compareTemplate.indexOf('"', startUri + 1);

            String uri = template.substring(startUri + 1, endUri);

            if (uri.startsWith("./"))
                uri = uri.substring(2);

            String fragment = "";
            int indexOfAnchor = uri.indexOf('#');
            if (indexOfAnchor != -1) {
                fragment = uri.substring(indexOfAnchor);
                uri = uri.substring(0, indexOfAnchor);
            }

            File testFile = new File(basePath + uri);
            if (testFile.exists()) {
                uri = "func://content/" + uri;
            } else {
                Logger.logDebug("Search - template uri not found on filesystem " + uri);
            }

            rewritten.append(attribute + "=\"" + uri + fragment + '\"');
            // Scanning resumes after the closing quote so the same URI isn't matched again.
            searchPos = endUri + 1;
            nextHref = compareTemplate.indexOf(attribute, searchPos);
        }
        rewritten.append(template.substring(searchPos));
        return rewritten.toString();
    }

    private static Image loadIcon(String filename) {
        // Icons are read as classpath resources relative to this class's package.
        return new Image(FunctionContentProvider.class.getResourceAsStream(filename));
    }
}
