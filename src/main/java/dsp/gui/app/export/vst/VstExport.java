/*
 * Subclasses pick the wrapper template and the plug-in category, and may add template variables.
 * export fills the templates bundled beside this class in a fixed order: parameters, presets, UI,
 * wrapper, CMake. The parameter list built first drives everything after it. The tags map gives
 * each parameter id by control name for the designer UI, presetTags gives the same ids by
 * C-capitalised name for the presets, and excludes names the port-mode controls the designer
 * export leaves out. Progress runs from 45 to 95 percent.
 */
package dsp.gui.app.export.vst;

import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.graph.Preset;
import dsp.graph.PresetManager;
import dsp.gui.app.DspAppController;
import dsp.gui.app.Main;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.ExportHelper;
import dsp.gui.designer.model.VstGuiModel;
import dsp.res.Resource;
import dsp.script.Template;
import dsp.util.Progress;
import dsp.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Wraps the C sources of an export, found in &lt;target&gt;/source, into a VST3 plug-in project
 * for the user's own build with the VST3 SDK; nothing is built here. It writes the wrapper
 * source (source/plugin.cpp), the parameter list (source/parameters.h, one parameter per control
 * of the graph that is not a port, its id being the control's index in the C component), the
 * factory presets (source/presets.h: the defaults, then the presets of the open project), the
 * plug-in UI (resource/plugin.uidesc, from the designer's design through ExportHelper with its
 * bitmaps and fonts under resource/, or a generic one without a design) and the CMake project
 * (CMakeLists.txt).
 */
public abstract class VstExport {

	/**
	 * @return the wrapper source template, next to this class
	 */
	protected abstract String getWrapperTemplate();

	/**
	 * @return the sub-category of the plug-in class, e.g. "Fx"
	 */
	protected abstract String getCategory();

	/**
	 * Puts the variables of the plug-in type into the wrapper template.
	 */
	protected void addWrapperVariables(Template wrapper, Graph graph, List<ControlPort> parameters) {
	}

	/**
	 * Reads only the "Target folder" option; if it is missing the null path makes the File
	 * constructor throw a NullPointerException.
	 */
	public void export(Graph graph, HashMap<String, String> options, Progress progress) throws Exception {
		File target = new File(options.get("Target folder"));
		File source = new File(target, "source");
		// fxName is the type name made into a C identifier and names the classes and the CMake
		// target; pluginName keeps the readable name, escaped for a C string literal.
		String fxName = Util.cify(graph.getTypeName());
		String pluginName = escape(graph.getTypeName());

		progress.update(45, "Writing parameters...");
		List<ControlPort> parameters = new ArrayList<ControlPort>();
		List<String> excludes = new ArrayList<String>();
		HashMap<String, Integer> tags = new HashMap<String, Integer>();
		HashMap<String, Integer> presetTags = new HashMap<String, Integer>();
		Template params = template("parameters.h.template");
		Template ui = template("plugin.uidesc.template");
		for (ControlPort c : graph.getDefinedGraphControls()) {
			// Port-mode controls are fed as inputs rather than exposed as host parameters, so they
			// get no id and are listed for the designer export to skip.
			if (c.getDisplayMode() == ControlPort.DisplayMode.PORT) {
				excludes.add(c.getName());
				continue;
			}
			// Ids are dense and follow the order of getDefinedGraphControls, with port-mode
			// controls skipped; e.g. controls A (port), B, C give B id 0 and C id 1.
			int id = parameters.size();
			parameters.add(c);
			tags.put(c.getName(), id);
			presetTags.put(Util.capitaliseC(c.getName()), id);
			int states = c.getStateNames() == null ? 0 : c.getStateNames().size();
			params.putRowVariable("parameters", "id", "" + id);
			params.putRowVariable("parameters", "name", escape(c.getName()));
			params.putRowVariable("parameters", "tag", Util.capitaliseC(c.getName()));
			params.putRowVariable("parameters", "min", c.getMinimumValue() + "f");
			params.putRowVariable("parameters", "max", c.getMaximumValue() + "f");
			params.putRowVariable("parameters", "def", c.getDefaultValue() + "f");
			// A switch with n state names gets n - 1 steps, e.g. three states give 2. Other
			// controls, and switches with fewer than two states, get 0.
			params.putRowVariable("parameters", "steps", "" + (c.getDisplayMode() == ControlPort.DisplayMode.SWITCH && states > 1 ? states - 1 : 0));

			// the generic UI: a labelled knob per parameter, four in a row
			ui.putRowVariable("controls", "name", xmlEscape(c.getName()));
			ui.putRowVariable("controls", "id", "" + id);
			// Each grid cell is 90 wide and 100 high after a 20-pixel margin, and the knob sits 10
			// right of and 25 below its label. E.g. id 5 is column 1, row 1: the label is at (110,
			// 120) and the knob at (120, 145).
			ui.putRowVariable("controls", "x", "" + (20 + 90 * (id % 4)));
			ui.putRowVariable("controls", "y", "" + (20 + 100 * (id / 4)));
			ui.putRowVariable("controls", "kx", "" + (30 + 90 * (id % 4)));
			ui.putRowVariable("controls", "ky", "" + (45 + 100 * (id / 4)));
		}
		params.putVariable("pluginName", pluginName);
		params.putVariable("numParameters", "" + parameters.size());
		Util.saveFile(new File(source, "parameters.h"), params.get());

		progress.update(55, "Writing presets...");
		List<Preset> presets = new ArrayList<Preset>();
		// The defaults preset always comes first, so numPresets is at least 1.
		presets.add(new Preset("Default", graph));
		if (DspAppController.getProject() != null) {
			presets.addAll(PresetManager.getPresets(DspAppController.getProject().getPresetsFolder(), graph));
		}
		Template pre = template("presets.h.template");
		for (Preset p : presets) {
			String values = p.getNormalisedValueString(presetTags);
			pre.putRowVariable("presets", "name", escape(p.getName()));
			// Each preset row ends with an extra 0 entry; an empty value string, as with no
			// parameters, becomes just 0, so the row is never empty.
			pre.putRowVariable("presets", "values", values.isEmpty() ? "0" : values + ", 0");
		}
		pre.putVariable("pluginName", pluginName);
		pre.putVariable("numPresets", "" + presets.size());
		pre.putVariable("numParameters", "" + parameters.size());
		Util.saveFile(new File(source, "presets.h"), pre.get());

		progress.update(65, "Writing the plug-in UI...");
		// The window fits the knob grid: at most four columns, rows rounded up, and each at least
		// 1, so a plug-in with no parameters still gets 130 by 140. E.g. 6 parameters give 4
		// columns and 2 rows, so 400 by 240.
		int columns = Math.max(1, Math.min(parameters.size(), 4));
		int rows = Math.max(1, (parameters.size() + 3) / 4);
		ui.putVariable("width", "" + (40 + 90 * columns));
		ui.putVariable("height", "" + (40 + 100 * rows));
		Template cmake = template("CMakeLists.txt.template");
		String editorTemplate = "view";
		// If the designer has a design, ExportHelper replaces the generic template with one built
		// from it, and the editor opens the design's first template. Without a design, the generic
		// knob grid and the "view" template are kept.
		VstGuiModel design = DesignerController.getInstance().getModel();
		if (design != null) {
			ExportHelper helper = new ExportHelper(progress);
			ui = helper.exportTemplate(ui, excludes, tags);
			helper.addResources(cmake);
			helper.copyResources(target);
			if (!design.getTemplates().isEmpty()) editorTemplate = design.getTemplates().get(0).getName();
		}
		Util.saveFile(new File(target, "resource/plugin.uidesc"), ui.get());
		// The export location of each graph resource becomes a row of the resources list in the
		// CMake template.
		for (Resource r : graph.getGraphResources()) {
			cmake.putRowVariable("resources", "resource", r.getExportLocation());
		}

		progress.update(80, "Writing the plug-in wrapper...");
		Template wrapper = template(getWrapperTemplate());
		// A name-based (MD5, version 3) UUID of app name, category and fxName. Re-exporting the
		// same component gives the same id, while an effect and an instrument of one name get
		// different ids.
		UUID uid = UUID.nameUUIDFromBytes((Main.appName + ":" + getCategory() + ":" + fxName).getBytes(StandardCharsets.UTF_8));
		long hi = uid.getMostSignificantBits(), lo = uid.getLeastSignificantBits();
		// The UUID is split into four 32-bit hex words; e.g. most significant bits
		// 0x0123456789ABCDEF give 0x01234567, 0x89ABCDEF.
		wrapper.putVariable("uid", String.format("0x%08X, 0x%08X, 0x%08X, 0x%08X", (int) (hi >>> 32), (int) hi, (int) (lo >>> 32), (int) lo));
		wrapper.putVariable("fxName", fxName);
		wrapper.putVariable("className", "Dsp_" + fxName);
		wrapper.putVariable("pluginName", pluginName);
		wrapper.putVariable("vendor", escape(Main.appName));
		wrapper.putVariable("category", getCategory());
		wrapper.putVariable("editorTemplate", escape(editorTemplate));
		// Subclass variables go in after the common ones and before the template is rendered.
		addWrapperVariables(wrapper, graph, parameters);
		Util.saveFile(new File(source, "plugin.cpp"), wrapper.get());

		cmake.putVariable("fxName", fxName);
		// The CMake project name is the raw type name, neither made into a C identifier nor
		// escaped.
		cmake.putVariable("pluginName", graph.getTypeName());
		// CMake's own ${...} references go in as values, the template would empty them otherwise
		cmake.putVariable("sdkDir", "${vst3sdk_SOURCE_DIR}");
		cmake.putVariable("sdkBinaryDir", "${PROJECT_BINARY_DIR}/vst3sdk");
		Util.saveFile(new File(target, "CMakeLists.txt"), cmake.get());
		progress.update(95, "VST project written to " + target.getAbsolutePath());
	}

	private Template template(String name) throws Exception {
		// Templates are looked up in this class's package, so subclass templates must sit beside
		// VstExport; a missing one gives Template a null stream.
		return new Template(VstExport.class.getResourceAsStream(name));
	}

	/**
	 * The text as the content of a C string literal.
	 */
	static String escape(String s) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again; e.g. a\"b becomes a\\\"b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static String xmlEscape(String s) {
		// Ampersands go first, so the entities added afterwards are not escaped again; used for
		// control names in the generic UI description.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
