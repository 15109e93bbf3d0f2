package dsp.gui.app;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * A double click opens the recent entry. Otherwise the button text follows the selection. The
 * literal must match CMD_BROWSE_RECENT, or the browse entry would read Open.
 */
class NewController$6 implements EventHandler<MouseEvent> {

private NewController owner;
NewController$6(NewController owner) {
    this.owner = owner;
}
public void handle(MouseEvent mouseEvent) {
    if (mouseEvent.getClickCount() == 2) {
        owner.openProject(owner.lRecent.getSelectionModel().getSelectedItem());
        return;
    }

    String item = owner.lRecent.getSelectionModel().getSelectedItem();
    if (item == null || "Browse for a file...".equals(item)) {
        owner.bOpenRecent.setText("Browse");
    } else {
        owner.bOpenRecent.setText("Open");
    }
}
}
