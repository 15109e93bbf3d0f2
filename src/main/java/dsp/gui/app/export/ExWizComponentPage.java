/*
 * Wizard page that shows and edits the component keys of the settings map the wizard shares
 * between its pages. refreshSummary fills the fields from the map and falls back to defaults and
 * the graph's assigned name; onLeave writes them back. Category and icon apply only when "Export
 * type" is "Library". Otherwise their controls are disabled and their keys removed, so later steps
 * never see stale values.
 */
package dsp.gui.app.export;

import dsp.gui.controls.WizardPage;

import java.io.File;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * Wizard page of the component: "Component name" and "Description", and for a library export the
 * "Component category" (the palette section) and the "Icon" file.
 */
public class ExWizComponentPage extends WizardPage {

	public ExWizComponentPage() {
		super("Component");
	}

	@FXML
	private TextField tfName;

	@FXML
	private TextArea taDescription;

	@FXML
	private TextField tfCategory;

	@FXML
	private TextField tfIcon;

	@FXML
	private Button bIcon;

	@Override
	public void refreshSummary() {
		HashMap<String, String> s = getWizard().getSettings();
		String name = ExportWizard.getGraph() == null ? "" : ExportWizard.getGraph().getAssignedName();
		// With no saved name, the graph's assigned name is used. An empty or null name, or no
		// graph at all, gives "Component".
		tfName.setText(s.getOrDefault("Component name", name == null || name.isEmpty() ? "Component" : name));
		taDescription.setText(s.getOrDefault("Description", ""));
		// A missing category shows as "Scripted".
		tfCategory.setText(s.getOrDefault("Component category", "Scripted"));
		tfIcon.setText(s.getOrDefault("Icon", ""));
		// "Export type" is set elsewhere in the wizard; any value but "Library" counts as a source
		// export here.
		boolean library = "Library".equals(s.get("Export type"));
		tfCategory.setDisable(!library);
		tfIcon.setDisable(!library);
		bIcon.setDisable(!library);
	}

	@FXML
	void doBrowseIcon(ActionEvent event) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Icon");
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png"));
		File f = chooser.showOpenDialog(tfIcon.getScene().getWindow());
		// Cancelling the chooser leaves the field as it was.
		if (f != null) tfIcon.setText(f.getAbsolutePath());
	}

	@Override
	public String getHelpText() {
		return "The name the component gets in the palette or in the source, and its description. "
				+ "A library component goes into the palette section of its category, with the icon if one is given.";
	}

	@Override
	public void onLeave() {
		HashMap<String, String> s = getWizard().getSettings();
		// The name is trimmed; the description is stored exactly as typed.
		s.put("Component name", tfName.getText().trim());
		s.put("Description", taDescription.getText());
		if ("Library".equals(s.get("Export type"))) {
			// A blank category removes the key, so the next refresh shows "Scripted" again.
			if (tfCategory.getText().trim().isEmpty()) s.remove("Component category");
			else s.put("Component category", tfCategory.getText().trim());
			s.put("Icon", tfIcon.getText().trim());
		} else {
			s.remove("Component category");
			s.remove("Icon");
		}
	}
}
