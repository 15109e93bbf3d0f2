/*
 * Builds and drives the designer's side accordion: a tree of the design's templates, containers
 * and views, a tree of bitmaps, fonts and colors from the design and the current theme, a library
 * of view tiles to drag onto the designer, a theme chooser and preset controls. getInstance loads
 * one controller from FXML. initialize sets up button icons at once and defers tree, theme and
 * library setup to a later UI-thread pass. List listeners that rebuilds register on the model pass
 * view and template changes through RunOnce queues into rebuildDesignTree; resource list changes
 * go straight to refreshResourceTree. Resource and preset deletion run as commands on the
 * DesignerController undo manager, so they can be undone.
 */
package dsp.gui.designer;

import dsp.graph.Graph;
import dsp.graph.Preset;
import dsp.graph.PresetManager;
import dsp.gui.actions.designer.AddResourceAction;
import dsp.gui.app.DspAppController;
import dsp.gui.app.MainWrap;
import dsp.gui.designer.menus.DesignerSymbolContextMenu;
import dsp.gui.designer.model.ViewFactory;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.bitmap;
import dsp.gui.designer.model.classes.ccontrol;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.model.color;
import dsp.gui.designer.model.font;
import dsp.gui.designer.model.template;
import dsp.gui.designer.model.view;
import dsp.gui.designer.model.vstguidummy;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.designer.theme.DesignerTheme;
import dsp.gui.framework.Selection;
import dsp.gui.framework.UndoContext;
import dsp.gui.framework.UndoableAdapter;
import dsp.gui.io.IoManagerListener;
import dsp.gui.project.ProjectManager;
import dsp.gui.properties.BitmapPropertyEditor;
import dsp.gui.properties.ColorPropertyEditor;
import dsp.gui.properties.FontPropertyEditor;
import dsp.gui.properties.PropertiesPane;
import dsp.gui.schematic.SchematicController;
import dsp.gui.util.QueuedRunner;
import dsp.gui.util.RunOnce;
import dsp.util.Logger;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import org.imgscalr.Scalr;

/**
 * The refresh callback from IoManagerListener rebuilds the design tree at once. The static
 * instance field and the initialized flag make this controller a lazily loaded singleton.
 */
public 
class DesignerAccordionController 
implements IoManagerListener {
    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Button bCloseDesign;

    @FXML
    private TreeView<DesignTreeEntry> treeDesign;

    @FXML
    private Button bAddText;

    @FXML
    private Button bAddImage;

    @FXML
    private Button bAddFont;

    @FXML
    private Button bAddColor;

    @FXML
    private Button bDeleteResource;

    @FXML
    private TreeView<Object> treeResources;

    @FXML
    private TitledPane tpComponents;

    @FXML
    private TitledPane tpDesign;

    @FXML
    private TitledPane tpResources;

    @FXML
    private TitledPane tpProperties;

    /**
     * Root node of the loaded FXML. getGui hands it out so it can be placed elsewhere.
     */
    @FXML
    VBox gui;

    /**
     * Holds one Tile per view type known to ViewFactory. populateLibrary clears and refills it.
     */
    @FXML
    TilePane designerLibTiles;

    @FXML
    ChoiceBox<String> cbThemeChoice;

    /**
     * Editable combo box. Its value, whether typed or picked, is the preset name that save, delete
     * and apply all read.
     */
    @FXML
    ComboBox<String> comboPresets;
    @FXML
    Button bSavePreset;
    @FXML
    Button bDeletePreset;

    @FXML
    Button bAddTemplate;
    @FXML
    Button bDeleteTemplate;

    /**
     * Set by setDesignerView, which also builds the properties pane from it.
     */
    private DesignerView designerView;

    /**
     * Set only by getInstance, from the FXMLLoader's controller. It stays null if loading failed.
     */
    private static DesignerAccordionController instance = null;

    PropertiesPane propertiesPane;

    /**
     * Set by setTheme. refreshResourceTree reads its name and model, so the resource tree is first
     * built by the theme choice listener after setTheme has run.
     */
    private DesignerTheme theme;

    /**
     * Pixel size used for button icons, resource row icons and the icons loaded by
     * ResourceTreeEntry.
     */
    int iconSize = 16;

    /**
     * Turns true on the first getInstance call and never back. A later call made while instance is
     * still null, either during that first load or after a failed one, throws instead of loading
     * the FXML a second time.
     */
    private static
    AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * FXMLLoader calls this after injecting the annotated fields. The asserts only run when
     * assertions are enabled.
     */
    @FXML
    void initialize() {
        assert bCloseDesign != null : "fx:id=\"bCloseDesign\" was not injected: check your FXML file 'vstguiEditViewLeft.fxml'.";
        assert treeDesign != null : "fx:id=\"treeDesign\" was not injected: check your FXML file 'vstguiEditViewLeft.fxml'.";
        assert bAddText != null : "fx:id=\"bAddText\" was not injected: check your FXML file 'vstguiEditViewLeft.fxml'.";
        assert bAddImage != null : "fx:id=\"bAddImage\" was not injected: check your FXML file 'vstguiEditViewLeft.fxml'.";
        assert bAddFont != null : "fx:id=\"bAddFont\" was not injected: check your FXML file 'vstguiEditViewLeft.fxml'.";
        assert bAddColor != null : "fx:id=\"bAddColor\" was not injected: check your FXML file 'vstguiEditViewLeft.fxml'.";
        assert treeResources != null : "fx:id=\"treeResources\" was not injected: check your FXML file 'vstguiEditViewLeft.fxml'.";
        assert gui != null : "fx:id=\"gui\" was not injected: check your FXML file 'vstguiEditViewLeft.fxml'.";

        // Each toolbar button drops its text and shows a scaled icon with a tooltip instead. If an
        // icon file is missing, loadIcon returns null and the button is left with no graphic.
        ImageView iv = loadIcon("color-icon.png", iconSize);
        bAddColor.setGraphic(iv);
        bAddColor.setText("");
        bAddColor.setTooltip(new Tooltip("Add color"));

        iv = loadIcon("bitmap-icon.png", iconSize);
        bAddImage.setGraphic(iv);
        bAddImage.setText("");
        bAddImage.setTooltip(new Tooltip("Add bitmap"));
        
        iv = loadIcon("font-icon.png", iconSize);
        bAddFont.setGraphic(iv);
        bAddFont.setText("");
        bAddFont.setTooltip(new Tooltip("Add font"));

        iv = loadIcon("icon-save-01.png", iconSize);
        bSavePreset.setGraphic(iv);
        bSavePreset.setText("");
        bSavePreset.setTooltip(new Tooltip("Save preset"));

        iv = loadIcon("icon-delete-01.png", iconSize);
        bDeletePreset.setGraphic(iv);
        bDeletePreset.setText("");
        bDeletePreset.setTooltip(new Tooltip("Delete preset"));

        // Tree, theme and library setup wait for a later UI-thread pass. setupDesignTree reads the
        // DesignerController's view and selection, and the theme choice that
        // setupResourcesAndThemes makes applies the theme to the controller's model and view.
        DspAppController.runMuchLaterOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupDesignTree();
                setupResourcesAndThemes();
                populateLibrary();
            }
        });

        // The list is read from the presets folder each time it opens
        comboPresets.setOnShowing(e -> refreshPresets());

        // Commit the typed preset name when the editor loses focus
        TextField textField = comboPresets.getEditor();
        // doSavePreset and doDeletePreset read the combo's value, not its editor text. Copying the
        // text in on focus loss means a name typed without pressing Enter still counts.
        textField.focusedProperty().addListener((arg0, oldPropertyValue, newPropertyValue) -> {
            if (!newPropertyValue) {
                comboPresets.setValue(textField.getText());
            } 
        });
    }

    /**
     * The flag is set before instance is checked. The first call sees false and loads the FXML.
     * Later calls return the loaded instance. A call that finds the flag set but no instance
     * throws. An IOException during loading is logged and null is returned.
     */
    public
    static 
    DesignerAccordionController 
    getInstance() {
        boolean alreadyInitialized = initialized.getAndSet(true);
        if (instance != null) {
            return instance;
        }
        if (alreadyInitialized) {
            throw new RuntimeException("double init on DesignerAccordionController");
        }
        FXMLLoader loader = new FXMLLoader(DesignerAccordionController.class.getResource("vstguiEditViewLeft.fxml"));
        try {
            loader.load();
            instance = loader.getController();
        } catch (IOException e) {
            Logger.logSevere(e);
        }
        return instance;
    }

    @FXML
    void doAddColor(ActionEvent event) {
        ColorPropertyEditor.showColorChooser(null, null);
    }

    @FXML
    void doAddFont(ActionEvent event) {
        // The identity function passes the chosen font back unchanged.
        FontPropertyEditor.chooseFont(null, f -> f);
    }

    @FXML
    void doAddImage(ActionEvent event) {
        BitmapPropertyEditor.addBitmap();
    }

    @FXML
    void doAddTemplate(ActionEvent event) {
        VstGuiModel model = DesignerController.getInstance().getModel();
        // The number starts at the current template count, giving "New template 3" when there are
        // three templates, and goes up past any name already in use.
        int n = model.getTemplates().size();
        String id;
        boolean used;
        // Worked example: with two templates named "Main" and "New template 2", n starts at 2,
        // "New template 2" is taken, and the loop settles on "New template 3". Every candidate is
        // checked against all templates.
        do {
            id = "New template " + n++;
            used = false;
            for (template t : model.getTemplates()) {
                used |= id.equals(t.getName());
            }
        } while (used);
        // The new template gets its default content from the model's factory method before it is
        // added.
        template tmp = VstGuiModel.createDefaultTemplate(id);
        model.addTemplate(tmp);
    }

    /**
     * Only a selected template row is acted on, and only while the model has at least two
     * templates, so the design always keeps one. Container and view rows are ignored.
     */
    @FXML
    void doDeleteTemplate(ActionEvent event) {
        TreeItem<DesignTreeEntry> selection = treeDesign.getSelectionModel().getSelectedItem();
        if (selection == null) {
            return;
        }
        DesignTreeEntry entry = selection.getValue();
        
        VstGuiModel model = DesignerController.getInstance().getModel();
        if (entry.target instanceof template) {
            if (model.getTemplates().size() > 1) {
                model.removeTemplate((template)entry.target);
            }
        }
    }

    /**
     * Deletes the bitmap, font or color of the design selected in the resource tree (a detail row
     * stands for its resource), undoably. Theme resources stay.
     */
    @FXML
    void doDeleteSelected(ActionEvent event) {
        TreeItem<Object> selected = treeResources.getSelectionModel().getSelectedItem();
        // Category rows and the design and theme heading rows carry a null target and stop at the
        // next check.
        if (selected == null || !(selected.getValue() instanceof ResourceTreeEntry)) {
            return;
        }
        final vstobjbase resource = ((ResourceTreeEntry) selected.getValue()).target;
        final VstGuiModel model = DesignerController.getInstance().getModel();
        // resourceList returns the design's list for the resource's kind. A theme resource is not
        // in that list, so contains fails and nothing happens.
        if (resource == null || !AddResourceAction.resourceList(model, resource).contains(resource)) {
            return;
        }
        UndoableAdapter c = new UndoableAdapter("Delete resource") {
            // Filled in on every redo so that undo can put the resource back at the position it
            // was removed from.
            private int index;

            @Override
            public boolean canUndo() {
                return true;
            }

            @Override
            public void redo(UndoContext context) {
                List<vstobjbase> list = AddResourceAction.resourceList(model, resource);
                // The index must be read before the removal. For example, deleting the third of
                // five bitmaps records 2, and undo's add(2, resource) makes it third again.
                index = list.indexOf(resource);
                list.remove(resource);
            }

            @Override
            public void undo(UndoContext context) {
                AddResourceAction.resourceList(model, resource).add(index, resource);
            }
        };
        DesignerController.getInstance().undoManager.execute(c);
    }

    public final VBox getGui() {
        return gui;
    }

    /**
     * Returns null until the controller has been loaded, and the theme itself stays null until the
     * first theme is selected.
     */
    public
    static
    DesignerTheme getTheme() {
        if (instance == null) {
            return null;
        }
        DesignerTheme theme = instance.theme;
        return theme;
    }

    /**
     * @param theme the theme to use
     * @param themeList Should the theme selection combo be set?
     */
    final
    void setTheme(DesignerTheme theme, boolean themeList) {
        if (this.theme != null) {
            this.theme.getModel().removeListChangeListener(themeListener);
        }
        this.theme = theme;
        theme.getModel().addListChangeListener(themeListener);
        if (themeList) {
            cbThemeChoice.getSelectionModel().select(theme.getName());
        }
    }

    /**
     * Each call builds a new PropertiesPane for the given view. Placing it in the parent
     * controller is deferred with runLater, and an IOException from DesignerParentController is
     * only printed. The design tree rebuild is scheduled rather than run here.
     */
    public
    final
    void setDesignerView(DesignerView designerView) {
        this.designerView = designerView;
        propertiesPane = new PropertiesPane(designerView);
        Platform.runLater(new Runnable(){
            @Override
            public void run() {
                try {
                    DesignerParentController p =  DesignerParentController.getInstance();
                    p.contProperties.setCenter(propertiesPane);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        refreshDesignTreeLater();
    }
    
    /**
     * Rebuilds every tile from scratch, at startup and whenever the tile size changes. Tiles
     * follow the iteration order of the HashMap returned by ViewFactory.getViews, so they are not
     * sorted.
     */
    private 
    void 
    populateLibrary() {
        designerLibTiles.setOrientation(Orientation.HORIZONTAL);
        designerLibTiles.setPadding(new Insets(12));
        designerLibTiles.getChildren().clear();
        HashMap<String, view> fxviews = ViewFactory.getViews();
        for (String key : fxviews.keySet()) {
            view viewDef = fxviews.get(key);
            Tile tile = new Tile();
            tile.populate(key, viewDef);
            designerLibTiles.getChildren().add(tile);

            tile.setOnMouseEntered(e -> {
                Color color =  new Color(0.5, 0.5, 0.5, 0.4);
                tile.setBackground(new Background(
                        new BackgroundFill(color, null, null)));
            });
            tile.setOnMouseExited(e -> {
                tile.setBackground(null);
            });

            // Dragging a tile offers its preview as the drag image, offset 20 pixels each way. It
            // puts a string of the form "view:<vclass>:<styleFilter>" on the dragboard, which is
            // what a drop target receives.
            tile.setOnDragDetected((MouseEvent e) -> {
                Dragboard db = tile.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                /* Put data on dragboard */
                ClipboardContent content = new ClipboardContent();
                db.setDragView(tile.preview.getImage());
                db.setDragViewOffsetX(20);
                db.setDragViewOffsetY(20);
                String clip = "view:" + tile.viewModel.getVclass() + ":" + tile.viewModel.getStyleFilter();
                content.putString(clip);
                db.setContent(content);
                e.consume();
            });
        }
    }

    /**
     * Static, and read by Tile's field initializers when a tile is constructed. Changing it only
     * affects tiles built afterwards, which is why setLargeTiles repopulates the library.
     */
    static int tileSize = 60;

    /**
     * @param large else small
     */
    public
    final
    void setLargeTiles(boolean large) {
        // Switches between 80-pixel and 60-pixel tiles and rebuilds the library either way.
        if (large) {
            tileSize = 80;
            populateLibrary();
        } else {
            tileSize = 60;
            populateLibrary();
        }
    }

    /**
     * One library entry: a spacer row, a preview with an inner shadow and a wrapped label. Both
     * the preview size and the label height are half the tile size, so 60 gives 30 and 80 gives
     * 40.
     */
    class Tile
    extends VBox {
        private int margin = 4;
        private int math1 = tileSize / 2;
        private int math2 = tileSize / 2;
        view viewModel;
        ImageView preview;
        public final void populate(String label, view viewModel) {
            this.viewModel = viewModel;
            preview = new ImageView(ViewFactory.getImage(viewModel, math1));
            InnerShadow shadow = new InnerShadow();
            shadow.setRadius(3);
            preview.setEffect(shadow);
            preview.setCache(true);
            Region region = new Region();
            region.setPrefHeight(10);
            region.setMinWidth(tileSize);
            Label lab = new Label();
            lab.setWrapText(true);
            lab.setMaxWidth(tileSize - margin);
            lab.setMinWidth(tileSize - margin);
            lab.setMinHeight(math2);
            lab.setMaxHeight(math2);
            lab.setTextOverrun(OverrunStyle.WORD_ELLIPSIS);
            lab.setAlignment(Pos.TOP_CENTER);
            lab.setTextAlignment(TextAlignment.CENTER);
            lab.setText(label);
            // The division is integer arithmetic done before the float cast. 60 gives 720/80 = 9,
            // written as "9.0", and 80 gives 12.
            lab.setStyle("-fx-font-size: "+(float) (12*tileSize/80)+";");
            this.getChildren().addAll(region, preview, lab);
            this.setAlignment(Pos.CENTER);
        }
    }

    /**
     * Sets up the resource tree and populates a listbox of themes that lets you
     * select one.
     */
    private
    void
    setupResourcesAndThemes() {

        // Rows show the label and icon of their ResourceTreeEntry. Empty cells also drop their
        // context menu.
        treeResources.setCellFactory((TreeView<Object> tree) -> {
            TreeCell<Object> cell = new TreeCell<Object>() {

                @Override
                public void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setText(null);
                        setGraphic(null);
                        setContextMenu(null);
                    } else {
                        if (item instanceof ResourceTreeEntry) {
                            setText(((ResourceTreeEntry) item).label);
                            ResourceTreeEntry e = (ResourceTreeEntry) item;
                            setGraphic(e.icon);

                        }
                    }
                }
            };
            return cell;
        });
        // With fixed 28-pixel rows, the preferred height follows the number of expanded rows. For
        // example, 10 visible rows give 280, so the tree is sized to fit its rows.
        treeResources.setFixedCellSize(28);
        treeResources.expandedItemCountProperty().addListener(e -> {
            double size = treeResources.getFixedCellSize();
            double expandedSize = treeResources.getExpandedItemCount();
            double height = size * expandedSize;
            treeResources.setPrefHeight(height);
        });

        HashMap<String, DesignerTheme> themes = DesignerTheme.getThemes();
        cbThemeChoice.getItems().addAll(themes.keySet());
        // Theme names come from the key set of the theme map. The lookup lowercases the selected
        // name before getting the theme.
        cbThemeChoice.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            HashMap<String, DesignerTheme> themeMap = themes;

            @Override
            public void changed(ObservableValue<? extends String> arg0, String oldValue, String newValue) {
                final String selectedTheme = (String) newValue;
                final DesignerTheme theme = themeMap.get(selectedTheme.toLowerCase());

                QueuedRunner runner = new QueuedRunner();

                // Steps are queued in this order: set the theme, apply it to the model, redraw the
                // view, rebuild the resource tree. refreshResourceTree reads this.theme, so it has
                // to come after setTheme.
                runner.add(new Runnable() {
                    @Override
                    public void run() {
                        setTheme(theme, false);
                    }
                });
                runner.add(new Runnable() {
                    @Override
                    public void run() {
                        DesignerController controller = DesignerController.getInstance();
                        controller.getModel().applyTheme(theme);
                    }
                });
                runner.add(new Runnable() {
                    @Override
                    public void run() {
                        DesignerController controller = DesignerController.getInstance();
                        DesignerView view = controller.getView();
                        // every symbol, at any depth, is redrawn from the model
                        view.applyTheme(false);
                    }
                });
                runner.add(new Runnable() {
                    @Override
                    public void run() {
                        refreshResourceTree();
                    }
                });

                runner.start();
            }
        });
        // Selecting the first name fires the listener above, which sets the initial theme and
        // builds the resource tree for the first time. Which theme comes first depends on HashMap
        // key order.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (themes.size() > 0) {
                    cbThemeChoice.getSelectionModel().select(0);
                }
            }
        });
    }

    /**
     * Refreshes the resource tree when the theme's resources change.
     */
    private ListChangeListener<vstobjbase> themeListener = new ListChangeListener<vstobjbase>() {
        @Override
        public void onChanged(Change<? extends vstobjbase> c) {
            refreshResourceTree();
        }
    };

    /**
     * Refreshes the resource tree when the design's resources change.
     */
    private ListChangeListener<vstobjbase> resourceListener = new ListChangeListener<vstobjbase>() {
        @Override
        public void onChanged(Change<? extends vstobjbase> c) {
            refreshResourceTree();
        }
    };

    /**
     * Rebuilds the resource tree from the design model and the current theme.
     */
    public final void refreshResourceTree() {
        File file = DspAppController.getInstance().getProjectFile();
        String designStr = "Untitled design";
        if (file != null) {
            designStr = file.getName();
        }

        TreeItem<Object> rootItem = new TreeItem<Object>(new ResourceTreeEntry("Resources: " + theme.getName(), "theme", null));
        TreeItem<Object> design = new TreeItem<Object>(new ResourceTreeEntry("Design: " + designStr, "theme", null));
        TreeItem<Object> themeLabel = new TreeItem<Object>(new ResourceTreeEntry("Theme: " + theme.getName(), "theme", null));

        VstGuiModel model = DesignerController.getInstance().getModel();
        // Removing the listener before adding it keeps a single registration, however often the
        // tree is refreshed.
        model.removeListChangeListener(resourceListener);
        model.addListChangeListener(resourceListener);

        addResourceItems(model, design);
        addResourceItems(theme.getModel(), themeLabel);

        rootItem.getChildren().add(design);
        rootItem.getChildren().add(themeLabel);
        treeResources.setRoot(rootItem);
        rootItem.expandedProperty().set(true);
        treeResources.showRootProperty().set(false);
    }

    /**
     * Adds Bitmaps, Fonts and Colors category rows under the given heading. Each resource gets a
     * row with detail rows beneath it, and every row of a resource targets that resource. Row
     * icons come from the current theme, even for the design's own resources.
     */
    private void addResourceItems(VstGuiModel model, TreeItem<Object> definition) {
        TreeItem<Object> item;
        TreeItem<Object> element;
        TreeItem<Object> resItem;
        TreeItem<Object> detailItem;
        TreeItem<Object> detailElement;
        TreeItem<Object> italicItem;

        /*
         * Bitmaps
         */

        element = new TreeItem<Object>(new ResourceTreeEntry("Bitmaps", "bitmap", null));

        List<bitmap> bitmaps;
        bitmaps = model.getBitmaps();
        for (bitmap m : bitmaps) {
            item = new TreeItem<Object>(
                    new ResourceTreeEntry(m.getName(), "bitmapdetail", m, theme.getIcon(m, iconSize)));
            resItem = new TreeItem<Object>(
                    new ResourceTreeEntry("Path: " + m.getPath(), "bitmapdetail", m, theme.getIcon(m, iconSize)));
            item.getChildren().add(resItem);
            // A NinePart row is added only for bitmaps that have nine-part data.
            if (m.getNinePart() != null) {
                resItem = new TreeItem<Object>(new ResourceTreeEntry(
                        "NinePart: " + (m.getNinePart() == null ? "No" : m.getNinePart()), "bitmapdetail", m,
                        theme.getIcon(m, iconSize)));
                item.getChildren().add(resItem);
            }
            element.getChildren().add(item);
        }
        definition.getChildren().add(element);

        /*
         * Fonts
         */

        element = new TreeItem<Object>(new ResourceTreeEntry("Fonts", "font", null));

        List<font> fonts;
        fonts = model.getFonts();
        for (font f : fonts) {
            // The font's own row gets its icon from the "font" icon file, while its four detail
            // rows use the theme's icon for the font.
            item = new TreeItem<Object>(new ResourceTreeEntry(f.getName(), "font", f));
            resItem = new TreeItem<Object>(
                    new ResourceTreeEntry("Font: " + f.getFontname(), "fontdetail", f, theme.getIcon(f, iconSize)));
            detailItem = new TreeItem<Object>(
                    new ResourceTreeEntry("Size: " + f.getSize(), "fontdetail", f, theme.getIcon(f, iconSize)));
            detailElement = new TreeItem<Object>(
                    new ResourceTreeEntry("Bold: " + f.getBold(), "fontdetail", f, theme.getIcon(f, iconSize)));
            italicItem = new TreeItem<Object>(
                    new ResourceTreeEntry("Italic: " + f.getItalic(), "fontdetail", f, theme.getIcon(f, iconSize)));
            item.getChildren().add(resItem);
            item.getChildren().add(detailItem);
            item.getChildren().add(detailElement);
            item.getChildren().add(italicItem);
            element.getChildren().add(item);
        }
        definition.getChildren().add(element);

        /*
         * Colors
         */

        element = new TreeItem<Object>(new ResourceTreeEntry("Colors", "color", null));

        List<color> colors;
        colors = model.getColors();
        // Each color row has one child showing the color as a hash-prefixed hex string.
        for (color f : colors) {
            item = new TreeItem<Object>(
                    new ResourceTreeEntry(f.getName(), "colordetail", f, theme.getIcon(f, iconSize)));
            resItem = new TreeItem<Object>(
                    new ResourceTreeEntry("Color: " + f.toHashHex(), "colordetail", f, theme.getIcon(f, iconSize)));
            item.getChildren().add(resItem);
            element.getChildren().add(item);
        }
        definition.getChildren().add(element);

    }

    /**
     * Sets up the renderer.
     * Sets up the context menu.
     */
    private
    void
    setupDesignTree() {
        // Design tree cells switch the "leaf" and "hiddenleaf" pseudo-classes, which these rules
        // select on. Leaf rows are shifted left, and hidden leaves collapse to zero height.
        String styleSheet = ".tree-cell {\r\n"
          + "    -fx-background-insets: 0;\r\n"
          + "    -fx-padding: 0;\r\n"
          + "    -fx-indent:  4;\r\n"
          + "}\r\n"
          + "\r\n"
          + ".tree-cell:leaf {\r\n"
          + "    -fx-padding: 0 0 0 -34px;\r\n"
          + "    -fx-indent:  -8;\r\n"
          + "}\r\n"
          + "\r\n"
          + ".tree-cell:hiddenleaf {\r\n"
          + "    -fx-min-height:  0;\r\n"
          + "    -fx-pref-height: 0;\r\n"
          + "    -fx-max-height:  0;\r\n"
          + "}\r\n";

        treeDesign.setStyle(styleSheet);

        // One context menu helper serves every cell, and each cell asks it for a menu that fits
        // its target.
        DesignerSymbolContextMenu ctxMenu = new DesignerSymbolContextMenu();
        DesignerController controller;
        controller = DesignerController.getInstance();
        DesignerView view = controller.getView();
        Selection selection = view.selection;
        ctxMenu.init();


        // Empty cells are marked hiddenleaf. Templates and containers get their own menus. Any
        // other target, including the root's vstguidummy, is treated as a view leaf and gets the
        // view menu. The tooltip shows the target's class name.
        treeDesign.setCellFactory((TreeView<DesignTreeEntry> tree) -> {
            final Tooltip tooltip = new Tooltip();

            TreeCell<DesignTreeEntry> cell = new TreeCell<DesignTreeEntry>() {

                @Override
                public void updateItem(DesignTreeEntry item, boolean empty) {
                    super.updateItem(item, empty);
                    setStyle(styleSheet);
                    if (empty || item == null) {
                        setText(null);
                        setGraphic(null);
                        setTooltip(null);
                        setContextMenu(null);
                        this.pseudoClassStateChanged(leafPseudoClass, false);
                        this.pseudoClassStateChanged(hiddenLeafPseudoClass, true);
                    } else {
                        setText(item.target.getLabel());
                        setGraphic(item.icon);
                        
                        this.pseudoClassStateChanged(leafPseudoClass, false);
                        this.pseudoClassStateChanged(hiddenLeafPseudoClass, false);
                        if (item.target instanceof template) {
                            setContextMenu(ctxMenu.getForTemplate(((template)item.target)));
                        } else if (item.target instanceof cviewcontainer) {
                            setContextMenu(ctxMenu.getForContainer(((cviewcontainer)item.target)));
                        } else {
                            this.pseudoClassStateChanged(leafPseudoClass, true);
                            this.pseudoClassStateChanged(hiddenLeafPseudoClass, false);
                            setContextMenu(ctxMenu.getForView(((view)item.target)));
                        }
                        setTooltip(new Tooltip(item.target.getClassName()));
                    }
                    // Runs on every update, including empty ones, so event handlers follow a cell
                    // as it is reused for other items.
                    configureCell(this);
                }
            };
            return cell;
        });

        // Allows 200 pixels per expanded row for both the tree and its titled pane. For example, 5
        // rows give 1000.
        treeDesign.expandedItemCountProperty().addListener(e -> {
            final double size = 200;
            final double expandedSize = treeDesign.getExpandedItemCount();
            final double height = size * expandedSize;
            treeDesign.setPrefHeight(height);
            tpDesign.setPrefHeight(height);
        });
    }

    /**
     * Clears the drag-start and drop handlers first, because a reused cell may now show a
     * different kind of item. The click and drag-over handlers are replaced on every call, not
     * added again.
     */
    private
    void
    configureCell(TreeCell<DesignTreeEntry> cell) {
        final DesignTreeEntry item = cell.getItem();
        cell.setOnDragDetected(null);
        cell.setOnDragDropped(null);

        if (item == null) {
            return;
        }

        final DesignerView view = DesignerController.getInstance().getView();

        // A click on the root row does nothing. A click on a template clears the selection and
        // shows that template. Any other row first shows the template that holds the object, then
        // replaces the selection with its symbol if the view has one.
        cell.setOnMouseClicked((MouseEvent e) -> {
            if ( cell.isEmpty() ) {
                return;
            }
            if ( e.getClickCount() > 0 ) {
                DesignTreeEntry entry = cell.getItem();
                // the root row stands for the whole design
                if (entry.target instanceof vstguidummy) {
                    return;
                }
                if (entry.target instanceof template) {
                    view.selection.clear();
                    view.applyTemplate((template)entry.target);
                    return;
                }

                view.applyTemplate(template.findParentTemplate(entry.target));

                DesignerSymbol symbol = view.findSymbolFor(entry.target);
                if (symbol == null) {
                    return;
                }
                view.selection.clear();
                view.selection.add(symbol);
            }
        });

        // Accepts only drags carrying the design tree's marker string, so "view:" strings from
        // library tiles are not accepted by tree cells.
        cell.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getGestureSource() != this) {
                    if (event.getDragboard().hasString()) {
                        String content = event.getDragboard().getString();
                        if ("DesignTree internal".equals(content)) {
                            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                            event.consume();
                        }
                    }
                }
            }
        });
        // Only controls can be dragged from the tree. The dragboard carries just the marker, so
        // the dragged entry is kept in dragSource for the drop handler.
        if (item.target instanceof ccontrol) {
            cell.setOnDragDetected((MouseEvent e) -> {
                Dragboard db = cell.startDragAndDrop(TransferMode.COPY_OR_MOVE);
                /* Put data on dragboard */
                ClipboardContent content = new ClipboardContent();
                ImageView iva = (ImageView) cell.getGraphic();
                db.setDragView(iva.getImage());
                db.setDragViewOffsetX(20);
                db.setDragViewOffsetY(20);

                dragSource = cell.getItem();
                content.putString("DesignTree internal");
                db.setContent(content);
                e.consume();
            });
        }
        // Container rows take drops. The view recorded by the last drag is removed from its parent
        // container and added to this one.
        if (item.target instanceof cviewcontainer) {
            cell.setOnDragDropped((DragEvent event) -> {
                // Move the dragged view from its parent into this container
                view droppedView = (view) dragSource.target;
                cviewcontainer parent = (cviewcontainer) droppedView.getParentView();
                parent.removeView(droppedView);
                cviewcontainer droppedOn = (cviewcontainer)item.target;
                droppedOn.addView(droppedView);
            });
        }
    }

    /**
     * Pairs a model object with its row icon. The row label is read from the target's getLabel
     * each time the cell is updated.
     */
    public
    class DesignTreeEntry {
        vstobjbase target;
        ImageView icon;

        public DesignTreeEntry(String kind, vstobjbase target, ImageView icon) {
            super();
            this.target = target;
            this.icon = icon;
        }
    }

    /**
     * Matched by the ":leaf" and ":hiddenleaf" selectors in the design tree style rules.
     */
    final static PseudoClass leafPseudoClass = PseudoClass.getPseudoClass("leaf");
    final static PseudoClass hiddenLeafPseudoClass = PseudoClass.getPseudoClass("hiddenleaf");


    /*
     * Entry being dragged within the design tree
     */
    private DesignTreeEntry dragSource = null;


    /**
     * Queue for design tree rebuilds requested through refreshDesignTreeLater.
     */
    private
    RunOnce designRefreshQueue = new RunOnce();

    /**
     * The IoManagerListener callback rebuilds at once, without going through the queue.
     */
    @Override
    public
    final
    void
    refresh() {
        rebuildDesignTree();
    }

    public
    final
    void
    refreshDesignTreeLater() {
        designRefreshQueue.schedule(new Runnable() {
            @Override
            public void run() {
                rebuildDesignTree();
            }
        });
    }

    /**
     * View and template list changes pass through this queue and then through designRefreshQueue
     * before the tree is rebuilt.
     */
    transient RunOnce resourceRefreshQueue = new RunOnce();

    /**
     * A single listener instance is shared by every template's container list and every
     * container's view list. That is what lets remove-then-add in the rebuild avoid duplicate
     * registrations.
     */
    private ListChangeListener<view> viewListener = new ListChangeListener<view>() {
        @Override
        public void onChanged(Change<? extends view> c) {
            resourceRefreshQueue.schedule(new Runnable() {
                @Override
                public void run() {
                    refreshDesignTreeLater();
                }});
            }
    };

    private ListChangeListener<template> templateListener = new ListChangeListener<template>() {
        @Override
        public void onChanged(Change<? extends template> c) {
            resourceRefreshQueue.schedule(new Runnable() {
                @Override
                public void run() {
                    refreshDesignTreeLater();
                }
            });
        }
    };

    /*
     * Root of the design tree, kept so a rebuild can restore the expanded items
     */
    private TreeItem<DesignTreeEntry> designRoot = null;

    /**
     * Records which objects were expanded in the old tree, builds a new tree from the model and
     * expands those objects again. For example, an open container stays open after a view is added
     * elsewhere. The root and all template rows are always expanded.
     */
    private
    void
    rebuildDesignTree() {
        HashSet<vstobjbase> expandedMap = new HashSet<vstobjbase>();
        if (designRoot != null) {
            collectExpandedItems(designRoot, expandedMap);
        }

        VstGuiModel model = DesignerController.getInstance().getModel();

        designRoot = new TreeItem<DesignTreeEntry>(new DesignTreeEntry(
            "Gui",
            new vstguidummy(),
            new ImageView(ViewFactory.getImage(new vstguidummy(), 16))));
        for (template sub : model.getTemplates()) {
            addTemplateItems(model, designRoot, sub, expandedMap);
        }
        model.getTemplates().removeListener(templateListener);
        model.getTemplates().addListener(templateListener);
        designRoot.setExpanded(true);
        treeDesign.setShowRoot(true);
        treeDesign.setRoot(designRoot);
        // After the tree is replaced, all designer controls are refreshed.
        DesignerController.refreshAllControls();
    }

    /**
     * The template row uses a cviewcontainer image as its icon. Its containers become subtrees,
     * and viewListener is registered on its container list.
     */
    private 
    void 
    addTemplateItems(
        VstGuiModel model, 
        TreeItem<DesignTreeEntry> designDefinition, 
        template template, 
        HashSet<vstobjbase> expandedMap
    ) {
        TreeItem<DesignTreeEntry> guiRoot;

        guiRoot = new TreeItem<DesignTreeEntry>(new DesignTreeEntry(
                "Template",
                template,
                new ImageView(ViewFactory.getImage(new cviewcontainer(), 16))));
        List<cviewcontainer> containers;
        containers = template.getContainers();

        for (cviewcontainer container : containers) {
            addContainerItems(model, container, guiRoot, expandedMap);
        }
        guiRoot.setExpanded(true);
        designDefinition.getChildren().add(guiRoot);
        template.getContainers().removeListener(viewListener);
        template.getContainers().addListener(viewListener);
    }

    /**
     * Recurses through nested containers. A view that is a container becomes a subtree, and any
     * other view becomes a leaf. Each row's expanded state comes from the set collected before the
     * rebuild.
     */
    private
    void
    addContainerItems(
        VstGuiModel model,
        cviewcontainer container,
        TreeItem<DesignTreeEntry> parent,
        HashSet<vstobjbase> expandedMap
    ) {
        DesignTreeEntry d0 = new DesignTreeEntry("Container", container,
                new ImageView(ViewFactory.getImage(container, 16)));
        TreeItem<DesignTreeEntry> guiContainer =  new TreeItem<>(d0);
        guiContainer.setExpanded(expandedMap.contains(container));
        parent.getChildren().add(guiContainer);

        List<view> containerCtrls = container.getViews();
        TreeItem<DesignTreeEntry> tmp;
        for (view tmpView : containerCtrls) {
            if (tmpView instanceof cviewcontainer) {
                addContainerItems(model, (cviewcontainer)tmpView, guiContainer, expandedMap);
            } else {
                tmp = new TreeItem<>(new DesignTreeEntry(
                    tmpView.getVclass(),
                    tmpView,
                    new ImageView(ViewFactory.getImage(tmpView, 16))));
                tmp.setExpanded(expandedMap.contains(tmpView));
                guiContainer.getChildren().add(tmp);
            }
        }
        container.getViews().removeListener(viewListener);
        container.getViews().addListener(viewListener);
    }

    /*
     * Collects the model objects of expanded items so a rebuilt tree can keep them open.
     */
    private
    void
    collectExpandedItems(TreeItem<DesignTreeEntry> item, HashSet<vstobjbase> map) {
        for (TreeItem<DesignTreeEntry> subItem: item.getChildren()) {
            boolean isExpanded = subItem.isExpanded();
            if (isExpanded) {
                map.add(subItem.getValue().target);
                collectExpandedItems(subItem, map);
            }
        }
    }

    /**
     * Returns null when no resource of that name is found next to MainWrap. Otherwise the image is
     * scaled to fit a square of iconSize while keeping its proportions. For example, a 64x32 image
     * at 16 becomes 16x8.
     */
    public static ImageView loadIcon(String filename, int iconSize) {
        BufferedImage o = MainWrap.class.getResource(filename) == null ? null : SwingFXUtils.fromFXImage(MainWrap.loadImage(filename), null);
        if (o == null) {
            return null;
        }
        o = Scalr.resize(o, Scalr.Method.BALANCED, Scalr.Mode.AUTOMATIC, iconSize, iconSize, (BufferedImageOp)null);
        WritableImage im = SwingFXUtils.toFXImage((BufferedImage)o, null);
        ImageView iv = new ImageView(im);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);
        iv.setCache(true);
        return iv;
    }


    /**
     * One row of the resource tree. target is null for heading and category rows, and it is the
     * resource itself for a resource row and all of its detail rows.
     */
    public class ResourceTreeEntry {
        String label;
        ImageView icon;
        vstobjbase target;

        /**
         * The icon file is the prefix plus -icon.png, so "theme" loads theme-icon.png. A missing
         * file leaves icon null and the row without a graphic.
         */
        public ResourceTreeEntry(String label, String iconfile, vstobjbase target) {
            super();
            this.label = label;
            this.target = target;
            
            icon = loadIcon(iconfile + "-icon.png", iconSize);
        }

        /**
         * Used when the icon is supplied directly, such as the theme's icon for a resource.
         */
        public ResourceTreeEntry(String label, String iconfile, vstobjbase target, Image image) {
            super();
            this.label = label;
            this.target = target;
            
            icon = new ImageView(image);
        }
    }

    /**
     * Populates the preset combo box with the presets of the current graph.
     */
    public final void refreshPresets() {
        ProjectManager project = DspAppController.getProject();
        SchematicController schCont = SchematicController.getInstance();
        final Graph graph = schCont.getSchematic().getGraph();
        final List<Preset> presets = PresetManager.getPresets(project.getPresetsFolder(), graph);
        comboPresets.getItems().clear();
        for (Preset p : presets) {
            comboPresets.getItems().add(p.getName());
        }
    }

    /**
     * An empty name only logs a message. A failed save is logged as a warning, and the list is
     * refreshed either way.
     */
    @FXML 
    public 
    void
    doSavePreset() {
        String name = comboPresets.getValue();
        if (name != null && name.length() > 0) {
            ProjectManager project = DspAppController.getProject();
            SchematicController schCont = SchematicController.getInstance();
            final Graph graph = schCont.getSchematic().getGraph();
            try {
                PresetManager.addPreset(name, project.getPresetsFolder(), graph);
            } catch (Exception e) {
                Logger.logToGuiWarn(e);
            }
            refreshPresets();
            // the name is cleared, so that picking the saved preset from the list applies it
            comboPresets.setValue(null);
        } else {
            Logger.logToGui("Need preset name to save");
        }
    }

    /**
     * redo fetches the preset before deleting it and keeps the folder and graph it used. undo
     * re-adds that preset copy to the graph and refreshes the list.
     */
    @FXML 
    public 
    void
    doDeletePreset() {
        UndoableAdapter c = new UndoableAdapter("Delete preset") {
            private String presetName = comboPresets.getValue();
            private File presetsFolder;
            private Preset deletedPreset;
            private Graph graph;

            @Override
            public
            boolean
            canUndo() {
                return true;
            }

            @Override
            public
            void
            redo(UndoContext context) {
                // The name is read once when the command is created, so every redo deletes the
                // same preset.
                if (presetName != null && presetName.length() > 0) {
                    ProjectManager project = DspAppController.getProject();
                    presetsFolder = project.getPresetsFolder();
                    SchematicController schCont = SchematicController.getInstance();
                    graph = schCont.getSchematic().getGraph();
                    try {
                        deletedPreset = PresetManager.getPreset(presetName, presetsFolder, graph);
                        PresetManager.deletePreset(presetName, presetsFolder, graph);
                    } catch (Exception e) {
                        Logger.logToGuiWarn(e);
                    }
                    refreshPresets();
                } else {
                    Logger.logToGui("Need preset name to delete");
                }
            }

            @Override
            public
            void
            undo(UndoContext context) {
                try {
                    PresetManager.addPreset(deletedPreset, graph);
                } catch (Exception e) {
                    Logger.logToGuiWarn(e);
                }
                refreshPresets();
            }

        };

        DesignerController controller = DesignerController.getInstance();
        controller.undoManager.execute(c);
    }

    /**
     * Applies the preset whose name is in the combo to the current graph. An empty name or an
     * unknown preset does nothing, and errors are logged as warnings.
     */
    @FXML
    public
    void
    doPresetChanged() {
        String name = comboPresets.getValue();
        if (name != null && name.length() > 0) {
            ProjectManager project = DspAppController.getProject();

            SchematicController schCont = SchematicController.getInstance();
            final Graph graph = schCont.getSchematic().getGraph();
            
            try {
                Preset p = PresetManager.getPreset(name, project.getPresetsFolder(), graph);
                if (p != null) {
                    p.apply(graph);
                }
            } catch (Exception e) {
                Logger.logToGuiWarn(e);
            }
        }
    }


}
