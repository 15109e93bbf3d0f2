package dsp.gui.io;

import dsp.graph.ControlPort;
import dsp.graph.GraphControlPort;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Reacts to a change of the selected port-type index. For graph control ports, "Input" selects
 * PORT display mode and "Control" selects POT.
 */
class IoController$1
        implements ChangeListener<Number> {
    private IoController controller;

    IoController$1(IoController ioController) {
        this.controller = ioController;
    }

    @Override
    public void changed(ObservableValue<? extends Number> observableValue, Number object, Number object2) {
        Number oldVal = (Number) object;
        Number newVal = (Number) object2;
        Number number = oldVal;
        IoController ioController = controller;
        // Both values are indexes into the combo items, not the item texts.
        String string = (String) ((IoController) controller).cbPortType.getItems().get(number.intValue());
        String string2 = (String) ((IoController) controller).cbPortType.getItems().get(newVal.intValue());
        String oldText = string;
        ioController = controller;
        if (((IoController) controller).port instanceof GraphControlPort) {
            GraphControlPort graphControlPort = (GraphControlPort) ((IoController) controller).port;

            // Reselecting the same type returns before refresh; every other path refreshes the
            // manager.
            if (oldText.equals(string2)) {
                return;
            }

            if (string2.equals("Input")) {
                graphControlPort.setDisplayMode(ControlPort.DisplayMode.PORT);
            } else if (string2.equals("Control")) {
                graphControlPort.setDisplayMode(ControlPort.DisplayMode.POT);
            }
        }
        ((IoController) ioController).listener.refresh();
    }
}
