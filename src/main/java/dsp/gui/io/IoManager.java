/*
 * Runs the modal I/O manager dialog that lists the current graph's defined controls, inputs and
 * outputs, one row controller per port. refresh clears the three boxes, rebuilds every row from
 * the graph held by the schematic pane, and then refreshes the designer accordion. refresh is also
 * the IoManagerListener callback handed to each row, so a row can trigger a full rebuild. Control
 * ports not in PORT display mode get the min/max/default editor, while PORT-mode controls are
 * listed among the inputs with a plain row.
 */
package dsp.gui.io;

import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.gui.app.DspAppController;
import dsp.gui.app.Main;
import dsp.gui.app.infra.Env;
import dsp.gui.designer.DesignerAccordionController;
import dsp.util.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class IoManager implements IoManagerListener {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private VBox vbControls;

    @FXML
    private VBox vbInputs;

    @FXML
    private VBox vbOutputs;

    /**
     * Pixel size requested for the row icons.
     */
    private int iconSize = 16;

    @FXML
    void doClose(ActionEvent event) {
        // Closes whichever window holds the button that fired the event.
        Node source = (Node) event.getSource();
        Stage stage = (Stage) source.getScene().getWindow();
        stage.close();
    }

    @FXML
    void initialize() {
        assert vbControls != null : "fx:id=\"vbControls\" was not injected: check your FXML file 'ioEditor.fxml'.";
        assert vbInputs != null : "fx:id=\"vbInputs\" was not injected: check your FXML file 'ioEditor.fxml'.";
        assert vbOutputs != null : "fx:id=\"vbOutputs\" was not injected: check your FXML file 'ioEditor.fxml'.";
        // The first build is deferred with Platform.runLater until after initialize returns, and
        // it reads the graph at that point.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public final void refresh() {

        vbControls.getChildren().clear();
        vbInputs.getChildren().clear();
        vbOutputs.getChildren().clear();
        ImageView portIcon;
        // Each refresh discards the old rows and creates new controllers, so row state such as an
        // open label grid is lost.
        Graph graph = DspAppController.getInstance().getSchematicPane().getModel().getGraph();
        for (ControlPort controlPort : graph.getDefinedGraphControls()) {
            if (controlPort.getDisplayMode() != ControlPort.DisplayMode.PORT) {
                IoCtrlController ctrlController = IoCtrlController.createInstance();
                portIcon = DesignerAccordionController.loadIcon("graph-control.png", iconSize);
                // "Control" and "Input" must match the combo item texts that IoController's
                // port-type listener compares against.
                ctrlController.setup(this, controlPort.getName(), "Control", graph, controlPort, null, portIcon);
                vbControls.getChildren().add(ctrlController.getView());
            } else {
                IoController ctrlController = IoController.loadController();
                portIcon = DesignerAccordionController.loadIcon("graph-input.png", iconSize);
                ctrlController.setup(this, controlPort.getName(), "Input", graph, controlPort, null, portIcon);
                vbInputs.getChildren().add(ctrlController.getView());
            }
        }
        for (InputPort inputPort : graph.getDefinedGraphInputs()) {
            IoController ctrlController = IoController.loadController();
            portIcon = DesignerAccordionController.loadIcon("graph-input.png", iconSize);
            ctrlController.setup(this, inputPort.getName(), "Input", graph, inputPort, null, portIcon);
            vbInputs.getChildren().add(ctrlController.getView());
        }
        for (OutputPort outputPort : graph.getDefinedGraphOutputs()) {
            IoController ctrlController = IoController.loadController();
            portIcon = DesignerAccordionController.loadIcon("graph-output.png", iconSize);
            ctrlController.setup(this, outputPort.getName(), "Output", graph, outputPort, null, portIcon);
            vbOutputs.getChildren().add(ctrlController.getView());
        }
        DesignerAccordionController.getInstance().refresh();
    }

    public static void show() {
        VBox topLoader = null;
        FXMLLoader fxmlLoader = new FXMLLoader(IoManager.class.getResource("ioEditor.fxml"));
        try {
            topLoader = fxmlLoader.load();
        } catch (IOException ex) {
            Logger.log(ex);
            return;
        }

        // The scene starts at 790 by 450, and the window can't be resized after that.
        Scene scene = new Scene(topLoader, 790, 450);

        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.getIcons().add(Main.appIcon);
        stage.setTitle(Main.appName + " I/O Manager");
        stage.setScene(scene);
        stage.sizeToScene();
        stage.resizableProperty().set(false);

        // The stylesheet follows the Env theme setting: "Light" picks ThemeLight.css, any other
        // value ThemeDark.css, both resolved relative to DspAppController's class.
        if ("Light".equals(Env.getInstance().lightTheme.getValue())) {
            scene.getStylesheets().add(DspAppController.getInstance().getClass().getResource("ThemeLight.css").toExternalForm());
        } else {
            scene.getStylesheets().add(DspAppController.getInstance().getClass().getResource("ThemeDark.css").toExternalForm());
        }

        // showAndWait blocks the caller until the dialog closes, and while it is open the modality
        // blocks input to the application's other windows.
        stage.showAndWait();
    }
}
