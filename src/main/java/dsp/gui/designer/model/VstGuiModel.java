/*
 * Holds a whole GUI design in memory and writes and reads it as an XML document. Templates hold
 * containers of views, and resource lists (bitmaps, fonts, colors, gradients, control tags) sit
 * beside them. Name lookups fall back to the current designer theme's model when a name is not
 * found locally. One template at a time is current: changing it notifies the
 * DataModelChangeListeners through templateChanged, and a full restore notifies them through
 * modelLoaded. Resource files are resolved against the project file's folder, and fonts and images
 * for the canvas are built from them.
 */
package dsp.gui.designer.model;

import dsp.gui.app.DspAppController;
import dsp.gui.designer.DesignerAccordionController;
import dsp.gui.designer.model.classes.cviewcontainer;
import dsp.gui.designer.theme.DesignerTheme;
import dsp.gui.designer.theme.Style;
import dsp.gui.project.ProjectManager;
import dsp.model.DataModel;
import dsp.model.DataModelChangeListener;
import dsp.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The design document: templates holding containers of views, and the resources they use (bitmaps,
 * fonts, colors, gradients) plus the control tags views bind to. Saved as the toolkit's XML UI
 * description; model attributes such as the theme name go on the root element.
 * Bitmaps, fonts and colors not found in the design are looked up in the current theme.
 */
public class VstGuiModel implements DataModel {

	/**
	 * Used only when writing; reading does not check the root element's name.
	 */
	private static final String ROOT = "vstgui-ui-description";

	private ObservableList<template> templates = FXCollections.observableArrayList();
	/**
	 * Null only after every template has been removed. getContainers and addView assume it is set.
	 */
	private template current = null;

	private ObservableList<bitmap> bitmaps = FXCollections.observableArrayList();
	private ObservableList<font> fonts = FXCollections.observableArrayList();
	private ObservableList<color> colors = FXCollections.observableArrayList();
	private ObservableList<gradient> gradients = FXCollections.observableArrayList();
	private ObservableList<controltag> controlTags = FXCollections.observableArrayList();

	/**
	 * Root-element attributes other than version, kept in insertion order so they are written back
	 * in the order they were read or set.
	 */
	private Map<String, String> properties = new LinkedHashMap<String, String>();

	private List<DataModelChangeListener> changeListeners = new ArrayList<DataModelChangeListener>();

	/**
	 * A new model has one template with one empty container.
	 */
	public VstGuiModel() {
		// addTemplate makes this first template current.
		addTemplate(createDefaultTemplate("Default"));
	}

	public static template createDefaultTemplate(String name) {
		template t = new template();
		t.setName(name);
		cviewcontainer c = new cviewcontainer();
		c.setSize("640,400");
		t.addContainer(c);
		return t;
	}

	//-------------------------------------------------
	// Templates and views
	//-------------------------------------------------

	/**
	 * The template being edited.
	 */
	public template getTemplate() {
		return current;
	}

	public ObservableList<template> getTemplates() {
		return templates;
	}

	public void addTemplate(template t) {
		templates.add(t);
		// Only a template added while none is current becomes current; later additions leave the
		// current one alone.
		if (current == null) {
			current = t;
		}
	}

	/**
	 * Removing the current template makes the first remaining one current.
	 */
	public void removeTemplate(template t) {
		templates.remove(t);
		if (current == t) {
			// Listeners are told only when the removed template was the current one.
			current = templates.isEmpty() ? null : templates.get(0);
			fireTemplateChanged();
		}
	}

	/**
	 * Makes the template of that name current; an unknown name changes nothing.
	 */
	public void selectTemplate(String name) {
		for (template t : templates) {
			// The first template with a matching name wins when names repeat.
			if (Util.compare(name, t.getName())) {
				current = t;
				fireTemplateChanged();
				return;
			}
		}
	}

	/**
	 * The containers of the current template.
	 */
	public ObservableList<cviewcontainer> getContainers() {
		return current.getContainers();
	}

	/**
	 * Adds a container to the current template.
	 */
	public void addView(view v) {
		// Only containers may be added at this level; any other view type throws
		// ClassCastException on the cast.
		current.addContainer((cviewcontainer) v);
	}

	/**
	 * Detaches the view from its container, or a container from its template.
	 */
	public void removeView(view v) {
		// A view with another kind of parent, or with none, is left as it is.
		vstobjbase parent = v.getParentView();
		if (parent instanceof cviewcontainer) {
			((cviewcontainer) parent).removeView(v);
		} else if (parent instanceof template) {
			((template) parent).removeContainer((cviewcontainer) v);
		}
	}

	//-------------------------------------------------
	// Resources
	//-------------------------------------------------

	public ObservableList<bitmap> getBitmaps() {
		return bitmaps;
	}

	public ObservableList<font> getFonts() {
		return fonts;
	}

	public ObservableList<color> getColors() {
		return colors;
	}

	public ObservableList<gradient> getGradients() {
		return gradients;
	}

	public List<controltag> getControlTags() {
		return controlTags;
	}

	public void setControlTags(List<controltag> tags) {
		// setAll replaces the contents in place, so listeners on the list stay attached.
		controlTags.setAll(tags);
	}

	public List<String> getBitmapNames() {
		return names(getBitmapChoices());
	}

	public List<String> getFontNames() {
		return names(getFontChoices());
	}

	public List<String> getColorNames() {
		return names(getColorChoices());
	}

	/**
	 * The bitmaps a view can be given: the design's, then those of the current theme that no design
	 * bitmap of the same name hides.
	 */
	public List<bitmap> getBitmapChoices() {
		return withTheme(VstGuiModel::getBitmaps);
	}

	/**
	 * The fonts a view can be given: the design's, then those of the current theme that no design
	 * font of the same name hides.
	 */
	public List<font> getFontChoices() {
		return withTheme(VstGuiModel::getFonts);
	}

	/**
	 * The colors a view can be given: the design's, then those of the current theme that no design
	 * color of the same name hides.
	 */
	public List<color> getColorChoices() {
		return withTheme(VstGuiModel::getColors);
	}

	/**
	 * This model's resources of one kind (bitmaps, fonts or colors), then those of the current
	 * theme whose name is not taken yet.
	 */
	private <T extends vstobjbase> List<T> withTheme(Function<VstGuiModel, List<T>> kind) {
		// A new list is built, so adding theme entries never changes this model's own lists.
		List<T> list = new ArrayList<T>(kind.apply(this));
		VstGuiModel theme = themeModel();
		if (theme != null) {
			List<String> names = names(list);
			for (T t : kind.apply(theme)) {
				// A name already present hides the theme entry. For example, design color x and
				// theme color x yield only the design's. names is updated as entries are added, so
				// a name repeated in the theme also appears once.
				if (!names.contains(nameOf(t))) {
					list.add(t);
					names.add(nameOf(t));
				}
			}
		}
		return list;
	}

	/**
	 * The names of bitmaps, fonts or colors, in order.
	 */
	private static List<String> names(List<? extends vstobjbase> resources) {
		List<String> names = new ArrayList<String>();
		for (vstobjbase r : resources) {
			names.add(nameOf(r));
		}
		return names;
	}

	private static String nameOf(vstobjbase resource) {
		// Every resource is expected to have a property called name.
		return resource.getProperty("name").getValue();
	}

	public List<String> getGradientNames() {
		// Gradient names come from this model only, never from the theme.
		List<String> names = new ArrayList<String>();
		for (gradient g : gradients) {
			names.add(g.getName());
		}
		return names;
	}

	/**
	 * With replace, a bitmap of the same name takes the new values; without, the one present is
	 * kept. A new name is always added.
	 */
	public void addBitmap(bitmap b, boolean replace) {
		for (bitmap old : bitmaps) {
			// A matching name ends the search, so a bitmap name is never added twice.
			if (Util.compare(old.getName(), b.getName())) {
				if (replace) {
					old.copyFrom(b);
				}
				return;
			}
		}
		bitmaps.add(b);
	}

	public void removeFont(font f) {
		fonts.remove(f);
	}

	public bitmap findBitmap(String name) {
		for (bitmap b : bitmaps) {
			// A null name matches nothing here. It is then passed to the theme, where it matches
			// nothing either.
			if (name != null && name.equals(b.getName())) {
				return b;
			}
		}
		// The theme's own lookup stops there, because themeModel gives null for the theme's model
		// itself.
		VstGuiModel theme = themeModel();
		return theme != null ? theme.findBitmap(name) : null;
	}

	public font findFont(String name) {
		for (font f : fonts) {
			if (name != null && name.equals(f.getName())) {
				return f;
			}
		}
		VstGuiModel theme = themeModel();
		return theme != null ? theme.findFont(name) : null;
	}

	public color findColor(String name) {
		for (color c : colors) {
			if (name != null && name.equals(c.getName())) {
				return c;
			}
		}
		VstGuiModel theme = themeModel();
		return theme != null ? theme.findColor(name) : null;
	}

	/**
	 * Throws when no color of that name is found.
	 */
	public Color findJavaFxColor(String name) {
		color c = findColor(name);
		if (c == null) {
			// Unlike findColor, a missing name is an error here rather than null.
			throw new RuntimeException("Unknown color " + name);
		}
		return toJavaFxColor(c);
	}

	/**
	 * The model of the current theme, unless that is this model.
	 */
	private VstGuiModel themeModel() {
		DesignerTheme theme = DesignerAccordionController.getTheme();
		if (theme == null || theme.getModel() == this) {
			return null;
		}
		return theme.getModel();
	}

	//-------------------------------------------------
	// Colors
	//-------------------------------------------------

	public static color createColorResource(String name, Color c) {
		color cc = new color();
		cc.setName(name);
		// Each channel is scaled to 0..255 and written as two hex digits in RGBA order. For
		// example, opaque pure red gives #FF0000FF.
		cc.setRgba(String.format("#%02X%02X%02X%02X", Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255),
				Math.round(c.getBlue() * 255), Math.round(c.getOpacity() * 255)));
		return cc;
	}

	public static Color toJavaFxColor(color c) {
		return Color.web(c.toHashHex());
	}

	/**
	 * A color name of the design or theme, or a literal "#..." value; null when neither.
	 */
	public static Color getDesignerColor(String value) {
		// Any exception from parsing becomes null, so callers can treat the result as no color.
		try {
			return propHelper.parseColor(value);
		} catch (Exception e) {
			return null;
		}
	}

	//-------------------------------------------------
	// Files, images, fonts
	//-------------------------------------------------

	/**
	 * An existing absolute path is taken as is. Anything else is looked up in the project folder,
	 * then in the project's resource folder (named after the project file) by path and by file
	 * name. Null when not found.
	 */
	public static File resolveResourceFile(String name) {
		if (name == null) {
			return null;
		}
		File f = new File(name);
		// A relative path, or an absolute path that does not exist, falls through to the project
		// lookup.
		if (f.isAbsolute() && f.exists()) {
			return f;
		}
		ProjectManager project = DspAppController.getProject();
		File projectFile = project != null ? project.getProjectFile() : null;
		// Without an open project, only existing absolute paths resolve.
		if (projectFile == null) {
			return null;
		}
		File dir = projectFile.getParentFile();
		File resources = new File(dir, Util.removeExtension(projectFile.getName()));
		// The first existing candidate wins, in this order: folder/name, resources/name, then
		// resources/file name only. For example, project /p/synth.prj and name img/knob.png give
		// /p/img/knob.png, /p/synth/img/knob.png and /p/synth/knob.png.
		for (File c : new File[] { new File(dir, name), new File(resources, name), new File(resources, f.getName()) }) {
			if (c.exists()) {
				return c;
			}
		}
		return null;
	}

	public static File getBitmapFile(bitmap b) {
		if (b == null) {
			return null;
		}
		return resolveResourceFile(b.getPath());
	}

	public static File getFontFile(font f) {
		if (f == null) {
			return null;
		}
		return resolveResourceFile(f.getFontfile());
	}

	public File resolveBitmapFile(bitmap b) {
		return getBitmapFile(b);
	}

	public File resolveFontFile(font f) {
		return getFontFile(f);
	}

	/**
	 * Null when the bitmap or its file is not found.
	 */
	public Image loadBitmapImage(String name) {
		File f = getBitmapFile(findBitmap(name));
		if (f == null) {
			return null;
		}
		// The file is handed to Image as a URI string.
		return new Image(f.toURI().toString());
	}

	public Image loadScaledBitmapImage(String name, double width, double height, boolean preserveRatio, boolean smooth) {
		File f = getBitmapFile(findBitmap(name));
		if (f == null) {
			return null;
		}
		return new Image(f.toURI().toString(), width, height, preserveRatio, smooth);
	}

	/**
	 * The font's own file is loaded when it has one; otherwise the installed font of its font name
	 * is used. No font gives the default font.
	 */
	public Font createFont(font f) {
		if (f == null) {
			return Font.getDefault();
		}
		File file = getFontFile(f);
		if (file != null) {
			// The loaded font supplies only the family; weight, posture and size come from the
			// font resource.
			Font loaded = DesignerTheme.loadFontFromFile(file);
			if (loaded != null) {
				return Font.font(loaded.getFamily(), fontWeight(f), fontPosture(f), fontSize(f));
			}
		}
		// A font file that is missing or cannot be loaded falls back to the installed font of the
		// resource's font name.
		return createSystemFont(f);
	}

	public Font createSystemFont(font f) {
		if (f == null) {
			return Font.getDefault();
		}
		return Font.font(f.getFontname(), fontWeight(f), fontPosture(f), fontSize(f));
	}

	private static FontWeight fontWeight(font f) {
		return "true".equals(f.getBold()) ? FontWeight.BOLD : FontWeight.NORMAL;
	}

	private static FontPosture fontPosture(font f) {
		return "true".equals(f.getItalic()) ? FontPosture.ITALIC : FontPosture.REGULAR;
	}

	private static double fontSize(font f) {
		// A missing size gives the default font size; a non-numeric size throws
		// NumberFormatException.
		return f.getSize() != null ? Double.parseDouble(f.getSize()) : Font.getDefault().getSize();
	}

	//-------------------------------------------------
	// Theme and model attributes
	//-------------------------------------------------

	/**
	 * Sets every styled view's properties to the values of the theme's style of that name, and
	 * records the theme in the model.
	 */
	public void applyTheme(DesignerTheme theme) {
		// The theme name is stored as a root attribute so it is saved with the design.
		properties.put("spektar.theme", theme.getName());
		for (template t : templates) {
			for (cviewcontainer c : t.getContainers()) {
				applyTheme(theme, c);
			}
		}
	}

	private void applyTheme(DesignerTheme theme, view v) {
		// Views whose style has no entry in the theme keep their values, but their children are
		// still visited.
		Style s = theme.getStyles(v).get(v.getStyle());
		if (s != null) {
			for (Map.Entry<Object, Object> e : s.getProperties().entrySet()) {
				property p = v.getPropertyByXmlTag((String) e.getKey());
				if (p != null) {
					// as view.applyStyle does, so that a later edit makes the style custom
					p.removeListener(v.customStyleListener);
					p.setValue((String) e.getValue());
					p.addListener(v.customStyleListener);
				}
			}
		}
		if (v instanceof cviewcontainer) {
			for (view child : ((cviewcontainer) v).getViews()) {
				applyTheme(theme, child);
			}
		}
	}

	public String getProperty(String key, String def) {
		String v = properties.get(key);
		return v != null ? v : def;
	}

	public void clearProperties() {
		properties.clear();
	}

	//-------------------------------------------------
	// Listeners
	//-------------------------------------------------

	/**
	 * The listener hears every change of the resource lists: bitmaps, fonts, colors, gradients.
	 */
	public void addListChangeListener(ListChangeListener<? super vstobjbase> l) {
		// The same listener is attached to all four resource lists. Control tags and templates are
		// not included.
		bitmaps.addListener(l);
		fonts.addListener(l);
		colors.addListener(l);
		gradients.addListener(l);
	}

	public void removeListChangeListener(ListChangeListener<? super vstobjbase> l) {
		bitmaps.removeListener(l);
		fonts.removeListener(l);
		colors.removeListener(l);
		gradients.removeListener(l);
	}

	@Override
	public void addChangeListener(DataModelChangeListener l) {
		changeListeners.add(l);
	}

	@Override
	public void removeChangeListener(DataModelChangeListener l) {
		changeListeners.remove(l);
	}

	private void fireTemplateChanged() {
		// Listeners are notified from a copy of the list, so one may remove itself while being
		// notified.
		for (DataModelChangeListener l : new ArrayList<DataModelChangeListener>(changeListeners)) {
			l.templateChanged();
		}
	}

	//-------------------------------------------------
	// Persistence
	//-------------------------------------------------

	/**
	 * A deep copy, made by writing and reading back the whole model.
	 */
	public VstGuiModel copy() {
		VstGuiModel m = new VstGuiModel();
		try {
			// The new model starts with a default template, which the restore replaces. A read
			// failure is wrapped, so copy throws no checked exception.
			m.restoreFromString(backupToString());
		} catch (Exception e) {
			throw new RuntimeException("Copying design failed", e);
		}
		return m;
	}

	@Override
	public String backupToString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// Each model property becomes an escaped attribute of the root element, after version.
		sb.append("<" + ROOT + " version=\"1\"");
		for (Map.Entry<String, String> e : properties.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(vstobjbase.escape(e.getValue())).append('"');
		}
		sb.append(">\n");
		// Sections are written in a fixed order, resources before templates; reading accepts them
		// in any order.
		writeSection(sb, "bitmaps", bitmaps);
		writeSection(sb, "fonts", fonts);
		writeSection(sb, "colors", colors);
		writeSection(sb, "gradients", gradients);
		writeSection(sb, "control-tags", controlTags);
		for (template t : templates) {
			// Templates are written at indent 2, and resource entries at indent 4 inside their
			// section.
			sb.append(t.write(2));
		}
		sb.append("</" + ROOT + ">\n");
		return sb.toString();
	}

	private static void writeSection(StringBuilder sb, String name, List<? extends vstobjbase> items) {
		sb.append("  <").append(name).append(">\n");
		for (vstobjbase o : items) {
			sb.append(o.write(4));
		}
		sb.append("  </").append(name).append(">\n");
	}

	@Override
	public void backupToStream(OutputStream os) throws Exception {
		os.write(backupToString().getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void restoreFromString(String backup) throws Exception {
		restoreFromStream(new ByteArrayInputStream(backup.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Replaces the whole model by the document. Sections it does not know are skipped. Without any
	 * template a default one is made; the first template becomes current.
	 */
	@Override
	public void restoreFromStream(InputStream is) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Doctype declarations are rejected and entity references are not expanded, so the parser
		// loads no external definitions.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		Document doc = dbf.newDocumentBuilder().parse(is);
		Element root = doc.getDocumentElement();

		// Sections are read into new lists first, and the model's lists are swapped only after the
		// whole document has been read.
		List<template> newTemplates = new ArrayList<template>();
		List<bitmap> newBitmaps = new ArrayList<bitmap>();
		List<font> newFonts = new ArrayList<font>();
		List<color> newColors = new ArrayList<color>();
		List<gradient> newGradients = new ArrayList<gradient>();
		List<controltag> newTags = new ArrayList<controltag>();

		properties.clear();
		NamedNodeMap attributes = root.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			// backupToString writes version itself, so it is not kept as a property.
			if (!"version".equals(a.getNodeName())) {
				properties.put(a.getNodeName(), a.getNodeValue());
			}
		}

		for (Element section : children(root)) {
			switch (section.getTagName()) {
				case "bitmaps":
					for (Element e : children(section)) {
						newBitmaps.add(read(new bitmap(), e));
					}
					break;
				case "fonts":
					for (Element e : children(section)) {
						newFonts.add(read(new font(), e));
					}
					break;
				case "colors":
					for (Element e : children(section)) {
						newColors.add(read(new color(), e));
					}
					break;
				case "gradients":
					for (Element e : children(section)) {
						newGradients.add(readGradient(e));
					}
					break;
				case "control-tags":
					for (Element e : children(section)) {
						newTags.add(read(new controltag(), e));
					}
					break;
				case "template":
					template t = read(new template(), section);
					for (Element e : children(section)) {
						view v = readView(e);
						// Only containers are kept directly under a template; any other view at
						// that level is dropped.
						if (v instanceof cviewcontainer) {
							t.addContainer((cviewcontainer) v);
						}
					}
					newTemplates.add(t);
					break;
				default:
					break;
			}
		}
		if (newTemplates.isEmpty()) {
			newTemplates.add(createDefaultTemplate("Default"));
		}

		bitmaps.setAll(newBitmaps);
		fonts.setAll(newFonts);
		colors.setAll(newColors);
		gradients.setAll(newGradients);
		controlTags.setAll(newTags);
		// current is set before templates changes, so listeners on the template list already see
		// the new current template.
		current = newTemplates.get(0);
		templates.setAll(newTemplates);

		// The copy lets a listener remove itself during modelLoaded.
		for (DataModelChangeListener l : new ArrayList<DataModelChangeListener>(changeListeners)) {
			l.modelLoaded();
		}
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Text, comments and other non-element nodes are skipped.
			if (nodes.item(i) instanceof Element) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	private static <T extends vstobjbase> T read(T obj, Element e) {
		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			// Each attribute is handed to the object by its XML tag name.
			obj.setPropertyByXmlTag(a.getNodeName(), a.getNodeValue());
		}
		return obj;
	}

	/**
	 * The view class comes from the class attribute; nested views go into containers.
	 */
	private static view readView(Element e) {
		// A missing style-filter attribute is passed as null, not as the empty string getAttribute
		// would give.
		String filter = e.hasAttribute("style-filter") ? e.getAttribute("style-filter") : null;
		view v = read(ViewFactory.createView(e.getAttribute("class"), filter), e);
		if (v instanceof cviewcontainer) {
			for (Element c : children(e)) {
				((cviewcontainer) v).addView(readView(c));
			}
		}
		return v;
	}

	/**
	 * The first two color stops give the gradient's two colors.
	 */
	private static gradient readGradient(Element e) {
		gradient g = new gradient();
		g.setName(e.getAttribute("name"));
		List<Element> stops = children(e);
		// Stops beyond the second are ignored. With fewer than two stops, this reader does not set
		// the missing color and start.
		if (stops.size() > 0) {
			g.color1.setValue(stops.get(0).getAttribute("rgba"));
			g.start1.setValue(stops.get(0).getAttribute("start"));
		}
		if (stops.size() > 1) {
			g.color2.setValue(stops.get(1).getAttribute("rgba"));
			g.start2.setValue(stops.get(1).getAttribute("start"));
		}
		return g;
	}
}
