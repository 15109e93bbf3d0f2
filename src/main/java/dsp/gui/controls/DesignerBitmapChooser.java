/*
 * Runs a modal dialog that edits a bitmap resource: its file, its resource name and optional
 * nine-part insets. It acts as its own FXML controller. open() loads the FXML and shows the
 * window. On later FX-thread turns it copies the given bitmap into the working copy edited and
 * fills the fields while updating is set, so the field listeners stay quiet. From then on, each
 * listener writes the user's changes into edited, and updatePreview() shows the chosen file or the
 * original's. Save and Cancel both pass a bitmap to the callback and close the window.
 */
package dsp.gui.controls;

import dsp.gui.app.Main;
import dsp.gui.app.MainWrap;
import dsp.gui.app.infra.Env;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.bitmap;
import dsp.gui.properties.BitmapPropertyEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class DesignerBitmapChooser {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private ImageView iwPreview;

    @FXML
    TextField tfLeft ;

    @FXML
    TextField tfTop ;

    @FXML
    TextField tfRight ;

    @FXML
    TextField tfBottom ;

    @FXML
    CheckBox cbNinePart ;

    @FXML
    TextField tfFileName ;

    @FXML
    TextField tfResourceName ;

    @FXML
    private Label lStatus;

    @FXML
    private StackPane mainStack;

    private Image previewImage;

    /**
     * Holds the path last shown, or the marker "original"; updatePreview() skips reloading when
     * the resolved path equals it.
     */
    private String lastPath;

    /**
     * original is the bitmap passed to open(). edited is the working copy the fields write into,
     * and stays a separate object until doSave copies it back or doBrowseFile replaces it.
     */
    bitmap original ;
    bitmap edited = new bitmap();
    private Callback<bitmap, bitmap> resultCallback;
    /**
     * While true, every text listener returns at once, so filling the fields in open() is not
     * written back into edited.
     */
    volatile boolean updating = false ;
    private Stage stage;

    /**
     * Replaces edited with the bitmap from addBitmap(). Setting the two text fields fires their
     * listeners, which write the path and file name into the new edited and refresh the preview;
     * updateNinePart() then applies the current inset fields to it.
     */
    @FXML
    void doBrowseFile(ActionEvent event) {
        // A null result means nothing was chosen. edited is then kept as it was.
        bitmap chosen = (bitmap) BitmapPropertyEditor.addBitmap();

        if( chosen == null) {
            return ;
        }
        edited = chosen ;
        File file = null;
        if( (file = VstGuiModel.getBitmapFile(edited)) != null && file.exists() ) {
            tfFileName.setText( file.getAbsolutePath());
            tfResourceName.setText(file.getName()); ;
        }
        updateNinePart();
    }

    /**
     * Hands back original, which is null when open() got no initial bitmap. The callback is called
     * without a null check, so open() needs a non-null one.
     */
    @FXML
    void doCancel(ActionEvent event) {
        edited = original ;
        this.resultCallback.call(edited) ;
        stage.close();
    }

    /**
     * When the edited file is the original's, the edits are copied into original and that same
     * object is returned, so the caller's bitmap changes in place; otherwise the separate edited
     * bitmap is returned. updateNinePart() runs after that choice, so the insets land in whichever
     * object is returned.
     */
    @FXML
    void doSave(ActionEvent event) {
        File editedFile = VstGuiModel.getBitmapFile(edited);
        if( original!=null ) {

            File originalFile = VstGuiModel.getBitmapFile(original);
            if( editedFile!=null && originalFile !=null ) {
                if( editedFile.getAbsolutePath().equals(originalFile.getAbsolutePath()) ) {
                    original.copyFrom(edited);
                    edited = original ;
                }
            }
        }
        updateNinePart() ;
        this.resultCallback.call(edited) ;
        stage.close();
    }

    @FXML // This method is called by the FXMLLoader when initialization is complete
    void initialize() {
        assert iwPreview != null : "fx:id=\"iwPreview\" was not injected: check your FXML file 'bitmapchooser.fxml'.";
        assert tfLeft != null : "fx:id=\"tfLeft\" was not injected: check your FXML file 'bitmapchooser.fxml'.";
        assert tfTop != null : "fx:id=\"tfTop\" was not injected: check your FXML file 'bitmapchooser.fxml'.";
        assert tfRight != null : "fx:id=\"tfRight\" was not injected: check your FXML file 'bitmapchooser.fxml'.";
        assert tfBottom != null : "fx:id=\"tfBottom\" was not injected: check your FXML file 'bitmapchooser.fxml'.";
        assert cbNinePart != null : "fx:id=\"cbNinePart\" was not injected: check your FXML file 'bitmapchooser.fxml'.";
        assert tfFileName != null : "fx:id=\"tfFileName\" was not injected: check your FXML file 'bitmapchooser.fxml'.";
        assert tfResourceName != null : "fx:id=\"tfResourceName\" was not injected: check your FXML file 'bitmapchooser.fxml'.";
        assert lStatus != null : "fx:id=\"lStatus\" was not injected: check your FXML file 'bitmapchooser.fxml'.";

        cbNinePart.setOnAction( new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    updateNinePart();
                }});

        tfLeft.textProperty().addListener(( value,  oldValue,  newValue) -> {
            if( updating ) {
                return ;
            }
            updateNinePart();
        });
        tfTop.textProperty().addListener(( value,  oldValue,  newValue) -> {
            if( updating ) {
                return ;
            }
            updateNinePart();
        });
        tfRight.textProperty().addListener(( value,  oldValue,  newValue) -> {
            if( updating ) {
                return ;
            }
            updateNinePart();
        });
        tfBottom.textProperty().addListener(( value,  oldValue,  newValue) -> {
            if( updating ) {
                return ;
            }
            updateNinePart();
        });
        // A path that does not exist clears edited's path and leaves the preview as it was. An
        // existing path sets the absolute path, fills the resource name only when it is empty, and
        // refreshes the preview.
        tfFileName.textProperty().addListener(( value,  oldValue,  newValue) -> {
            if( updating ) {
                return ;
            }
            File file = new File(newValue);
            if( !file.exists() ) {
                edited.setPath(null);
                return ;
            }
            edited.path.setValue(file.getAbsolutePath());
            if( tfResourceName.getText().length() == 0 ) {
                tfResourceName.setText(file.getName());
            }
            updatePreview();
        });
        tfResourceName.textProperty().addListener(( value,  oldValue,  newValue) -> {
            if( updating ) {
                return ;
            }
            edited.name.setValue(newValue);
        });
        // Runs before open() has set original, so unless the file field already holds an existing
        // path, this resolves to "original" with no original and shows no image.
        updatePreview();
    }

    /**
     * Every path that does not exist stands for the original's file. While a path is typed, each
     * prefix that does not exist yet maps to "original", and only the first of them triggers a
     * load.
     */
    final void updatePreview() {
        String path = tfFileName.getText() ;
        File file = new File( path) ;
        if( !file.exists() ) {
            path = "original" ;
        }
        if( lastPath != null && lastPath.equals(path)) {
            return ;
        }
        if( "original".equals(path)) {
            if( original != null ) {
                File f = VstGuiModel.getBitmapFile(original);
                if( f != null && f.exists() ) {
                    // An exception while opening or reading the file leaves previewImage null, so
                    // the view is cleared rather than an error shown.
                    try {
                        previewImage = new Image( new FileInputStream(f));
                    } catch (Exception e) {
                        previewImage = null ;
                    }
                } else {
                    previewImage = null ;
                }
            } else {
                previewImage = null ;
            }
        } else {
            File f = new File(path) ;
            try {
                previewImage = new Image( new FileInputStream(f));
            } catch (Exception e) {
                previewImage = null ;
            }
        }

        iwPreview.setImage(previewImage) ;
        // A loaded image is shown 394 wide with its ratio kept; without an image the view is set
        // to 100 wide.
        iwPreview.setFitWidth(previewImage!=null?394:100);
        iwPreview.setPreserveRatio(true);
        lastPath = path ;
    }

    /**
     * Writes the four fields into edited's nine-part value when the box is checked; otherwise it
     * disables the fields and sets the value to null. Locale.ROOT keeps the decimal point a dot,
     * which the comma split in open() relies on: fields "4", empty, "x" and "2.5" give "4.0, 10.0,
     * 10.0, 2.5".
     */
    private void updateNinePart() {
        if( edited == null ) {
            // just in case
            return ;
        }
        double dleft = parseLeft() ;
        double dtop = parseTop() ;
        double dright = parseRight() ;
        double dbottom = parseBottom() ;

        String ninepart = String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f, %.1f", dleft, dtop, dright, dbottom);
        if( cbNinePart.isSelected() ) {
            tfLeft.setDisable(false);
            tfTop.setDisable(false);
            tfRight.setDisable(false);
            tfBottom.setDisable(false);
            edited.ninepart.setValue(ninepart);
        } else {
            tfLeft.setDisable(true);
            tfTop.setDisable(true);
            tfRight.setDisable(true);
            tfBottom.setDisable(true);
            edited.ninepart.setValue(null);
        }
    }

    /**
     * Empty, null or non-numeric text falls back to 10.0, and the three methods below do the same.
     */
    private double parseLeft() {
        try {
            return Double.parseDouble(tfLeft.getText()) ;
        } catch( Exception e ) {
            return 10.0 ;
        }
    }
    private double parseTop() {
        try {
            return Double.parseDouble(tfTop.getText()) ;
        } catch( Exception e ) {
            return 10.0 ;
        }
    }

    private double parseRight() {
        try {
            return Double.parseDouble(tfRight.getText()) ;
        } catch( Exception e ) {
            return 10.0 ;
        }
    }
    private double parseBottom() {
        try {
            return Double.parseDouble(tfBottom.getText()) ;
        } catch( Exception e ) {
            return 10.0 ;
        }
    }

    /**
     * The scene is rooted at the FXML's mainStack at 616 by 416, with the theme stylesheet chosen
     * from the environment setting. Save and Cancel both call the callback, so it must not be
     * null.
     */
    public static DesignerBitmapChooser open(Callback<bitmap,bitmap> callback, bitmap initial ) throws IOException {
        FXMLLoader loader = new FXMLLoader(DesignerBitmapChooser.class.getResource("bitmapChooser.fxml"));

        loader.load();

        DesignerBitmapChooser controller = (DesignerBitmapChooser) loader.getController();
        final DesignerBitmapChooser chooser = controller ;
        chooser.resultCallback = callback ;

        final Stage dialogStage = new Stage();
        chooser.stage = dialogStage ;
        dialogStage.getIcons().add(Main.icon);
        dialogStage.setTitle("Choose bitmap...");

        Scene scene = new Scene(chooser.mainStack, 616, 416);
        if( "Light".equals(Env.getInstance().lightTheme.getValue())) {
            scene.getStylesheets().add(MainWrap.class.getResource("ThemeLight.css").toExternalForm());
        } else {
            scene.getStylesheets().add(MainWrap.class.getResource("ThemeDark.css").toExternalForm());
        }
        scene.getStylesheets().add(MainWrap.class.getResource("app.css").toExternalForm());

        // Add  the scene to the Stage
        dialogStage.setScene(scene);
        dialogStage.getIcons().add(Main.icon);
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.sizeToScene();
        dialogStage.resizableProperty().set(false);
        dialogStage.show();
        dialogStage.toFront() ;
        Platform.runLater( new Runnable() {

            @Override
            public void run() {
                // Without an initial bitmap, original stays null and edited stays the empty bitmap
                // created with the field.
                if( initial != null ) {
                    chooser.original = initial ;
                    // Copies into edited instead of sharing initial, so field edits do not touch
                    // the caller's bitmap until doSave copies them back.
                    chooser.edited.copyFrom(initial);
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // updating silences every text listener while the fields are filled,
                            // and the finally block resets it even if filling throws.
                            // updatePreview() is then called directly, because the file name
                            // listener did not run.
                            chooser.updating = true;
                            try {
                                File file = null;
                                if( (file = VstGuiModel.getBitmapFile(chooser.edited)) != null && file.exists() ) {
                                    chooser.tfFileName.setText( file.getAbsolutePath());
                                }
                                chooser.tfResourceName.setText(chooser.edited.name.getValue() != null ? chooser.edited.name.getValue() : "");
                                String ninePart ;
                                if( (ninePart = chooser.edited.ninepart.getValue()) != null ) {
                                    chooser.cbNinePart.setSelected(true);
                                    String[] parts ;
                                    // Only a value with exactly four comma-separated parts fills
                                    // the fields. For example, "4.0, 10.0, 10.0, 2.5" gives 4.0,
                                    // 10.0, 10.0 and 2.5 after trimming. Any other value leaves
                                    // the box checked and the fields with their old text.
                                    if( (parts = ninePart.split(",")).length==4) {
                                        chooser.tfLeft.setText(parts[0].trim());
                                        chooser.tfTop.setText(parts[1].trim());
                                        chooser.tfRight.setText(parts[2].trim());
                                        chooser.tfBottom.setText(parts[3].trim());
                                    }
                                } else {
                                    chooser.cbNinePart.setSelected(false);
                                    // Null text parses to the 10.0 fallback if the box is checked
                                    // later.
                                    chooser.tfLeft.setText(null);
                                    chooser.tfTop.setText(null);
                                    chooser.tfRight.setText(null);
                                    chooser.tfBottom.setText(null);
                                }
                            } finally {
                                chooser.updating = false ;
                            }
                            chooser.updatePreview();
                        }});
                }
                dialogStage.toFront() ;
            }});
        return chooser ;
    }

}
