/*
 * Describes one named style of a theme, a table of property values for views of one vclass, and
 * finds styles for a view. find looks a name up among the current theme's styles for the view.
 * filtered walks a style map for the first style that fits both the view's vclass and a style
 * class filter. A view stores only the style's name, and find turns that name back into a Style.
 */
package dsp.gui.designer.theme;

import dsp.gui.designer.DesignerAccordionController;
import dsp.gui.designer.model.view;
import dsp.gui.util.OProperties;

import java.util.HashMap;

/**
 * A named set of property values for one view class of a theme. Values are keyed by the
 * properties' xmlTag. The style class lets a library tile (its style filter) pick its own styles,
 * for example "Rotary" among the horizontal switches.
 */
public class Style {

	private String name;
	private String vclass;
	private String styleClass;
	private OProperties properties;

	public Style(String name, String vclass, String styleClass, OProperties properties) {
		this.name = name;
		this.vclass = vclass;
		this.styleClass = styleClass;
		this.properties = properties;
	}

	/**
	 * The style of that name for the view in the current theme; null without a theme or when there
	 * is no such style, as for "custom".
	 */
	public static Style find(view v, String name) {
		DesignerTheme theme = DesignerAccordionController.getTheme();
		// A null name returns null before the theme is asked, so a view with no stored style never
		// reaches getStyles.
		if (theme == null || name == null) {
			return null;
		}
		return theme.getStyles(v).get(name);
	}

	/**
	 * The first style of the map made for the view's class whose style class matches the filter;
	 * null when there is none.
	 */
	public static Style filtered(view v, HashMap<String, Style> styles, String filter) {
		// When several styles fit, the map's iteration order decides which one wins, and a HashMap
		// does not keep insertion order.
		for (Style s : styles.values()) {
			if (s.appliesTo(v) && matchesFilter(s.getStyleClass(), filter)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * No filter matches any style class.
	 */
	public static boolean matchesFilter(String styleClass, String filter) {
		// Case is ignored. A style with a null style class matches only when there is no filter.
		return filter == null || filter.equalsIgnoreCase(styleClass);
	}

	boolean appliesTo(view v) {
		return vclass.equals(v.getVclass());
	}

	public String getName() {
		return name;
	}

	public String getVclass() {
		return vclass;
	}

	public String getStyleClass() {
		return styleClass;
	}

	/**
	 * What a view stores in its style property: the style's name.
	 */
	public String toStyleString() {
		return name;
	}

	public OProperties getProperties() {
		return properties;
	}

	public String getValue(String xmlTag) {
		return properties.getProperty(xmlTag);
	}
}
