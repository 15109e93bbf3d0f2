/*
 * Builds and shows one help window that lists the topics of all registered providers and displays
 * the page of the selected topic. The window and its tree are created on the first show. Until
 * then addProvider and contentChanged only record providers, and show builds the tree from all of
 * them. After that, every registration or content change rebuilds the whole tree from the
 * providers' root topics, in registration order. Selecting a topic asks that topic's own provider
 * for the page HTML.
 */
package dsp.gui.help;

import dsp.gui.app.DspAppController;
import dsp.gui.app.Main;
import dsp.gui.app.infra.Env;
import dsp.gui.help.engine.HelpContentDataProvider;
import dsp.gui.help.engine.HelpContentDataProviderListener;
import dsp.gui.help.engine.Topic;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * The help window: the topic trees of the registered providers beside a web view of the selected
 * topic's page. Links in the pages are followed by the web view.
 */
public class HelpWindow implements HelpContentDataProviderListener {
    private static HelpWindow instance;

    private List<HelpContentDataProvider> providers = new ArrayList<>();
    private Stage stage;
    private TreeView<Topic> tree;
    private WebView webView;

    public static HelpWindow getInstance() {
        if (instance == null) {
            instance = new HelpWindow();
        }
        return instance;
    }

    /**
     * Initialises and loads the provider and lists its topics.
     */
    public void addProvider(HelpContentDataProvider provider) throws Exception {
        // The provider is loaded before it is registered. If init or load throws, the provider
        // gets no listener and stays out of the list and the tree.
        provider.init();
        provider.load();
        provider.addListener(this);
        providers.add(provider);
        // tree is null before the first show, so the rebuild waits until the window exists.
        if (stage != null) {
            buildTree();
        }
    }

    @Override
    public void contentChanged(HelpContentDataProvider provider) {
        if (stage != null) {
            buildTree();
        }
    }

    public void show() {
        if (stage == null) {
            tree = new TreeView<>();
            tree.setShowRoot(false);
            tree.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, newItem) -> {
                // A cleared selection reports a null item, which is ignored and leaves the last
                // page on screen.
                if (newItem != null) {
                    Topic topic = newItem.getValue();
                    webView.getEngine().loadContent(topic.getProvider().getHtml(topic));
                }
            });
            webView = new WebView();
            SplitPane split = new SplitPane(tree, webView);
            // The tree gets 30% of the width and the page gets the rest.
            split.setDividerPositions(0.3);

            Scene scene = new Scene(split, 1000, 700);
            // Only the value "Light" selects the light theme; any other value gives the dark one.
            if ("Light".equals(Env.getInstance().lightTheme.getValue())) {
                scene.getStylesheets().add(DspAppController.class.getResource("ThemeLight.css").toExternalForm());
            } else {
                scene.getStylesheets().add(DspAppController.class.getResource("ThemeDark.css").toExternalForm());
            }
            stage = new Stage();
            stage.getIcons().add(Main.appIcon);
            stage.setTitle(Main.appName + " Help");
            stage.setScene(scene);
            buildTree();
        }
        stage.show();
        stage.toFront();
    }

    private void buildTree() {
        TreeItem<Topic> root = new TreeItem<>();
        for (HelpContentDataProvider provider : providers) {
            root.getChildren().add(toItem(provider.getRootTopic()));
        }
        tree.setRoot(root);
    }

    private static TreeItem<Topic> toItem(Topic topic) {
        // Topics without an icon get no graphic. Children are added recursively, so the tree
        // mirrors the topic hierarchy.
        TreeItem<Topic> item = new TreeItem<>(topic, topic.getIcon() == null ? null : new ImageView(topic.getIcon()));
        for (Topic child : topic.getChildren()) {
            item.getChildren().add(toItem(child));
        }
        return item;
    }
}
