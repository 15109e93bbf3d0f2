package dsp.gui.app;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * Cell factory giving each template row a TemplateCell bound to the owning dialog.
 */
class NewController$10 implements Callback<ListView<String>, ListCell<String>> {

private NewController owner;
NewController$10(NewController owner) {
    this.owner = owner;
}
public ListCell<String> call(ListView<String> param) {
    return owner.new TemplateCell();
}
}
