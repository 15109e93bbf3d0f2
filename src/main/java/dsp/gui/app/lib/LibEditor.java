/*
 * Runs the modal library-editor dialog; show() loads it from libEditor.fxml. The list shows the
 * library manager's own name first, then each library of its model, and selecting one fills a
 * read-only description. New libraries come either from a local file or from a URL. A file is
 * installed through a runner that reports progress into the status label. A URL is downloaded into
 * library/downloaded/ and installed when the download completes. The selected library can also be
 * removed. The addlib toggle group decides which source's controls are enabled, and list and
 * control updates are queued with Platform.runLater.
 */
package dsp.gui.app.lib;

import dsp.gui.app.LibraryManager;
import dsp.gui.app.Main;
import dsp.gui.app.MainWrap;
import dsp.gui.app.infra.Env;
import dsp.lib.Library;
import dsp.lib.LibraryItem;
import dsp.util.Logger;
import dsp.util.Progress;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Library editor dialog.
 *
 */
public class LibEditor {

	/**
	 * Set by show() right after loading; onClose and the file chooser use it.
	 */
	private Stage stage;

	@FXML
	private ListView<String> lInstalledLibs;

	@FXML
	private TextArea taLibraryDescription;

	@FXML
	private Button bRemove;

	@FXML
	private Button bAddFile;

	@FXML
	private Button bAddUrl;

	@FXML
	private Button bBrowse;

	@FXML
	private RadioButton rbFromFile;

	@FXML
	private ToggleGroup addlib;

	@FXML
	private TextField tfFile;

	@FXML
	private RadioButton rbFromUrl;

	@FXML
	private TextField tfUrl;

	@FXML
	private Label lStatus;
	
	/**
	 * Backs lInstalledLibs; reloadLibraries clears and refills it.
	 */
	ObservableList<String> libraryNames = null;
	/**
	 * Captured in initialize before any status is set, so it holds the label's styled color.
	 */
	private Paint statusDefaultFill;

	@FXML
	void initialize() {
		// These checks run only when Java assertions are enabled.
		assert lInstalledLibs != null : "fx:id=\"lInstalledLibs\" was not injected: check your FXML file 'libEditor.fxml'.";
		assert taLibraryDescription != null : "fx:id=\"taLibraryDescription\" was not injected: check your FXML file 'libEditor.fxml'.";
		assert bRemove != null : "fx:id=\"bRemove\" was not injected: check your FXML file 'libEditor.fxml'.";
		assert rbFromFile != null : "fx:id=\"rbFromFile\" was not injected: check your FXML file 'libEditor.fxml'.";
		assert addlib != null : "fx:id=\"addlib\" was not injected: check your FXML file 'libEditor.fxml'.";
		assert rbFromUrl != null : "fx:id=\"rbFromUrl\" was not injected: check your FXML file 'libEditor.fxml'.";

		taLibraryDescription.setEditable(false);
		lInstalledLibs.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// Every change of the selected index, including reselection after a reload, rebuilds the
		// description.
		lInstalledLibs.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				refreshDescription();
			}
		});

		libraryNames = FXCollections.observableArrayList();
		lInstalledLibs.setItems(libraryNames);
		// Queued with runLater, so the list is filled after initialize returns.
		reloadLibraries();

		// Each edit of the path re-checks whether the named file exists.
		tfFile.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            disableAddFileButton();
		});
		tfUrl.textProperty()
				.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> updateUrlButton(newValue));

		addlib.selectedToggleProperty()
				.addListener((ChangeListener<? super Toggle>) (observable, oldValue, newValue) -> onSourceChanged(newValue));

		statusDefaultFill = lStatus.getTextFill();

		// Sets the initial control state for the file source without waiting for a toggle event.
		onSourceChanged(rbFromFile);
	}
 
	/**
	 * Enables the controls of the selected library source.
	 * 
	 * @param source Selected radio button.
	 */
	private void onSourceChanged(final Toggle source) {
		// Deferred onto the FX event queue, so the enable states apply after the current event
		// finishes.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (source == rbFromFile) {
					// enable from file 
					tfFile.setDisable(false);
					bBrowse.setDisable(false);
					disableAddFileButton();

					// disable from URL
					tfUrl.setDisable(true);
					bAddUrl.setDisable(true);
				} else {
					// disable from file 
					tfFile.setDisable(true);
					bBrowse.setDisable(true);
					tfFile.setDisable(true);
					// enable from url 
					tfUrl.setDisable(false);
					// The URL button follows whether the field already holds text.
					updateUrlButton(tfUrl.getText());
				}
			}
		});
		
	}

	private void disableAddFileButton() {
		// Add file is enabled only while the field names an existing file.
		bAddFile.setDisable(!new File(tfFile.getText()).exists());
	}

	private void updateUrlButton(String url) {
		// Any non-empty text enables the button; the URL itself is not checked here.
		if (url != null && url.length() > 0) {
			bAddUrl.setDisable(false);
		} else {
			bAddUrl.setDisable(true);
		}
	}

	/**
	 * Refresh info in description panel.
	 * 
	 */
	private void refreshDescription() {
		LibraryManager mgr = LibraryManager.getInstance();
		String name = lInstalledLibs.getSelectionModel().getSelectedItem();
		if (name == null) {
			taLibraryDescription.setText("");
			return;
		}
		
		Library lib = null;
		// The manager itself appears in the list under its own name; it is described but cannot be
		// removed.
		if (name.equals(mgr.getName())) {
			lib = mgr;
			bRemove.setDisable(true);
		} else {
			// If several libraries share the name, the last one found is the one described.
			for (Library l : mgr.getModel().getLibraries()) {
				if (name.equals(l.getName()))
					lib = l;
			}
			bRemove.setDisable(false);
		}

		StringBuilder sb = new StringBuilder();

		if (lib != null) {
			sb.append("Library: " + name);
			// Produces text such as "Library: name (TYPE)", then a Source line and one Component
			// line per item.
			sb.append(" (" + lib.getLibraryType().toString() + ")" + "\n");
			sb.append("  Source:\t" + lib.getSource() + "\n");
			if (!lib.getComponents().iterator().hasNext()) {
				sb.append("    Has no components\n");
			}
			// Components
			Iterator<LibraryItem> it = lib.getComponents().iterator();
			while (it.hasNext()) {
				LibraryItem item = it.next();
				sb.append("    Component: " + item.getComponentName() + "\n");
			}
		} else {
			// A name no longer found in the model is still described, as having no components.
			sb.append("Library: " + name + "\n");
			sb.append("    Has no components\n");
		}

		taLibraryDescription.setText(sb.toString());
	}

	@FXML
	void onClose(ActionEvent ev) {
		stage.close();
	}

	private File selectedDir;
	
	private FileChooser.ExtensionFilter libFilter = new FileChooser.ExtensionFilter("Library files", "*.jar", "*.zip", "*.pck");

	@FXML
	void onFileAdd(ActionEvent ev) {
		// Shown before the file check, so a missing file replaces it with the red not-found
		// message.
		setStatus(false,"Adding library, please wait...");
		String fileName = tfFile.getText();
		File file = new File(fileName);
		// Checked again because onFileBrowse calls this directly, skipping the button's existence
		// check.
		if (!file.exists()) {
			setStatus(true, "File not found: " + fileName);
			return;
		}

		Progress progress = new Progress();
		progress.addListener(new Progress.Listener() {
			public void update(int status, String message) {
				// Progress updates read like "40% message", with the reported status shown as a
				// percentage.
				setStatus(false, status + "% " + message);				
			}
			
			public void complete(String message) {
				setStatus(false,message);	
			}
		});
		
		LibraryManager.AddLibResult res = LibraryManager.getInstance().installLibraryWithProgress(file, progress);
		// The completion handler is attached before start, so the result is handled once the
		// runner finishes.
		res.runner.whenDone(new Runnable() {			
			@Override
			public void run() {
				// res.error marks a failed install; otherwise the list reloads and Add stays
				// disabled until the path field changes.
				if (res.error != null) {
					setStatus(false, "Failed : " + res.error.getMessage());
				} else {
					reloadLibraries();
					bAddFile.setDisable(true);					
					setStatus(false,"Library added.");
				}
			}
		});
		res.runner.start();
	}

	@FXML
	void onFileBrowse (ActionEvent e) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Select library file");
		fileChooser.getExtensionFilters().add(libFilter);
		// Opens in the last folder while it still exists, otherwise in the user's home folder.
		if (selectedDir == null || !selectedDir.exists())
			selectedDir = dsp.System.getUserHome();
		fileChooser.setInitialDirectory(selectedDir);

		File selectedFile = fileChooser.showOpenDialog(stage);
		if (selectedFile != null) {
			tfFile.setText(selectedFile.getAbsolutePath());
			// Choosing a file starts the install at once, without a separate Add click.
			onFileAdd(e);
		}		
	}
	
	@FXML
	void onUrlAdd(ActionEvent ev) {
		// Download the file to current directory and then add it
		Progress progressBar = new Progress();		
		try {
			// The download goes to the relative library/downloaded/ folder; the listener treats a
			// null or missing file as a failed download.
			Downloader.download(progressBar, tfUrl.getText(), "library/downloaded/",
					new Downloader.DownloadCompletionListener() {
						@Override
						public final void onComplete(File file) {
							if (file != null && file.exists()) {
								try {
									// Installed synchronously inside the completion callback,
									// unlike the file source, which uses a runner with progress.
									LibraryManager.getInstance().installLibrary(file);
									bAddUrl.setDisable(true);
									setStatus(false,"Library added.");
								} catch (Exception e) {
									setStatus(true, "Failed adding library " + e.getMessage());
									Logger.log(e);
								}
								// Runs after both a successful and a failed install, as long as
								// the downloaded file exists.
								reloadLibraries();
							} else {
								setStatus(true,"Download failed");
							}
						}
					});
		} catch (IOException e) {
			// Errors inside the completion listener are reported there; this covers an IOException
			// thrown by download itself.
			setStatus(true, "Failed adding library. Check log?");
			Logger.log(e);				
		}
	}

	@FXML
	void onRemove(ActionEvent e) {
		try {
			String name = lInstalledLibs.getSelectionModel().getSelectedItem();
			if (name == null) {
				return;
			}
			// After removal the list reloads and the selection returns to index 0, the manager
			// entry.
			LibraryManager.getInstance().removeLibrary(name);
			reloadLibraries();
			setStatus(false,"Library removed.");
		} catch (Exception e1) {
			setStatus(true, "Failed removing library. Check log?");
			Logger.log(e1);			
		}
	}

	private void setStatus(boolean error, String v) {
		if (error) {
			// Errors show in red; other messages restore the fill captured in initialize.
			lStatus.setTextFill(Color.RED);
		} else {
			lStatus.setTextFill(statusDefaultFill);
		}
		lStatus.setText(v);
	}
	
	private void reloadLibraries() {
		// refresh updates GUI must be done on main thread     
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            	LibraryManager mgr = LibraryManager.getInstance();
        		Set<Library> libs = mgr.getModel().getLibraries();
        		// Cleared and rebuilt on each call, with the manager's own name always first.
        		libraryNames.clear();   
        		libraryNames.add(mgr.getName());
        		for (Library lib : libs) {
        			libraryNames.add(lib.getName());
        		}
        		if (libraryNames.size()> 0) {
        			// Reselects the first entry, which is always the manager.
        			lInstalledLibs.getSelectionModel().select(0);
        		}        		
            }
        });
	}

	public static void show() throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(LibEditor.class.getResource("libEditor.fxml"));
		Parent root = (Parent) fxmlLoader.load();
		LibEditor editor = fxmlLoader.getController();
		Scene scene = new Scene(root, 600, 400);
		// The theme setting picks the light or dark stylesheet; app.css is added after it, so its
		// rules come after the theme's.
		if ("Light".equals(Env.getConf().lightTheme.getValue())) {
			scene.getStylesheets().add(MainWrap.class.getResource("ThemeLight.css").toExternalForm());	
		} else {
			scene.getStylesheets().add(MainWrap.class.getResource("ThemeDark.css").toExternalForm());
		}
		scene.getStylesheets().add(MainWrap.class.getResource("app.css").toExternalForm());
		Stage stag = new Stage();
		Stage stage = stag;
		// The controller needs the stage for onClose and as the owner of the file chooser.
		editor.stage = stage;
		stage.setScene(scene);
		stage.getIcons().add(Main.appIcon);
		// Blocks input to the other application windows while the dialog is open.
		stage.initModality(Modality.APPLICATION_MODAL);		
		stage.setTitle("Library editor");
		stage.sizeToScene();
		// The stage takes the 600 by 400 scene size and is then locked against resizing.
		stage.resizableProperty().set(false);
		
		stage.show();
		stage.toFront();
		// Calls toFront again after pending events, so the dialog is raised once showing has been
		// processed.
		Platform.runLater(new Runnable() { @Override	public void run() { stage.toFront(); }
		});
	}
}
