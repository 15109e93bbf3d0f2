/*
 * Renders a short help page for a library item into one shared WebView. showHelp builds a
 * component just for this page to read its description and ports. toHtml then writes a title, a
 * description and one table per non-empty port group. Every text taken from the item or its ports
 * passes through DocGenerator.escape before it goes into the HTML.
 */
package dsp.gui.help;

import dsp.doc.DocGenerator;
import dsp.graph.Component;
import dsp.graph.Port;
import dsp.gui.app.LibraryManager;
import dsp.lib.LibraryItem;
import dsp.util.Logger;

import java.util.Collection;

import javafx.scene.Node;
import javafx.scene.web.WebView;

/**
 * The docs pane of the main window: name, description and ports of the library item whose tile
 * was clicked last.
 */
public class HelpPreview {
    private static HelpPreview instance;
    private WebView webView = new WebView();

    public static HelpPreview getInstance() {
        if (instance == null) {
            instance = new HelpPreview();
        }
        return instance;
    }

    public Node getView() {
        return webView;
    }

    public void showHelp(LibraryItem item) {
        // The ports are read from a fresh component of the item.
        Component component = null;
        try {
            // A failure to build the component is only logged. The page is then shown with the
            // item's own name and description and no port tables.
            component = LibraryManager.getInstance().manufactureComponent(item);
        } catch (Exception e) {
            Logger.log(e);
        }
        webView.getEngine().loadContent(toHtml(item, component));
    }

    static String toHtml(LibraryItem item, Component component) {
        StringBuilder html = new StringBuilder("<html><body>\n");
        html.append("<h2>").append(DocGenerator.escape(item.getComponentName())).append("</h2>\n");
        String description = item.getComponentDescription();
        // The item's description wins. The component's description is used only when the item has
        // none or an empty one.
        if ((description == null || description.isEmpty()) && component != null) {
            description = component.getDescription();
        }
        if (description != null && !description.isEmpty()) {
            html.append("<p>").append(DocGenerator.escape(description)).append("</p>\n");
        }
        if (component != null) {
            ports(html, "Inputs", component.getInputsOnly());
            ports(html, "Controls", component.getControlsOnly());
            ports(html, "Outputs", component.getOutputs());
        }
        return html.append("</body></html>").toString();
    }

    private static void ports(StringBuilder html, String title, Collection<? extends Port> ports) {
        // An empty port group adds no heading, so an item without controls shows no Controls
        // section.
        if (ports.isEmpty()) {
            return;
        }
        html.append("<h3>").append(title).append("</h3>\n<table>\n");
        for (Port p : ports) {
            String description = p.getDescription();
            html.append("<tr><td><b>").append(DocGenerator.escape(p.getName())).append("</b></td><td>")
                    .append(description == null ? "" : DocGenerator.escape(description)).append("</td></tr>\n");
        }
        html.append("</table>\n");
    }
}
