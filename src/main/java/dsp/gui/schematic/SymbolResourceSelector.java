/*
 * Adds a row to a symbol's property grid for a Wave or any-file resource: a small text field
 * showing the resource's design location and a folder button that opens a file chooser. Each row
 * gets its own selector object, whose chooser and last directory are used only by that row's
 * button handler. Picking a file stores its absolute path as the design location, sets the runtime
 * version and export location to null, and has the component edit the resource through the runner.
 */
package dsp.gui.schematic;

import dsp.gui.app.DspAppController;
import dsp.res.Resource;
import dsp.runner.Runner;

import java.io.File;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

public class SymbolResourceSelector {

	private FileChooser fileChooser = new FileChooser();
	
	/**
	 * Null until the first dialog, which then starts in the user home; afterwards it holds the
	 * folder of the last chosen file.
	 */
	private File currentDirectory = null;
	
	public static void addResourceRow(Symbol sl, GridPane pgrid, Resource r)
	{
		SymbolResourceSelector sel = new SymbolResourceSelector();
		String extensionFilter = null;
		String extensionDescription = null;
		switch(r.getType())
		{
			case Audio:
			{
				extensionFilter = "*.wav";
				extensionDescription = "Wave files";
				break;
			}
			case RawFile:
				extensionFilter = "*.*";
				extensionDescription = "All files";
				break;
			default:
				break;
			
		}
		// Resource types other than Audio and RawFile leave the filter null, so no row is added
		// for them.
		if(extensionFilter != null)
		{
			// Extra final variables for lambda
			String ef = extensionFilter;
			String ed = extensionDescription;
			
			TextField tf = new TextField();
			tf.setStyle("-fx-font-size: 8px;");
			tf.setMaxHeight(20);
			tf.setPrefHeight(20);
			tf.setPadding(new Insets(0,0,0,0));
			Button fchooserButton = new Button();
			ImageView fchooserImage = new ImageView();
			fchooserImage.setFitWidth(16);
			fchooserImage.setFitHeight(16);
			fchooserImage.setImage(new Image(sel.getClass().getResourceAsStream("/dsp/gui/app/folder.png")));
			fchooserButton.setGraphic(fchooserImage);
			fchooserButton.setPadding(new Insets(0,0,0,0));
			fchooserButton.setMaxHeight(20);
			fchooserButton.setPrefHeight(20);
			
			tf.setText(r.getDesignLocation());
			
			// Using the current row count as the index places the new row below any existing rows.
			pgrid.addRow(pgrid.getRowCount(), new Node[] {tf, fchooserButton});
			fchooserButton.setOnAction(ev -> {
				sel.fileChooser.setTitle("Select file");
				sel.fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(ed, ef));
				if(sel.currentDirectory == null)
				{
					sel.currentDirectory = dsp.System.getUserHome();
				}
				sel.fileChooser.setInitialDirectory(sel.currentDirectory);
				File f;
				f = sel.fileChooser.showOpenDialog(DspAppController.getStage());
				// A cancelled dialog returns null, which leaves the resource and the text field
				// unchanged.
				if(f != null)
				{
					sel.currentDirectory = f.getParentFile();
					r.setDesignLocation(f.getAbsolutePath());
					tf.setText(r.getDesignLocation());
					r.setRuntimeVersion(null);
					r.setExportLocation(null);
					
					sl.getComponent().editResource(r, Runner.getInstance());
				}
			});
			

		}

	}

}
