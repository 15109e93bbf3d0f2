/*
 * Declares what the help window needs from a content source. Set it up with init, fill its topic
 * tree with load, then ask it for page HTML and link resolution; listeners hear about reloads.
 */
package dsp.gui.help.engine;

/**
 * A source of help topics shown in the help window.
 */
public interface HelpContentDataProvider {

    void init();

    /**
     * (Re)builds the topics under the root topic.
     */
    void load() throws Exception;

    Topic getRootTopic();

    /**
     * @return the absolute URL of a link relative to this provider's content
     */
    String resolveUrl(String url);

    /**
     * @return the page of a topic, empty for topics without a URL
     */
    String getHtml(Topic topic);

    void addListener(HelpContentDataProviderListener l);
}
