/*
 * Pages are added with addPage before show, and show opens the first page. Every move between
 * pages goes through showPage, which calls onLeave on the page being left before refreshSummary on
 * the page entered, so each page sees what the previous one wrote. All pages share one settings
 * map for the wizard's lifetime. Close shuts the application-modal stage without calling onLeave
 * on the current page.
 */
package dsp.gui.controls;

import dsp.gui.app.DspAppController;
import dsp.gui.app.Main;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal dialog that leads through its pages one at a time with Back and Next. The pages share
 * the settings, a map from setting name to value kept in the order the settings were first made.
 */
public class Wizard {

	/**
	 * Keeps insertion order; a key that is removed and put again moves to the end.
	 */
	private final LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();
	private final List<WizardPage> pages = new ArrayList<WizardPage>();
	/**
	 * Stays -1 until show, so entering the first page calls no onLeave.
	 */
	private int current = -1;

	private final Stage stage = new Stage();
	private final Label lTitle = new Label();
	private final Label lHelp = new Label();
	private final StackPane content = new StackPane();
	private final Button bBack = new Button("< Back");
	private final Button bNext = new Button("Next >");
	private final Button bClose = new Button("Close");

	public Wizard(String title) {
		lTitle.setStyle("-fx-font-size: 16; -fx-font-weight: bold;");
		lHelp.setWrapText(true);
		VBox header = new VBox(4, lTitle, lHelp);
		header.setPadding(new Insets(10));
		Region space = new Region();
		HBox.setHgrow(space, Priority.ALWAYS);
		HBox buttons = new HBox(6, space, bBack, bNext, bClose);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		buttons.setPadding(new Insets(10));
		content.setPadding(new Insets(0, 10, 0, 10));
		// Content in the centre, header on top, buttons at the bottom, no side panes.
		BorderPane root = new BorderPane(content, header, null, buttons, null);

		bBack.setOnAction(e -> back());
		bNext.setOnAction(e -> next());
		bClose.setOnAction(e -> stage.close());

		Scene scene = new Scene(root, 640, 480);
		DspAppController.styleScene(scene);
		stage.setScene(scene);
		if (Main.appIcon != null) stage.getIcons().add(Main.appIcon);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle(title);
	}

	/**
	 * The settings the pages fill in, in the order they were first made.
	 */
	public HashMap<String, String> getSettings() {
		// Returns the live map, not a copy; pages change it directly.
		return settings;
	}

	/**
	 * Loads the FXML of a page, whose controller is the page, and adds the page at the end.
	 */
	public WizardPage addPage(URL fxml) throws IOException {
		FXMLLoader loader = new FXMLLoader(fxml);
		// If loading throws, the exception goes to the caller and no page is added. The FXML's
		// controller must be a WizardPage.
		Parent root = loader.load();
		WizardPage page = loader.getController();
		page.setContent(root);
		page.setWizard(this);
		pages.add(page);
		return page;
	}

	/**
	 * Shows the dialog on its first page.
	 */
	public void show(Window owner) {
		// JavaFX allows initOwner only before the stage is first shown.
		if (owner != null) stage.initOwner(owner);
		showPage(0);
		stage.show();
		stage.toFront();
	}

	public void next() {
		// Does nothing on the last page, matching the disabled Next button.
		if (current < pages.size() - 1) showPage(current + 1);
	}

	public void back() {
		if (current > 0) showPage(current - 1);
	}

	private void showPage(int index) {
		// The page being left writes its choices before the index changes, so the page entered
		// sees them; Back saves them too.
		if (current >= 0) pages.get(current).onLeave();
		current = index;
		WizardPage page = pages.get(current);
		lTitle.setText(page.getTitle());
		// A null help text shows an empty label.
		lHelp.setText(page.getHelpText() == null ? "" : page.getHelpText());
		content.getChildren().setAll(page.getContent());
		page.refreshSummary();
		// E.g. with four pages, index 0 disables Back and index 3 disables Next.
		bBack.setDisable(current == 0);
		bNext.setDisable(current == pages.size() - 1);
	}
}
