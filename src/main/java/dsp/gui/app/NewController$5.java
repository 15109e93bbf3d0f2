package dsp.gui.app;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * A double click on an example opens it, and single clicks only select.
 */
class NewController$5 implements EventHandler<MouseEvent> {

private NewController owner;
NewController$5(NewController owner) {
    this.owner = owner;
}
public void handle(MouseEvent mouseEvent) {
    if (mouseEvent.getClickCount() == 2) {
        owner.openProject(owner.lExamples.getSelectionModel().getSelectedItem());
    }
}
}
