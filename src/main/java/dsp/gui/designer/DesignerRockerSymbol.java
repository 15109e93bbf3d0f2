/*
 * Shows a rocker switch through the on/off symbol's bitmap-frame display, with getFrames reporting
 * three frames.
 */
package dsp.gui.designer;

/**
 * Rocker switch: a bitmap of three frames (down, middle, up) showing the frame of the control's
 * value.
 */
public class DesignerRockerSymbol extends DesignerOnOffSymbol {

	public DesignerRockerSymbol(DesignerView designerView) {
		super(designerView);
	}

	@Override
	protected int getFrames() {
		return 3;
	}
}
