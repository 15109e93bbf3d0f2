/*
 * Draws the current template's area as a dashed outline, filled with the template's background
 * color. It follows a template rather than a view. setTemplate moves the property listener from
 * the old template to the new one and refreshes. applyFromModel then places, sizes and fills the
 * area from the template's origin, size and background color. The area ignores the mouse.
 */
package dsp.gui.designer;

import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.template;
import dsp.gui.schematic.Symbol;

import java.beans.PropertyChangeEvent;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * The area of the current template, drawn behind its containers in the template's background
 * color. Selecting it shows the template's properties.
 */
public class DesignerTemplateSymbol extends DesignerSymbol {

	private template template;

	public DesignerTemplateSymbol(DesignerView designerView) {
		super(designerView);
		shape.setStroke(Symbol.boundaryColorNormal);
		shape.getStrokeDashArray().setAll(4d, 4d);
		// drawn over the root container: the symbols beneath take the mouse (the tree selects it)
		setMouseTransparent(true);
	}

	public void setTemplate(template t) {
		// Unhooking the old template stops its later changes from moving or recoloring this
		// symbol.
		if (template != null) {
			template.removePropertyChangeListener(this);
		}
		template = t;
		if (t != null) {
			t.addPropertyChangeListener(this);
		}
		// A full refresh follows every switch, including a switch to null. With null,
		// applyFromModel returns at once and the node keeps its last look.
		applyFromModel(null);
	}

	public template getTemplate() {
		return template;
	}

	@Override
	public void applyFromModel(property p) {
		if (template == null) {
			return;
		}
		if (p == null || p == template.origin) {
			Point2D o = propHelper.parseCoordinates2d(template.getOrigin());
			if (o != null) {
				relocate(o.getX(), o.getY());
			}
		}
		if (p == null || p == template.size) {
			// no size yet: the template is as large as its containers when written
			Point2D s = propHelper.parseCoordinates2d(template.getSize());
			// A missing or unparsable size collapses the area to 0 by 0 instead of keeping the old
			// size.
			setWidth(s != null ? s.getX() : 0);
			setHeight(s != null ? s.getY() : 0);
		}
		if (p == null || p == template.backgroundcolor) {
			Color c = VstGuiModel.getDesignerColor(template.getBackgroundcolor());
			// A color that cannot be resolved leaves the area transparent.
			shape.setFill(c != null ? c : Color.TRANSPARENT);
		}
		requestLayout();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Unlike the base class, events are handled on the calling thread. A property name the
		// template does not know comes back as null from getProperty, which here means a full
		// refresh.
		if (evt == null || template == null) {
			applyFromModel(null);
		} else {
			applyFromModel(template.getProperty(evt.getPropertyName()));
		}
	}
}
