/*
 * Edits a graph control port in the I/O manager: three spinners for its minimum, maximum and
 * default values, and, for switch ports, a grid of editable state labels. setup copies the port's
 * values into the spinners and then attaches listeners, so every value change or keystroke writes
 * all three parsed values back to the port, with unparseable text shown in red instead. Pressing
 * Enter in a spinner editor clamps the values so the minimum doesn't exceed the maximum and the
 * default lies between them. State labels are stored on the port's parent component as one
 * comma-separated attribute named after the port.
 */
package dsp.gui.io;

import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.graph.Port;
import dsp.gui.app.DspAppController;
import dsp.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

public class IoCtrlController extends IoController {
    @FXML
    private Spinner<Double> sCtrlMin;
    @FXML
    private Spinner<Double> sCtrlMax;
    @FXML
    private Spinner<Double> sCtrlDef;
    @FXML
    private Button bSwitchLabels;
    @FXML
    private GridPane gpMainGridPane;

    /**
     * True while labelGrid is attached to gpMainGridPane; toggleLabels flips it.
     */
    private boolean switchMode = false;
    private GridPane labelGrid = new GridPane();
    /**
     * Maps each state name to the label shown for it; rebuilt each time the label grid opens and
     * updated as its text fields change.
     */
    HashMap<String, String> labelMap = new HashMap<>();

    @Override
    @FXML
    void initialize() {
        assert cbExport != null : "fx:id=\"cbExport\" was not injected: check your FXML file 'ctrlPortContainer.fxml'.";
        assert cbPortType != null : "fx:id=\"cbPortType\" was not injected: check your FXML file 'ctrlPortContainer.fxml'.";
        assert iPortIcon != null : "fx:id=\"iPortIcon\" was not injected: check your FXML file 'ctrlPortContainer.fxml'.";
        assert lPortName != null : "fx:id=\"lPortName\" was not injected: check your FXML file 'ctrlPortContainer.fxml'.";
        assert tfExportName != null : "fx:id=\"tfExportName\" was not injected: check your FXML file 'ctrlPortContainer.fxml'.";

        // Ranges span plus and minus Float.MAX_VALUE rather than the double range because the port
        // stores floats; the converter shows those two extremes as "None (Float.MAX)" and "None
        // (Float.MIN)".
        SpinnerValueFactory defValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(-Float.MAX_VALUE, Float.MAX_VALUE);
        SpinnerValueFactory minValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(-Float.MAX_VALUE, Float.MAX_VALUE);
        SpinnerValueFactory maxValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(-Float.MAX_VALUE, Float.MAX_VALUE);

        ((SpinnerValueFactory.DoubleSpinnerValueFactory) defValueFactory).setConverter(new SpinnerStringConverter());
        ((SpinnerValueFactory.DoubleSpinnerValueFactory) minValueFactory).setConverter(new SpinnerStringConverter());
        ((SpinnerValueFactory.DoubleSpinnerValueFactory) maxValueFactory).setConverter(new SpinnerStringConverter());

        sCtrlDef.setValueFactory(defValueFactory);
        sCtrlMax.setValueFactory(maxValueFactory);
        sCtrlMin.setValueFactory(minValueFactory);
    }

    /**
     * Loads ctrlPortContainer.fxml and returns the controller it created; on an IOException the
     * failure is logged and null is returned.
     */
    public static IoCtrlController createInstance() {
        IoCtrlController ctrl = null;
        FXMLLoader loader = new FXMLLoader(IoCtrlController.class.getResource("ctrlPortContainer.fxml"));
        try {
            loader.load();
            ctrl = loader.getController();
        } catch (IOException ex) {
            Logger.logSevere(ex);
        }
        return ctrl;
    }

    @Override
    public final void setup(IoManagerListener parent, String portName, String portType, Graph graph, Port port, Object value, ImageView portIcon) {
        super.setup(parent, portName, portType, graph, port, value, portIcon);
        ControlPort c = (ControlPort) port;

        // The port's values are loaded before any listener is attached, so this loading doesn't
        // write back to the port.
        sCtrlMin.getValueFactory().setValue((double) (c).getMinimumValue());
        sCtrlMax.getValueFactory().setValue((double) (c).getMaximumValue());
        sCtrlDef.getValueFactory().setValue((double) (c).getDefaultValue());

        // A change to any one spinner reapplies all three values from their editor text.
        sCtrlDef.valueProperty().addListener((observable) -> {
            pushSpinnerValues();
        });
        sCtrlMin.valueProperty().addListener((observable) -> {
            pushSpinnerValues();
        });
        sCtrlMax.valueProperty().addListener((observable) -> {
            pushSpinnerValues();
        });
        // Typed text is pushed (or marked red) as it is typed; the spinner commits it on focus loss.
        sCtrlDef.getEditor().textProperty().addListener((observable) -> {
            pushSpinnerValues();
        });
        sCtrlMin.getEditor().textProperty().addListener((observable) -> {
            pushSpinnerValues();
        });
        sCtrlMax.getEditor().textProperty().addListener((observable) -> {
            pushSpinnerValues();
        });
        // Enter in an editor clamps the three values against each other and refocuses that
        // spinner.
        sCtrlDef.getEditor().setOnAction((event) -> {
            clampSpinner(sCtrlDef);
        });
        sCtrlMin.getEditor().setOnAction((event) -> {
            clampSpinner(sCtrlMin);
        });
        sCtrlMax.getEditor().setOnAction((event) -> {
            clampSpinner(sCtrlMax);
        });

        // The label button is enabled only for switch ports; otherwise it keeps the state given in
        // the FXML.
        if (c.getDisplayMode() == ControlPort.DisplayMode.SWITCH) {
            bSwitchLabels.setDisable(false);
            bSwitchLabels.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    toggleLabels();
                }
            });
        }
    }

    private void toggleLabels() {
        IoController paramController = this;
        // A second press hides the grid; the grid and its fields are rebuilt from the port each
        // time it is shown.
        if (switchMode) {
            gpMainGridPane.getChildren().remove(labelGrid);
            switchMode = false;
            return;
        }

        labelGrid.getChildren().clear();

        ControlPort port = (ControlPort) paramController.port;
        if (port.getDisplayMode() == ControlPort.DisplayMode.SWITCH) {
            ArrayList<String> stateList = port.getStateNames();

            labelMap.clear();
            // States past the end of the stored list fall back to their own name: states Off, On,
            // Auto with "Low,High" map to Low, High, Auto.
            String labels = port.getParentComponent().getAttribute(port.getName() + "-labels");
            String[] labelData = new String[0];
            if (labels != null) {
                labelData = labels.split(",");
            }
            for (int i = 0; i < stateList.size(); i++) {
                if (i < labelData.length) {
                    labelMap.put(stateList.get(i), labelData[i]);
                } else {
                    labelMap.put(stateList.get(i), stateList.get(i));
                }
            }

            Label originalCaption = new Label("Original");
            Label editedCaption = new Label("Edited");
            int row = 0;
            labelGrid.getChildren().addAll(originalCaption, editedCaption);
            labelGrid.getColumnConstraints().add(new ColumnConstraints(112));
            GridPane.setConstraints(originalCaption, 0, row);
            GridPane.setConstraints(editedCaption, 1, row);

            for (String state : stateList) {
                Label originalLabel = new Label(state);
                TextField editedLabel = new TextField(labelMap.get(state));
                labelGrid.getChildren().addAll(originalLabel, editedLabel);
                // Row 0 holds the captions, so the first state goes on row 1.
                GridPane.setConstraints(originalLabel, 0, ++row);
                GridPane.setConstraints(editedLabel, 1, row);
                editedLabel.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(final ObservableValue<? extends String> ov, String oldValue, String newValue) {
                        // Any field edit rewrites the whole attribute in state order with a comma
                        // after every label, e.g. "Low,High,Auto,"; String.split drops the
                        // trailing empty entry when it is read back.
                        labelMap.put(state, newValue);
                        StringBuilder labels = new StringBuilder();
                        for (String labelState : stateList) {
                            labels.append(labelMap.get(labelState) + ",");
                        }
                        port.getParentComponent().setAttribute(port.getName() + "-labels", labels.toString());
                    }
                });
            }
            gpMainGridPane.getChildren().add(labelGrid);
            // The grid goes on row 8 of the main grid and spans three columns.
            GridPane.setConstraints(labelGrid, 0, 8);
            GridPane.setColumnSpan(labelGrid, 3);
            switchMode = true;
        } else {
            // If the port is no longer a switch, the grid is removed and the button disabled.
            gpMainGridPane.getChildren().remove(labelGrid);
            bSwitchLabels.setDisable(true);
            switchMode = false;
        }
    }

    /**
     * Order matters: the minimum is clamped to the maximum first, so the default is then checked
     * against the corrected minimum. Example: min 5, max 3, default 1 gives min 3, then default 3.
     * Each setValue fires the value listeners from setup, which push the values to the port.
     */
    private void clampSpinner(Spinner<Double> spinner) {
        DspAppController.fixmyFocus();

        IoCtrlController ctrlController = this;

        // clamp other spinner values
        if (sCtrlMin.getValue() > ctrlController.sCtrlMax.getValue()) {
            ctrlController.sCtrlMin.getValueFactory().setValue(ctrlController.sCtrlMax.getValue());
        }
        if (ctrlController.sCtrlDef.getValue() > ctrlController.sCtrlMax.getValue()) {
            ctrlController.sCtrlDef.getValueFactory().setValue(ctrlController.sCtrlMax.getValue());
        }
        if (ctrlController.sCtrlDef.getValue() < ctrlController.sCtrlMin.getValue()) {
            ctrlController.sCtrlDef.getValueFactory().setValue(ctrlController.sCtrlMin.getValue());
        }

        spinner.requestFocus();
    }

    /**
     * Reads each spinner's editor text rather than its committed value, so text typed but not yet
     * committed reaches the port.
     */
    private void pushSpinnerValues() {
        ControlPort port = (ControlPort) this.port;
        applyValue(port, "max", sCtrlMax);
        applyValue(port, "min", sCtrlMin);
        applyValue(port, "def", sCtrlDef);
    }

    private void applyValue(ControlPort controlPort, String field, Spinner<Double> spinner) {
        String s = spinner.getEditor().getText();
        try {
            SpinnerStringConverter ssc = this.new SpinnerStringConverter();
            // A parse failure, or null text, leaves that port field unchanged and turns the
            // spinner's text red; the next successful parse clears the style.
            double val = ssc.parse(s);
            if ("max".equals(field)) {
                controlPort.setMaximumValue((float) val);
                sCtrlMax.setStyle("");
            } else if ("min".equals(field)) {
                controlPort.setMinimumValue((float) val);
                sCtrlMin.setStyle("");
            } else if ("def".equals(field)) {
                // Setting the default also sets the port's current value.
                controlPort.setDefaultValue((float) val);
                controlPort.setValue((float) val);
                sCtrlDef.setStyle("");
            }
        } catch (Exception e) {
            if ("max".equals(field)) {
                sCtrlMax.setStyle("-fx-text-inner-color: red;");
            } else if ("min".equals(field)) {
                sCtrlMin.setStyle("-fx-text-inner-color: red;");
            } else if ("def".equals(field)) {
                sCtrlDef.setStyle("-fx-text-inner-color: red;");
            }
        }
    }

    class SpinnerStringConverter extends StringConverter<Double> {
        /**
         * Text starting with "None" maps to Float.MAX_VALUE when "MAX" appears after the start,
         * and to -Float.MAX_VALUE otherwise; any other text goes through Double.parseDouble and
         * may throw NumberFormatException.
         */
        public static Double parse(String s) {
            if (s.startsWith("None")) {
                int index = s.indexOf("MAX");
                if (index > 0) {
                    return (double) Float.MAX_VALUE;
                } else {
                    // "None (Float.MIN)" is shown for the lower bound -Float.MAX_VALUE
                    return -(double) Float.MAX_VALUE;
                }
            } else {
                return Double.parseDouble(s);
            }
        }

        /** The value shown last: unparseable text commits back to it, so the spinner keeps its value. */
        private Double shown;

        @Override
        public Double fromString(String s) {
            try {
                return parse(s);
            } catch (NumberFormatException e) {
                return shown;
            }
        }

        @Override
        public String toString(Double value) {
            // Values at or beyond plus or minus Float.MAX_VALUE show as None, and magnitudes no
            // larger than Float.MIN_VALUE (about 1.4e-45) show as "0".
            shown = value;
            Double d = (Double) value;
            if (d >= Float.MAX_VALUE) {
                return "None (Float.MAX)";
            } else if (d <= -Float.MAX_VALUE) {
                return "None (Float.MIN)";
            } else if (Math.abs(d) <= Float.MIN_VALUE) {
                return "0";
            } else {
                return value.toString();
            }
        }
    }
}
