/*
 * Models a template: a root element holding an ordered, observable list of view containers, and
 * writes itself and them as nested XML. Adding or removing a container also sets or clears that
 * container's back-reference to the template. The list order is the order in which containers are
 * written, and the toFront/toBack methods rearrange it. Before writing, write recomputes the size
 * property from the containers.
 */
package dsp.gui.designer.model;

import dsp.gui.designer.model.classes.cviewcontainer;

import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;

public class template extends vstobjbase {
	
	public property name = new property(this, "name");
	public property size = new property(this, "size", property.type.coordinates2d);
	public property backgroundcolor = new property(this, "background-color", property.type.colorstring);
	public property minSize = new property(this, "minSize", property.type.coordinates2d);
	public property maxSize = new property(this, "maxSize", property.type.coordinates2d);
	
	public property autosize = new property(this, "autosize", property.type.multistringfromlist);
	
	private static String[] autosizeSides = { "left", "right", "top", "bottom" };
	
	private ObservableList<cviewcontainer> containers;
	
	public template() {
		super("template");
		// findParentTemplate stops walking upward at a vstguidummy, so this parent makes the walk
		// end at the template.
		parent = new vstguidummy();
		autosize.choices = Arrays.asList(template.autosizeSides);
		containers = FXCollections.observableArrayList();
		origin.setValue("0,0");
	}
	
	public String getName() {
		return name.getValue();
	}
	public void setName(String v) {
		name.setValue(v);
	}
	
	public String getBackgroundcolor() {
		return backgroundcolor.getValue();
	}
	public void setBackgroundcolor(String v) {
		backgroundcolor.setValue(v);
	}
	
	public String getSize() {
		return size.getValue();
	}
	public void setSize(String v) {
		size.setValue(v);
	}
	
	public String getMinSize() {
		return minSize.getValue();
	}
	public void setMinSize(String v) {
		minSize.setValue(v);
	}
	
	public String getMaxSize() {
		return maxSize.getValue();
	}
	public void setMaxSize(String v) {
		maxSize.setValue(v);
	}
	
	public String getAutosize() {
		return autosize.getValue();
	}
	public void setAutosize(String v) {
		autosize.setValue(v);
	}
	
	public void addContainer(cviewcontainer vc) {
		containers.add(vc);
		vc.setTemplate(this);
	}
	
	public void removeContainer(cviewcontainer vc) {
		containers.remove(vc);
		vc.setTemplate(null);
	}
	
	public ObservableList<cviewcontainer> getContainers() {
		return containers;
	}
	
	@Override
	public String write(int spacesInitial) {
		
		if (containers.size() == 0) {
			this.setSize("640,400");
		}
		else {
			if (containers.size() == 1) {
				this.setSize(containers.iterator().next().getSize());
			}
			// size spans the far edges of all containers
			double minx = Double.MAX_VALUE,		maxx = Double.NEGATIVE_INFINITY;
			double miny = Double.MAX_VALUE,		maxy = Double.NEGATIVE_INFINITY;
			// Example: containers at origin 10,20 with size 100,50 and at 0,0 with size 30,30 give
			// maxx 110 and maxy 70. These are stored as "110.0,70.0" because the doubles are
			// concatenated directly. The result is measured from 0,0, not from the smallest
			// origin.
			for (cviewcontainer cc : containers) {
				Point2D p = propHelper.getCoordinates2d(cc.origin);
				Point2D s = propHelper.getCoordinates2d(cc.size);
				// When no origin coordinates come back, the container counts as sitting at 0,0.
				if (p == null) {
					p = propHelper.parseCoordinates2d("0,0");
				}
				if (minx > p.getX()) {
					minx = p.getX();
				}
				if (miny > p.getY()) {
					miny = p.getY();
				}
				if (maxx < p.getX() + s.getX()) {
					maxx = p.getX() + s.getX();
				}
				if (maxy < p.getY() + s.getY()) {
					maxy = p.getY() + s.getY();
				}
			}
			this.setSize(maxx + "," + maxy);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < spacesInitial; i++) {
			sb.append(' ');
		}
		sb.append('<');
		sb.append(this.tagName);
		// Size was recomputed above, so the attribute list carries the new value; properties with
		// a null value are left out.
		for (property p: this.getProperties()) {
			if (p.getValue() != null) {
				sb.append(' ');
				sb.append(p.xmlTag);
				sb.append("=\"");
				sb.append(escape(p.getValue()));
				sb.append("\"");
			}
		}
		sb.append(">\n");
		// Children are indented two spaces deeper and written in list order.
		for (cviewcontainer vs : containers) {
			sb.append(vs.write(spacesInitial + 2));
		}
		for (int i = 0; i <spacesInitial; i++) {
			sb.append(' ');
		}
		sb.append("</");
		sb.append(this.tagName);
		sb.append(">\n");
		return sb.toString();
	}
	
	@Override
	public String friendlyString() {
		String s = "Template";
		if (name.getValue() != null) {
			s += ": " + name.getValue();
		}
		return s;
	}
	
	/**
	 * Removing vc shifts its successor down to i, so inserting at i+1 swaps the two: [a,b,c] with
	 * a gives [b,a,c]. The last element, or a container not in the list, leaves the order
	 * unchanged.
	 */
	public void toFrontOne(cviewcontainer vc) {
		if (!containers.contains(vc)) {
			return;
		}
		int i;
		if ((i = containers.indexOf(vc)) < containers.size() - 1) {
			containers.remove(i);
			containers.add(i + 1, vc);
		}
	}
	
	/**
	 * Moves vc to the end of the list; a container not in the list changes nothing.
	 */
	public void toFront(cviewcontainer vc) {
		if (!containers.contains(vc)) {
			return;
		}
		int i = containers.indexOf(vc);
		containers.remove(i);
		containers.add(vc);
	}
	
	/**
	 * Swaps vc with the element before it: [a,b,c] with c gives [a,c,b]; the first element stays
	 * put.
	 */
	public void toBackOne(cviewcontainer vc) {
		if (!containers.contains(vc)) {
			return;
		}
		int i;
		if ((i = containers.indexOf(vc)) > 0) {
			containers.remove(i);
			containers.add(i - 1, vc);
		}
	}
	
	public void toBack(cviewcontainer vc) {
		if (!containers.contains(vc)) {
			return;
		}
		int i = containers.indexOf(vc);
		containers.remove(i);
		containers.add(0, vc);
	}

	/**
	 * Follows getParentView from v and returns the last object reached before a null parent or a
	 * vstguidummy; a template passed in returns itself. The result is cast to template, so a chain
	 * topped by anything else throws ClassCastException.
	 */
	public static template findParentTemplate(vstobjbase v) {
		vstobjbase p = v;
		while ((v = v.getParentView()) != null && !(v instanceof vstguidummy)) {
			p = v;
		}
		return (template) p;
	}
	
}
