/*
 * Shows a modal window that lists the model's color choices, lets the user add a new named color
 * to the design, and reports the chosen color through a callback. show() loads the FXML, hands
 * this chooser to the nested Controller through attach(), and makes the chooser the scene root.
 * The Controller keeps the list in step with the model through a list listener and copies each
 * list selection into selectedColor. Cancel, Select and closing the window all end in finish(),
 * which closes the stage and passes selectedColor on.
 */
package dsp.gui.controls;

import dsp.gui.actions.designer.AddResourceAction;
import dsp.gui.app.Main;
import dsp.gui.app.MainWrap;
import dsp.gui.app.infra.Env;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.color;
import dsp.gui.designer.model.vstobjbase;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Modal dialog that lists the design's and the theme's colors and can add new ones. The chooser is
 * itself the scene root, and the result goes to the callback from finish().
 */
public class ColorChooser extends StackPane {

    Stage stage ;
    private double width = 410;
    private double height = 250;
    private String fxmlName = "colorChooser.fxml";
    private Controller controller;
    VstGuiModel model;
    color selectedColor;

    /**
     * show() later replaces this model with the designer's current one, so the model given here is
     * only used until then.
     */
    public ColorChooser( VstGuiModel m, color selColor ) {
        model = m;
        selectedColor = selColor;
    }

    /**
     * Receives selectedColor when the dialog ends, which may be null; when no callback was set,
     * nothing is called.
     */
    private Callback<color, color> resultCallback;

    public final void setResultCallback(Callback<color, color> value) {
        resultCallback=value;
    }

    /**
     * Must run before any Controller action, since attach() is what gives the Controller its
     * owner. The value "Light" picks the light stylesheet, any other value the dark one, and
     * app.css is added after either.
     */
    public final void show() throws IOException {
        model = DesignerController.getInstance().getModel();
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource(fxmlName));

        Parent root = (Parent) loader.load();

        controller = (Controller) loader.getController();
        controller.attach(this);

        getChildren().add(root);

        stage = new Stage();

        stage.getIcons().add(Main.icon);
        stage.setTitle("Choose color...");

        Scene scene = new Scene(this, width, height);
        if( "Light".equals(Env.getInstance().lightTheme.getValue())) {
            scene.getStylesheets().add(MainWrap.class.getResource("ThemeLight.css").toExternalForm());
        } else {
            scene.getStylesheets().add(MainWrap.class.getResource("ThemeDark.css").toExternalForm());
        }
        scene.getStylesheets().add(MainWrap.class.getResource("app.css").toExternalForm());

        // Add  the scene to the Stage
        stage.setScene(scene);
        stage.getIcons().add(Main.icon);
        stage.initModality(Modality.APPLICATION_MODAL);
        // Closing the window through its frame takes the same path as Cancel, so the model
        // listener is removed and the callback still runs.
        stage.setOnCloseRequest(e -> controller.doCancel(null));

        stage.sizeToScene();

        stage.resizableProperty().set(false);
        stage.show();
        stage.toFront() ;
        // Raises the stage once more after events already queued on the FX thread have run.
        Platform.runLater( new Runnable() {

            @Override
            public void run() {
                stage.toFront() ;
            }});
    }


    /**
     * The stage closes before the callback runs; on Cancel the value passed is still the last list
     * selection, because the selection listener keeps selectedColor updated.
     */
    public final void finish() {
        stage.close() ;
        if( resultCallback != null ) {
            this.resultCallback.call(selectedColor) ;
        }
    }

    public static class Controller {

        private ColorChooser owner;

        @FXML
        private ResourceBundle resources;

        @FXML
        private URL location;

        @FXML
        private Button bAdd;

        @FXML
        private Button bCancel;

        @FXML
        private Button bSelect;

        @FXML
        private ColorPicker ccChooser;

        @FXML
        private ListView<color> lThemeColors;

        @FXML
        private TextField tfNewColorName;

        /**
         * Enables Select only while a row is selected, and copies that row, or null once the
         * selection clears, into the owner's selectedColor.
         */
        private final InvalidationListener selectionListener = o -> {
            bSelect.setDisable(lThemeColors.getSelectionModel().isEmpty());
            if (lThemeColors.getSelectionModel().isEmpty()) {
                owner.selectedColor = null ;
            } else {
                owner.selectedColor = (color)lThemeColors.getSelectionModel().getSelectedItem();
            }
        };

        /**
         * Any change in the model's list rebuilds the color list, so entries the model gains while
         * the dialog is open appear without reopening it.
         */
        private ListChangeListener<? super vstobjbase> modelListener = new ListChangeListener<vstobjbase>() {

            @Override
            public void onChanged(Change<? extends vstobjbase> c) {
                populateColors();
            }
        };

        /**
         * Applies the new color through the designer's undo manager rather than editing the model
         * directly; the dialog stays open.
         */
        @FXML
        void doAddToDesign(ActionEvent event) {
            Color c = ccChooser.getValue();
            color cc = VstGuiModel.createColorResource(tfNewColorName.getText(), c);
            AddResourceAction action = new AddResourceAction(owner.model, cc);
            DesignerController.getInstance().getUndoManager().execute(action);
        }

        @FXML
        void doCancel(ActionEvent event) {
            // Unregistering first stops a closed dialog from repopulating its list on later model
            // changes.
            owner.model.removeListChangeListener(modelListener);
            owner.finish() ;
        }

        @FXML
        void doChooseSelected(ActionEvent event) {
            owner.selectedColor = (color)lThemeColors.getSelectionModel().getSelectedItem();
            owner.model.removeListChangeListener(modelListener);
            owner.finish();
        }

        @FXML
        void onThemeListClicked(MouseEvent event) {
        }

        @FXML // This method is called by the FXMLLoader when initialization is complete
        void initialize() {
            assert bAdd != null : "fx:id=\"bAdd\" was not injected: check your FXML file 'colorChooser.fxml'.";
            assert bCancel != null : "fx:id=\"bCancel\" was not injected: check your FXML file 'colorChooser.fxml'.";
            assert bSelect != null : "fx:id=\"bSelect\" was not injected: check your FXML file 'colorChooser.fxml'.";
            assert ccChooser != null : "fx:id=\"ccChooser\" was not injected: check your FXML file 'colorChooser.fxml'.";
            assert lThemeColors != null : "fx:id=\"lThemeColors\" was not injected: check your FXML file 'colorChooser.fxml'.";
            assert tfNewColorName != null : "fx:id=\"tfNewColorName\" was not injected: check your FXML file 'colorChooser.fxml'.";
        }

        /**
         * Removes the listener before adding it, so it is not registered twice. owner is set
         * before populateColors() because that method reads the owner's model and selectedColor.
         */
        public final void attach(ColorChooser owner ) {
            owner.model.removeListChangeListener(modelListener);
            this.owner = owner ;
            populateColors();
            owner.model.addListChangeListener(modelListener);
        }

        public final void populateColors() {
            ObservableList<color> list = FXCollections.observableArrayList(owner.model.getColorChoices());
            // The selection listener is detached while the items are replaced and the previous
            // color is reselected, so these changes leave owner.selectedColor as it was.
            lThemeColors.getSelectionModel().selectedIndexProperty().removeListener(selectionListener);
            lThemeColors.setItems(list);
            lThemeColors.getSelectionModel().select(owner.selectedColor);
            lThemeColors.setCellFactory(new Callback<ListView<color>, ListCell<color>>() {
                    @Override
                    public ListCell<color> call(ListView<color> p) {
                        return new ColorRectCell();
                    }
                } );
            // Select starts disabled even when a color was reselected above; only a later
            // selection change enables it.
            bSelect.setDisable(true);
            lThemeColors.getSelectionModel().selectedIndexProperty().addListener(selectionListener);
        }
    }

    /**
     * Each row shows a 16-by-16 swatch filled through toJavaFxColor, then the hex form, two spaces
     * and the name.
     */
    static class ColorRectCell extends ListCell<color> {

        @Override
        public void updateItem(color item, boolean empty) {
            super.updateItem(item, empty);
            Rectangle rect = new Rectangle(16, 16);
            if (item != null) {
                rect.setFill( VstGuiModel.toJavaFxColor(item));
                setText(item.toHashHex() + "  " + item.getName());
                setGraphic(rect);
            }
        }
    }

}
