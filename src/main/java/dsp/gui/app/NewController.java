/*
 * Builds and runs the modal start dialog, which offers to create a project from a template, open a
 * recent project, open an example or read a welcome tab. loadDialog loads the FXML, fills the
 * three lists and installs their cell renderers, then returns the controller; show must be called
 * next, since it builds the stage that every close and open action relies on. Opening goes through
 * openProject, which closes the dialog and queues a load on a QueuedRunner, while doCreate queues
 * an optional template load, project creation and the close on one runner.
 */
package dsp.gui.app;

import dsp.System;
import dsp.gui.app.infra.Env;
import dsp.gui.help.LaunchTips;
import dsp.gui.util.QueuedRunner;
import dsp.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * Receives theme changes once show has registered it, so the open dialog restyles along with the
 * main window.
 */
public class NewController implements ThemeChangeListener {

	@FXML
	private ResourceBundle resources;

	@FXML
	private URL location;

	@FXML
	private TabPane mainTabs;

	@FXML
	private BorderPane bpNewProject;

	@FXML
	private ListView<String> listTemplates;

	@FXML
	private Button bCreate;

	@FXML
	private ImageView imgLogo;

	@FXML
	private ImageView imgSidebar;

	@FXML
	Label lInfo;

	@FXML
	ListView<String> lRecent;

	@FXML
	ListView<String> lExamples;

	@FXML
	private TextField lProjectName;

	@FXML
	private Button bBrowse;

	@FXML
	Button bOpenRecent;

	@FXML
	private CheckBox cbStartup;

	/**
	 * The Open/Browse button. With a selected entry it opens that path, and the browse entry
	 * itself is handled inside openProject. With nothing selected it closes the dialog and falls
	 * back to the main window's file-open command.
	 */
	@FXML
	void doOpenRecent(ActionEvent event) {
		if (lRecent.getSelectionModel().getSelectedItem() != null) {
			openProject(lRecent.getSelectionModel().getSelectedItem());
		} else {
			stage.close();
			DspAppController.getInstance().doFileOpen(event);
		}
	}

	@FXML
	void doOpenExample(ActionEvent event) {
		if (lExamples.getSelectionModel().getSelectedItem() != null) {
			openProject(lExamples.getSelectionModel().getSelectedItem());
		}
	}

	/**
	 * Saves the checkbox state right away, so it persists even if the dialog is cancelled.
	 */
	@FXML
	void doShowOnStartup(ActionEvent event) {
		Env.getInstance().newonstartup.setBoolean(cbStartup.isSelected());
	}

	@FXML
	void doCancel(ActionEvent event) {
		// Needs show to have run first, since stage is only assigned there; the Escape key handler
		// also routes here.
		stage.close();

	}

	/**
	 * A save dialog is used rather than an open dialog because the chosen file may not exist yet.
	 * Cancelling leaves the name field unchanged.
	 */
	@FXML
	void doBrowse(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Choose file");
		fc.getExtensionFilters().add(DspAppController.getInstance().projectFilter);
		fc.setInitialDirectory(System.getProjectsHome());

		File file = fc.showSaveDialog(stage);

		if (file == null) {
			return;
		}

		lProjectName.setText(file.getAbsolutePath());
	}

	@FXML
	void doCreate(ActionEvent event) {
		// Handle the new project command
		String projectName = lProjectName.getText();
		File target = null;

		// Guess complete filename and path
		if (projectName.length() != 0) {
			// A bare name gets its own folder under the projects home: "mix" becomes
			// projectsHome/mix/mix.dgml, and "mix.dgml" gives the same result. Only the first
			// ".dgml" is cut for the folder name, so "a.dgml.dgml" goes into folder "a".
			if (projectName.indexOf(File.separator) == -1) {
				String container = projectName;
				if (projectName.endsWith(".dgml")) {
					container = projectName.substring(0, projectName.indexOf(".dgml"));
				} else {
					projectName += ".dgml";
				}

				File dir = new File(System.getProjectsHome() + "/" + container + "/");
				dir.mkdirs();

				target = new File(dir, projectName);
			} else {
				if (!projectName.endsWith(".dgml")) {
					projectName += ".dgml";
				}
				target = new File(projectName);
			}
		}

		// The final copy is needed so the anonymous Runnable below can capture it.
		final File dstFile = target;

		String templateName = listTemplates.getSelectionModel().getSelectedItem();
		// Without a selected template an empty runner is used, so creation and closing still run
		// through the same queued path. With a template, its load runner is reused and the next
		// two steps are added to it.
		QueuedRunner r = new QueuedRunner();
		if (templateName != null) {
			r = DspAppController.getProject().load(new File(System.getTemplatesHome() + "/project/" + templateName));
		}
		r.add(new Runnable() {
			public void run() {
				DspAppController.getInstance().createProject(dstFile);
			}
		});
		r.add(new Runnable() {
			public void run() {
				stage.close();
			}
		});
		r.start();
	}

	/**
	 * A null path, for example a double-click with nothing selected, does nothing. The browse
	 * entry is a fixed label rather than a file, so it is intercepted here and turned into the
	 * normal file-open command.
	 */
	final synchronized void openProject(String path) {
		if (path == null)
			return;
		if (CMD_BROWSE_RECENT.equals(path)) {
			stage.close();
			DspAppController.getInstance().doFileOpen(null);
			return;
		}
		stage.close();
		// The busy status is shown before the load starts, and the runnable queued after the load
		// sets it back to ready.
		DspAppController.setStatusSync(true, "Loading", DspAppController.getInstance().busyImage);
		QueuedRunner r = DspAppController.getProject().load(new File(path));
		r.add(new Runnable() {
			public void run() {
				DspAppController.setStatusReady();
				stage.close();
			}
		});
		r.start();
	}

	/**
	 * Loaded once in initialize and shared by every RecentCell, so cells do not reload the image
	 * on each update.
	 */
	Image recentIcon;

	/**
	 * Renders an entry as icon, file name and parent folder, with the full path as tooltip. It is
	 * used for both the examples list and the recent list.
	 */
	class RecentCell extends ListCell<String> {

		private NewController dialog = NewController.this;

		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);

			// Cells are reused while scrolling, so an empty cell must clear both text and graphic
			// or it keeps showing an earlier entry.
			if (empty || item == null) {
				setText(null);
				setGraphic(null);
				return;
			}

			File f = new File(item);
			Label name = new Label(f.getName());
			Label path = new Label(f.getParent());

			setText(null);
			setTooltip(new Tooltip(f.getAbsolutePath()));

			ImageView iv = new ImageView(dialog.recentIcon);
			iv.setFitHeight(20);
			iv.setPreserveRatio(true);

			HBox hb = new HBox();
			hb.setAlignment(Pos.CENTER_LEFT);
			Pane p = new Pane();
			p.setMinWidth(5);
			p.setMaxWidth(5);
			// A fixed name width keeps the parent-folder column lined up across rows.
			name.setMaxWidth(120);
			name.setPrefWidth(120);
			hb.getChildren().addAll(iv, p, name, path);

			setGraphic(hb);

		}
	}

	/**
	 * Renders a template as its preview image next to its name, description and the template
	 * file's modification time.
	 */
	class TemplateCell extends ListCell<String> {

		private NewController dialog = NewController.this;

		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);

			if (empty || item == null) {
				setText(null);
				setGraphic(null);
				return;
			}

			// Binding to the list width minus 2 keeps the wrapped text inside the list so no
			// horizontal scrollbar appears.
			prefWidthProperty().bind(dialog.listTemplates.widthProperty().subtract(2));
			setMaxWidth(Control.USE_PREF_SIZE);

			HBox hb = new HBox();
			hb.setSpacing(10);
			ImageView iv = new ImageView(loadTemplateImage(item));
			iv.setFitHeight(80);
			iv.setPreserveRatio(true);

			StringBuilder sb = new StringBuilder();
			sb.append("Template: " + item + "\n");
			// A missing or unreadable .desc file only drops the description line; the cell still
			// renders.
			try {
				String desc = readDescription(item);
				sb.append("Description: " + desc + "\n");
			} catch (Exception e) {
			}
			// File.lastModified returns 0 for a missing file, which shows the epoch date rather
			// than failing.
			sb.append("Last modified: " + new Date(new File(System.getTemplatesHome() + "/project/" + item).lastModified()).toString());

			Label info = new Label(sb.toString());
			info.setWrapText(true);

			hb.getChildren().addAll(iv, info);

			setGraphic(hb);

		}
	}

	@FXML
	void initialize() {
		// Gui setup
		bCreate.setDisable(false);
		imgLogo.setPreserveRatio(true);
		imgLogo.setSmooth(true);
		imgLogo.setFitWidth(700);
		imgLogo.setImage(MainWrap.loadImage("newdlg.png"));
		imgSidebar.setPreserveRatio(false);
		imgSidebar.setSmooth(true);
		imgSidebar.setFitWidth(200);
		imgSidebar.setFitHeight(450);
		imgSidebar.setImage(MainWrap.loadImage("newdlgSidebar.png"));
		ImageView iv = new ImageView(MainWrap.loadImage("browse.png"));
		iv.setFitHeight(20);
		iv.setPreserveRatio(true);
		bBrowse.setGraphic(iv);
		recentIcon = MainWrap.loadImage("example.png");
		cbStartup.setSelected(Env.getInstance().newonstartup.getBoolean());
		lInfo.setStyle("-fx-font-size:0.7em; -fx-text-fill: black;");
		// If an earlier check already stored a version it is shown at once. Otherwise a
		// placeholder is shown and a listener updates the label when the check finishes.
		if (UpdateCheck.latestVersion.get() != null && UpdateCheck.latestVersion.get().length() != 0) {
			lInfo.setText(buildInfoText(UpdateCheck.latestVersion.get()));
		} else {
			lInfo.setText(buildInfoText("[checking...]"));
			// The check sets the latest version off the FX thread, so the label is set through runLater.
			UpdateCheck.latestVersion.addListener((observable, oldValue, newValue) -> {
				String text = buildInfoText(newValue);
				Platform.runLater(() -> lInfo.setText(text));
			});
			UpdateCheck.check();
		}
		lExamples.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (mouseEvent.getClickCount() == 2) {
					openProject(lExamples.getSelectionModel().getSelectedItem());
				}
			}
		});
		// A single click only relabels the button to match what doOpenRecent will do: Browse for
		// no selection or the browse entry, and Open for a real file.
		lRecent.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (mouseEvent.getClickCount() == 2) {
					openProject(lRecent.getSelectionModel().getSelectedItem());
					return;
				}

				String item = lRecent.getSelectionModel().getSelectedItem();
				if (item == null || CMD_BROWSE_RECENT.equals(item)) {
					bOpenRecent.setText("Browse");
				} else {
					bOpenRecent.setText("Open");
				}
			}
		});

		// Welcome tab
		if (Env.getInstance().tips.getBoolean() || Main.firstStart) {
			Node h = LaunchTips.createView("docs/quickstart.html");
			mainTabs.getTabs().add(0, new Tab("Welcome", h));
			if (Main.firstStart) {
				mainTabs.getSelectionModel().select(0);
			}

		}

	}

	static String buildInfoText(String updateInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append(Main.appName + "\nVersion: " + Main.version + "\n");
		sb.append("Latest available: " + updateInfo + "\n");
		sb.append("(c)2026 Acme Audio\nhttps://acme-audio.example\n");
		sb.append(
				DspAppController.getInstance().isLicensed() ? "Licensed to " + Env.getInstance().licenseemail.getValue() + "\n" : "Non-commercial use only\n");
		return sb.toString();
	}

	/**
	 * A fixed label appended as the last entry of the recent list, which openProject and the click
	 * handler treat as a command rather than a path.
	 */
	private static final String CMD_BROWSE_RECENT = "Browse for a file...";

	/**
	 * Recurses into every subfolder and keeps absolute paths of .dgml and .xml files. A missing
	 * folder (null) adds nothing.
	 */
	private void collectProjectFiles(File[] files, List<String> targetList) {
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				collectProjectFiles(file.listFiles(), targetList);
			} else if (file.getName().endsWith(".dgml") || file.getName().endsWith(".xml")) {
				targetList.add(file.getAbsolutePath());
			}
		}
	}

	/**
	 * The description sits beside the template as "<template name>.desc"; the name still includes
	 * its .dgml extension.
	 */
	private static String readDescription(String name) throws IOException {
		return Util.loadFile(System.getTemplatesHome() + "/project/" + name + ".desc");
	}

	/**
	 * Returns null when the "<name>.png" preview is missing or cannot be decoded; the ImageView
	 * then shows nothing. The stream is closed in finally on every path.
	 */
	private static Image loadTemplateImage(String name) {
		String fileName = System.getTemplatesHome() + "/project/" + name + ".png";
		File f = new File(fileName);
		FileInputStream fis = null;

		if (f.exists()) {
			try {
				fis = new FileInputStream(f);
				return new Image(fis);
			} catch (Exception e) {
				return null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
			}

		} else {
			return null;
		}
	}

	/**
	 * Only top-level .dgml files in the templates folder are listed, by file name without a path;
	 * the folder is created if it is absent.
	 */
	private static List<String> listTemplateNames() {
		File dir = new File(System.getTemplatesHome() + "/project/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File todo[] = dir.listFiles();
		List<String> listTemps = new ArrayList<>();
		for (File f : todo) {
			String n = f.getName();
			if (n.endsWith(".dgml")) {
				listTemps.add(n);
			}
		}
		return listTemps;
	}

	/**
	 * Returns the controller with lists, renderers and key handling set up; the caller must then
	 * call show. The flag only affects which tab is preselected.
	 */
	public static NewController loadDialog(boolean isProjectLoaded) throws IOException {
		FXMLLoader loader = new FXMLLoader(NewController.class.getResource("newdialog2.fxml"));
		Parent root = loader.load();
		NewController controllerNw = loader.getController();
		NewController controller = controllerNw;

		controller.root = root;

		// UI
		((BorderPane) controller.root)
				.setBorder(new Border(new BorderStroke(Color.DARKORANGE, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(5))));

		// Stock templates
		List<String> listTemps = listTemplateNames();
		controller.listTemplates.getItems().addAll(listTemps);
		controller.listTemplates.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> list) {
				return controller.new TemplateCell();
			}
		});

		// Examples
		File projDir = new File(System.getUserHome(), "projects/examples/");
		File files[] = projDir.listFiles();
		List<String> collectedProjects = new ArrayList<>();
		// A missing examples folder yields a null array, which collectProjectFiles treats as
		// empty.
		controller.collectProjectFiles(files, collectedProjects);
		controller.lExamples.getItems().addAll(collectedProjects);
		controller.lExamples.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> list) {
				return controller.new RecentCell();
			}
		});

		// Recent projects

		controller.lRecent.getItems().addAll(DspAppController.getHistory().getEntries());
		controller.lRecent.getItems().add(CMD_BROWSE_RECENT);
		controller.lRecent.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> list) {
				return controller.new RecentCell();
			}
		});

		// Keys
		controller.root.setOnKeyPressed((new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent e) {
				switch (e.getCode()) {
					case ESCAPE:
						controller.doCancel(null);
						break;
					default:
				}
			}
		}));

		// Default tab
		if (!isProjectLoaded && DspAppController.getHistory().getEntries().size() > 0) {
			controller.mainTabs.getSelectionModel().select((isProjectLoaded ? 0 : controller.mainTabs.getTabs().size() - 1));
		}

		return controller;
	}

	/**
	 * Package-visible and assigned only in show, so calling close before show fails.
	 */
	Stage stage;
	private Parent root;
	private Scene scene;

	/**
	 * The scene and stage are built on the first call and reused afterwards. The stage is
	 * undecorated and application-modal, and showAndWait blocks the caller until the dialog
	 * closes. The theme is applied only after the scene exists, because applyTheme writes to its
	 * stylesheets.
	 */
	public final void show() {
		if (scene == null) {
			scene = new Scene(root, 705, 519);
		}
		if (stage == null) {
			stage = new Stage();
			stage.initStyle(StageStyle.UNDECORATED);
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.setScene(scene);
			stage.sizeToScene();
			stage.resizableProperty().set(false);
		}
		DspAppController.getInstance().addThemeChangeListener(this);
		applyTheme("Light".equals(Env.getInstance().lightTheme.getValue()));
		stage.showAndWait();
	}

	@Override
	public final void applyTheme(boolean light) {
		scene.getStylesheets().clear();
		if (light) {
			scene.getStylesheets().add(MainWrap.class.getResource("ThemeLight.css").toExternalForm());
		} else {
			scene.getStylesheets().add(MainWrap.class.getResource("ThemeDark.css").toExternalForm());
		}
		scene.getStylesheets().add(MainWrap.class.getResource("app.css").toExternalForm());
	}
}
