/*
 * Registers the help URL handling, notes whether the settings file already existed, and loads the
 * settings and app icon. It then builds the main window from main.fxml and hands the stage to the
 * controller's start.
 */
package dsp.gui.app;

import dsp.gui.app.infra.Env;
import dsp.gui.help.engine.HelpUrlHandlerFactory;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * The JavaFX application: reads the settings and opens the main window.
 */
public class Main extends Application {

	public static String appName = "Cosmic DSP";
	public static String version = "1.0.0";
	public static String header = appName + " settings";
	/** True when there was no settings file yet. */
	public static boolean firstStart = false;
	public static Image appIcon;
	public static Image icon;

	@Override
	public void start(Stage stage) throws Exception {
		HelpUrlHandlerFactory.register();
		// Checked before the first Env.getInstance call, so it shows the state before the settings
		// are loaded.
		firstStart = !Env.getFile().exists();
		Env.getInstance();
		appIcon = MainWrap.loadImage("icon.png");
		icon = appIcon;

		FXMLLoader loader = new FXMLLoader(Main.class.getResource("main.fxml"));
		Parent root = loader.load();
		DspAppController controller = loader.getController();
		// The main window first opens at 1280x800.
		stage.setScene(new Scene(root, 1280, 800));
		stage.getIcons().add(appIcon);
		// Called after the scene is set, because start sizes the splits and styles
		// stage.getScene().
		controller.start(stage);
	}
}
