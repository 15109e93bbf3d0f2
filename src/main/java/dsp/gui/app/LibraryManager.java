/*
 * Builds and maintains the JavaFX library palette: a VBox accordion of titled sections, each
 * holding a TilePane of draggable component tiles, plus a search view that temporarily replaces
 * the sections. init rebuilds everything from the library model after the base init, first
 * installing the User library and a bundled scripted-components library if they are absent.
 * Library installation, removal and item deletion all follow the same order: change the model,
 * save, reload (which defers init to the FX thread), then notify change listeners. It also turns
 * components into schematic Symbols and caches scaled icon images in a static map shared by all
 * tiles.
 */
package dsp.gui.app;

import dsp.graph.Component;
import dsp.gui.app.infra.Env;
import dsp.gui.help.HelpPreview;
import dsp.gui.schematic.Symbol;
import dsp.gui.schematic.symbol.ViewportSymbol;
import dsp.gui.util.QueuedRunner;
import dsp.lib.ExtendedLibrary;
import dsp.lib.Library;
import dsp.lib.LibraryBase;
import dsp.lib.LibraryItem;
import dsp.lib.LibraryManagerBase;
import dsp.lib.LibraryModel;
import dsp.lib.LibraryXmlCodec;
import dsp.lib.UserLibrary;
import dsp.util.Logger;
import dsp.util.OrderedSet;
import dsp.util.OsCheck;
import dsp.util.Progress;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

public class LibraryManager extends LibraryManagerBase implements ThemeChangeListener {
	
	/**
	 * Shared state between installLibraryWithProgress and its caller: the queued steps fill in
	 * library as it is created and set error to the exception that stopped a step.
	 */
	public class AddLibResult{
		public QueuedRunner runner;
		public ExtendedLibrary library; 
		public Exception error;
	}

	private DspAppController appController;
    private VBox accordion;
    Image defaultImage;
	/**
	 * Static so updateTheme can replace them for every pane; both are the Symbol theme colours at
	 * 30% opacity.
	 */
	private static Background benchBackground;
	private static Background background;
	/**
	 * Set by the constructor, so the most recently constructed manager is the one static helpers
	 * such as createSymbol and getIcon use.
	 */
	static LibraryManager instance;
    private List<LibraryChangeListener> changeListeners = new ArrayList<>();
	/**
	 * A LinkedHashMap, so iterating it (clearSearch, init) walks sections in the order
	 * populatePanes first created them.
	 */
	private HashMap<String,TitledPane> sectionPanes = new LinkedHashMap<String,TitledPane>();
	/**
	 * Keyed by section name like sectionPanes; each TilePane is the content of the TitledPane with
	 * the same key.
	 */
	private HashMap<String,TilePane> sectionTiles = new HashMap<String,TilePane>();
	/**
	 * Tile width in pixels; init sets it to 80 when large icons are enabled, else 60, and every
	 * Tile reads it when constructed.
	 */
	static int tileSize = 60;
    
    public static LibraryManager getInstance(){
    	return instance;
    }

    public LibraryManager(DspAppController appController) {
    	// instance must be set before updateTheme below, because updateTheme reaches the accordion
    	// through instance rather than this.
    	instance=this;
    	// Resolves the base class's library file name against the user home directory.
    	libraryFile = new File(dsp.System.getUserHome(), libraryFile).getAbsolutePath();

    	this.appController = appController;
        this.accordion = appController.getLibraryAccordion();
        appController.addThemeChangeListener( this ) ;
        updateTheme(false);
        // Registers this manager with LibraryBase as its factory.
        LibraryBase.registerFactory(this);
    }
    
	/**
	 * Order matters: defaultImage is loaded before the base init so tiles built later can fall
	 * back to it, and the User and scripted libraries are only added when the model does not
	 * already list them by name. Pane rebuilding runs only with a controller and accordion
	 * present.
	 */
	@Override
	public void init(){
		try {
			defaultImage = MainWrap.loadImage("defaultImage.png");
		} catch (Exception e) {
			Logger.log(e);
		}						
		
		super.init();
		
		// install user library
		
		final String LIBRARY_NAME = "User";
    	String absolutePath = new File(dsp.System.getUserHome(), "library/user/User.jar").getAbsolutePath();
    	
    	Library lib = null;
    	// If the User library is missing, its jar is created under the user home at
    	// library/user/User.jar and the model is saved straight away.
    	if ( (lib = model.getLibrary(LIBRARY_NAME)) == null) {
    		UserLibrary library = new UserLibrary(absolutePath);			
    		try{
    			library.createUserLibrary(LIBRARY_NAME, absolutePath);
    			model.addLibrary(library);
    			save();
    		}catch(Exception e){Logger.log(e ,"Error creating user library!");}
    	}

		final String SCRIPT_LIB_NAME = "Scripted components";
    	if ( (lib = model.getLibrary(SCRIPT_LIB_NAME)) == null) {	
    		File folder = new File("libs/");
			// On macOS the bundled jars are looked for in Java/libs/ instead of libs/, both
			// relative to the working directory.
			if(OsCheck.OSType.MacOS == OsCheck.getOperatingSystemType()){//change path if running under macos
				folder = new File("Java/libs/");
			}
		    if(folder.exists()){
		    	File[] filelist = folder.listFiles();
		    	if(filelist != null){
			    	// Only the first jar whose name starts with cosmic-dsp-scripted and ends with
			    	// .jar is tried; the loop stops after it whether it installed or failed.
			    	outter: for (File file : filelist) {
						String fName = file.getName();
						if(fName.startsWith("cosmic-dsp-scripted") && fName.endsWith(".jar")){
				    		try{
					    		ExtendedLibrary library = new ExtendedLibrary(file.getAbsolutePath());
					    		library.init();
				    			model.addLibrary(library);
				    			save();
						    	break outter;
				    		}catch(Exception e){
				    			Logger.log(e ,"Error installing scripted components library!");
				    			break outter;
				    		}
						}
					}
		    	}
		    }	
		}	

		setAutosave(false);
		
		// init may be called multiple times, rebuild the panes from scratch
		if(appController != null){			
			// Tiles and panes from a previous init are cleared and their panes removed from the
			// accordion before repopulating, so repeated calls do not duplicate sections.
			for(TilePane tilePane: sectionTiles.values()){
				tilePane.getChildren().clear();
			}
			sectionTiles.clear();
			for(TitledPane titledPane: sectionPanes.values()){
				accordion.getChildren().remove(titledPane);
			}
			sectionPanes.clear();
			// tileSize must be settled before populatePanes, since each Tile sizes its icon and
			// label from it when created.
			tileSize = Env.getConf().liblargeicons.isEnabled() ? 80 : 60;
			// After rebuilding, an active search is re-run with the saved query so the search pane
			// shows tiles for the reloaded libraries.
			populatePanes(this);
			// the search pane shows the tiles of the libraries as they are now
			if(searching) search(searchQuery);
		}
	}

	/**
	 * Recursively adds one tile per item to the pane of its section, starting from this manager
	 * and walking each library's nested libraries depth-first. Sections with the same name from
	 * different libraries share one pane, their tiles appended in visit order.
	 */
	private void populatePanes(Library lib) {
        LibraryModel model0 = lib.getModel();
        Set<String> sections = model0.getSectionNames();
        for (String key : sections) {
        	Set<LibraryItem> list = model0.getSection(key);
            // Empty sections get no pane at all, so they never appear in the accordion.
            if(list.size() == 0){
            	//no items in section just skip
            	continue;
            }
            TitledPane pane = sectionPanes.get(key);
            if(pane == null){
                pane = new TitledPane();
                pane.setText(key);
                pane.setExpanded(true);
                sectionPanes.put(key, pane);
                // While a search is showing, new panes are only recorded in sectionPanes;
                // clearSearch adds them to the accordion later.
                if(!searching) accordion.getChildren().add(pane);
            }
            TilePane tilePane = sectionTiles.get(key);
        	if(tilePane == null){
                tilePane = new TilePane(Orientation.HORIZONTAL);
                sectionTiles.put(key, tilePane);
                // The section named bench (any case) gets the bench background; updateTheme
                // applies the same rule by pane title.
                if("bench".equalsIgnoreCase(key)){
                    tilePane.setBackground(benchBackground);
                }else{
                    tilePane.setBackground(background);
                }
                pane.setContent(tilePane);
			}

            for (LibraryItem item : list) {
            	Tile tile = new Tile(item);
            	// Clicking a tile opens its help; the tile's Show docs menu item reuses this
            	// handler.
            	tile.setOnMouseClicked((MouseEvent arg0) -> {
					HelpPreview.getInstance().showHelp(item);
				});
                tilePane.getChildren().add(tile);
            }
		}
		// populate new panes for libs.
        for (Library temp : lib.getModel().getLibraries()) {
			// Recurses into the nested libraries so their sections merge into the same panes.
			populatePanes(temp);
		}
	}
	
	
	/**
	 * Recomputes both backgrounds from the current Symbol colours and reapplies them to every
	 * TitledPane in the accordion, assuming each pane's content is a TilePane.
	 */
	@Override
	public final void updateTheme(boolean light) {
		benchBackground = new Background( new BackgroundFill( new Color(
				Symbol.backgroundColorBench.getRed(),
				Symbol.backgroundColorBench.getGreen(),
				Symbol.backgroundColorBench.getBlue(), 0.3), null, null));
		background = new Background( new BackgroundFill( new Color(
				Symbol.backgroundColor.getRed(),
				Symbol.backgroundColor.getGreen(),
				Symbol.backgroundColor.getBlue(), 0.3), null, null));
		
		for (Node temp : instance.accordion.getChildren()) {
			if(temp instanceof TitledPane){
				TitledPane pane = (TitledPane) temp;
				TilePane node = (TilePane) pane.getContent();
				if("bench".equalsIgnoreCase(pane.getText()) ){
					node.setBackground(benchBackground);
				}else{
					node.setBackground(background);
				}
			}
		}
		
	}
	
	/**
	 * True only when tileSize is 80, the value init picks when large icons are enabled.
	 */
	public static boolean isTileSizeDefault(){
		if(tileSize == 80 ){
			return true;
		}
		return false;
	}

    /**
     * Manufactures a fresh component for the item and wraps it through the static createSymbol.
     */
    public final Symbol createSymbol(LibraryItem item) throws Exception {
		Component component = manufactureComponent(item);
		return createSymbol(component);
	}

	/**
	 * Chooses the symbol type in order: the item's named symbol class, loaded through the class
	 * loader LibraryBase finds for that name and built via a public constructor taking a
	 * Component; else a ViewportSymbol when the component has a graphics context; else a plain
	 * Symbol.
	 */
	public static Symbol createSymbol(Component component) throws Exception {
		LibraryItem item = instance.getItemByComponent(component);
		String symbolName = null;
		if (item != null) {
			symbolName = item.getComponentSymbol();
		}
		Symbol symbol = null;
		// A null or empty symbol name, including when no library item matches the component, falls
		// through to the built-in symbol types.
		if (symbolName != null && symbolName.length() > 0) {
			Class<?> symbolClass = Class.forName(symbolName, true, LibraryBase.findClassLoaderForClassname(symbolName));
			Class<?>[] constructorParameterTypes = { Component.class };
			Object[] constructorParameters = { component };
			Constructor<?> constructor = symbolClass
					.getConstructor(constructorParameterTypes);
			symbol = (Symbol) constructor.newInstance(constructorParameters);
		} else if (component.getGraphicsContext() != null) {
			symbol = new ViewportSymbol(component);
		} else {
			// finally just create default symbol
			symbol = new Symbol(component);
		}
		// The item may be null here when the component matches no library item.
		symbol.setLibItem(item);
		return symbol;
	}

    /**
     * Holds full-size icons keyed by component class name, scaled icons keyed by that name plus
     * the size (for example SomeClass48), and the default tile icon under default- plus the icon
     * size.
     */
    static HashMap<String,BufferedImage> imageCache = new HashMap<String, BufferedImage>();
    /**
     * Returns a 48-pixel icon for the component's class, cached after the first request; if no
     * full-size icon was stored for the class, the default image is cached under the class name
     * and scaled instead.
     */
    public static BufferedImage getIcon(Component component ,int size){

    	String key = component.getClass().getName();
    	size = 48;
    	BufferedImage icon =null;
    	if( (icon = imageCache.get( key + size)) != null){
    		return icon;
    	}
    	// A tile stores its loaded icon under item.getComponentClazz(), so it is found here when
    	// that string equals the component's class name.
    	if( (icon = imageCache.get( key )) == null){
    		icon = SwingFXUtils.fromFXImage(instance.defaultImage, null);
    		imageCache.put(key, icon);
    	}
    	// Scalr's AUTOMATIC mode keeps the aspect ratio, so a non-square source fits within size
    	// by size rather than filling it.
    	icon = Scalr.resize(icon, Scalr.Method.BALANCED, Scalr.Mode.AUTOMATIC, size, size,
				(BufferedImageOp) null);

		imageCache.put(key + size, icon);

    	return icon;
    }
    
    /**
     * Helper class to show component icon and hold reference to the library item it represents.
     */
    class Tile extends VBox {
        
        /**
         * With tileSize 60 the icon is 60/2 - 4 = 26 pixels and the label 30 pixels high; with 80
         * they are 36 and 40.
         */
        private int padding = 2; 
        private int iconSize = (tileSize / 2  - 2 * padding) ;
        private int tileHeight = iconSize + 2 * padding;

        private LibraryItem item;
        private ImageView iconView = new ImageView();
        private Label nameLabel;
        private ContextMenu contextMenu;
        private LibraryManager manager = LibraryManager.this;

        public Tile(LibraryItem item) {
            InnerShadow effect = new  InnerShadow();  
            effect.setRadius(3);  
            iconView.setEffect(effect);  
            iconView.setCache(true);
            
            iconView.resize(iconSize, iconSize);
            
            Region topLine = new Region();
            topLine.setPrefHeight(10);
            topLine.setMinWidth(tileSize);
            
            nameLabel = new Label();
            nameLabel.setWrapText(true);
            nameLabel.setMaxWidth(tileSize - padding);
            nameLabel.setMinWidth(tileSize - padding);
            nameLabel.setMinHeight(tileHeight);
            nameLabel.setMaxHeight(tileHeight);
            nameLabel.setTextOverrun(OverrunStyle.WORD_ELLIPSIS);
            nameLabel.setAlignment(Pos.TOP_CENTER);
            nameLabel.setTextAlignment(TextAlignment.CENTER);
            // Integer arithmetic before the float conversion: 12*60/80 gives 9 and 12*80/80 gives
            // 12.
            float fontScale = 12 * tileSize / 80;
            nameLabel.setStyle("-fx-font-size: " + fontScale + ";");
            
            getChildren().addAll(topLine,iconView, nameLabel);
            setAlignment(Pos.CENTER);

            this.item = item;
            final String compName = item.getComponentName();
            final String compIcon = item.getComponentIcon();
            try {
            	
            	// Candidate names are tried in this order: the raw icon name, with .png, with
            	// -01.png, then the component name with .png and -01.png, then the same five
            	// normalized.
            	BufferedImage image = loadIcon(item, compIcon , compIcon+".png" , compIcon+"-01.png" , compName+".png", compName+"-01.png" , normalizeName(compIcon), normalizeName(compIcon+".png") , normalizeName(compIcon+"-01.png"), normalizeName(compName+".png"), normalizeName(compName+"-01.png"));
				if (image != null) {
					
					// The unscaled image is cached for getIcon before scaling it down to the
					// tile's icon size.
					imageCache.put(item.getComponentClazz() , image);
					image = Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.AUTOMATIC,
							iconSize, iconSize, (BufferedImageOp) null);
				} else {
					Logger.logDebug("LibraryManager: no icon for " + compName + " icon " + compIcon );
					// The scaled default icon is shared by every tile of the same icon size, so it
					// is converted and scaled only once per size.
					if( (image = imageCache.get("default-" + iconSize )) == null){
						image = SwingFXUtils.fromFXImage(manager.defaultImage, null);

						image = Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.AUTOMATIC,
								iconSize, iconSize, (BufferedImageOp) null);
						
						imageCache.put("default-" + iconSize, image);
					}
				}
				WritableImage image2 = SwingFXUtils.toFXImage(image, null);
				iconView.setImage(image2);
            } catch (Exception e) {
				Logger.log(e);
			}
            nameLabel.setText(compName);
            nameLabel.setTooltip(new Tooltip(compName));
            
            contextMenu = new ContextMenu();
            StringBuilder infoSb = new StringBuilder();
            // loadIcon runs first and sets the item's description from the manufactured component,
            // so the description menu entry below depends on that call having succeeded.
            infoSb.append("Lib: " + this.item.getLibrary().getName());
            if(this.item.getComponentGraphFile() != null && this.item.getComponentGraphFile().length() > 0 ){
            	infoSb.append(", Graph: " + this.item.getComponentGraphFile());
            }
            MenuItem infoItem = new MenuItem( this.item.getComponentName());
            infoItem.setDisable(true);
            contextMenu.getItems().add(infoItem);
            
            if (this.item.getComponentDescription() != null && this.item.getComponentDescription().length() > 0){
            	infoItem = new MenuItem( this.item.getComponentDescription());
            	infoItem.setDisable(true);
            	contextMenu.getItems().add(infoItem);
            }
            infoItem = new MenuItem( infoSb.toString());
            infoItem.setDisable(true);
            contextMenu.getItems().add(infoItem);         
            
            contextMenu.getItems().add(new SeparatorMenuItem());

            MenuItem docItem = new MenuItem("Show docs");
            
            // Calls whatever click handler the creator assigned after construction (populatePanes
            // and search both set one that shows help), with a null event.
            docItem.setOnAction((ActionEvent e)->{
                getOnMouseClicked().handle(null);
            });
            contextMenu.getItems().add(docItem);
            
            // Deletion is only offered for items belonging to a UserLibrary.
            if(this.item.getLibrary() instanceof UserLibrary){
                MenuItem deleteItem = new MenuItem("Delete from user library");
                deleteItem.setOnAction((ActionEvent event) -> {
                	LibraryManager manager1 = manager;
                	LibraryItem libItem = item;
        			// The confirmation dialog is shown later on the FX thread; showAndWait blocks
        			// there until the user answers.
        			Platform.runLater(new Runnable() {
        				@Override
        				public void run() {
        					Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure to delete this component from Library?\nThis operation cannot be undone.", ButtonType.YES, ButtonType.NO , ButtonType.CANCEL);
        					alert.showAndWait();

        					// Only YES deletes; NO, CANCEL or closing the dialog leave the library
        					// untouched.
        					if(ButtonType.YES == alert.getResult() ){
            					Library lib = libItem.getLibrary();
            					if(lib instanceof UserLibrary){
            						UserLibrary userLib =  (UserLibrary) lib;
            						try {
            							userLib.deleteItem(libItem);
            							// reload defers init with runLater, so the tiles are
            							// rebuilt after this handler returns; listeners are
            							// notified immediately.
            							manager1.reload();
            							manager1.notifyListeners();
            						} catch (Exception e) {
            							Logger.log(e, "While deleting item from user library");
            						}

            					}
        					}
        				}
        			});


                });
                contextMenu.getItems().add(deleteItem);          	
            }
            
            setOnMouseEntered(event -> {
                Color hoverColor = new Color(0.5, 0.5, 0.5, 0.4);
                setBackground(new Background(new BackgroundFill(hoverColor, null, null)));
            });
            setOnMouseExited(event -> setBackground(null));
            
            // Dragging a tile puts the item's identifier on the dragboard as a string, with the
            // tile icon as the drag image offset by 20 pixels.
            setOnDragDetected((MouseEvent event) -> {
                Dragboard startDragAndDrop = startDragAndDrop(TransferMode.COPY_OR_MOVE);
                if (this.item != null) {
                    ClipboardContent content = new ClipboardContent();
                    startDragAndDrop.setDragView(iconView.getImage());
                    startDragAndDrop.setDragViewOffsetX(20.0);
                    startDragAndDrop.setDragViewOffsetY(20.0);
                    content.putString(this.item.getIdentifier());
                    startDragAndDrop.setContent(content);
                    event.consume();
                }
            });
            
            // The menu opens at the pointer's screen position.
            setOnContextMenuRequested((ContextMenuEvent event) -> {
            	if (contextMenu != null) {
            		contextMenu.show(Tile.this, event.getScreenX(), event.getScreenY());
            	}
            });
        }

        /**
         * Lower-cases the name and turns spaces into underscores, so My Icon.png becomes
         * my_icon.png; a null name becomes a single underscore.
         */
        private static String normalizeName(String iconName) {
        	if(iconName == null){
        		return "_";
        	}
			return iconName.toLowerCase().replace(' ', '_');
		}

		// tries each candidate name, lower-cased first, and returns the first icon found
		private BufferedImage loadIcon(LibraryItem item, String... jarFiles) {
			// A component is manufactured just to read its icon streams; if that fails no icon is
			// loaded and the caller falls back to the default image.
			Component component;
			try {
				component = manager.manufactureComponent(item);
			} catch (Exception e) {
				return null;
			}
			// Side effect relied on by the tile's context menu, which reads the description
			// afterwards.
			item.setComponentDescription(component.getDescription());
			for (String jarFile : jarFiles) {
				BufferedImage image;
				try {
					// Each candidate is tried lower-cased first, then as given; read failures are
					// ignored and the next attempt follows.
					image = ImageIO.read(component.iconStream(jarFile.toLowerCase()));
					if (image != null) {
						return image;
					}
				} catch (Exception e) {
				}
				try {
					image = ImageIO.read(component.iconStream(jarFile));
					if (image != null) {
						return image;
					}
				} catch (Exception ex) {
				}
			}
			return null;
		}
	
    }
	
	/**
	 * Rebuilds the palette by running init later on the FX thread, so callers can use it from any
	 * thread and the panes change only after they return.
	 */
	@Override
	public void reload() {
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				instance.init();				
			}
		});
	}
	
	public final void installLibrary(File library) throws Exception {
		ExtendedLibrary addedLibrary = new ExtendedLibrary(library.getAbsolutePath());
		// The library descriptor is decoded only to learn the library type; a User type replaces
		// the instance with a UserLibrary for the same jar.
		LibraryModel model2 = LibraryXmlCodec.load(null, addedLibrary
				.getResourceAsStream(addedLibrary.getLibraryFile()));
		if (model2.getLibType() == Library.LibraryType.User) {
			addedLibrary = new UserLibrary(library.getAbsolutePath());
		}
		addedLibrary.init();
		// The duplicate check runs after init because the library's name is compared only after
		// init; a clash throws before the model is changed.
		for (Library lib : this.model.getLibraries()) {
			if (lib.getName().equals(addedLibrary.getName())) {
				throw new Exception("Library already installed");
			}
		}

		this.model.addLibrary(addedLibrary);
		this.save();
		this.reload();

		this.notifyListeners();
	}

	/**
	 * Splits the same install sequence as installLibrary into six queued steps on a sequential
	 * runner, reporting progress at 4, 13, 16, 50, 60, 75, 95 and 100. Each step records its
	 * exception in result.error and rethrows it wrapped in a RuntimeException.
	 */
	public final AddLibResult installLibraryWithProgress(final File library2, final Progress progress) {
		AddLibResult result = new AddLibResult();
		result.runner = new QueuedRunner();
		// Sequential mode keeps the steps in order, since each one uses result.library as left by
		// the previous one.
		result.runner.setSequential(true);
		result.library = null;
		result.runner.enqueue(new Runnable() {
			public void run() {
				try {
					result.library = new ExtendedLibrary(library2.getAbsolutePath());
					progress.update(4,"Extended library initialized");
					LibraryModel model2 = LibraryXmlCodec.load(null, result.library
							.getResourceAsStream(result.library.getLibraryFile()));
					progress.update(13,"Extended library loaded");
					if (model2.getLibType() == Library.LibraryType.User) {
						result.library = new UserLibrary(library2.getAbsolutePath());
					}
					progress.update(16,"Extended library init");
				} catch (Exception e) {
					result.error = e;
					throw new RuntimeException(e);
				}
				
			}
		});
		
		result.runner.enqueue(new Runnable() {	
			public void run() {
				try {
					result.library.init();
					progress.update(50,"Extended library init");
				} catch (Exception e) {
					result.error = e;
					throw new RuntimeException(e);
				}				
			}
		});
		
		result.runner.enqueue(new Runnable() {	
			public void run() {
				try {
					// A library whose name is already installed fails this step, so nothing is
					// added, saved or reloaded.
					for (Library lib : model.getLibraries()) {
						if (lib.getName().equals(result.library.getName())) {
							throw new Exception("Library already installed");
						}
					}

					model.addLibrary(result.library);
					progress.update(60,"Extended library added");
				} catch (Exception e) {
					result.error = e;
					throw new RuntimeException(e);
				}				
			}
		});
		
		result.runner.enqueue(new Runnable() {	
			public void run() {
				try {
					save();
					progress.update(75,"Extended library saved");
				} catch (Exception e) {
					result.error = e;
					throw new RuntimeException(e);
				}				
			}
		});
		
		result.runner.enqueue(new Runnable() {	
			public void run() {
				try {
					reload();
					progress.update(95,"Refreshed library manager");
				} catch (Exception e) {
					result.error = e;					
					throw new RuntimeException(e);
				}				
			}
		});
		
		result.runner.enqueue(new Runnable() {	
			public void run() {
				try {
					notifyListeners();
					progress.update(100,"Sending notifiers");
				} catch (Exception e) {
					result.error = e;
					throw new RuntimeException(e);
				}				
			}
		});
		
        
        return result;
	}

	/**
	 * Same order as installation: change the model, save, schedule a rebuild, then notify
	 * listeners.
	 */
	public final void removeLibrary(String name) throws Exception {
		this.model.removeLibrary(name);
		this.save();
		this.reload();

		this.notifyListeners();
	}

	/**
	 * Iterates over a copy, so a listener may add listeners during libraryChanged without
	 * disturbing this loop.
	 */
	public final void notifyListeners() {
		List<LibraryChangeListener> list = new ArrayList<>();
		list.addAll(changeListeners);
		for (LibraryChangeListener libraryChangeListener : list) {
			libraryChangeListener.libraryChanged();
		}
	}

	/**
	 * No duplicate check: a listener added twice is notified twice.
	 */
	public final void addLibraryChangeListener(LibraryChangeListener libraryChangeListener) {
		this.changeListeners.add(libraryChangeListener);
	}

	/**
	 * Collects the named section's items from this manager and its direct libraries; nested
	 * libraries are not searched, and a library without the section is skipped.
	 */
	public final Set<LibraryItem> getSectionItems(String name) {
		// OrderedSet of LibraryItem
		Set<LibraryItem> c = new OrderedSet();
		// A HashSet, so the order libraries are visited, and thus the order items join the result,
		// is not fixed.
		Set<Library> libs = new HashSet<>();
		libs.add(this);
		libs.addAll(model.getLibraries());
		for (Library library : libs) {
			LinkedHashSet<LibraryItem> libItems = library.getModel().getSection(name);
			if (libItems != null) {
				c.addAll(libItems);
			}
		}
		return c;

	}

	/**
	 * Case-insensitive substring match on component names over this manager and its direct
	 * libraries; for example the query Filt becomes filt and matches Low Filter, and an empty
	 * query matches every item.
	 */
	private Set<LibraryItem> searchItems(String searchTerm) {
		String popSearch = searchTerm.toLowerCase();
		// OrderedSet of LibraryItem
		Set<LibraryItem> listOfItems = new OrderedSet();
		Set<Library> libs = new HashSet<>();
		libs.add(this);
		libs.addAll(model.getLibraries());
		for (Library library : libs) {
			for (LinkedHashSet<LibraryItem> list : library.getModel().getItems().values()) {
				for (LibraryItem item : list) {
					String name = item.getComponentName().toLowerCase();
					if (name.contains(popSearch)) {
						listOfItems.add(item);
					}
				}
			}
		}
		return listOfItems;
	}

	/**
	 * Search state: while searching is true the accordion shows only searchPane, and searchQuery
	 * lets init repeat the last search after a reload.
	 */
	private boolean searching = false;
	private TitledPane searchPane = null;
	private TilePane searchTiles = null;
	private String searchQuery = "";
	
	/**
	 * The first call swaps the section panes out for a new Search pane; later calls reuse that
	 * pane and only replace its tiles with fresh ones for the new query.
	 */
	public final void search(String query) {
		searchQuery = query;
		if (!searching) {
			for (TitledPane pane : sectionPanes.values()) {
				accordion.getChildren().remove(pane);
			}
			searchPane = new TitledPane();
			searchPane.setText("Search");
			searchPane.setExpanded(true);
			// Lets the search pane grow to fill the accordion's spare height.
			VBox.setVgrow(searchPane, Priority.ALWAYS);
			searchTiles = new TilePane(Orientation.HORIZONTAL);
			searchTiles.setBackground(background);

			searchPane.setContent(searchTiles);
			accordion.getChildren().add(searchPane);
			searching = true;
		}
		Set<LibraryItem> items = searchItems(query);
		searchTiles.getChildren().clear();
		for (LibraryItem item : items) {
			Tile tile = new Tile(item);
			tile.setOnMouseClicked((MouseEvent arg0) -> {
				HelpPreview.getInstance().showHelp(item);
			});
			searchTiles.getChildren().add(tile);
		}
	}

	/**
	 * Does nothing unless a search is showing; otherwise drops the search pane and its tiles and
	 * brings back the section panes.
	 */
	public final void clearSearch() {
		if (!searching) return;
		accordion.getChildren().remove(searchPane);
		// Section panes are re-added in the order they were built, after whatever the
		// accordion still holds.
		for (TitledPane pane : sectionPanes.values()) {
			accordion.getChildren().add(pane);
		}
		searching = false;
	}

}
