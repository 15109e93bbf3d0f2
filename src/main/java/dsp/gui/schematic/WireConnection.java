/*
 * A wire drawn as a Group that holds one Path plus any tag Texts. A router sets the route through
 * setPathElements, or through setPathData, which parses into elements and delegates to it; each
 * call removes the previous route's labels, so labels must be added after the path. Colour and
 * width follow the selected flag via themeChanged, and labels use the wire colour. sourceView is
 * the output end and targetView the input end, and src() returns the input end while sink()
 * returns the output end.
 */
package dsp.gui.schematic;

import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.gui.framework.Selectable;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A wire from an output port to an input port. The router gives it a path, either as path
 * elements or as SVG-like path data, and may add tag labels. src() is the input end (left side of
 * the downstream symbol), sink() the output end.
 */
public class WireConnection extends Group implements Selectable {

	/**
	 * Output end
	 */
	IoPortView sourceView;

	/**
	 * Input end
	 */
	IoPortView targetView;

	/**
	 * The model port at the input end, returned by both getInputPort and getTarget.
	 */
	InputPort inputPort;

	OutputPort outputPort;

	private Path path = new Path();

	private List<Text> labels = new ArrayList<Text>();

	private boolean selected = false;

	public WireConnection(InputPort in, OutputPort out, IoPortView inView, IoPortView outView) {
		this.inputPort = in;
		this.outputPort = out;
		this.targetView = inView;
		this.sourceView = outView;
		path.setStrokeWidth(1.5);
		path.setStrokeLineCap(StrokeLineCap.ROUND);
		// A null fill keeps a curved path from being painted as a filled shape.
		path.setFill(null);
		getChildren().add(path);
		// Colours come only from SchematicView's statics and the selected flag.
		themeChanged(true);
	}

	public IoPortView getInputView() {
		return targetView;
	}

	public IoPortView getOutputView() {
		return sourceView;
	}

	public InputPort getInputPort() {
		return inputPort;
	}

	public OutputPort getOutputPort() {
		return outputPort;
	}

	public OutputPort getSource() {
		return outputPort;
	}

	public InputPort getTarget() {
		return inputPort;
	}

	/**
	 * Input end of the wire
	 */
	public IoPortView src() {
		return targetView;
	}

	/**
	 * Output end of the wire
	 */
	public IoPortView sink() {
		return sourceView;
	}

	/**
	 * Name of the signal carried, as "component.port" of the output.
	 */
	public String getSignalName() {
		// E.g. component "osc1" with output "out" gives "osc1.out".
		return sourceView.getSymbol().getComponent().getAssignedName() + "." + outputPort.getName();
	}

	public String getTargetName() {
		return targetView.getSymbol().getComponent().getAssignedName() + "." + inputPort.getName();
	}

	/**
	 * Replaces the path; labels of the previous route are dropped.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setPathElements(List elements) {
		// Labels belong to a route, so a router must call addLabel after setting the path, never
		// before.
		clearLabels();
		// Unchecked cast: the list must hold only PathElements, or setAll fails.
		path.getElements().setAll((List<PathElement>) elements);
	}

	/**
	 * Replaces the path from SVG-like data: absolute M, L, Q and C commands with comma or blank
	 * separated numbers, e.g. "M10,20 C30,20,40,50,60,50".
	 */
	public void setPathData(String data) {
		List<PathElement> elements = new ArrayList<PathElement>();
		// Tokenising "M10,20 C30,20,40,50,60,50" gives [M,10,20,C,30,20,40,50,60,50]. Only
		// uppercase commands are split off, so a lowercase command reaches the default case; a
		// missing number throws ArrayIndexOutOfBoundsException.
		String[] tokens = data.trim().replaceAll("([MLQC])", " $1 ").trim().split("[\\s,]+");
		int i = 0;
		while (i < tokens.length) {
			String cmd = tokens[i++];
			switch (cmd) {
			case "M":
				elements.add(new MoveTo(num(tokens[i]), num(tokens[i + 1])));
				i += 2;
				break;
			case "L":
				elements.add(new LineTo(num(tokens[i]), num(tokens[i + 1])));
				i += 2;
				break;
			case "Q":
				elements.add(new QuadCurveTo(num(tokens[i]), num(tokens[i + 1]), num(tokens[i + 2]), num(tokens[i + 3])));
				i += 4;
				break;
			case "C":
				elements.add(new CubicCurveTo(num(tokens[i]), num(tokens[i + 1]), num(tokens[i + 2]), num(tokens[i + 3]), num(tokens[i + 4]), num(tokens[i + 5])));
				i += 6;
				break;
			default:
				throw new IllegalArgumentException("Unknown path command " + cmd + " in " + data);
			}
		}
		// Uses setPathElements so that labels are cleared the same way.
		setPathElements(elements);
	}

	private static double num(String s) {
		return Double.parseDouble(s);
	}

	/**
	 * Adds a tag text with its left baseline at x,y.
	 */
	public void addLabel(String text, double x, double y) {
		Text t = new Text(x, y, text);
		t.setFont(Font.font(9));
		// Takes the stroke colour current at creation; themeChanged recolours existing labels
		// later.
		t.setFill(path.getStroke());
		labels.add(t);
		getChildren().add(t);
	}

	private void clearLabels() {
		getChildren().removeAll(labels);
		labels.clear();
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		themeChanged(true);
	}

	public void themeChanged(boolean lightTheme) {
		// Selected: highlight colour at 2.5 px; unselected: foreground colour at 1.5 px.
		Color c = selected ? SchematicView.highlightColor : SchematicView.themeForeground;
		path.setStroke(c);
		path.setStrokeWidth(selected ? 2.5 : 1.5);
		for (Text t : labels)
			t.setFill(c);
	}
}
