/*
 * applyFromModel copies the parameter display's font, colours and alignment from the model onto a
 * label that fills the symbol. updateDisplay writes the bound control's value into that label; the
 * base class calls it whenever the control changes.
 */
package dsp.gui.designer;

import dsp.graph.ControlPort;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cparamdisplay;
import dsp.gui.designer.model.property;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;

/**
 * Parameter display: the control's value as text, in the view's font and colors.
 */
public class DesignerParamDisplaySymbol extends DesignerControlSymbol {

	private Label text = new Label();

	public DesignerParamDisplaySymbol(DesignerView designerView) {
		super(designerView);
		getChildren().add(text);
	}

	@Override
	public void applyFromModel(property p) {
		super.applyFromModel(p);
		cparamdisplay display = (cparamdisplay) viewObject;
		VstGuiModel model = (VstGuiModel) designerView.model;
		text.setFont(model.createFont(model.findFont(display.getFont())));
		Color fontColor = VstGuiModel.getDesignerColor(display.getFontcolor());
		if (fontColor != null) {
			text.setTextFill(fontColor);
		}
		Color backColor = VstGuiModel.getDesignerColor(display.getBackcolor());
		// Without a back colour the shape becomes transparent; without a font colour the label
		// keeps its previous fill.
		shape.setFill(backColor != null ? backColor : Color.TRANSPARENT);
		// Only "left" and "right" are recognised; any other value, null included, centres the
		// text.
		text.setAlignment("left".equals(display.getTextalignment()) ? Pos.CENTER_LEFT
				: "right".equals(display.getTextalignment()) ? Pos.CENTER_RIGHT : Pos.CENTER);
		updateDisplay(findTargetPort());
	}

	/**
	 * Switches show the name of their state, other controls their value.
	 */
	@Override
	protected void updateDisplay(ControlPort control) {
		if (control == null) {
			// With no control, the text still has the three-decimal form of a value.
			text.setText("0.000");
		} else if (control.getDisplayMode() == ControlPort.DisplayMode.SWITCH) {
			// The value minus the minimum indexes the relabelled state names; e.g. a switch from 1
			// to 3 at value 2 shows the second name. The cast drops any fraction.
			text.setText(control.getRelabelStateNames().get((int) (control.getValue() - control.getMinimumValue())));
		} else {
			text.setText(String.format("%.3f", control.getValue()));
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// The label covers the whole symbol, so its alignment places the text within it.
		text.resizeRelocate(0, 0, getWidth(), getHeight());
	}
}
