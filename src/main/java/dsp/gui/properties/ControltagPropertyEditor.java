/*
 * Offers the names of the model's control tags as the property's choices, ignoring the names
 * passed in, and rebuilds the tags each time an editor is created.
 */
package dsp.gui.properties;

import dsp.gui.designer.DesignerController;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.controltag;
import dsp.gui.framework.ViewWithSelection;

import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.GridPane;

public class ControltagPropertyEditor extends ChoicePropertyEditor {

    @Override
    public final Node createEditor(ViewWithSelection selection, Object target, GridPane grid, String keyName, StringProperty runPropertyValue, String[] str, boolean bWriteable) {
        // the tags are the controls of the open graph
        DesignerController.getInstance().buildControlTags();
        // buildControlTags runs first so the list read next reflects the current graph.
        VstGuiModel mdl = DesignerController.getInstance().getModel();
        List<controltag> tags = mdl.getControlTags();
        // The array is sized to the tag count and filled in list order; with no tags the choice
        // box gets no entries.
        String[] lststr = new String[tags.size()];
        int counter = 0;
        for (controltag tag : tags) {
            lststr[counter++] = tag.getName();
        }
        return (ChoiceBox) super.createEditor(selection, target, grid, keyName, runPropertyValue, lststr, bWriteable);
    }
}
