/*
 * Wizard page that maps the target choice to the wizard's shared settings map. refreshSummary
 * lists the user libraries known to the LibraryManager and restores saved choices. It enables only
 * the controls that fit the export type and language. onLeave writes back only the keys that apply
 * and removes the others.
 */
package dsp.gui.app.export;

import dsp.gui.app.LibraryManager;
import dsp.gui.controls.WizardPage;
import dsp.lib.Library;

import java.io.File;
import java.util.HashMap;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

/**
 * Wizard page of the target: the "Target library" (a user library) of a library export, or the
 * "Target folder" of a source export, where a C export may "Include VST wrapper" of a "VST type".
 */
public class ExWizTargetPage extends WizardPage {

	public ExWizTargetPage() {
		super("Target");
	}

	@FXML
	private ChoiceBox<String> cbLibrary;

	@FXML
	private TextField tfFolder;

	@FXML
	private Button bFolder;

	@FXML
	private CheckBox cbVst;

	@FXML
	private ChoiceBox<String> cbVstType;

	@FXML
	void initialize() {
		// The VST type choices are fixed at "Effect" and "Instrument".
		cbVstType.getItems().setAll("Effect", "Instrument");
	}

	@Override
	public void refreshSummary() {
		HashMap<String, String> s = getWizard().getSettings();
		cbLibrary.getItems().clear();
		// Without a LibraryManager instance the library list stays empty.
		if (LibraryManager.getInstance() != null) {
			for (Library l : LibraryManager.getInstance().getModel().getLibraries()) {
				if (l.getLibraryType() == Library.LibraryType.User) cbLibrary.getItems().add(l.getName());
			}
		}
		String lib = s.get("Target library");
		// A saved library is kept. Otherwise the first listed user library is chosen, or none when
		// there is none.
		cbLibrary.setValue(lib != null ? lib : cbLibrary.getItems().isEmpty() ? null : cbLibrary.getItems().get(0));
		tfFolder.setText(s.getOrDefault("Target folder", ""));
		// The wrapper flag is stored as "yes" or "no".
		cbVst.setSelected("yes".equals(s.get("Include VST wrapper")));
		cbVstType.setValue(s.getOrDefault("VST type", "Effect"));

		boolean library = "Library".equals(s.get("Export type"));
		// C counts only for source exports. For example, a library export whose language is "C"
		// still has the VST box disabled.
		boolean c = !library && "C".equals(s.get("Export language"));
		cbLibrary.setDisable(!library);
		tfFolder.setDisable(library);
		bFolder.setDisable(library);
		cbVst.setDisable(!c);
		// refreshSummary may run again, so any earlier binding is cleared before binding anew.
		cbVstType.disableProperty().unbind();
		// VST type is enabled only while the VST box is both checked and enabled.
		cbVstType.disableProperty().bind(cbVst.selectedProperty().not().or(cbVst.disableProperty()));
	}

	@FXML
	void doBrowseFolder(ActionEvent event) {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Target folder");
		File f = chooser.showDialog(tfFolder.getScene().getWindow());
		if (f != null) tfFolder.setText(f.getAbsolutePath());
	}

	@Override
	public String getHelpText() {
		return "A library export goes into a user library. A source export is written into the target folder; "
				+ "a C export can be wrapped into a VST effect or instrument project there.";
	}

	@Override
	public void onLeave() {
		HashMap<String, String> s = getWizard().getSettings();
		if ("Library".equals(s.get("Export type"))) {
			// With no library chosen, the key is removed instead of storing null.
			if (cbLibrary.getValue() != null) s.put("Target library", cbLibrary.getValue());
			else s.remove("Target library");
			// The source-export keys are dropped so they cannot leak into a library export.
			s.remove("Target folder");
			s.remove("Include VST wrapper");
			s.remove("VST type");
			return;
		}
		s.remove("Target library");
		// A blank folder removes the key rather than storing an empty path.
		if (tfFolder.getText().trim().isEmpty()) s.remove("Target folder");
		else s.put("Target folder", tfFolder.getText().trim());
		if ("C".equals(s.get("Export language"))) {
			// For example, a C export with the box unchecked stores "no" and removes "VST type".
			s.put("Include VST wrapper", cbVst.isSelected() ? "yes" : "no");
			if (cbVst.isSelected()) s.put("VST type", cbVstType.getValue());
			else s.remove("VST type");
		} else {
			s.remove("Include VST wrapper");
			s.remove("VST type");
		}
	}
}
