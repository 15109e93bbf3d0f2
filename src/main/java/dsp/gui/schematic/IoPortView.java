/*
 * Draws one port pin as an 8-pixel square and gives the wire anchor in the coordinates of the
 * symbol's parent by adding the symbol's layout position to the pin's. themeChanged picks the
 * colors from the highlight state and the port kind; it runs at construction and on every
 * highlight change. canConnectTo is the pairing rule that the wire drag and connect both check.
 */
package dsp.gui.schematic;

import dsp.graph.Port;

import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

/**
 * The pin of one port on a symbol. Inputs sit on the left edge of the symbol, outputs on the
 * right; a wire is anchored at the outer edge of the pin.
 */
public class IoPortView extends Region {

	public static final double PIN_SIZE = 8.0;

	/**
	 * Symbol owning this pin
	 */
	Symbol symbol;

	private Port port;

	/**
	 * True for an input pin; it decides the anchor edge and the pairing rule.
	 */
	private boolean input;

	private boolean highlighted = false;

	private Rectangle pin = new Rectangle(PIN_SIZE, PIN_SIZE);

	public IoPortView(Symbol symbol, Port port, boolean input) {
		this.symbol = symbol;
		this.port = port;
		this.input = input;
		pin.setStrokeWidth(1);
		getChildren().add(pin);
		setPrefSize(PIN_SIZE, PIN_SIZE);
		resize(PIN_SIZE, PIN_SIZE);
		themeChanged();
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public Port getPort() {
		return port;
	}

	public boolean isInput() {
		return input;
	}

	/**
	 * The wire end in view coordinates: the left edge of an input pin, the right edge of an
	 * output pin, at half its height.
	 */
	public double getAnchorX() {
		// Example: a symbol at x 100 with an output pin at layout x 60 anchors at 100 + 60 + 8 =
		// 168; an input pin in the same place would anchor at 160.
		return symbol.getLayoutX() + getLayoutX() + (input ? 0 : PIN_SIZE);
	}

	public double getAnchorY() {
		// Half the pin height centers the anchor: a pin at layout y 20 in a symbol at y 50 gives
		// 50 + 20 + 4 = 74.
		return symbol.getLayoutY() + getLayoutY() + PIN_SIZE / 2;
	}

	/**
	 * getX and getY return the same anchor as getAnchorX and getAnchorY.
	 */
	public double getX() {
		return getAnchorX();
	}

	public double getY() {
		return getAnchorY();
	}

	/**
	 * The node the wire leaves from, used by routers to go around it.
	 */
	public Region getHubSpawn() {
		return symbol;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		themeChanged();
	}

	/**
	 * An input can be wired only to an output of another symbol and the other way round.
	 */
	public boolean canConnectTo(IoPortView other) {
		// Two inputs, two outputs, a null other, or two pins of the same symbol all give false.
		return other != null && other.input != input && other.symbol != symbol;
	}

	final void themeChanged() {
		// A highlight overrides both colors; otherwise control ports are filled with the accent
		// color and others with the background. The SchematicView colors are read on each call, so
		// calling again picks up a new theme.
		pin.setFill(highlighted ? SchematicView.highlightColor : (port.isControl() ? SchematicView.accentColor : SchematicView.themeBackground));
		pin.setStroke(highlighted ? SchematicView.highlightColor : SchematicView.themeForeground);
	}

	@Override
	protected void layoutChildren() {
		// The pin always sits at the region's origin, and the region is exactly one pin in size.
		pin.relocate(0, 0);
	}

	@Override
	protected double computePrefWidth(double height) {
		return PIN_SIZE;
	}

	@Override
	protected double computePrefHeight(double width) {
		return PIN_SIZE;
	}

}
