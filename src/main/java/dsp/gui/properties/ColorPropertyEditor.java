/*
 * Edits a color-name property with a choice box of the model's color names and a "..." button that
 * opens ColorChooser on the color matching the current value. The chooser's result callback writes
 * the chosen name to the target through the selection only when it differs. While the editor is
 * shown, a list listener rebuilds the choices with a leading "None" and keeps the selection; a
 * property listener keeps the choice box in step with the value.
 */
package dsp.gui.properties;

import dsp.gui.controls.ColorChooser;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.color;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.ViewWithSelection;

import java.io.IOException;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

public class ColorPropertyEditor extends ChoicePropertyEditor {

    @Override
    public final Node createEditor(ViewWithSelection selection, Object target, GridPane grid, String keyName, final StringProperty run, String[] names, boolean readWrite) {
        String[] changeNames = names;
        // This alias is captured by the button lambda; the callback itself reads run directly.
        final StringProperty propertyValue = run;
        
        final VstGuiModel model = (VstGuiModel) ((DesignerView) selection).getDataModel();
        if (selection instanceof DesignerView) {
            // Unlike the bitmap editor, no current color is looked up here; showColorChooser does
            // that from the property value.
            List<color> colorList = model.getColorChoices();
            changeNames = new String[colorList.size()];
            for (int i = 0; i < changeNames.length; i++) {
                color c = colorList.get(i);
                changeNames[i] = c.getName();
            }
        }
        ChoiceBox choiceList = (ChoiceBox) super.createEditor(selection, target, grid, keyName, run, changeNames, readWrite);
        choiceList.setPrefWidth(150);
        Button button = new Button("...");
        button.setOnAction((ActionEvent arg0) -> {
            showColorChooser(propertyValue, new Callback<color, color>() {
                @Override
                public color call(color param) {
                    color newColor = param;
                    if (newColor != null) {
                        if (newColor.getName() != null) {
                            if (!newColor.getName().equals(run.getValue())) {
                                selection.setProperty(target, keyName, newColor.getName());
                            }
                        }
                    }
                    return newColor;
                }
            });
        });
        button.setTooltip(new Tooltip("Choose"));
        HBox hbox = new HBox();
        hbox.getChildren().add(choiceList);
        hbox.getChildren().add(button);
        HBox.setHgrow(hbox, Priority.ALWAYS);
        
        // Have the user interface synchronize with the color list.
        listenWhileShown(hbox, model, new ListChangeListener<vstobjbase>() {
            @Override
            public void onChanged(Change<? extends vstobjbase> c) {
                // The selection is saved before clearing and restored only if the name survives
                // the rebuild.
                String saveValue = (String) choiceList.getSelectionModel().getSelectedItem();
                List<String> colorNames = model.getColorNames();
                if (!colorNames.contains("None")) {
                    colorNames.add(0,"None");
                }
                
                choiceList.getItems().clear(); // Synchronize the list
                choiceList.getItems().addAll(colorNames);
                if (saveValue != null && colorNames.contains(saveValue)) {
                    choiceList.getSelectionModel().select(saveValue);
                }
            }
        });
        run.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Null selects index 0, which is "None" after a rebuild.
                if (newValue == null) {
                    // Select the "none" option anyway.
                    choiceList.getSelectionModel().select(0);
                } else if (!newValue.equals(oldValue)) {
                    choiceList.getSelectionModel().select(newValue);
                }
            }
        });
        return hbox;
    }

    /**
     * A null property opens the chooser with no starting color; otherwise the color is found by
     * the property's current value. The callback is attached after show() returns and is still
     * attached when show throws. The method always returns null.
     */
    public static Object showColorChooser(final StringProperty runPropertyValue, Callback<color, color> callback) {
        VstGuiModel model = DesignerController.getInstance().getModel();
        color run = null;
        if (runPropertyValue != null) {
            run = model.findColor(runPropertyValue.getValue());
        }
        ColorChooser chooser = new ColorChooser(model, run);
        try {
            chooser.show();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // With a null callback the chooser's result is not handled.
        if (callback != null) {
            chooser.setResultCallback(callback);
        }
        return null;
    }
}
