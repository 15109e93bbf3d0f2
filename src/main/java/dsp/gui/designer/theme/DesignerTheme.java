/*
 * Loads the designer themes listed in themes.txt once and keeps them in a static map keyed by
 * lower-case name. Each theme.xml is read twice: VstGuiModel restores its bitmaps, fonts and
 * colors, and a DOM pass turns each style element into a Style keyed by view class and name.
 * Bitmap and font files are then copied into a temp folder for the theme, and the model's paths
 * are rewritten to point at those files. Callers look a theme up with forName and ask it for the
 * styles that apply to a view, or for icons and scaled renderings of its resources.
 */
package dsp.gui.designer.theme;

import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.bitmap;
import dsp.gui.designer.model.color;
import dsp.gui.designer.model.font;
import dsp.gui.designer.model.view;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.util.OProperties;
import dsp.util.Logger;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A designer theme: resources (bitmaps, fonts, colors) that designs may use by name, and styles,
 * the property values a view gets when dropped or restyled.
 * Themes ship as resources: themes.txt lists the theme names, each theme is <name>/theme.xml (a
 * design document whose styles section holds one style element per style) with its files beside
 * it. The files are copied to the temp folder on loading, so that they resolve as files.
 */
public class DesignerTheme {

	private static HashMap<String, DesignerTheme> themes = null;

	private String name;
	private VstGuiModel model;
	private HashMap<String, Style> styles = new HashMap<String, Style>();

	private DesignerTheme(String name) {
		this.name = name;
	}

	/**
	 * Keyed by lower-case name, in the order of themes.txt. Loaded on the first call.
	 */
	public static HashMap<String, DesignerTheme> getThemes() {
		// themes is set before the list is read, so if themes.txt cannot be opened or read, the
		// failure is logged once and every later call returns the same empty or partial map
		// without trying again.
		if (themes == null) {
			themes = new LinkedHashMap<String, DesignerTheme>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					DesignerTheme.class.getResourceAsStream("themes.txt"), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					// Lines are trimmed and blank ones skipped, so surrounding spaces never reach
					// the resource path.
					line = line.trim();
					if (line.length() > 0) {
						try {
							// A theme that fails to load is logged and left out, and the remaining
							// themes still load.
							DesignerTheme theme = load(line);
							// Two lines that differ only in case share one key: the later theme
							// replaces the earlier one, while LinkedHashMap keeps the key at its
							// first position.
							themes.put(theme.getName().toLowerCase(), theme);
						} catch (Exception e) {
							Logger.logSevere(e, "Loading designer theme " + line);
						}
					}
				}
			} catch (Exception e) {
				Logger.logSevere(e, "Reading designer theme list");
			}
		}
		return themes;
	}

	public static DesignerTheme forName(String name) {
		// Lookup ignores case because keys are lower-cased on loading; an unknown name gives null.
		return getThemes().get(name.toLowerCase());
	}

	private static DesignerTheme load(String name) throws Exception {
		DesignerTheme theme = new DesignerTheme(name);
		String folder = name + "/";
		theme.model = new VstGuiModel();
		try (InputStream in = DesignerTheme.class.getResourceAsStream(folder + "theme.xml")) {
			theme.model.restoreFromStream(in);
		}
		// The style pass needs a stream of its own, so theme.xml is opened a second time.
		try (InputStream in = DesignerTheme.class.getResourceAsStream(folder + "theme.xml")) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			// getElementsByTagName matches style elements at any depth, in document order.
			NodeList list = root.getElementsByTagName("style");
			for (int i = 0; i < list.getLength(); i++) {
				Style s = readStyle((Element) list.item(i));
				// A later style with the same class and name replaces an earlier one.
				theme.styles.put(s.getVclass() + ":" + s.getName(), s);
			}
		}

		// Each theme gets its own folder under the temp folder, so files of the same name in two
		// themes do not collide.
		File dir = new File(dsp.System.getTemp(), "themes/" + name);
		// If the folder cannot be made, the copy in extract throws an IOException, and getThemes
		// logs the theme and leaves it out.
		dir.mkdirs();
		for (bitmap b : theme.model.getBitmaps()) {
			// After this the bitmap path is absolute, so it resolves as a file and no longer
			// against the theme's resource folder.
			b.setPath(extract(folder, b.getPath(), dir));
		}
		for (font f : theme.model.getFonts()) {
			// Fonts without a file keep their entry unchanged.
			if (f.getFontfile() != null) {
				f.setFontfile(extract(folder, f.getFontfile(), dir));
			}
		}
		return theme;
	}

	/**
	 * Copies the theme file to the folder and gives its absolute path.
	 */
	private static String extract(String folder, String file, File dir) throws IOException {
		// file is the name as written in theme.xml; for example, "knob.png" is read from the
		// theme's resource folder and written into its temp folder under the same name.
		File target = new File(dir, file);
		try (InputStream in = DesignerTheme.class.getResourceAsStream(folder + file)) {
			// REPLACE_EXISTING overwrites a copy left by an earlier load, so the temp file matches
			// the shipped resource.
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return target.getAbsolutePath();
	}

	/**
	 * Attributes name, class and style-class describe the style; every other attribute is a
	 * property value.
	 */
	private static Style readStyle(Element e) {
		OProperties values = new OProperties();
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			String key = a.getNodeName();
			// For example, <style name="default" class="CKnob" angle-start="120"/> gives the
			// values {angle-start=120}.
			if (!"name".equals(key) && !"class".equals(key) && !"style-class".equals(key)) {
				values.put(key, a.getNodeValue());
			}
		}
		// hasAttribute tells an absent style-class, given here as null, apart from one that is
		// present but empty.
		String styleClass = e.hasAttribute("style-class") ? e.getAttribute("style-class") : null;
		return new Style(e.getAttribute("name"), e.getAttribute("class"), styleClass, values);
	}

	/**
	 * Null when the file holds no font that can be loaded.
	 */
	public static Font loadFontFromFile(File f) {
		try (InputStream in = new FileInputStream(f)) {
			// Font.loadFont also makes the font available to JavaFX and returns null when the data
			// is not a font; 12 only sets the size of the Font it returns.
			return Font.loadFont(in, 12);
		} catch (IOException e) {
			// A file that cannot be opened or read also gives null, so callers need to check only
			// for null.
			return null;
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The theme's resources.
	 */
	public VstGuiModel getModel() {
		return model;
	}

	/**
	 * All styles, keyed by view class and style name, as "CKnob:default".
	 */
	public HashMap<String, Style> getStyles() {
		return styles;
	}

	/**
	 * The styles for the view's class, keyed by style name.
	 */
	public HashMap<String, Style> getStyles(view v) {
		// A new map is built on every call, so callers may change it without touching the theme.
		HashMap<String, Style> map = new HashMap<String, Style>();
		for (Style s : styles.values()) {
			// If two styles that apply share a name, the one met last in the HashMap's unspecified
			// order wins.
			if (s.appliesTo(v)) {
				map.put(s.getName(), s);
			}
		}
		return map;
	}

	public HashMap<String, Style> getStylesFor(view v) {
		return getStyles(v);
	}

	/**
	 * The view's style named "default"; null when its class has none.
	 */
	public Style getDefaultStyle(view v) {
		// Builds the whole filtered map just to read one entry.
		return getStyles(v).get("default");
	}

	/**
	 * A bitmap's image or a color's swatch, size pixels square; null for anything else or a
	 * missing file.
	 */
	public Image getIcon(vstobjbase obj, int size) {
		if (obj instanceof bitmap) {
			File f = VstGuiModel.getBitmapFile((bitmap) obj);
			// When getBitmapFile gives no file, there is no icon.
			if (f == null) {
				return null;
			}
			// The two trues keep the aspect ratio and smooth the scaling, so the image fits inside
			// a size-by-size box: a 200 by 100 bitmap at size 32 comes out 32 by 16.
			return new Image(f.toURI().toString(), size, size, true, true);
		}
		if (obj instanceof color) {
			WritableImage image = new WritableImage(size, size);
			PixelWriter pw = image.getPixelWriter();
			Color c = VstGuiModel.toJavaFxColor((color) obj);
			// Every pixel gets the same color, alpha included, so a translucent color gives a
			// translucent swatch.
			for (int x = 0; x < size; x++) {
				for (int y = 0; y < size; y++) {
					pw.setColor(x, y, c);
				}
			}
			return image;
		}
		return null;
	}

	/**
	 * The bitmap's image scaled to width by height; null when the bitmap or its file is missing.
	 */
	public BufferedImage renderBitmap(bitmap b, boolean smooth, int width, int height) throws IOException {
		File f = VstGuiModel.getBitmapFile(b);
		if (f == null) {
			return null;
		}
		BufferedImage source = ImageIO.read(f);
		// TYPE_INT_ARGB keeps the transparent pixels of the source.
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		// smooth picks bilinear blending; otherwise nearest neighbour keeps hard pixel edges.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth
				? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		// The source is stretched to exactly width by height, whatever its aspect ratio.
		g.drawImage(source, 0, 0, width, height, null);
		// dispose releases the drawing context once the single draw is done.
		g.dispose();
		return scaled;
	}
}
