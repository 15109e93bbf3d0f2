/*
 * Creates a web view that loads an HTML file from disk. The path becomes a file URI, so a relative
 * path resolves against the working directory.
 */
package dsp.gui.help;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.web.WebView;

/**
 * Shows a local HTML page, such as the quick start of the welcome dialog.
 */
public class LaunchTips {

    public static Node createView(String htmlPath) {
        WebView webView = new WebView();
        webView.getEngine().load(new File(htmlPath).toURI().toString());
        return webView;
    }
}
