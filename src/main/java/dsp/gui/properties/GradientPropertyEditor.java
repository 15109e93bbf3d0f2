/*
 * Builds the editor for gradient-name properties: a choice box first filled from the model's
 * gradients, then refilled from the model's gradient names each time the model's object list
 * changes while the box is shown. A listener on the property moves the selection to follow the
 * property's value, so edits made elsewhere show up in the box.
 */
package dsp.gui.properties;

import dsp.gui.designer.DesignerView;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.gradient;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.ViewWithSelection;

import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.GridPane;

public class GradientPropertyEditor extends ChoicePropertyEditor {
	
	@Override
	public final Node createEditor(final ViewWithSelection actionClient, Object symbol, GridPane grid, String name, final StringProperty prop, String[] range, boolean editable) {
		String[] values = range;
		
		final VstGuiModel model = ((DesignerView)actionClient).getDataModel();
		if (actionClient instanceof DesignerView) {
			List<gradient> gradients = model.getGradients();
			values = new String[gradients.size()];
			for (int i=0; i<values.length; i++)
				values[i] = gradients.get(i).getName();
		}
		
		final ChoiceBox choiceBox = (ChoiceBox) super.createEditor(actionClient, symbol, grid, name, prop, values, editable);
		choiceBox.setPrefWidth(150);

		// On each change the list is rebuilt with "None" in front, unless the model already lists
		// it, and the previous choice is reselected only when its name is still present.
		listenWhileShown(choiceBox, model, new ListChangeListener<vstobjbase> () {

			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends vstobjbase> c) {
				String currentChoice = (String)choiceBox.getSelectionModel().getSelectedItem();
				
				List<String> items = model.getGradientNames();
				if (!items.contains("None"))
					items.add(0, "None");
				
				choiceBox.getItems().clear();
				choiceBox.getItems().addAll(items);

				if (currentChoice != null)
					if (items.contains(currentChoice))
						choiceBox.getSelectionModel().select(currentChoice);
			}
			
		});
		
		prop.addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> property, String oldValue,
					String newValue) {
				// A null value selects index 0, which is "None" once the list has been rebuilt; an
				// unchanged value leaves the selection alone.
				if (newValue == null)
					choiceBox.getSelectionModel().select(0);
				else if (!newValue.equals(oldValue))
					choiceBox.getSelectionModel().select(newValue);
				}
			
		});
		
		return choiceBox;
	}
}
