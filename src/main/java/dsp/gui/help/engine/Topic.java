/*
 * Holds one node of the help tree: a title, an optional page URL, an optional icon, the provider
 * that serves its page and a mutable list of child topics. The provider and icon are set after
 * construction. The help window asks the provider for the page, and its tree shows toString as the
 * label.
 */
package dsp.gui.help.engine;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

/**
 * A node of the help topic tree. Topics without a URL only group their children.
 */
public class Topic {
    private String title;
    private String url;
    private HelpContentDataProvider provider;
    private Image icon;
    private List<Topic> children = new ArrayList<>();

    public Topic(Topic parent, String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public HelpContentDataProvider getProvider() {
        return provider;
    }

    public void setProvider(HelpContentDataProvider provider) {
        this.provider = provider;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }

    public List<Topic> getChildren() {
        return children;
    }

    public void addChild(Topic topic) {
        children.add(topic);
    }

    @Override
    public String toString() {
        return title;
    }
}
