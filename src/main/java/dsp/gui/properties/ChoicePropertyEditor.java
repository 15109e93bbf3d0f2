package dsp.gui.properties;

import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.ViewWithSelection;

import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.GridPane;

/**
 * A choice of the given values. When nullable, "None" comes first and stands for no value. A
 * current value that is not in the list is added to it when addCustom is set. A choice the client
 * refuses is turned back to the property's value.
 */
public class ChoicePropertyEditor implements PropertyEditorFactory {

	static final String NONE = "None";

	protected boolean addCustom = true;
	private boolean nullable = true;

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	@Override
	public Node createEditor(final ViewWithSelection client, final Object target, GridPane grid, final String name, final StringProperty prop, String[] values, boolean editable) {
		// setNullable holds for this editor only: the factory is shared by the settings and the designer.
		final boolean nullable = this.nullable;
		this.nullable = true;
		final ChoiceBox<String> choiceBox = new ChoiceBox<String>();
		if (nullable) {
			choiceBox.getItems().add(NONE);
		}
		if (values != null) {
			for (String v : values) {
				if (!choiceBox.getItems().contains(v)) {
					choiceBox.getItems().add(v);
				}
			}
		}
		if (addCustom && prop.get() != null && !choiceBox.getItems().contains(prop.get())) {
			choiceBox.getItems().add(prop.get());
		}
		show(choiceBox, prop.get(), nullable);
		choiceBox.setDisable(!editable);

		choiceBox.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {
			if (newValue == null) {
				return;
			}
			String value = nullable && NONE.equals(newValue) ? null : newValue;
			if (value == null ? prop.get() == null : value.equals(prop.get())) {
				return;
			}
			if (client.isValid(target, name, value)) {
				client.setValue(target, name, value);
			} else {
				show(choiceBox, prop.get(), nullable);
			}
		});
		prop.addListener((ov, oldValue, newValue) -> show(choiceBox, newValue, nullable));
		return choiceBox;
	}

	/**
	 * The model outlives the editors made for each selection, so the editor hears the model's lists
	 * only while it is in a scene.
	 */
	static void listenWhileShown(Node editor, VstGuiModel model, ListChangeListener<vstobjbase> listener) {
		model.addListChangeListener(listener);
		editor.sceneProperty().addListener((ov, oldScene, newScene) -> {
			model.removeListChangeListener(listener);
			if (newScene != null)
				model.addListChangeListener(listener);
		});
	}

	private static void show(ChoiceBox<String> choiceBox, String value, boolean nullable) {
		if (value == null) {
			choiceBox.getSelectionModel().select(nullable ? 0 : -1);
		} else {
			choiceBox.getSelectionModel().select(value);
		}
	}
}
