/*
 * Draws a segment button as a row of labels, one per comma-separated segment name, and highlights
 * the label that matches the bound control's value. Every model change goes through
 * applyFromModel, which rebuilds all labels from the view's font, text color, frame color and
 * alignment and then calls updateDisplay. updateDisplay maps the control's value onto a cell index
 * and paints only that cell. layoutChildren splits the symbol's width evenly among the cells, so
 * the cell list is shared state between the three methods.
 */
package dsp.gui.designer;

import dsp.graph.ControlPort;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.csegmentbutton;
import dsp.gui.designer.model.property;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Segment button: one cell per segment name, side by side; the cell of the control's value is
 * highlighted.
 */
public class DesignerSegmentButtonSymbol extends DesignerControlSymbol {

	/**
	 * The current labels, kept apart from other children so a rebuild can remove exactly these
	 * from the node.
	 */
	private List<Label> cells = new ArrayList<Label>();

	public DesignerSegmentButtonSymbol(DesignerView designerView) {
		super(designerView);
	}

	@Override
	public void applyFromModel(property p) {
		super.applyFromModel(p);
		csegmentbutton button = (csegmentbutton) viewObject;
		VstGuiModel model = (VstGuiModel) designerView.model;

		// The old labels are taken out of the children before the list is cleared, so a rebuild
		// never leaves stale labels on the canvas.
		getChildren().removeAll(cells);
		cells.clear();
		String names = button.getSegmentnames();
		if (names != null && names.length() > 0) {
			Font font = model.createFont(model.findFont(button.getFont()));
			Color textColor = VstGuiModel.getDesignerColor(button.getTextcolor());
			Color frameColor = VstGuiModel.getDesignerColor(button.getFramecolor());
			// Any alignment other than left or right, including a missing one, centers the text.
			Pos alignment = "left".equals(button.getTextalignment()) ? Pos.CENTER_LEFT
					: "right".equals(button.getTextalignment()) ? Pos.CENTER_RIGHT : Pos.CENTER;
			// Names are split on commas and trimmed. An empty name between two commas, as in a,,b,
			// still yields an empty middle cell.
			for (String name : names.split(",")) {
				Label cell = new Label(name.trim());
				cell.setFont(font);
				cell.setAlignment(alignment);
				if (textColor != null) {
					cell.setTextFill(textColor);
				}
				if (frameColor != null) {
					cell.setBorder(new Border(new BorderStroke(frameColor, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
				}
				cells.add(cell);
			}
			getChildren().addAll(cells);
		}
		// The highlight is re-evaluated after every rebuild because the new cells start without a
		// background.
		updateDisplay(findTargetPort());
	}

	@Override
	protected void updateDisplay(ControlPort control) {
		int selected = -1;
		// The value is scaled over the control's range to a cell index. For example, 4 cells,
		// range 0..1 and value 0.5 give round(3 * 0.5) = 2. Without a control, with an empty range
		// or with fewer than two cells, selected stays -1 and nothing is highlighted. A value
		// outside the range gives an index no cell has.
		if (control != null && control.getMaximumValue() > control.getMinimumValue() && cells.size() > 1) {
			selected = (int) Math.round((cells.size() - 1) * (control.getValue() - control.getMinimumValue())
					/ (control.getMaximumValue() - control.getMinimumValue()));
		}
		csegmentbutton button = (csegmentbutton) viewObject;
		Color highlight = VstGuiModel.getDesignerColor(button.getFramecolorhighlighted());
		for (int i = 0; i < cells.size(); i++) {
			// Every cell is reset on each call, so the previously highlighted cell loses its
			// background. A highlight color that cannot be parsed leaves all cells plain.
			cells.get(i).setBackground(i == selected && highlight != null
					? new Background(new BackgroundFill(highlight, CornerRadii.EMPTY, Insets.EMPTY)) : null);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Math.max avoids dividing by zero when there are no cells. For example, width 300 with 3
		// cells gives 100 per cell, placed at x 0, 100 and 200.
		double w = getWidth() / Math.max(1, cells.size());
		for (int i = 0; i < cells.size(); i++) {
			cells.get(i).resizeRelocate(i * w, 0, w, getHeight());
		}
	}
}
