/*
 * getInstance loads the FXML once and keeps its controller. Loading runs initialize, which creates
 * the canvas, attaches it to the DesignerController with a new undo manager for that canvas, calls
 * setModel(null) and puts the canvas in the scroll pane. The accordion gets the canvas only after
 * it has been attached.
 */
package dsp.gui.designer;

import dsp.gui.framework.UndoManager;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;

/**
 * The Designer tab (designerParent.fxml): the accordion on the left, the canvas in the middle and
 * the properties of the selection on the right. Loading it sets the designer up: the canvas is
 * attached to the DesignerController with its undo manager and starts with the default design.
 */
public class DesignerParentController {

	/**
	 * Set only after the load finishes, so nothing reached from initialize may call getInstance,
	 * or a second load would start.
	 */
	private static DesignerParentController instance = null;

	@FXML
	SplitPane root;

	@FXML
	BorderPane contLibrary;

	@FXML
	ScrollPane contDesign;

	@FXML
	BorderPane contProperties;

	private DesignerView designerView;

	public static DesignerParentController getInstance() throws IOException {
		if (instance == null) {
			FXMLLoader loader = new FXMLLoader(DesignerParentController.class.getResource("designerParent.fxml"));
			loader.load();
			// If the load throws, instance stays null and the next call tries again.
			instance = loader.getController();
		}
		return instance;
	}

	@FXML
	void initialize() {
		designerView = new DesignerView();
		DesignerController controller = DesignerController.getInstance();
		controller.attachView(designerView);
		// The undo manager is built on this canvas and is given to the controller after
		// attachView.
		controller.setUndoManager(new UndoManager(designerView));
		designerView.setModel(null);
		contDesign.setContent(designerView);

		// the accordion needs the attached view
		DesignerAccordionController accordion = DesignerAccordionController.getInstance();
		accordion.setDesignerView(designerView);
		contLibrary.setCenter(accordion.getGui());
	}

	/**
	 * The whole tab.
	 */
	public SplitPane getRoot() {
		return root;
	}

	public DesignerView getDesignerView() {
		return designerView;
	}
}
