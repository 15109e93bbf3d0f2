package dsp.gui.io;

// just letting I/O Manager know it needs to refresh
public interface IoManagerListener {
    /**
     * Called after a port's type changes; the manager rebuilds its rows from the current graph.
     */
    void refresh();
}
