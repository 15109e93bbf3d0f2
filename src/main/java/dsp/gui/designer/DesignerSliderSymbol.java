/*
 * Draws a slider from two bitmaps: the back image stretched over the whole symbol, and a handle
 * image positioned by the bound control's value. applyFromModel reloads only the bitmap that a
 * changed property names, or both for a full refresh. It then calls updateDisplay, which sizes the
 * back image and places the handle along the vertical or horizontal track.
 */
package dsp.gui.designer;

import dsp.graph.ControlPort;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cslider;
import dsp.gui.designer.model.property;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Slider: the back bitmap over the whole symbol and the handle bitmap placed along it by the
 * control's value, bottom to top or left to right.
 */
public class DesignerSliderSymbol extends DesignerControlSymbol {

	private ImageView backView = new ImageView();
	private ImageView handleView = new ImageView();

	public DesignerSliderSymbol(DesignerView designerView) {
		super(designerView);
		getChildren().addAll(backView, handleView);
	}

	@Override
	public void applyFromModel(property p) {
		super.applyFromModel(p);
		cslider slider = (cslider) viewObject;
		VstGuiModel model = (VstGuiModel) designerView.model;
		// The back image is also kept in the inherited image field, besides being shown in
		// backView.
		if (p == null || p == slider.bitmap) {
			image = model.loadBitmapImage(slider.getBitmap());
			backView.setImage(image);
		}
		if (p == null || p == slider.handlebitmap) {
			handleView.setImage(model.loadBitmapImage(slider.getHandlebitmap()));
		}
		updateDisplay(findTargetPort());
	}

	@Override
	protected void updateDisplay(ControlPort control) {
		cslider slider = (cslider) viewObject;
		backView.setFitWidth(getWidth());
		backView.setFitHeight(getHeight());

		// Without a control, or with an empty range, the handle sits in the middle.
		double position = 0.5;
		if (control != null && control.getMaximumValue() > control.getMinimumValue()) {
			position = (control.getValue() - control.getMinimumValue()) / (control.getMaximumValue() - control.getMinimumValue());
		}
		if ("true".equals(slider.getReverseorientation())) {
			position = 1 - position;
		}
		Image handle = handleView.getImage();
		double hw = handle != null ? handle.getWidth() : 0;
		double hh = handle != null ? handle.getHeight() : 0;
		if ("horizontal".equals(slider.getOrientation())) {
			// Horizontal sliders measure from the left. For example, width 200, handle width 20
			// and position 0.25 give x = 0.25 * 180 = 45, with the handle centered vertically.
			handleView.relocate(position * (getWidth() - hw), (getHeight() - hh) / 2);
		} else {
			// Vertical sliders measure from the bottom, so position 1 puts the handle's top at 0.
			// For example, height 200, handle height 20 and position 0.25 give y = 0.75 * 180 =
			// 135.
			handleView.relocate((getWidth() - hw) / 2, (1 - position) * (getHeight() - hh));
		}
	}
}
