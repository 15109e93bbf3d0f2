/*
 * Binds one port row of the I/O manager to its port. loadController loads portContainer.fxml and
 * returns the injected controller, and setup fills the row from the port and wires each control
 * back to the model. The type combo sets a graph control port's display mode, the export check box
 * writes the control's force-export flag, and the name field writes the parent component's export
 * label. Type changes end in a refresh of the IoManagerListener, and getView hands the row root to
 * the manager.
 */
package dsp.gui.io;

import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.graph.GraphControlPort;
import dsp.graph.Port;
import dsp.util.Logger;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

/**
 * Row of the I/O manager for one graph port: icon, name, type ("Control", "Input" or "Output"),
 * export flag and export name. Graph controls can switch between "Control" and "Input".
 */
public class IoController {
    @FXML
    CheckBox cbExport;
    @FXML
    ComboBox<String> cbPortType;
    @FXML
    ImageView iPortIcon;
    @FXML
    Label lPortName;
    @FXML
    TextField tfExportName;
    /** Root of the row; both row FXMLs give it this fx:id. */
    @FXML
    Pane pRow;

    /**
     * Both are set by setup, so setup must run before the type combo can change; the type listener
     * reads listener when it fires.
     */
    Port port;
    IoManagerListener listener;

    @FXML
    void initialize() {
        // These checks run only when assertions are enabled with -ea.
        assert cbExport != null : "fx:id=\"cbExport\" was not injected: check your FXML file 'portContainer.fxml'.";
        assert cbPortType != null : "fx:id=\"cbPortType\" was not injected: check your FXML file 'portContainer.fxml'.";
        assert iPortIcon != null : "fx:id=\"iPortIcon\" was not injected: check your FXML file 'portContainer.fxml'.";
        assert lPortName != null : "fx:id=\"lPortName\" was not injected: check your FXML file 'portContainer.fxml'.";
        assert tfExportName != null : "fx:id=\"tfExportName\" was not injected: check your FXML file 'portContainer.fxml'.";
    }

    /**
     * Returns null when the FXML cannot be loaded.
     */
    public static IoController loadController() {
        // No controller is set on the loader, so the instance comes from the FXML's own controller
        // declaration, with its fields already injected and initialize already run.
        IoController ctrl = null;
        FXMLLoader loader = new FXMLLoader(IoController.class.getResource("portContainer.fxml"));
        try {
            loader.load();
            ctrl = loader.getController();
        } catch (IOException ex) {
            Logger.logSevere(ex);
        }
        return ctrl;
    }

    /**
     * portType must be one of the combo's items: "Control" or "Input" for a graph control port;
     * for any other port it becomes the only item.
     */
    public void setup(IoManagerListener parent, String portName, String portType, Graph graph, Port port, Object value, ImageView portIcon) {
        this.listener = parent;
        this.port = port;
        lPortName.setText(portName);
        if (portIcon != null) {
            iPortIcon.setImage(portIcon.getImage());
        }

        // Graph controls may be shown as a control or as an input port; other ports keep their type.
        if (port instanceof GraphControlPort) {
            // Example: a GraphControlPort shown as "Input" gets items [Control, Input] with index
            // 1 selected, and picking Control then fires the listener with 1 and 0.
            cbPortType.getItems().addAll("Control", "Input");
        } else {
            cbPortType.getItems().add(portType);
        }
        // The initial item is selected before the listener is attached, so it never sees index -1.
        cbPortType.getSelectionModel().select(portType);
        // For graph control ports, "Input" selects PORT display mode and "Control" selects POT.
        cbPortType.getSelectionModel().selectedIndexProperty().addListener((observableValue, oldVal, newVal) -> {
            // Both values are indexes into the combo items, not the item texts.
            String oldText = cbPortType.getItems().get(oldVal.intValue());
            String newText = cbPortType.getItems().get(newVal.intValue());
            if (port instanceof GraphControlPort) {
                GraphControlPort graphControlPort = (GraphControlPort) port;

                // Reselecting the same type returns before refresh; every other path refreshes the
                // manager.
                if (oldText.equals(newText)) {
                    return;
                }

                // Any text other than "Input" or "Control" leaves the display mode as it is.
                if (newText.equals("Input")) {
                    graphControlPort.setDisplayMode(ControlPort.DisplayMode.PORT);
                } else if (newText.equals("Control")) {
                    graphControlPort.setDisplayMode(ControlPort.DisplayMode.POT);
                }
            }
            // The refresh runs after setDisplayMode, so the manager sees the new mode.
            listener.refresh();
        });

        // Only controls carry an export flag.
        if (port instanceof ControlPort) {
            ControlPort c = (ControlPort) port;
            // The box takes the control's flag before its listener exists, so this initial
            // setSelected does not write the flag back.
            cbExport.setSelected(c.isForceExport());
            cbExport.selectedProperty().addListener((observable, oldValue, newValue) -> {
                c.setForceExport(newValue);
            });
        } else {
            // Ports that are not controls get a disabled box with no listener.
            cbExport.setDisable(true);
        }

        // The export name is the export label of the component the port belongs to.
        String label = port.getParentComponent().getExportLabel();
        // A null label shows as empty text; after that every edit writes the field text, so an
        // emptied field stores "" rather than null.
        tfExportName.setText(label == null ? "" : label);
        tfExportName.textProperty().addListener((observable, oldValue, newValue) -> {
            port.getParentComponent().setExportLabel(newValue);
        });
    }

    public Node getView() {
        return pRow;
    }
}
