package dsp.gui.properties;

import dsp.gui.controls.FontChooser;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.font;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.ViewWithSelection;

import java.io.IOException;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

/**
 * Editor for font-name properties. It shows a choice box of the design's and the theme's font
 * names next to a button that opens a font chooser. The choice list is rebuilt whenever the
 * model's object list changes.
 */
public class FontPropertyEditor extends ChoicePropertyEditor {
	
	@Override
	public final Node createEditor(final ViewWithSelection actionClient, Object symbol, GridPane grid, String name, final StringProperty prop, String[] range, boolean editable) {
		String[] values = range;
		
		final VstGuiModel model = ((DesignerView)actionClient).getDataModel();
		if (actionClient instanceof DesignerView) {
			// For a designer view, the names of the design's and the theme's fonts replace the range
			// passed in. An empty font list gives an empty initial choice box.
			List<font> fonts = model.getFontChoices();
			values = new String[fonts.size()];
			for (int i=0; i<values.length; i++)
				values[i] = fonts.get(i).getName();
		}
		
		// The base class builds the choice box, and the cast relies on it returning a ChoiceBox.
		final ChoiceBox choiceBox = (ChoiceBox) super.createEditor(actionClient, symbol, grid, name, prop, values, editable);
		choiceBox.setPrefWidth(150);

		final Button callColorEditorButton = new Button("...");
		
		// The chooser reports its result through this callback, and a null result leaves the
		// property unchanged.
		callColorEditorButton.setOnAction(e -> chooseFont(prop, new Callback<font,font>() {
			@Override
			public font call(font f) {
				// store the chosen font's name in the property, through the view so it can be undone
				if (f != null)
					actionClient.setProperty(symbol, name, f.getName());
				return f;
			}
		}));
		callColorEditorButton.setTooltip(new Tooltip("Choose"));
		// The returned node is this box holding the choice box and the button, not the choice box
		// alone.
		final HBox hbox = new HBox();
		hbox.getChildren().add(choiceBox);
		hbox.getChildren().add(callColorEditorButton);
		HBox.setHgrow(hbox, Priority.ALWAYS);					
		
		listenWhileShown(hbox, model, new ListChangeListener<vstobjbase> () {

			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends vstobjbase> c) {
				// The selection is read before the items are cleared, because clearing the items
				// drops it.
				String currentChoice = (String)choiceBox.getSelectionModel().getSelectedItem();
				
				List<String> items = model.getFontNames();
				// "None" is kept at position 0, which is the entry a null property value selects
				// below.
				if (!items.contains("None"))
					items.add(0, "None");
				
				choiceBox.getItems().clear();
				choiceBox.getItems().addAll(items);

				// The old choice is restored only if that name still exists. Otherwise the box is
				// left with no selection.
				if (currentChoice != null)
					if (items.contains(currentChoice))
						choiceBox.getSelectionModel().select(currentChoice);
			}
			
		});
		
		prop.addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> property, String oldValue,
					String newValue) {
				// A null value selects index 0, which holds "None" once the model listener has
				// rebuilt the list. An unchanged value does not reselect.
				if (newValue == null)
					choiceBox.getSelectionModel().select(0);
				else if (!newValue.equals(oldValue))
					choiceBox.getSelectionModel().select(newValue);
				}
			
		});
		
		return hbox;
	}

	/**
	 * Opens a font chooser preselected with the font named by prop, and hands the chooser's result
	 * to afterwards. Always returns null. An IOException from show is printed and not passed on.
	 */
	public static Object chooseFont(StringProperty prop, Callback<font,font> afterwards) {
		VstGuiModel model = DesignerController.getInstance().getModel();
		
		font initial = null;
		if (prop != null)
			initial = model.findFont(prop.getValue());

		FontChooser chooser = new FontChooser(model, initial);
		try {
			chooser.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		chooser.setResultCallback(afterwards);

		return null;
	}
}
