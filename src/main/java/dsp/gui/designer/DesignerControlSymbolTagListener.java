/*
 * Forwards each changed control tag value to its DesignerControlSymbol through setControltag,
 * skipping notifications where Util.compare(oldValue, newValue) is true.
 */
package dsp.gui.designer;

import dsp.util.Util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listen to tag changes
 */
class DesignerControlSymbolTagListener implements ChangeListener<String> {
  private DesignerControlSymbol designerControlSymbol;

   DesignerControlSymbolTagListener(DesignerControlSymbol designerControlSymbol) {
        this.designerControlSymbol = designerControlSymbol;
  }
  @Override public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
    if (!Util.compare(oldValue, newValue)) {
      designerControlSymbol.setControltag(newValue);
    }
  }
}
