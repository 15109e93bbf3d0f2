/*
 * Hands startup to the JavaFX launcher with Main as the application. Its image helpers load
 * resources relative to this class, where the application's images and style sheets sit.
 */
package dsp.gui.app;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import javafx.application.Application;
import javafx.scene.image.Image;

/**
 * Starts the program. The images and style sheets of the application sit beside this class.
 */
public class MainWrap {

	public static void main(String[] args) {
		Application.launch(Main.class, args);
	}

	public static Image loadImage(String name) {
		return new Image(MainWrap.class.getResourceAsStream(name));
	}

	public static Image loadIcon(String name) {
		// Does exactly what loadImage does.
		return loadImage(name);
	}

	public static BufferedImage readImage(InputStream in) throws IOException {
		// ImageIO.read returns null when no installed reader recognises the format.
		return ImageIO.read(in);
	}
}
