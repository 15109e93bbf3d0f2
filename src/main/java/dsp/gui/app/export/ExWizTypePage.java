/*
 * Lets the user choose between a library export and a source export, and the one further choice
 * that applies to it. The choices live in the wizard's shared settings map. refreshSummary reads
 * them into the controls when the page is entered, and onLeave writes them back when it is left.
 * Each choice box is disabled while the other type's radio button is selected, so only the box
 * that applies can be changed.
 */
package dsp.gui.app.export;

import dsp.gui.controls.WizardPage;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;

/**
 * First wizard page: "Export type" Library or Source, with the "Export method" of a library
 * export or the "Export language" of a source export.
 */
public class ExWizTypePage extends WizardPage {

	public ExWizTypePage() {
		super("Export type");
	}

	@FXML
	private RadioButton rbLibrary;

	@FXML
	private RadioButton rbSource;

	@FXML
	private ChoiceBox<String> cbMethod;

	@FXML
	private ChoiceBox<String> cbLanguage;

	@FXML
	void initialize() {
		// The first item of each list matches the default that refreshSummary falls back to when
		// the setting is absent.
		cbMethod.getItems().setAll("Graph", "Native");
		cbLanguage.getItems().setAll("Java", "C", "C++", "Script");
		cbMethod.disableProperty().bind(rbSource.selectedProperty());
		cbLanguage.disableProperty().bind(rbLibrary.selectedProperty());
	}

	@Override
	public void refreshSummary() {
		HashMap<String, String> s = getWizard().getSettings();
		// Any value other than "Source" selects Library, including a setting that is still missing
		// on the first entry.
		boolean source = "Source".equals(s.get("Export type"));
		rbSource.setSelected(source);
		rbLibrary.setSelected(!source);
		cbMethod.setValue(s.getOrDefault("Export method", "Graph"));
		cbLanguage.setValue(s.getOrDefault("Export language", "Java"));
	}

	@Override
	public String getHelpText() {
		return "A library export adds the schematic to a library of the palette, as a graph or as a native component. "
				+ "A source export writes its Java, C or script source into a folder.";
	}

	@Override
	public void onLeave() {
		HashMap<String, String> s = getWizard().getSettings();
		if (rbSource.isSelected()) {
			s.put("Export type", "Source");
			s.put("Export language", cbLanguage.getValue());
			// Only the setting of the chosen type stays in the map, so later pages see either a
			// method or a language, never both.
			s.remove("Export method");
		} else {
			s.put("Export type", "Library");
			s.put("Export method", cbMethod.getValue());
			s.remove("Export language");
		}
	}
}
