/*
 * Draws one graph component as a JavaFX Region made of a rounded body rectangle, a name and type
 * text, and a pin view with a name label for each shown port. The constructor builds these nodes
 * and restores the display type and position from the component attributes "visualdisplay" and
 * "visualcues". layoutChildren measures the texts, places every node and sizes the body; when the
 * size changes it resizes the region and notifies a SymbolChangeListener parent. Subclasses add
 * content below the ports through getExtraWidth, getExtraHeight and layoutExtra. themeChanged
 * recolours everything from SchematicView's static theme colours, and setSelected and
 * setDisplayType trigger a repaint or a relayout.
 */
package dsp.gui.schematic;

import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.gui.framework.Selectable;
import dsp.lib.LibraryItem;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Schematic box of one component: assigned name and type on top, one row per port below, input
 * pins on the left edge and output pins on the right. Control ports shown as ports (display mode
 * PORT) are inputs too. The symbol sizes itself, because the view does not lay out its children.
 */
public class Symbol extends Region implements Selectable {

	/**
	 * Public and static, so a new value reaches every symbol, but only at that symbol's next
	 * themeChanged call.
	 */
	public static Color backgroundColor = Color.rgb(110, 150, 190);
	/**
	 * Used instead of backgroundColor when component.isBenchComponent() is true.
	 */
	public static Color backgroundColorBench = Color.rgb(190, 150, 90);
	/**
	 * Border colour while unselected; a selected symbol uses SchematicView.highlightColor and a 2
	 * px stroke.
	 */
	public static Color boundaryColorNormal = Color.gray(0.35);

	/**
	 * How the symbol is drawn; kept in the component attribute "visualdisplay".
	 */
	public enum DisplayType {
		normal,
		compact,
	}

	/**
	 * One text row: the header takes two rows in normal mode (name, type) and one in compact mode,
	 * and each port pair takes one more.
	 */
	static final double ROW_HEIGHT = 16.0;
	/**
	 * Horizontal margin beside the pin columns; half of it is also added below the last row.
	 */
	protected static final double PADDING = 6.0;

	protected Component component;
	private LibraryItem libItem;
	private DisplayType displayType = DisplayType.normal;
	private boolean selected = false;

	protected Rectangle body = new Rectangle();
	private Text nameText = new Text();
	private Text typeText = new Text();
	/**
	 * The view lists and label lists are kept index-aligned, since addPortView always appends to
	 * both, and layoutChildren reads label i for view i.
	 */
	private List<IoPortView> inputViews = new ArrayList<IoPortView>();
	private List<IoPortView> outputViews = new ArrayList<IoPortView>();
	private List<Text> inputLabels = new ArrayList<Text>();
	private List<Text> outputLabels = new ArrayList<Text>();

	public Symbol(Component c) {
		this.component = c;
		// The attribute must hold an exact constant name, "normal" or "compact", or valueOf throws
		// IllegalArgumentException.
		String dt = c.getAttribute("visualdisplay");
		if (dt != null)
			displayType = DisplayType.valueOf(dt);
		body.setArcWidth(6);
		body.setArcHeight(6);
		body.setStrokeWidth(1);
		nameText.setFont(Font.font(Font.getDefault().getFamily(), FontWeight.BOLD, 11));
		typeText.setFont(Font.font(Font.getDefault().getFamily(), 9));
		getChildren().addAll(body, nameText, typeText);
		// A control input gets a pin only in display mode PORT; any other control input has no
		// row, so inputViews can be shorter than c.getInputs().
		for (InputPort ip : c.getInputs()) {
			if (ip.isControl() && ((ControlPort) ip).getDisplayMode() != ControlPort.DisplayMode.PORT)
				continue;
			addPortView(ip, true);
		}
		for (OutputPort op : c.getOutputs()) {
			addPortView(op, false);
		}
		// Holds x and y separated by whitespace, e.g. "120 48" relocates the symbol to 120,48; at
		// least two numeric tokens are needed.
		String visualcues = c.getAttribute("visualcues");
		if (visualcues != null) {
			String[] xy = visualcues.trim().split("\\s+");
			relocate(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
		}
		// Runs last because it walks the label and pin lists, which are complete only now.
		themeChanged();
	}

	/**
	 * Adds both nodes as children now; their positions are set only in layoutChildren.
	 */
	private void addPortView(dsp.graph.Port p, boolean input) {
		IoPortView pv = new IoPortView(this, p, input);
		Text label = new Text(p.getName());
		label.setFont(Font.font(Font.getDefault().getFamily(), 9));
		if (input) {
			inputViews.add(pv);
			inputLabels.add(label);
		} else {
			outputViews.add(pv);
			outputLabels.add(label);
		}
		getChildren().addAll(pv, label);
	}

	public Component getComponent() {
		return component;
	}

	public LibraryItem getLibItem() {
		return libItem;
	}

	public void setLibItem(LibraryItem libItem) {
		this.libItem = libItem;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
		// Written back to the component so the mode is stored with it; requestLayout follows
		// because compact mode changes the size.
		component.setAttribute("visualdisplay", displayType.name());
		requestLayout();
	}

	public List<IoPortView> getInputPortViews() {
		return inputViews;
	}

	public List<IoPortView> getOutputPortViews() {
		return outputViews;
	}

	/**
	 * Linear search in which the first match wins; returns null when no shown input has the name,
	 * for example a control port not in PORT mode.
	 */
	public IoPortView getInputPortViewFor(String portName) {
		for (IoPortView pv : inputViews) {
			if (pv.getPort().getName().equals(portName))
				return pv;
		}
		return null;
	}

	public IoPortView getOutputPortViewFor(String portName) {
		for (IoPortView pv : outputViews) {
			if (pv.getPort().getName().equals(portName))
				return pv;
		}
		return null;
	}

	/**
	 * Drawn with the highlight border while selected.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		themeChanged();
	}

	/**
	 * The symbol has left the view. Subclasses stop their timers here.
	 */
	public void removed() {
	}

	public void themeChanged() {
		// Recomputed from the component on every call, so the bench flag is reflected without
		// rebuilding the symbol.
		body.setFill(component.isBenchComponent() ? backgroundColorBench : backgroundColor);
		body.setStroke(selected ? SchematicView.highlightColor : boundaryColorNormal);
		body.setStrokeWidth(selected ? 2 : 1);
		nameText.setFill(SchematicView.themeForeground);
		typeText.setFill(SchematicView.themeForeground);
		for (Text t : inputLabels)
			t.setFill(SchematicView.themeForeground);
		for (Text t : outputLabels)
			t.setFill(SchematicView.themeForeground);
		for (IoPortView pv : inputViews)
			pv.themeChanged();
		for (IoPortView pv : outputViews)
			pv.themeChanged();
	}

	/**
	 * Items of this symbol added below the view's own Cut/Copy/Paste/Delete.
	 */
	public void addSymbolContextMenuItems(ContextMenu menu) {
		CheckMenuItem compact = new CheckMenuItem("Compact");
		compact.setSelected(displayType == DisplayType.compact);
		// The handler reads the item's new checked state, so each click switches between compact
		// and normal.
		compact.setOnAction(ev -> {
			setDisplayType(compact.isSelected() ? DisplayType.compact : DisplayType.normal);
		});
		menu.getItems().add(new SeparatorMenuItem());
		menu.getItems().add(compact);
	}

	/**
	 * Height of the area below the port rows, used by subclasses that draw more content.
	 */
	protected double getExtraHeight() {
		return 0;
	}

	protected double getExtraWidth() {
		return 0;
	}

	/**
	 * Places texts and pins and resizes the symbol. When the size changes, the view reroutes the
	 * wires.
	 */
	@Override
	protected void layoutChildren() {
		boolean compact = displayType == DisplayType.compact;
		nameText.setText(component.getAssignedName());
		typeText.setText(component.getTypeName());
		typeText.setVisible(!compact);
		// E.g. the header is 32 px in normal mode and 16 px in compact mode.
		double header = compact ? ROW_HEIGHT : 2 * ROW_HEIGHT;
		double inW = 0;
		double outW = 0;
		for (Text t : inputLabels) {
			t.setVisible(!compact);
			inW = Math.max(inW, t.getLayoutBounds().getWidth());
		}
		for (Text t : outputLabels) {
			t.setVisible(!compact);
			outW = Math.max(outW, t.getLayoutBounds().getWidth());
		}
		// Widths are measured and then zeroed in compact mode, so hidden port labels add no width.
		if (compact) {
			inW = 0;
			outW = 0;
		}
		// Example in normal mode: name 60, type 40, widest input label 30, widest output label 25
		// gives max(60, 30+25+6)=61, then 61+2*(PIN_SIZE+6).
		double w = Math.max(nameText.getLayoutBounds().getWidth(), compact ? 0 : typeText.getLayoutBounds().getWidth());
		w = Math.max(w, inW + outW + PADDING);
		w = Math.max(w, getExtraWidth());
		w += 2 * (IoPortView.PIN_SIZE + PADDING);
		int rows = Math.max(inputViews.size(), outputViews.size());
		// Example: 3 inputs, 1 output, normal mode, no extra content gives 32+3*16+0+3=83 px.
		double h = header + rows * ROW_HEIGHT + getExtraHeight() + PADDING / 2;

		body.setWidth(w);
		body.setHeight(h);
		nameText.relocate(IoPortView.PIN_SIZE + PADDING, 2);
		typeText.relocate(IoPortView.PIN_SIZE + PADDING, ROW_HEIGHT + 1);
		for (int i = 0; i < inputViews.size(); i++) {
			double y = header + i * ROW_HEIGHT;
			// Inputs sit on the left edge at x=0, with each pin centred vertically in its row.
			inputViews.get(i).relocate(0, y + (ROW_HEIGHT - IoPortView.PIN_SIZE) / 2);
			inputLabels.get(i).relocate(IoPortView.PIN_SIZE + 2, y + 2);
		}
		for (int i = 0; i < outputViews.size(); i++) {
			double y = header + i * ROW_HEIGHT;
			outputViews.get(i).relocate(w - IoPortView.PIN_SIZE, y + (ROW_HEIGHT - IoPortView.PIN_SIZE) / 2);
			Text t = outputLabels.get(i);
			// The label is right-aligned so that it ends 2 px left of the pin.
			t.relocate(w - IoPortView.PIN_SIZE - 2 - t.getLayoutBounds().getWidth(), y + 2);
		}
		// Subclass content starts directly below the last port row.
		layoutExtra(header + rows * ROW_HEIGHT, w);

		// Resizing and notifying only on a real change keeps a relayout from feeding itself
		// endlessly.
		if (w != getWidth() || h != getHeight()) {
			resize(w, h);
			Parent p = getParent();
			if (p instanceof SymbolChangeListener) {
				((SymbolChangeListener) p).selectableChanged(this);
				// a layout asked for during the view's own layout pass is dropped
				Platform.runLater(p::requestLayout);
			}
		}
	}

	/**
	 * Places the subclass content below the port rows.
	 */
	protected void layoutExtra(double top, double width) {
	}

	@Override
	protected double computePrefWidth(double height) {
		// Reports the size from the last layout pass, so it is 0 until layoutChildren has run
		// once.
		return body.getWidth();
	}

	@Override
	protected double computePrefHeight(double width) {
		return body.getHeight();
	}

	@Override
	public String toString() {
		return component.getAssignedName();
	}
}
