/*
 * A Symbol that adds an ImageView of the component's drawing below its ports. A 200 ms Timeline
 * starts when the symbol gains a scene and stops when it loses one or when removed() is called.
 * Each tick, while Runner reports running, binds the shared viewport to the component's gcontext,
 * has the context parent draw, and copies java_Image into the view. The extra size comes from the
 * context's w and h.
 */
package dsp.gui.schematic.symbol;

import dsp.graph.Component;
import dsp.graph.Viewport;
import dsp.gui.schematic.Symbol;
import dsp.runner.Runner;
import dsp.runtime.gcontext;

import java.awt.image.BufferedImage;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

/**
 * Symbol of a component with a viewport: below its ports it shows what the component draws,
 * redrawn every 200 ms while the graph runs and the symbol is on the canvas.
 */
public class ViewportSymbol extends Symbol {

	/**
	 * Every viewport symbol draws through this one instance, set as the context's drawing object
	 * before each redraw.
	 */
	static Viewport sharedViewport = new SpektarAwtViewportImpl();

	private gcontext context;
	private ImageView imageView = new ImageView();
	private Timeline timer;

	public ViewportSymbol(Component c) {
		super(c);
		context = c.getGraphicsContext();
		imageView.setFitWidth(context.w);
		imageView.setFitHeight(context.h);
		getChildren().add(imageView);
		// A Timeline handler runs on the FX thread, so redraw may update the ImageView directly.
		timer = new Timeline(new KeyFrame(Duration.millis(200), e -> redraw()));
		timer.setCycleCount(Animation.INDEFINITE);
		sceneProperty().addListener((o, oldScene, newScene) -> {
			if (newScene != null)
				timer.play();
			else
				timer.stop();
		});
	}

	private void redraw() {
		// While stopped, the view keeps showing the last frame.
		if (!Runner.isRunning())
			return;
		// The viewport is shared, so each redraw binds it and calls init again before drawing.
		context.drawingObject = sharedViewport;
		sharedViewport.init(context);
		context.parent.draw();
		// java_Image must be a BufferedImage, or the cast throws.
		imageView.setImage(SwingFXUtils.toFXImage((BufferedImage) context.java_Image, null));
	}

	@Override
	public void removed() {
		timer.stop();
	}

	@Override
	protected double getExtraHeight() {
		// The image plus padding: layoutExtra puts the image half the padding below the ports,
		// leaving the other half below it.
		return context.h + PADDING;
	}

	@Override
	protected double getExtraWidth() {
		return context.w;
	}

	@Override
	protected void layoutExtra(double top, double width) {
		// Centres the image across the symbol width.
		imageView.relocate((width - context.w) / 2, top + PADDING / 2);
	}
}
