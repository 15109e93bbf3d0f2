/*
 * Drives PresetManager's static calls against a temporary preset folder, using the oscillator
 * graph from GraphTest as the subject.
 */
package dsp.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Save a preset of a graph's controls, change a control, apply the preset, delete it and put it
 * back as the designer's undo does.
 */
class PresetManagerTest {

	@Test
	void savedPresetBringsControlsBackAndSurvivesDeleteUndo(@TempDir File presets) throws Exception {
		Graph g = GraphTest.oscillator();
		PresetManager.addPreset("warm", presets, g);

		g.getPort("Freq").setValue(100);
		PresetManager.getPreset("warm", presets, g).apply(g);
		assertEquals(441f, g.getPort("Freq").getValue());
		assertEquals("warm", PresetManager.getPresets(presets, g).get(0).getName());

		// The Preset object is fetched before deletion and stays usable afterwards, so it can be
		// handed back to addPreset the way an undo restores it. After deletion, the name looks up
		// null and the list is empty.
		Preset deleted = PresetManager.getPreset("warm", presets, g);
		PresetManager.deletePreset("warm", presets, g);
		assertNull(PresetManager.getPreset("warm", presets, g));
		assertEquals(0, PresetManager.getPresets(presets, g).size());

		PresetManager.addPreset(deleted, g);
		g.getPort("Freq").setValue(100);
		PresetManager.getPreset("warm", presets, g).apply(g);
		assertEquals(441f, g.getPort("Freq").getValue());
	}
}
