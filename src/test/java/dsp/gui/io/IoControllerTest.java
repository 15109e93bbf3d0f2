/*
 * Checks the I/O rows that edit a control of a Waveformer inside a Graph. Switching the port type
 * must change the control's display mode and call the refresh callback each time. Unparsable
 * spinner text must be marked red and never reach the port. Edits to the switch labels must be
 * written back to the component's attribute. The toolkit is started once, and the rows are built
 * and driven on the JUnit thread.
 */
package dsp.gui.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.graph.components.Waveformer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs a display (Xvfb) for the FX toolkit. */
class IoControllerTest {

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	/**
	 * JUnit creates a new instance for each test method, so each test gets a fresh Waveformer,
	 * Graph and refresh count.
	 */
	private final Waveformer w = new Waveformer("W");
	private final Graph g = new Graph("g");
	private int refreshes = 0;

	/**
	 * Adds the Waveformer to the graph and then looks for the named control among the graph's
	 * defined controls; if none is found, it fails with an AssertionError that names it.
	 */
	private ControlPort control(String name) {
		g.addComponent(w);
		for (ControlPort c : g.getDefinedGraphControls()) {
			if (c.getName().equals(name)) return c;
		}
		throw new AssertionError(name);
	}

	@Test
	void typeSwitchTurnsAControlIntoAnInputAndBack() {
		ControlPort amp = control("Amp");
		IoController row = IoController.loadController();
		// The refresh callback only counts calls, and the two type switches below should give two.
		row.setup(() -> refreshes++, "Amp", "Control", g, amp, null, null);

		row.cbPortType.getSelectionModel().select("Input");
		assertEquals(ControlPort.DisplayMode.PORT, amp.getDisplayMode());
		row.cbPortType.getSelectionModel().select("Control");
		assertEquals(ControlPort.DisplayMode.POT, amp.getDisplayMode());
		assertEquals(2, refreshes);
	}

	@SuppressWarnings("unchecked")
	@Test
	void badRangeTextIsMarkedAndNotApplied() {
		ControlPort amp = control("Amp");
		IoCtrlController row = IoCtrlController.createInstance();
		row.setup(() -> refreshes++, "Amp", "Control", g, amp, null, null);
		Spinner<Double> min = (Spinner<Double>) row.getView().lookup("#sCtrlMin");
		Spinner<Double> def = (Spinner<Double>) row.getView().lookup("#sCtrlDef");

		// The minimum gets unparsable text and only the default is committed. The minimum stays at
		// 0 and is marked red, while 0.25 reaches the port's default.
		min.getEditor().setText("abc");
		def.getEditor().setText("0.25");
		def.commitValue();
		assertEquals(0f, amp.getMinimumValue());
		assertTrue(min.getStyle().contains("red"));
		assertEquals(0.25f, amp.getDefaultValue());
	}

	@SuppressWarnings("unchecked")
	@Test
	void badTextTypedIntoOneSpinnerIsMarkedAndItsCommitKeepsTheValue() {
		ControlPort amp = control("Amp");
		IoCtrlController row = IoCtrlController.createInstance();
		row.setup(() -> refreshes++, "Amp", "Control", g, amp, null, null);
		Spinner<Double> max = (Spinner<Double>) row.getView().lookup("#sCtrlMax");
		float before = amp.getMaximumValue();

		// Typing bad text alone marks the field red, before any commit.
		max.getEditor().setText("abc");
		assertTrue(max.getStyle().contains("red"));
		max.commitValue(); // as on focus loss
		// The commit restores the spinner to the old maximum (a Double, hence the cast from the
		// port's float), and the port keeps its value.
		assertEquals((double) before, max.getValue());
		assertEquals(before, amp.getMaximumValue());
	}

	@Test
	void switchLabelsAreKeptInTheComponentAttribute() {
		ControlPort wave = control("Wave");
		IoCtrlController row = IoCtrlController.createInstance();
		row.setup(() -> refreshes++, "Wave", "Control", g, wave, null, null);
		((Button) row.getView().lookup("#bSwitchLabels")).fire();

		// Firing the switch-labels button adds a nested GridPane of label text fields to the main
		// grid; the first field is edited here.
		GridPane main = (GridPane) row.getView().lookup("#gpMainGridPane");
		GridPane labels = (GridPane) main.getChildren().filtered(n -> n instanceof GridPane).get(0);
		Node first = labels.getChildren().filtered(n -> n instanceof TextField).get(0);
		((TextField) first).setText("Soft");
		// The labels are kept as comma-separated text in the Waveformer's "Wave-labels" attribute,
		// with the edited label first.
		assertTrue(w.getAttribute("Wave-labels").startsWith("Soft,"));
	}
}
