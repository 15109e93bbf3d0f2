/*
 * Base for placeable views: declares the properties every view shares and ties them to a named
 * style. Setting a style copies its values onto the view, keeping any property the user moved away
 * from the previous style's value. A later edit that departs from the current style's value
 * switches the style to "custom". getAbsolutePos adds up origins along the parent chain.
 */
package dsp.gui.designer.model;

import dsp.gui.designer.theme.Style;
import dsp.gui.util.OProperties;
import dsp.util.Util;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;

/**
 * View is the base class for everything that goes in a parent view
 */
public abstract class view extends vstobjbase {
		
	public property vclass = new property(this, "vclass");
	public property style = new property(this, "style", property.type.pprivate);
	public property size = new property(this, "size", property.type.coordinates2d);
	public property transparent = new property(this, "transparent", property.type.pbool);
	public property bitmap = new property(this, "bitmap", property.type.bitmapname);
	public property autosize = new property(this, "autosize", property.type.multistringfromlist);
	public property tooltip = new property(this, "tooltip");
	public property styleFilter = new property(this, "stylefilter", "style-filter", property.type.pprivate);
	public property aspectRatioLock = new property(this, "aspectratiolock", "aspect-ratio-lock", property.type.pprivate);
	
	private static String[] autosizeSides = { "left", "right", "top", "bottom" };

	public view() {
		super("view");
		this.aspectRatioLock.setValue("false");
		this.style.addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> _ov, String _o, String _n) {
				if (!Util.compare(_n, _o)) {
					applyStyle(_n);
				}
			}
		});
		autosize.choices = Arrays.asList(view.autosizeSides);
		// Written and looked up under the XML attribute name class, which the property sorter
		// places first.
		vclass.xmlTag = "class";
		origin.setValue("0,0");
	}

	/**
	 * Sets all properties at once from Style definition, except ones that are overriden in this instance.
	 * Styles are just a list of properties that are changed when switching.
	 * @param _style name of the style to apply
	 */
	final void applyStyle(String _style) {
		String o = style.getValue();
		// No style, "custom" and the already stored style apply nothing. Because the comparison is
		// against the stored value, setStyle calls this before saving the new name.
		if (_style == null || "custom".equals(_style) || Util.compare(_style, o)) {
			return;
		}
		Style prev = Style.find(this, o);
		Style next = Style.find(this, _style);
		if (next == null) {
			return;
		}
		OProperties np = next.getProperties();
		for (Map.Entry<?, ?> e : np.entrySet()) {
			String prop = (String) e.getKey();
			String val = (String) e.getValue();
			property p = getPropertyByXmlTag(prop);
			// A value differing from what the previous style set counts as a user override and is
			// kept. Example: previous style bitmap "a" and view bitmap "b" keeps "b"; view bitmap
			// "a" takes the new style's value. Keys matching no XML tag here are ignored.
			if (p != null && prev != null && prev.getValue(prop) != null && !Util.compare(p.get(), prev.getValue(prop))) {
				continue;
			}
			if (p != null) {
				// remove listener for a moment to avoid resetting style to custom
				p.removeListener(customStyleListener);
				p.setValue(val);
				// Afterwards customStyleListener is attached to every property the style touched.
				p.addListener(customStyleListener);
			}
		}
	}

	final ChangeListener<String> customStyleListener = new ChangeListener<String>() {
		@Override
		public void changed(ObservableValue<? extends String> _ov, String _o, String _n) {
			if (Util.compare(_n, _o)) {
				return;
			}
			String prop = ((property) _ov).xmlTag;
			Style current = Style.find(view.this, view.this.style.getValue());
			// Only a property the current style defines can make the style custom; the resulting
			// "custom" value reaches applyStyle, which returns early for it.
			if (prop != null && current != null) {
				String origStyleValue = current.getValue(prop);
				if (origStyleValue != null && !Util.compare(_n, origStyleValue)) {
					view.this.style.setValue("custom");
				}
			}
		}
	};

	public String getVclass() {
		return vclass.getValue();
	}
	public void setVclass(String v) {
		vclass.setValue(v);
	}
	
	public String getSize() {
		return size.getValue();
	}
	public void setSize(String v) {
		size.setValue(v);
	}
	
	public String getTransparent() {
		return transparent.getValue();
	}
	public void setTransparent(String v) {
		transparent.setValue(v);
	}
	
	public String getBitmap() {
		return bitmap.getValue();
	}
	public void setBitmap(String v) {
		bitmap.setValue(v);
	}
	
	public String getAutosize() {
		return autosize.getValue();
	}
	public void setAutosize(String v) {
		autosize.setValue(v);
	}
	
	public String getTooltip() {
		return tooltip.getValue();
	}
	public void setTooltip(String v) {
		tooltip.setValue(v);
	}
	
	public Set<String> getAutoscaleBitmaps() {
		// Set.of rejects null, so this throws NullPointerException when no bitmap is set.
		return Set.of(bitmap.getValue());
	}

	public String getStyle() {
		return style.getValue();
	}

	public void setStyle(String _style) {
		this.applyStyle(_style);
		this.style.setValue(_style);
	}

	public void setStyleFilter(String _value) {
		styleFilter.setValue(_value);
	}

	public String getStyleFilter() {
		return styleFilter.getValue();
	}

	/**
	 * Adds the origin of this view and of each ancestor reached through getParentView, then the
	 * given template's origin. Example: own origin 5,5, one parent at 10,20 and a template at 0,0
	 * give 15,25.
	 */
	public Point2D getAbsolutePos(template templ) {
		vstobjbase v = this;
		Point2D p;
		p = propHelper.parseCoordinates2d(this.getOrigin());
		double x = p.getX(), y = p.getY();
		while (v.getParentView() != null) {
			v = v.getParentView();
			p = propHelper.parseCoordinates2d(v.getOrigin());
			x += p.getX();
			y += p.getY();
		}
		Point2D tmpl = propHelper.parseCoordinates2d(templ.getOrigin());
		x += tmpl.getX();
		y += tmpl.getY();
		return new Point2D(x, y);
	}
	
	@Override
	public String friendlyString() {
		return vclass.getValue();
	}

	public String getAspectRatioLock() {
		return aspectRatioLock.getValue();
	}

	public void setAspectRatioLock(String _value) {
		// Any other value is ignored, keeping the previous setting.
		if ("true".equals(_value) || "false".equals(_value)) {
			aspectRatioLock.setValue(_value);
		}
	}
}
