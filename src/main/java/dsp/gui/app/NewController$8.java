package dsp.gui.app;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * Escape cancels the dialog. The event is null because doCancel does not use it.
 */
class NewController$8 implements EventHandler<KeyEvent> {

private NewController owner;
NewController$8(NewController owner) {
    this.owner = owner;
}
public void handle(KeyEvent keyEvent) {
    switch (keyEvent.getCode()) {
    case ESCAPE:
        owner.doCancel(null);
        break;
    default:
    }
}
}
