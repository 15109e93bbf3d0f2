/*
 * Splits the bitmap into getFrames equal horizontal strips, and updateFrame points the image
 * view's viewport at the strip for the control's value; subclasses may change the frame count.
 * applyFromModel reloads the bitmap on a full apply or when the bitmap property changes.
 */
package dsp.gui.designer;

import dsp.graph.ControlPort;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.property;
import dsp.runner.Runner;

import javafx.geometry.Rectangle2D;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

/**
 * On/off button: a bitmap of two frames, off above on, showing the frame of the control's value.
 * While the graph runs, a click switches the control.
 */
public class DesignerOnOffSymbol extends DesignerControlSymbol {

	protected ImageView imageView = new ImageView();

	public DesignerOnOffSymbol(DesignerView designerView) {
		super(designerView);
		getChildren().add(imageView);
	}

	/**
	 * Frames in the bitmap.
	 */
	protected int getFrames() {
		return 2;
	}

	/**
	 * The frame of the value: the range split evenly among the frames.
	 */
	protected int frameOf(ControlPort control) {
		if (control == null) {
			return 0;
		}
		double range = control.getMaximumValue() - control.getMinimumValue();
		if (range <= 0) {
			return 0;
		}
		// Rounds to the nearest frame and clamps; e.g. 2 frames, range 0 to 1: value 0.6 gives
		// frame 1, value 0.4 gives frame 0. A null control or an empty range shows frame 0.
		int frame = (int) Math.round((getFrames() - 1) * (control.getValue() - control.getMinimumValue()) / range);
		return Math.max(0, Math.min(getFrames() - 1, frame));
	}

	@Override
	public void applyFromModel(property p) {
		super.applyFromModel(p);
		// A null property reloads the image just as the bitmap property does.
		if (p == null || p == viewObject.bitmap) {
			image = ((VstGuiModel) designerView.model).loadBitmapImage(viewObject.getBitmap());
			imageView.setImage(image);
		}
		updateFrame(findTargetPort());
	}

	@Override
	protected void updateFrame(ControlPort control) {
		if (image == null) {
			return;
		}
		// Frame height is the bitmap height over the frame count; e.g. 2 frames in a 40-pixel
		// bitmap give 20, with frame 1 at y 20. The strip is stretched to the symbol's size.
		double frameHeight = image.getHeight() / getFrames();
		imageView.setViewport(new Rectangle2D(0, frameOf(control) * frameHeight, image.getWidth(), frameHeight));
		imageView.setFitWidth(getWidth());
		imageView.setFitHeight(getHeight());
	}

	@Override
	protected void mouseClicked(MouseEvent event) {
		super.mouseClicked(event);
		ControlPort p = findTargetPort();
		if (Runner.isRunning() && p != null) {
			// Steps to the next frame, wrapping around, and sets the value at that frame's even
			// share of the range; e.g. 2 frames, range 0 to 1: from frame 1 the value becomes 0.
			int next = (frameOf(p) + 1) % getFrames();
			p.setValue((float) (p.getMinimumValue() + next * (p.getMaximumValue() - p.getMinimumValue()) / (getFrames() - 1)));
			updateFromPort();
		}
	}
}
