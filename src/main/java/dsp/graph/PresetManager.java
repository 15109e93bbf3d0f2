/*
 * Stores presets as plain files in a folder, each file named after its preset. Saving builds a
 * Preset from the graph's current values and writes its text. Loading reads a file's text back
 * into a new Preset bound to the graph and the file. Listing loads every regular file in name
 * order, and logs and skips any file it cannot read.
 */
package dsp.graph;

import dsp.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps presets as files, one file per preset named after it, holding the text of
 * {@link Preset#write()}.
 */
public class PresetManager {

    /**
     * The folder for presets of a component that has no project: one folder per type name under
     * the user home.
     */
    public static File getStore(Component component) {
        // The path is user home, then presets, then the type name; mkdirs creates missing folders
        // and its result is ignored.
        File store = new File(new File(dsp.System.getUserHome(), "presets"), component.getTypeName());
        store.mkdirs();
        return store;
    }

    /**
     * All presets in the folder, sorted by name.
     */
    public static List<Preset> getPresets(File presetsFolder, Graph graph) {
        List<Preset> presets = new ArrayList<>();
        // listFiles returns null for a missing or unreadable folder, and a null folder is treated
        // the same way, so both give an empty list.
        File[] files = presetsFolder == null ? null : presetsFolder.listFiles(File::isFile);
        if (files == null) {
            return presets;
        }
        // File sorts by path name, which gives alphabetical preset order within one folder.
        Arrays.sort(files);
        for (File file : files) {
            try {
                presets.add(load(file, graph));
            } catch (Exception e) {
                // One unreadable file does not stop the rest from loading.
                dsp.util.Logger.log(e, "Cannot read preset " + file);
            }
        }
        return presets;
    }

    /**
     * Stores the current control values of the graph as a preset with the given name.
     */
    public static void addPreset(String name, File presetsFolder, Graph graph) throws Exception {
        // The preset name is used directly as the file name inside the folder.
        Preset preset = new Preset(name, graph, new File(presetsFolder, name));
        preset.readFrom(graph);
        addPreset(preset, graph);
    }

    /**
     * Writes the preset back to its file.
     */
    public static void addPreset(Preset preset, Graph graph) throws Exception {
        Util.saveFile(preset.file, preset.write());
    }

    /**
     * The preset with the given name, or null when there is none.
     */
    public static Preset getPreset(String name, File presetsFolder, Graph graph) throws Exception {
        File file = new File(presetsFolder, name);
        // A missing name, or one naming a folder, gives null instead of an exception.
        if (!file.isFile()) {
            return null;
        }
        return load(file, graph);
    }

    public static void deletePreset(String name, File presetsFolder, Graph graph) {
        // The result of delete is ignored, so deleting an absent preset reports nothing.
        new File(presetsFolder, name).delete();
    }

    private static Preset load(File file, Graph graph) throws Exception {
        Preset preset = new Preset(file.getName(), graph, file);
        preset.read(Util.loadFile(file));
        return preset;
    }
}
