/*
 * Builds and drives the main window. The FXML loader makes one instance, and its constructor
 * publishes it in appController for the static helpers. initialize wires the console log sink, the
 * Schematic and Designer tabs, the library panel and the help preview. Main then calls start with
 * the stage, which restores split positions and theme, schedules autosave and installs templates.
 * Project state lives in the static ProjectManager and a lazily made History that also feeds the
 * recent-files menu. Edit commands go to whichever of the Designer or Schematic tabs is selected,
 * and the static status and title helpers only work after the constructor and start have run.
 */
package dsp.gui.app;

import dsp.gui.app.export.ExportWizard;
import dsp.gui.app.infra.Conf;
import dsp.gui.app.infra.ConfPanel;
import dsp.gui.app.infra.Env;
import dsp.gui.app.lib.LibEditor;
import dsp.gui.designer.DesignerAccordionController;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.DesignerParentController;
import dsp.gui.framework.UndoManager;
import dsp.gui.help.HelpPreview;
import dsp.gui.help.HelpWindow;
import dsp.gui.help.engine.imp.FunctionContentProvider;
import dsp.gui.io.IoManager;
import dsp.gui.project.History;
import dsp.gui.project.ProjectManager;
import dsp.gui.properties.PropertiesPane;
import dsp.gui.schematic.SchematicController;
import dsp.gui.schematic.SchematicView;
import dsp.runner.Runner;
import dsp.util.Logger;
import dsp.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller of the main window (main.fxml): library panel, Schematic and Designer tabs,
 * properties pane, console, status bar and menus. Made once by Main; appController and
 * getInstance() point to it.
 */
public class DspAppController {

	/**
	 * Set by the constructor. Static helpers such as setStatusBusy, fixmyFocus and the autosave
	 * task dereference it.
	 */
	static DspAppController appController;

	/**
	 * Assigned in start; setWindowTitle and the file dialogs use it and need start to have run.
	 */
	private static Stage stage;
	private static ProjectManager project = new ProjectManager();
	/**
	 * Made on the first getHistory call from the settings, then shared by the recent-files menu,
	 * createProject and saveSettings.
	 */
	private static History history = null;

	/** Minutes between autosaves when Conf autosave is on, unless the setting "autosaveMinutes" says otherwise. */
	private static final String AUTOSAVE_MINUTES = "5";
	/** Project templates shipped with the program, installed into the templates home when absent. */
	private static final String[] TEMPLATES = { "Empty.dgml", "Empty.dgml.des", "Empty.dgml.png", "Empty.dgml.desc" };
	/** The example project shipped with the program, installed into the projects home's examples when absent. */
	private static final String[] EXAMPLE = { "Echo.dgml", "Echo.dgml.des" };

	/**
	 * Used by both the open and the save-as dialogs, so they list only .dgml files.
	 */
	public final FileChooser.ExtensionFilter projectFilter = new FileChooser.ExtensionFilter("Projects (*.dgml)", "*.dgml");
	/**
	 * Loaded in initialize; setStatusBusy shows it next to the message.
	 */
	public Image busyImage;
	/** Zoom of the schematic view. */
	public double scaleLevel = 1.0;

	@FXML private Menu menuRecent;
	@FXML private VBox libraryAccordion;
	@FXML private StackPane docsHost;
	@FXML private TextField tfLibSearch;
	@FXML private StackPane propertiesHost;
	@FXML private SplitPane mainSplit;
	@FXML private SplitPane leftSplit;
	@FXML private SplitPane centerSplit;
	@FXML private TabPane mainTabs;
	@FXML private Tab schematicTab;
	@FXML private Tab designerTab;
	@FXML private TextArea console;
	@FXML private ImageView statusImage;
	@FXML private Label statusLabel;
	@FXML private Label licenseLabel;

	/**
	 * Notified by applyTheme in the order they were added. There is no duplicate check, so a
	 * listener added twice is called twice.
	 */
	private final List<ThemeChangeListener> themeListeners = new ArrayList<ThemeChangeListener>();
	private PropertiesPane propertiesPane = null;
	private LibraryManager libraryManager;
	/**
	 * True while the search field holds text. Emptying the field then calls clearSearch once, not
	 * on every empty value.
	 */
	private boolean searching = false;

	public DspAppController() {
		// Stored before FXML injection and initialize run, so getInstance already answers during
		// initialize.
		appController = this;
	}

	public static DspAppController getInstance() {
		return appController;
	}

	@FXML
	void initialize() {
		busyImage = MainWrap.loadImage("busy.png");
		// Log messages may come from any thread, so each is appended to the console through
		// runLater. WARN and SEVERE messages get a "WARNING: " prefix.
		Logger.setGuiSink((level, msg) -> Platform.runLater(() -> {
			console.appendText((level == Logger.Level.WARN || level == Logger.Level.SEVERE ? "WARNING: " : "") + msg + "\n");
		}));
		// isLicensed returns false, so this always shows the non-commercial text.
		licenseLabel.setText(isLicensed() ? "Licensed to " + Env.getInstance().licenseemail.getValue() : "Non-commercial use only");
		getHistory();
		initSchematic();
		initDesigner();
		initLibrary();
		// Setup ends with the status reset to "Ready".
		setStatusReady();
	}

	/**
	 * The schematic tab: the view attached to the one SchematicController, and its properties pane.
	 */
	private void initSchematic() {
		SchematicView view = new SchematicView();
		SchematicController.getInstance().attachView(view);
		// Wrapping the view in a ScrollPane lets a schematic larger than the tab scroll.
		schematicTab.setContent(new ScrollPane(view));
		// The properties pane is bound to this same view.
		setPropertiesPane(new PropertiesPane(view));
	}

	/**
	 * The designer tab: DesignerParentController builds the DesignerView, attaches it to
	 * DesignerController with an UndoManager and places the accordion.
	 */
	private void initDesigner() {
		try {
			// If loading fails, the designer tab stays empty and only a warning is logged, so the
			// rest of the window still opens.
			designerTab.setContent(DesignerParentController.getInstance().getRoot());
		} catch (IOException e) {
			Logger.logToGuiWarn(e, "Designer failed to load");
		}
	}

	private void initLibrary() {
		Conf conf = Env.getInstance();
		tfLibSearch.setVisible(conf.libsearch.isEnabled());
		// Hiding the field and marking it unmanaged means the hidden field takes no room in the
		// layout.
		tfLibSearch.setManaged(conf.libsearch.isEnabled());
		// Every change of non-empty text runs a new search.
		tfLibSearch.textProperty().addListener((ov, oldValue, text) -> {
			if (text == null || text.isEmpty()) {
				if (searching) {
					libraryManager.clearSearch();
				}
				searching = false;
			} else {
				libraryManager.search(text);
				searching = true;
			}
		});
		// Making the manager, and the help provider that follows library changes, share one try.
		// Any failure logs a warning and leaves the panel without them.
		try {
			libraryManager = new LibraryManager(this);
			libraryManager.init();
			FunctionContentProvider functions = new FunctionContentProvider(null);
			// Function help pages are looked up under "docs/".
			functions.setBasePath("docs/");
			HelpWindow.getInstance().addProvider(functions);
			// Registering the provider as a library listener keeps the function help in step with
			// installed libraries.
			libraryManager.addLibraryChangeListener(functions);
		} catch (Exception e) {
			Logger.logToGuiWarn(e, "Library failed to load");
		}
		// The help preview is placed whether or not the library loaded.
		docsHost.getChildren().setAll(HelpPreview.getInstance().getView());
	}

	/**
	 * Shows the window: split positions, theme, recent files, autosave, then the New dialog if the
	 * settings ask for it.
	 */
	void start(Stage mainStage) {
		stage = mainStage;
		Conf conf = Env.getInstance();
		// Split positions are kept as strings in the settings and parsed here. A non-numeric value
		// throws NumberFormatException.
		mainSplit.setDividerPositions(Double.parseDouble(conf.vsplit.getValue()));
		centerSplit.setDividerPositions(Double.parseDouble(conf.hsplit.getValue()));
		// The left split has two dividers. The second one, above the docs preview, defaults to
		// 0.88 when "docsSplit" is absent.
		leftSplit.setDividerPositions(Double.parseDouble(conf.lsplit.getValue()), Double.parseDouble(conf.get("docsSplit", "0.88")));
		// Changing the theme while running restyles every open window through applyTheme.
		conf.lightTheme.addListener((ov, oldValue, newValue) -> applyTheme());
		setLastFilesMenu();
		setWindowTitle();
		if (conf.autosave.isEnabled()) {
			// The setting is in minutes and may be fractional. For example, the default "5" gives
			// 5*60*1000 = 300000 ms and "0.5" gives 30000 ms. The first autosave comes one period
			// after start, then one every period.
			long period = (long) (Double.parseDouble(conf.get("autosaveMinutes", AUTOSAVE_MINUTES)) * 60 * 1000);
			// A daemon timer does not keep the JVM alive after the window closes.
			new Timer("Autosave", true).schedule(new TimerTask() {
				@Override
				public void run() {
					// Autosave only when there are unsaved changes and nothing is running.
					if (appController.isSaved() || Runner.isRunning()) {
						// do nothing
					} else {
						Logger.logToGui("Autosaving...");
						appController.save();
					}
				}
			}, period, period);
		}
		// Closing the window goes through doExit, so split positions and settings are kept and the
		// audio is stopped.
		stage.setOnCloseRequest(e -> doExit(null));
		// Styled before the first layout, so the split positions are not shifted by the theme's sizes.
		styleScene(stage.getScene());
		stage.show();
		// After show, applyTheme restyles every window and notifies the listeners. Styling the
		// main scene twice does no harm, because styleScene removes the theme sheets before adding
		// one.
		applyTheme();
		installTemplates();
		if (conf.newonstartup.isEnabled()) {
			// Posted with runLater, so the New dialog opens after the main window has appeared.
			Platform.runLater(() -> doFileNew(null));
		}
	}

	/** Keeps the split positions and the settings, and stops the audio. */
	private void shutdown() {
		Conf conf = Env.getInstance();
		conf.vsplit.setValue(Double.toString(mainSplit.getDividerPositions()[0]));
		conf.hsplit.setValue(Double.toString(centerSplit.getDividerPositions()[0]));
		conf.lsplit.setValue(Double.toString(leftSplit.getDividerPositions()[0]));
		// Index 1 is the second divider of the left split, the docs preview's, which start
		// restores from "docsSplit".
		conf.put("docsSplit", Double.toString(leftSplit.getDividerPositions()[1]));
		// Settings are saved before Runner.stop.
		saveSettings();
		Runner.stop();
	}

	// ---------------------------------------------------------------- status bar

	public static void setStatusBusy(String msg) {
		setStatus(true, msg, appController.busyImage);
	}

	public static void setStatusReady() {
		setStatus(false, "Ready", null);
	}

	/** Sets the status now; the caller is on the FX thread. */
	public static void setStatusSync(boolean busy, String msg, Image icon) {
		// The icon is shown only while busy, so "Ready" clears it.
		appController.statusImage.setImage(busy ? icon : null);
		appController.statusLabel.setText(msg);
	}

	private static void setStatus(boolean busy, String msg, Image icon) {
		// JavaFX nodes may only be changed on the FX thread, so calls from other threads are
		// posted there.
		if (Platform.isFxApplicationThread()) {
			setStatusSync(busy, msg, icon);
		} else {
			Platform.runLater(() -> setStatusSync(busy, msg, icon));
		}
	}

	// ---------------------------------------------------------------- theme

	public void addThemeChangeListener(ThemeChangeListener listener) {
		themeListeners.add(listener);
	}

	/**
	 * Restyles every open window with the theme of the settings, and tells the listeners.
	 */
	private void applyTheme() {
		// The theme is read once, so all windows and listeners get the same value.
		boolean light = isLightTheme();
		for (Window w : Window.getWindows()) {
			if (w.getScene() != null) {
				styleScene(w.getScene());
			}
		}
		// Looping over a copy lets a listener add listeners while being notified.
		for (ThemeChangeListener l : new ArrayList<ThemeChangeListener>(themeListeners)) {
			// All three method names are called. A listener that overrides just one of them gets
			// one call.
			l.applyTheme(light);
			l.updateTheme(light);
			l.onThemeChanged(light);
		}
	}

	private static boolean isLightTheme() {
		// Any other value, including null, counts as the dark theme.
		return "Light".equals(Env.getInstance().lightTheme.getValue());
	}

	/**
	 * Puts the style sheet of the theme in the settings first and app.css after it. Any theme
	 * value other than "Light" gets the dark sheet.
	 */
	public static void styleScene(Scene scene) {
		String lightCss = MainWrap.class.getResource("ThemeLight.css").toExternalForm();
		String darkCss = MainWrap.class.getResource("ThemeDark.css").toExternalForm();
		String appCss = MainWrap.class.getResource("app.css").toExternalForm();
		// Removing both theme sheets first keeps them from piling up when the theme switches.
		// Inserting at index 0 keeps app.css after the theme sheet.
		scene.getStylesheets().removeAll(lightCss, darkCss);
		scene.getStylesheets().add(0, isLightTheme() ? lightCss : darkCss);
		// app.css is added only once per scene.
		if (!scene.getStylesheets().contains(appCss)) {
			scene.getStylesheets().add(appCss);
		}
	}

	// ---------------------------------------------------------------- parts

	public VBox getLibraryAccordion() {
		return libraryAccordion;
	}

	public UndoManager getSchematicUndoManager() {
		return SchematicController.getInstance().getUndoManager();
	}

	public SchematicController getSchematicPane() {
		return SchematicController.getInstance();
	}

	/** The properties pane shown in the window. */
	public PropertiesPane getPropertiesPaneController() {
		return propertiesPane;
	}

	public void setPropertiesPane(PropertiesPane pane) {
		propertiesPane = pane;
		// Replaces whatever the host showed before.
		propertiesHost.getChildren().setAll(pane);
	}

	/** Refreshes the designer's trees after a project load. */
	public void refreshDesigner() {
		DesignerAccordionController.getInstance().refresh();
	}

	public static ProjectManager getProject() {
		return project;
	}

	public static History getHistory() {
		if (history == null) {
			history = new History(Env.getInstance());
		}
		return history;
	}

	public File getProjectFile() {
		return project.getProjectFile();
	}

	public static Stage getStage() {
		return stage;
	}

	/** No licence key and no licence server: always false. */
	public boolean isLicensed() {
		return false;
	}

	/** Gives the keyboard focus back to the open tab. */
	public static void fixmyFocus() {
		// Asks for focus on the content of the selected tab. A tab without content gets nothing.
		Node content = appController.mainTabs.getSelectionModel().getSelectedItem().getContent();
		if (content != null) {
			content.requestFocus();
		}
	}

	public static void runMuchLaterOnUiThread(Runnable r) {
		// Three nested runLater calls: r runs only after everything queued now, and what those
		// runnables queue in turn, two levels deep.
		Platform.runLater(() -> Platform.runLater(() -> Platform.runLater(r)));
	}

	/**
	 * Copies the file into the resource folder of the project and returns the copy; without a
	 * project, or when the copy fails, the file itself.
	 */
	public static File addToProject(File f) {
		File projectFile = project.getProjectFile();
		if (projectFile == null) {
			return f;
		}
		// The resource folder sits beside the project file and is named by Util.removeExtension
		// applied to the project file name.
		File folder = new File(projectFile.getParentFile(), Util.removeExtension(projectFile.getName()));
		folder.mkdirs();
		File copy = new File(folder, f.getName());
		// When the file already is that copy, copying is skipped, so a file is never copied onto
		// itself.
		if (!copy.getAbsoluteFile().equals(f.getAbsoluteFile())) {
			try {
				Util.copyFile(f, copy);
			} catch (IOException e) {
				Logger.logToGuiWarn(e, "Could not copy " + f + " into the project");
				// On failure the caller still gets a usable file, the original one.
				return f;
			}
		}
		return copy;
	}

	// ---------------------------------------------------------------- project

	/** Saved when no undoable change is pending. */
	public boolean isSaved() {
		// A null undo manager counts as unmodified, so a tab that never set one does not block
		// saving.
		UndoManager designerUndo = DesignerController.getInstance().getUndoManager();
		return project.getSaved()
				&& (getSchematicUndoManager() == null || !getSchematicUndoManager().isModified())
				&& (designerUndo == null || !designerUndo.isModified());
	}

	/** Saves the project; may be called from any thread. */
	public void save() {
		// Posting to the FX thread lets the autosave timer thread call this.
		Platform.runLater(() -> project.saveProjectAsync());
	}

	public void load(File f) {
		project.loadProject(f);
	}

	/**
	 * Makes the file the current project: the project is saved under it. A template it was made
	 * from leaves the recent files.
	 */
	public void createProject(File f) {
		if (f == null) {
			return;
		}
		// The previous project file is remembered before openProject replaces it.
		File from = project.getProjectFile();
		project.openProject(f);
		// If the previous file lies in the project templates folder, it is a template the user
		// started from. Its path leaves the recent files, so templates do not pile up there after
		// Save As.
		if (from != null && from.getAbsoluteFile().getParentFile().equals(new File(dsp.System.getTemplatesHome(), "project").getAbsoluteFile())) {
			getHistory().getEntries().remove(from.getAbsolutePath());
		}
		// The new file enters the recent files, the settings are written, and the title and menu
		// are rebuilt to show it.
		getHistory().addRecentFile(f.getAbsolutePath());
		saveSettings();
		setWindowTitle();
		setLastFilesMenu();
	}

	private static void installTemplates() {
		install(new File(dsp.System.getTemplatesHome(), "project"), "templates/project/", TEMPLATES);
		install(new File(dsp.System.getProjectsHome(), "examples/Echo"), "examples/Echo/", EXAMPLE);
	}

	/** Copies each named resource of the folder into dir, unless a file of that name is there. */
	private static void install(File dir, String resources, String[] names) {
		// Existing files are never overwritten, so edited templates and examples survive restarts.
		dir.mkdirs();
		for (String name : names) {
			File f = new File(dir, name);
			if (!f.exists()) {
				// The resource path is the folder prefix plus the name, for example
				// "templates/project/" + "Empty.dgml".
				try (InputStream in = MainWrap.class.getResourceAsStream(resources + name)) {
					Files.copy(in, f.toPath());
				} catch (IOException e) {
					Logger.logToGuiWarn(e, "Cannot install " + name);
				}
			}
		}
	}

	public static void saveSettings() {
		getHistory().save();
		Env.save();
	}

	public static void setWindowTitle() {
		File f = project.getProjectFile();
		// Without a project file the title reads "untitled".
		stage.setTitle(Main.appName + " - " + (f != null ? f.getName() : "untitled"));
	}

	public void setLastFilesMenu() {
		// The menu is rebuilt from scratch from the History entries each time.
		menuRecent.getItems().clear();
		for (String entry : getHistory().getEntries()) {
			MenuItem item = new MenuItem(entry);
			item.setOnAction(event -> {
				// The running graph is stopped before loading. The load is deferred with runLater so this
				// handler returns first, after the busy status is set.
				Runner.stop();
				setStatusBusy("Loading");
				Platform.runLater(() -> {
					// The menu item's text is the absolute path stored in the History.
					File f = new File(item.getText());
					// If the file named by the menu item no longer exists, the busy status is cleared instead.
					if (f.exists()) {
						appController.load(f.getAbsoluteFile());
					} else {
						setStatusReady();
					}
				});
			});
			menuRecent.getItems().add(item);
		}
		// The menu is disabled when there are no recent files.
		menuRecent.setDisable(menuRecent.getItems().isEmpty());
	}

	@FXML
	void doFileNew(ActionEvent event) {
		try {
			// The argument tells the dialog whether a project is open.
			NewController.loadDialog(project.getProjectFile() != null).show();
		} catch (IOException e) {
			Logger.logToGuiWarn(e, "New project dialog failed");
		}
	}

	@FXML
	public void doFileOpen(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Open project");
		fc.getExtensionFilters().add(projectFilter);
		// The last directory is used only if it still exists as a directory.
		if (getHistory().getLastDirectory().isDirectory()) {
			fc.setInitialDirectory(getHistory().getLastDirectory());
		}
		File f = fc.showOpenDialog(stage);
		if (f != null) {
			// The running graph is stopped and the busy status set before the load starts, here on
			// the handler's own thread.
			Runner.stop();
			setStatusBusy("Loading");
			load(f);
		}
	}

	@FXML
	public void doFileSave(ActionEvent event) {
		// A project that was never saved goes to Save As to get a file first.
		if (project.getProjectFile() == null) {
			doFileSaveAs(event);
		} else {
			project.saveProjectAsync();
		}
	}

	@FXML
	void doFileSaveAs(ActionEvent event) {
		FileChooser fc = new FileChooser();
		fc.setTitle("Save project as");
		fc.getExtensionFilters().add(projectFilter);
		// The dialog always starts in the projects home, not in the last directory.
		fc.setInitialDirectory(dsp.System.getProjectsHome());
		File f = fc.showSaveDialog(stage);
		if (f != null) {
			createProject(f);
		}
	}

	@FXML
	void doExport(ActionEvent event) {
		try {
			// Only the schematic's graph is exported. Any exception, including runtime ones, is
			// only logged.
			ExportWizard.show(getStage(), SchematicController.getInstance().getModel().getGraph());
		} catch (Exception e) {
			Logger.logToGuiWarn(e, "Unable to open the export wizard");
		}
	}

	@FXML
	void doExit(ActionEvent event) {
		// shutdown runs before Platform.exit, so the divider positions are still read from the
		// live window.
		shutdown();
		Platform.exit();
	}

	// ---------------------------------------------------------------- edit

	private boolean isDesignerOpen() {
		// Only the designer tab counts; any other selected tab sends edit commands to the
		// schematic.
		return mainTabs.getSelectionModel().getSelectedItem() == designerTab;
	}

	/** The undo manager of the open tab. */
	private UndoManager openUndoManager() {
		return isDesignerOpen() ? DesignerController.getInstance().getUndoManager() : getSchematicUndoManager();
	}

	@FXML
	void doUndo(ActionEvent event) {
		UndoManager u = openUndoManager();
		// With no undo manager for the tab, the command does nothing.
		if (u != null) {
			u.undo();
		}
	}

	@FXML
	void doRedo(ActionEvent event) {
		UndoManager u = openUndoManager();
		if (u != null) {
			u.redo();
		}
	}

	@FXML
	void doCut(ActionEvent event) {
		if (isDesignerOpen()) {
			DesignerController.getInstance().cutSelection();
		} else {
			SchematicController.getInstance().cut();
		}
	}

	@FXML
	void doCopy(ActionEvent event) {
		if (isDesignerOpen()) {
			DesignerController.getInstance().copySelection();
		} else {
			SchematicController.getInstance().copy();
		}
	}

	@FXML
	void doPaste(ActionEvent event) {
		if (isDesignerOpen()) {
			DesignerController.getInstance().pasteSelection();
		} else {
			SchematicController.getInstance().paste();
		}
	}

	@FXML
	void doDelete(ActionEvent event) {
		if (isDesignerOpen()) {
			DesignerController.getInstance().deleteSelection();
		} else {
			SchematicController.getInstance().delete();
		}
	}

	// ---------------------------------------------------------------- run, tools

	@FXML
	void doRunStart(ActionEvent event) {
		// The runner is given the schematic's current model on every start, so the latest graph is
		// the one that runs.
		Runner.getInstance().setModel(SchematicController.getInstance().getModel());
		Runner.start();
	}

	@FXML
	void doRunStop(ActionEvent event) {
		Runner.stop();
	}

	@FXML
	void doLibraries(ActionEvent event) {
		try {
			LibEditor.show();
		} catch (IOException e) {
			Logger.logToGuiWarn(e, "Library editor failed");
		}
	}

	@FXML
	void doIoManager(ActionEvent event) {
		IoManager.show();
	}

	@FXML
	void doSettings(ActionEvent event) {
		// Each call opens a new settings window. rebuild runs before getView.
		ConfPanel panel = new ConfPanel();
		panel.rebuild();
		Stage settings = new Stage();
		settings.initOwner(stage);
		settings.setTitle(Main.appName + " Settings");
		settings.getIcons().add(Main.appIcon);
		// The view must be a Parent; the window opens at 560x420.
		settings.setScene(new Scene((javafx.scene.Parent) panel.getView(), 560, 420));
		// Styled now so it matches the current theme. As an open window, it is also restyled by
		// later theme changes.
		styleScene(settings.getScene());
		settings.show();
	}

	@FXML
	void doHelp(ActionEvent event) {
		HelpWindow.getInstance().show();
	}
}
