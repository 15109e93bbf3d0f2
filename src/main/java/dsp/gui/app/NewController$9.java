package dsp.gui.app;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

/**
 * Cell factory giving each row a RecentCell bound to the owning dialog.
 */
class NewController$9 implements Callback<ListView<String>, ListCell<String>> {

private NewController owner;
NewController$9(NewController owner) {
    this.owner = owner;
}
public ListCell<String> call(ListView<String> param) {
    return owner.new RecentCell();
}
}
