/*
 * Binds in two ways: setPort fixes a control; otherwise findTargetPort looks the control up by the
 * view's control tag on every call, so tag edits take effect. findTargetPort also moves the one
 * change listener to whatever control it returns, so any caller keeps the listener on the current
 * control. updateFromPort runs the subclass hooks in order, frame, display, then change, and then
 * render.
 */
package dsp.gui.designer;

import dsp.graph.ControlChangeListener;
import dsp.graph.ControlPort;
import dsp.gui.designer.model.classes.ccontrol;
import dsp.gui.designer.model.view;
import dsp.gui.schematic.SchematicController;
import dsp.runner.Runner;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;

/**
 * A symbol bound to a control of the graph by its view's control tag. It shows the control's value
 * and, while the graph runs, dragging it up or down changes the value.
 */
public abstract class DesignerControlSymbol extends DesignerSymbol {

	protected ControlPort port;
	protected Image image;

	/**
	 * The control's value when the drag began.
	 */
	private double dragStartValue;

	public DesignerControlSymbol(DesignerView designerView) {
		super(designerView);
	}

	@Override
	public void create(view v) {
		super.create(v);
		// Tag edits go to a separate listener object that is given this symbol.
		if (v instanceof ccontrol) {
			((ccontrol) v).controltag.addListener(new DesignerControlSymbolTagListener(this));
		}
	}

	/**
	 * Binds the symbol to the graph control of that name; no such control unbinds it.
	 */
	public void setControltag(String tag) {
		// A null result clears the fixed control, so findTargetPort falls back to the view's own
		// tag.
		setPort(findPort(tag));
	}

	public void setPort(ControlPort p) {
		port = p;
		updateFromPort();
	}

	/**
	 * The bound control, else the control named by the view's tag. The symbol follows the changes
	 * of the control it finds.
	 */
	protected ControlPort findTargetPort() {
		ControlPort p = port;
		if (p == null && viewObject instanceof ccontrol) {
			p = findPort(((ccontrol) viewObject).getControltag());
		}
		// The listener moves only when the control changes, so repeated calls never add it twice
		// to the same control.
		if (p != listenedPort) {
			if (listenedPort != null) {
				listenedPort.removeControlChangeListener(portListener);
			}
			listenedPort = p;
			if (p != null) {
				p.addControlChangeListener(portListener);
			}
		}
		return p;
	}

	private ControlPort listenedPort;
	/**
	 * Set when an update has been queued, cleared when it runs.
	 */
	private boolean updatePending = false;

	/**
	 * A change of the control, from any thread, shows on the FX thread; changes that come faster
	 * than it draws are shown once.
	 */
	private final ControlChangeListener portListener = new ControlChangeListener() {
		@Override
		public void valueChanged(ControlPort p) {
			if (updatePending) {
				return;
			}
			updatePending = true;
			Platform.runLater(() -> {
				// Cleared before updating, so a change that arrives during the update queues a new
				// one rather than being dropped.
				updatePending = false;
				updateFromPort();
			});
		}
	};

	/**
	 * The control of that name among the controls the open schematic's graph defines.
	 */
	private static ControlPort findPort(String tag) {
		// A null tag matches no control.
		if (tag == null) {
			return null;
		}
		// Searches the graph of the schematic open now, by exact name; the first match wins.
		for (ControlPort p : SchematicController.getInstance().getSchematic().getGraph().getDefinedGraphControls()) {
			if (tag.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Shows the control's value.
	 */
	public void updateFromPort() {
		ControlPort p = findTargetPort();
		updateFrame(p);
		updateDisplay(p);
		onPortChanged(p);
		render();
	}

	protected void updateFrame(ControlPort control) {
	}

	protected void updateDisplay(ControlPort control) {
	}

	protected void onPortChanged(ControlPort control) {
	}

	public void render() {
	}

	@Override
	protected void mousePressed(MouseEvent event) {
		super.mousePressed(event);
		ControlPort p = findTargetPort();
		if (p != null) {
			// dragBy computes from this start value, so its dy is the offset since the press, not
			// a step.
			dragStartValue = p.getValue();
		}
	}

	/**
	 * While the graph runs, a drag of 100 pixels up turns the control over its whole range.
	 */
	@Override
	protected void dragBy(double dx, double dy) {
		ControlPort p = findTargetPort();
		if (!Runner.isRunning() || p == null) {
			// When the graph is not running or no control is found, the drag moves the symbol as
			// the base class does.
			super.dragBy(dx, dy);
			return;
		}
		double min = p.getMinimumValue(), max = p.getMaximumValue();
		// Screen y grows downward, so dragging up (negative dy) raises the value; e.g. range 0 to
		// 10, start 4, dy -30 gives 7. Results outside the range are clamped to min or max.
		double value = dragStartValue - (max - min) * dy / 100;
		p.setValue((float) Math.max(min, Math.min(max, value)));
		updateFromPort();
	}
}
