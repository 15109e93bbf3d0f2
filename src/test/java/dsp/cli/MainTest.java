/*
 * Runs the command-line entry point on a saved two-component project that has one preset,
 * exporting C source with the effect wrapper. It then checks that the generated presets.h names
 * that preset and not the project file. The preset folder is created beside the project as
 * tone-presets, which is where the export is expected to find it.
 */
package dsp.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.graph.Graph;
import dsp.graph.PresetManager;
import dsp.graph.XmlGraphCodec;
import dsp.graph.components.Phaseformer;
import dsp.graph.components.Waveformer;
import dsp.gui.app.DspAppController;
import dsp.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

	@TempDir
	Path dir;

	@AfterEach
	void tearDown() {
		// The project held by DspAppController is static, so its file is cleared after each test
		// to keep it from carrying over into other tests.
		DspAppController.getProject().setProjectFile(null);
	}

	@Test
	void aPluginExportTakesThePresetsOfTheProject() throws Exception {
		// dsp.home points at a fresh folder before any project or preset code runs.
		System.setProperty("dsp.home", dir.resolve("home").toString());
		Graph graph = new Graph("Tone");
		Phaseformer osc = new Phaseformer("osc");
		Waveformer wave = new Waveformer("wave");
		graph.addComponent(osc);
		graph.addComponent(wave);
		graph.connect(osc.getOutputPort("Phase"), wave.getInputPort("Phase"));
		File project = dir.resolve("tone.dgml").toFile();
		try (FileOutputStream out = new FileOutputStream(project)) {
			XmlGraphCodec.save(graph, out);
		}
		PresetManager.addPreset("Bright", dir.resolve("tone-presets").toFile(), graph);

		File target = dir.resolve("out").toFile();
		Main.main(new String[] { project.getPath(), "Export type=Source", "Export language=C", "Component name=Tone",
				"Target folder=" + target, "Include VST wrapper=yes", "VST type=Effect" });
		String presets = Util.loadFile(new File(target, "source/presets.h"));
		assertTrue(presets.contains("\"Bright\""), presets);
		assertTrue(!presets.contains("tone.dgml"), presets);
	}
}
