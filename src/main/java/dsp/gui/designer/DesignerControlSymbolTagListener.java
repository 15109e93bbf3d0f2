package dsp.gui.designer;

import dsp.util.Util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listen to tag changes
 */
class DesignerControlSymbolTagListener implements ChangeListener<String> {
  private DesignerControlSymbol designerControlSymbol;

   DesignerControlSymbolTagListener(DesignerControlSymbol keyListener) {
        this.designerControlSymbol = keyListener;
  }
  @Override public void changed(ObservableValue<? extends String> observableValue, String o, String t2) {
    String oldValue = (String) o;
    String newValue = (String) t2;


    // Forwards only actual changes, so setControltag does not run again for an unchanged tag.
    if (!Util.compare(oldValue, newValue)) {
      designerControlSymbol.setControltag(newValue);
    }
  }
}
