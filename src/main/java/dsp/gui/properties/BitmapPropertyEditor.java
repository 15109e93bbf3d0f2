/*
 * Edits a bitmap-name property with a choice box of the model's bitmap names and a "..." button
 * that opens DesignerBitmapChooser. The chooser reports its pick through a callback, which writes
 * the new name to the target through the selection only when the name differs from the current
 * one. While the editor is shown, a list listener rebuilds the choices from the model, keeping the
 * selection and a leading "None"; a property listener moves the selection when the value changes.
 * The static addBitmap lets the user pick a PNG, copies it into the project, and creates or
 * updates the matching bitmap.
 */
package dsp.gui.properties;

import dsp.gui.actions.designer.AddResourceAction;
import dsp.gui.app.DspAppController;
import dsp.gui.controls.DesignerBitmapChooser;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.bitmap;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.ViewWithSelection;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Displays a file browser, and can add a file to the project.
 */
public class BitmapPropertyEditor extends ChoicePropertyEditor { 
    /**
     * Built lazily on the first addBitmap call and then shared by every later call.
     */
    private static ObservableList<FileChooser.ExtensionFilter> bitmapFilters;
    /**
     * Shared by all editors: read from the history once when the class loads, then updated after
     * each file is picked.
     */
    private static File lastDirectory = DspAppController.getHistory().getLastDirectory();
    
    @Override
    public final Node createEditor(ViewWithSelection selection, Object target, GridPane grid, String keyName, final StringProperty fileName, String[] names, boolean readWrite) {
        bitmap bmp = null;
        String[] changeNames = names;
        
        final VstGuiModel model = (VstGuiModel) ((DesignerView) selection).getDataModel();
        if (selection instanceof DesignerView) {
            // The model's bitmap names replace the names passed in. bmp ends up as the last bitmap
            // whose name equals the current value, or null if none match, and is given to the
            // chooser as its starting choice.
            List<bitmap> bitmapList = model.getBitmapChoices();
            changeNames = new String[bitmapList.size()];
            for (int i = 0; i < changeNames.length; i++) {
                bitmap b1 = bitmapList.get(i);
                if (b1.name.get().equals(fileName.get())) {
                    bmp = b1;
                }
                changeNames[i] = b1.getName();
            }
        }
        // The cast relies on the superclass returning a ChoiceBox for these arguments.
        ChoiceBox choiceList = (ChoiceBox) super.createEditor(selection, target, grid, keyName, fileName, changeNames, readWrite);
        choiceList.setPrefWidth(150);
        Button button = new Button("...");
        // The effectively final copy is needed for the lambda and the anonymous callback to
        // capture it.
        final bitmap finalBmp = bmp;
        button.setOnAction((ActionEvent arg0) -> showBitmapChooser(new Callback<bitmap, bitmap>() {
            @Override
            public bitmap call(bitmap param) {
                bitmap newBitmap = param;
                if (newBitmap != null) {
                    if (newBitmap.getName() != null) {
                        // Choosing the bitmap that is already set writes nothing, so no property
                        // change is made.
                        if (!newBitmap.getName().equals(fileName.getValue())) {
                            selection.setProperty(target, keyName, newBitmap.getName());
                        }
                    }
                }
                return newBitmap;
            }
        }, finalBmp));
        button.setTooltip(new Tooltip("Choose"));
        HBox hbox = new HBox();
        hbox.getChildren().add(choiceList);
        hbox.getChildren().add(button);
        HBox.setHgrow(hbox, Priority.ALWAYS);
        
        // Have the user interface synchronize with the bitmap list.
        listenWhileShown(hbox, model, new ListChangeListener<vstobjbase>() {
            @Override
            public void onChanged(Change<? extends vstobjbase> c) {
                // The selection is read before the items are cleared, because clearing drops it;
                // it is restored only if the name is still in the rebuilt list, otherwise nothing
                // is selected.
                String saveValue = (String) choiceList.getSelectionModel().getSelectedItem();
                List<String> bitmapNames = model.getBitmapNames();
                // "None" is added at index 0 only when the model's list lacks it, so null values
                // can map to index 0.
                if (!bitmapNames.contains("None")) {
                    bitmapNames.add(0,"None");
                }
                
                choiceList.getItems().clear(); // Synchronize the list
                choiceList.getItems().addAll(bitmapNames);
                if (saveValue != null && bitmapNames.contains(saveValue)) {
                    choiceList.getSelectionModel().select(saveValue);
                }
            }
        });
        fileName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Null selects index 0, which is "None" once the list listener has rebuilt the
                // items; equal old and new values change nothing.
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
     * Returns null once the chooser is open, since the result comes through the callback. On
     * IOException the trace is printed and bmp is returned; the button handler ignores the return
     * value.
     */
    private static Object showBitmapChooser(Callback<bitmap, bitmap> callback, bitmap bmp) {
        try {
            DesignerBitmapChooser.open(callback, bmp);
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bmp;
    }
    
    public static Object addBitmap() {// Choose file
        VstGuiModel model = DesignerController.getInstance().getModel();
        if (bitmapFilters == null) {
            bitmapFilters = FXCollections.observableArrayList();
            // Only *.png files are offered.
            bitmapFilters.add(new FileChooser.ExtensionFilter("Cross platform graphics", new String[] {"*.png"}));        
        }
        FileChooser fileChooser = new FileChooser();
        
        fileChooser.setTitle("Add a bitmap to design");
        fileChooser.setInitialDirectory(lastDirectory);
        fileChooser.getExtensionFilters().addAll(bitmapFilters);

        Stage stage = new Stage();
        File file = fileChooser.showOpenDialog(stage);
        // A cancelled dialog returns null and leaves lastDirectory unchanged.
        if (file == null) {
            return null;
        }
        lastDirectory = file.getParentFile();
        boolean bAdd = false;

        // Matching uses the picked file's name before it is added to the project. An existing
        // bitmap is updated in place with no undo step, while a new one is added through
        // AddResourceAction so the addition can be undone.
        bitmap bmp = model.findBitmap(file.getName());
        if (bmp == null) {
            bmp = new bitmap();
            bAdd = true;
        }

        // Name and path come from the file returned by addToProject, not from the file the user
        // picked.
        file = DspAppController.addToProject(file);
        bmp.setName(file.getName());
        bmp.setPath(file.getAbsolutePath());
            
        if (bAdd) {
            AddResourceAction action = new AddResourceAction(model, bmp);
            DesignerController.getInstance().getUndoManager().execute(action);
        }
        return bmp;
    }
}
