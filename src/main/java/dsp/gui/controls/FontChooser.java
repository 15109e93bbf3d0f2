/*
 * Shows a modal window where the user picks one of the design model's fonts, or defines a font
 * from a font file or a font name and adds it to the design. show() loads the FXML layout and
 * attaches its Controller, which fills the list from the model and refills it whenever the model's
 * list changes. Edits to the fields rebuild a live preview, and additions go through the
 * designer's undo manager as add, replace or change actions. Choosing or cancelling sets
 * currentFont (null on cancel), detaches the model listener and calls finish(), which closes the
 * stage and hands currentFont to the result callback.
 */
package dsp.gui.controls;

import dsp.gui.actions.designer.AddResourceAction;
import dsp.gui.app.DspAppController;
import dsp.gui.app.Main;
import dsp.gui.app.MainWrap;
import dsp.gui.app.infra.Env;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.font;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.designer.theme.DesignerTheme;
import dsp.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class FontChooser extends StackPane {

	Stage stage;
	/**
	 * Scene size in pixels; after sizing to the scene the stage is made non-resizable.
	 */
	private double width = 605;
	private double height = 475;
	private String fxmlFile = "fontChooser.fxml";
	private Controller controller;
	VstGuiModel model;
	/**
	 * The font handed to the callback; it follows the list selection and is null after cancel or
	 * when the selection becomes empty.
	 */
	font currentFont;
	/**
	 * finish() calls this without a null check, so it must be set before the window can close.
	 */
	private Callback<font, font> resultCallback;
	
	public FontChooser (VstGuiModel model, font currentFont) {
		this.model = model;
		this.currentFont = currentFont;
	}

	
	public final void setResultCallback(Callback<font,font> resultCallback) {
		this.resultCallback = resultCallback;
	}
	
	
	
	public final void show() throws IOException {
		
		// The constructor's model is replaced here, and this must happen before attach, which
		// reads and listens to owner.model.
		this.model = DesignerController.getInstance().getModel();
		FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
		Parent root = (Parent) loader.load();
		controller = loader.getController();
		controller.attach(this);
		getChildren().add(root);
		
		this.stage = new Stage();
		this.stage.getIcons().add(Main.icon);
		this.stage.setTitle("Choose font...");

		// The pane itself is the scene root, with the loaded FXML tree as its child.
		Scene scene = new Scene(this, width, height);
		// The theme sheet is picked from the settings; app.css is added after it, so its rules
		// come later in the cascade.
		if ("Light".equals(Env.getSettings().lightTheme.getValue()))
			scene.getStylesheets().add(MainWrap.class.getResource("ThemeLight.css").toExternalForm());
		else
			scene.getStylesheets().add(MainWrap.class.getResource("ThemeDark.css").toExternalForm());
		scene.getStylesheets().add(MainWrap.class.getResource("app.css").toExternalForm());
		stage.setScene(scene);
		stage.getIcons().add(Main.icon);
		stage.initModality(Modality.APPLICATION_MODAL);
		// Closing through the window frame takes the cancel path, so the callback gets null and
		// the model listener is removed.
		stage.setOnCloseRequest(e -> controller.doCancel(null));
		
		stage.sizeToScene();
		stage.resizableProperty().set(false);
		
		stage.show();
		stage.toFront();
		// Raised once more on a later pulse of the FX thread, after show() has been handled.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				stage.toFront();
			}
		});
		
	}

	
	/**
	 * The stage closes before the callback runs, and the callback may receive null.
	 */
	public final void finish() {
		this.stage.close();
		this.resultCallback.call(this.currentFont);
	}   
	
	
	
    public static class Controller {
		
    	private FontChooser owner;
		/**
		 * Any change to the model's list rebuilds the list view through refreshFontList.
		 */
		private ListChangeListener<? super vstobjbase> changeListener = 
				new ListChangeListener<vstobjbase>() {
				  public void onChanged(Change<? extends vstobjbase> change) {
					  refreshFontList();
				  }
				};

		
		
		public Controller() {

		}
		
		
	    @FXML
	    private ResourceBundle resources;

	    @FXML
	    private URL location;

	    @FXML
	    ListView<font> lFonts;

	    @FXML
	    private Button bChooseSelected;

	    @FXML
	    private TextField tfFontFile;

	    @FXML
	    private TextField tfFontSize;

	    @FXML
	    private TextField tfFontName;

	    @FXML
	    private TextField tfDesignName;

	    @FXML
	    private CheckBox cbBold;

	    @FXML
	    private CheckBox cbItalic;

	    @FXML
	    private Label lPreview;

	    @FXML
	    private Button bAddToDesign;

	    @FXML
	    private Label msgLabel;

	    
	    
	    /**
	     * Builds a font from the fields and puts it into the design. A file path that does not
	     * exist is looked up again by file name among resources. With a file, the font is loaded
	     * from it; if loading returns null the user is told and nothing is added. A font whose
	     * design name already exists in the list is replaced or changed instead of added, and any
	     * exception (such as a non-numeric size) is logged and adds nothing.
	     */
	    @FXML
	    void doAddToDesign(ActionEvent event) {
	    	msgLabel.setText("");

		    font font = new font();
	    	try {
				String fontFile = tfFontFile.getText();
				File f = null;
				if (fontFile != null) f = new File(fontFile);
				// For example a field holding only the stored name from an earlier add is resolved
				// this way.
				if (f != null && !f.exists()) {
					f = VstGuiModel.resolveResourceFile(f.getName());
				}
				
	    		if (f!= null && f.exists()) {

					// The file is taken into the project and only its name is stored, so the font
					// refers to the project copy and not the path the user picked. Without a project
					// file nothing is copied and the whole path is kept, until Save As copies it.
					File picked = f;
					// addToProject returns a different object when it copied the file, so the
					// identity test below picks the stored form.
					f = DspAppController.addToProject(f);
	    			String absolutePathLoadFile = f.getAbsolutePath();
			    	font.setFontfile(f != picked ? f.getName() : f.getAbsolutePath());
			    	
					font.setBold(Boolean.toString(cbBold.isSelected()));
					font.setItalic(Boolean.toString(cbItalic.isSelected()));
			
			    	font.setName(tfDesignName.getText());
			    	// The size is parsed as a double and truncated, so "11.7" is stored as "11".
			    	font.setSize(Integer.toString((int)Double.parseDouble(tfFontSize.getText())));

			    	// set the const reference filename
			    	tfFontFile.setText(font.getFontfile());
			
					// Loading uses the absolute path of the project copy, not the name stored in
					// the font.
					Font f2 = DesignerTheme.loadFontFromFile(new File(absolutePathLoadFile));
					if (f2 == null) {
						msgLabel.setText("Seems like font " + font.getName()  + " is not compatible with Spektar.");
						Logger.logToGui("Seems like this font is not compatible with Spektar.");
						return;
					}
					// The font name comes from the loaded family, then its name, and only then
					// from the text field.
					if (f2.getFamily() != null) {
						font.setFontname(f2.getFamily());
					} else if (f2.getName() != null) {
						font.setFontname(f2.getName());
					} else {
						font.setFontname(tfFontName.getText());
					}

					// check by name
		    		for (font f1 : lFonts.getItems()) {
		    			// Fonts are matched by design name. An identical toString means nothing
		    			// changed; otherwise the existing entry is replaced through an undoable
		    			// action, and the return keeps the add below from running as well.
		    			if (font.getName().equals(f1.getName())) {
		    	    		if (font.toString().equals(f1.toString())) {
				    			Logger.log("This font is already in the list");
		    	    			return;
		    	    		}
				    		ReplaceFontAction action = new ReplaceFontAction(this, "Change font " + font.getName(), f1, font);
				    		DesignerController.getInstance().getUndoManager().execute(action);
		    	    		return;
		    			}
		    		}
		    	}
	    		else {

			    	font.setBold(Boolean.toString(cbBold.isSelected()));
					font.setItalic(Boolean.toString(cbItalic.isSelected()));
					font.setFontname(tfFontName.getText());
					font.setName(tfDesignName.getText());
					font.setSize(Integer.toString((int)Double.parseDouble(tfFontSize.getText())));
	    			// No file was found, so the font keeps no file reference.
	    			font.fontfile.setValue(null);

	    			// check by name
		    		for (font f1 : lFonts.getItems()) {
		    			if (font.getName().equals(f1.getName())) {
		    	    		// Here only the new font is passed, unlike the replace action above,
		    	    		// which also gets the old entry.
		    	    		ChangeFontAction action = new ChangeFontAction(this, "Change font " + font.getName(), font);
					    	DesignerController.getInstance().getUndoManager().execute(action);
					    	return;
		    			}
		    		}
		    	}
			} catch (Exception e) {
				Logger.logSevere(e, "Adding font to design failed");
				return;
			}
	    	

	    	// Reached only when no listed font has the same design name.
	    	AddResourceAction action = new AddResourceAction(owner.model, font);
	    	DesignerController.getInstance().getUndoManager().execute(action);

	    }
		
	    @FXML
	    void doCancel(ActionEvent event) {
	    	// Null tells the callback that no font was chosen.
	    	owner.currentFont = null;
	    	owner.model.removeListChangeListener(this.changeListener);
	    	owner.finish();
	    }

	    
	    @FXML
	    void doChooseSelected(ActionEvent event) {

	    	this.msgLabel.setText("");
	    	
			// The choose button is disabled while the selection is empty.
			owner.currentFont = (font) lFonts.getSelectionModel().getSelectedItem();
	    	owner.model.removeListChangeListener(this.changeListener);
	    	owner.finish();

		}
	    
	    
	    public final void attach(FontChooser owner) {
	    	// Removing first keeps the listener registered once if attach runs again.
	    	owner.model.removeListChangeListener(this.changeListener);
			this.owner = owner;
			refreshFontList();
			owner.model.addListChangeListener(this.changeListener);
	    }

	    
	    @FXML
	    void doBrowseFile(ActionEvent event) {
	    	// The file dialog opens on a later pulse, after the button's action event has
	    	// finished.
	    	Platform.runLater(new Runnable() {
				@Override
				public void run() {
					browseFontFile();
				}
			});
	    }

	    
		public final Object browseFontFile() {
			msgLabel.setText("");
			
        	FileChooser fc = new FileChooser();
        	fc.setTitle("Choose font file");
        	fc.setInitialDirectory(DspAppController.getHistory().getLastDirectory());
        	fc.getExtensionFilters().addAll(
        	        new FileChooser.ExtensionFilter("Cross platform font", "*.ttf", "*.otf"));
        	// The dialog is owned by a fresh stage and returns null when the user cancels.
        	File ff = fc.showOpenDialog(new Stage());
        	if (ff == null) {
        		return null;
        	}

			try {
				Font font = DesignerTheme.loadFontFromFile(ff);
		       	this.tfFontFile.setText(ff.getAbsolutePath());
		       	// The design name defaults to the first word of the family, e.g. "Open Sans" gives
		       	// "Open". If loading fails, the catch returns null and the path already written to
		       	// the file field stays.
		       	this.tfDesignName.setText(font.getFamily().split(" ")[0]);
		       	this.tfFontName.setText(font.getFamily());
			} catch (Exception e) {
				return null;
			}
	       	
	       	// doBrowseFile ignores this return value.
	       	return ff;

	    }

		
	    @FXML
	    void initialize() {
	        assert lFonts != null : "fx:id=\"lFonts\" was not injected: check your FXML file 'fontChooser.fxml'.";
	        assert bChooseSelected != null : "fx:id=\"bChooseSelected\" was not injected: check your FXML file 'fontChooser.fxml'.";
	        assert tfFontFile != null : "fx:id=\"tfFontFile\" was not injected: check your FXML file 'fontChooser.fxml'.";
	        assert cbBold != null : "fx:id=\"cbBold\" was not injected: check your FXML file 'fontChooser.fxml'.";
	        assert cbItalic != null : "fx:id=\"cbItalic\" was not injected: check your FXML file 'fontChooser.fxml'.";
	        assert lPreview != null : "fx:id=\"lPreview\" was not injected: check your FXML file 'fontChooser.fxml'.";
	        assert bAddToDesign != null : "fx:id=\"bAddToDesign\" was not injected: check your FXML file 'fontChooser.fxml'.";

	        // The size defaults to 11; on Enter it is clamped to 4..70, so "90" becomes "70", and
	        // text that is not a number is reset to "11". Typing alone does not clamp.
	        tfFontSize.setText("11");
	        tfFontSize.setOnAction((e) -> {
	        	double size;
	        	try {
					size = Double.parseDouble(tfFontSize.getText());
					if (size < 4) {
						tfFontSize.setText("4");
					}
					else if (size > 70) {
						tfFontSize.setText("70");
					}
				} catch (Exception e1) {
					tfFontSize.setText("11");
				}
	        });

	        // Each field change asks for a preview; updatePreview drops repeats.
	        tfFontName.textProperty().addListener(observable -> {
	        	updatePreview();
	        });
	        tfFontFile.textProperty().addListener(observable -> {
	        	updatePreview();
	        });
	        tfFontSize.textProperty().addListener(observable -> {
	        	updatePreview();
	        });
	        tfDesignName.textProperty().addListener(observable -> {
	        	updatePreview();
	        });
	        cbBold.selectedProperty().addListener(observable -> {
	        	updatePreview();
	        });
	        cbItalic.selectedProperty().addListener(observable -> {
	        	updatePreview();
	        });
	        msgLabel.setText("");
	        
	    }

		
		
		/**
		 * True while showSelectedFont fills the fields, so the six listeners do not build previews
		 * from half-filled fields.
		 */
		private boolean suppressUpdates = false;
		/**
		 * toString of the last previewed font, used to skip identical rebuilds.
		 */
		private String lastPreview = "";
	    /**
	     * Copies the selected font into the fields; bold and italic are stored as strings and
	     * count only when equal to "true".
	     */
	    private void showSelectedFont() {
	    	font font = lFonts.getSelectionModel().getSelectedItem();
	    	if (font == null) {
	    		return;
	    	}
	    	
	    	if (font.getFontfile() != null && font.getFontfile().length() > 0) {
	    		File f = VstGuiModel.getFontFile(font);
	    		String absolutePathLoadFile = f == null ? null : f.getAbsolutePath();

			}

	    	suppressUpdates = true;
	    	try {
	    		tfFontFile.setText(font.getFontfile());
		    	tfFontName.setText(font.getFontname());
		    	tfDesignName.setText(font.getName());
		    	tfFontSize.setText(font.getSize());
		    	cbBold.setSelected("true".equals(font.getBold()));
		    	cbItalic.setSelected("true".equals(font.getItalic()));
		    	msgLabel.setText("");
			} finally {
				// With every field set, one preview is built on a later pulse.
				suppressUpdates = false;
		    	Platform.runLater(new Runnable() {
					@Override
					public void run() {
					    updatePreview();
					}
				});
			}
	    	
	    }
	    
	    
	    /**
	     * Removes the list's selected font straight from the model, not through the undo manager.
	     */
	    private void useSelectedFont() {
	    	this.msgLabel.setText("");
	    	font font = lFonts.getSelectionModel().getSelectedItem();
	    	
	    	owner.model.removeFont(font);
			
		}
	    
	    
	    /**
	     * Builds a throwaway font from the fields and, when its toString differs from the last
	     * one, asks the model for the matching Font and styles the preview label with it. Parse
	     * errors leave both the preview and lastPreview as they were.
	     */
	    private Object updatePreview() {
	    	if (suppressUpdates) {
	    		return null;
	    	}
			try {
				font font = new font();
		    	String fontfile = tfFontFile.getText();
		    	font.setFontfile(fontfile);
		    	font.setFontname(tfFontName.getText());
		    	font.setBold(Boolean.toString(cbBold.isSelected()));
		    	font.setItalic(Boolean.toString(cbItalic.isSelected()));
		    	font.setSize(Integer.toString((int)Double.parseDouble(tfFontSize.getText())));
		    	font.setName(tfDesignName.getText());
		    	
		    	String ps = font.toString();
		    	if (ps.equals(this.lastPreview))
		    		return null;
		    	this.lastPreview = ps;
		    	
				Font f = owner.model.createFont(font);

				Font f3 = Font.font(10); 
				lPreview.setFont(f3);

				lPreview.setFont(f);
			    StringBuilder sb = new StringBuilder();
			    // Mirrors the font as an inline style, e.g. bold true with size 11 gives
			    // "-fx-font-size: 11;" and "-fx-font-weight: bold;".
			    sb.append("-fx-font-family: " + "'" + font.getFontname() + "'" + ";\n");
			    sb.append("-fx-font-size: " + font.getSize() + ";\n");
			    sb.append("-fx-font-weight: " + ("true".equals(font.getBold()) ? "bold" : "normal") + ";\n");
			    sb.append("-fx-font-style: " + ("true".equals(font.getItalic()) ? "italic" : "normal") + ";\n");
			    lPreview.setStyle(sb.toString());
			} catch (Exception e1) {
				// invalid input keeps the previous preview
			}
			
			return null;
		}
	    
	    
	
	    /**
	     * Copies the model's fonts into a new list, tries to reselect currentFont and installs the
	     * row cells. The choose button stays disabled until the selection listener finds an item,
	     * and that listener keeps currentFont in step with the selection.
	     */
	    private void refreshFontList() {
		  	ObservableList<font> items =FXCollections.observableArrayList(owner.model.getFonts());
	    	lFonts.setItems(items);
	    	this.lFonts.getSelectionModel().select(owner.currentFont);
	    	lFonts.setCellFactory(new Callback<ListView<font>, ListCell<font>>(){  
	            @Override
	            public ListCell<font> call(ListView<font> param) {  
	            	ListCell<font> cell = new FontRectCell(Controller.this);
	                return cell;  
	            }  
	        });  

	    	bChooseSelected.setDisable(true);
	        lFonts.getSelectionModel().selectedIndexProperty().addListener(observable -> {
				
	        	bChooseSelected.setDisable(lFonts.getSelectionModel().isEmpty());
	        	if (lFonts.getSelectionModel().isEmpty()) {
	        		owner.currentFont = null;
	        		return;
	        	}
	        	
	        	owner.currentFont = lFonts.getSelectionModel().getSelectedItem();
	        	showSelectedFont();
	        });
	        
	        msgLabel.setText("");
	    	Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// When nothing was reselected, the first entry is selected before the fields
					// are filled.
					if (lFonts.getSelectionModel().getSelectedItem() == null)
						lFonts.getSelectionModel().select(0);
					showSelectedFont();
				}
			});
	    }

    }
    
    
    
    /**
     * One list row, 180 px wide: the design name in a 90 px label, a detail label for size and
     * style, and a 16 px delete icon.
     */
    static class FontRectCell extends ListCell<font> {

    	private HBox container;
        private StackPane deletePane;
        private Label detailLabel;
    	private Label nameLabel;


		public FontRectCell(Controller controller) {
			super();
			container = new HBox(2);
			container.setFillHeight(true);
			container.setMaxWidth(180);
			container.setMinWidth(180);
			container.setPrefWidth(180);
			
			nameLabel = new Label();
			nameLabel.setMaxWidth(90);
			nameLabel.setMinWidth(90);
			nameLabel.setPrefWidth(90);

			detailLabel = new Label();
			detailLabel.setMaxWidth(70);
			detailLabel.setMinWidth(50);
			HBox.setHgrow(detailLabel, Priority.ALWAYS);

			deletePane = new StackPane();
			deletePane.setMaxWidth(16);
			deletePane.setMinWidth(16);
			deletePane.setPrefWidth(16);
			ImageView img = new ImageView(MainWrap.loadIcon("icon-delete-01.png"));
			img.setFitWidth(16);
			img.setPreserveRatio(true);
			deletePane.getChildren().add(img);
			// useSelectedFont acts on the list's current selection, not on this row's item.
			deletePane.setOnMouseClicked((e) -> {
				controller.useSelectedFont();
			});

	        deletePane.setOnMouseEntered(event -> {
	            deletePane.setBackground(new Background(new BackgroundFill(Color.CORNSILK, CornerRadii.EMPTY, null)));
	            });
	        deletePane.setOnMouseExited(event -> {
	        	deletePane.setBackground(Background.EMPTY);
	            });


			container.getChildren().addAll(nameLabel, detailLabel, deletePane);
		}

		


		@Override
        public void updateItem(font item, boolean empty) {
            super.updateItem(item, empty);

            if (item != null) {
            	nameLabel.setText(item.getName());
            	// A tooltip is created once per cell and its text updated when the cell is reused.
            	if (nameLabel.getTooltip() == null)
            		nameLabel .setTooltip(new Tooltip(nameLabel.getText()));
            	else
            		nameLabel.getTooltip().setText(nameLabel.getText());

            	// load the font live
            	Font font = DesignerController.getInstance().getModel().createSystemFont(item);
            	// The name is drawn in the font itself when the model can create it.
            	if (font != null) {
            		nameLabel.setFont(font);
            	}
            	
            	// For example size "11" with bold "true" and italic "false" gives "11, bold".
            	String text = item.getSize() + ("true".equals(item.getBold()) ? ", bold" : "") + ("true".equals(item.getItalic()) ? ", italic" : "");
            	detailLabel.setText(text);
            	if (detailLabel.getTooltip() == null)
            		detailLabel.setTooltip(new Tooltip(detailLabel.getText()));
            	else
            		detailLabel.getTooltip().setText(detailLabel.getText());
            	setGraphic(container);
            }
        }
    }

    
}
