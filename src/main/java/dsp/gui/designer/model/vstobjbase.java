/*
 * Base for the designer model objects: finds the property fields by reflection, sorts and caches
 * them, and runs every lookup, setter and XML write over that one list. Subclasses contribute
 * public property fields. Each object also keeps a parent reference that upward walks follow.
 */
package dsp.gui.designer.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the designer model objects: collects the property fields by reflection and writes them as XML
 */
public class vstobjbase {

	protected String tagName;
	protected PropertyChangeSupport changeSupport;
	/**
	 * Filled on the first getProperties call and reused afterwards, so property fields must
	 * already be assigned by then.
	 */
	private List<property> cachedProperties = null;

	public property origin;
	
	protected vstobjbase parent = null;

	protected vstobjbase(String _tagName) {
		origin = new property(this, "origin", property.type.coordinates2d);
		this.tagName = _tagName;
		this.changeSupport = new PropertyChangeSupport(this);
	}
	
	public List<property> getProperties() {
		if (cachedProperties != null) {
			return cachedProperties;
		}
		Class c = this.getClass();
		// getFields returns public fields, inherited ones included, so non-public properties never
		// appear. Sorting runs before the type filter and casts each field's value to property, so
		// every public field must hold a non-null property.
		Field fields[] = c.getFields();
		List<Field> temp = new ArrayList<Field>();
		for (Field f : fields) {
			temp.add(f);
		}
		temp.sort(propertyComparator);
		cachedProperties = new ArrayList<property>();
		for (Field f : temp) {
			if (!f.getType().equals(property.class)) {
				continue;
			}
			property p;
			try {
				p = (property) f.get(this);
			}
			catch (Exception _e) {
				_e.printStackTrace();
				continue;
			}
			cachedProperties.add(p);
		}
		return cachedProperties;
	}
	
	public void addPropertyChangeListener(PropertyChangeListener _p) {
		this.changeSupport.addPropertyChangeListener(_p);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener _p) {
		this.changeSupport.removePropertyChangeListener(_p);
	}
	
	public String write(int spacesInitial) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < spacesInitial; i++) {
			sb.append(' ');
		}
		sb.append('<');
		sb.append(this.tagName);
		for (property p: this.getProperties()) {
			if (p.getValue() != null) {
				sb.append(' ');
				sb.append(p.xmlTag);
				sb.append("=\"");
				sb.append(escape(p.getValue()));
				sb.append("\"");
			}
		}
		// The element is self-closing; template overrides write to nest its containers.
		sb.append("/>\n");
		return sb.toString();
	}
	
	/**
	 * The value as XML attribute text: &amp;, &lt;, &gt; and &quot; replace the characters they stand for.
	 */
	protected static String escape(String value) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Matches getName, while getPropertyByXmlTag matches the XML attribute name; both return null
	 * when nothing matches.
	 */
	public property getProperty(String _name) {
		for (property p: this.getProperties()) {
			if (_name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}
	
	public property getPropertyByXmlTag(String xml) {
		for (property p: this.getProperties()) {
			if (xml.equals(p.xmlTag)) {
				return p;
			}
		}
		return null;
	}
	
	public void setProperty(String _name, String _value) throws Exception {
		for (property p: this.getProperties()) {
			if (_name.equals(p.getName())) {
				p.setValue(_value);
				return;
			}
		}
		// An unknown name changes nothing and only prints a line to standard output.
		System.out.println("Bug: setProperty " + _name + " not found in " + this.tagName);
	}

	public void setPropertyByXmlTag(String propName, String _value) {
		for (property p: this.getProperties()) {
			if (propName.equals(p.xmlTag)) {
				p.setValue(_value);
				return;
			}
		}
		System.out.println("Bug: setProperty " + propName + " not found in " + this.tagName);
	}
	
	public String getOrigin() {
		return this.origin.getValue();
	}
	public void setOrigin(String o) {
		this.origin.setValue(o);
	}
	
	/**
	 * Use the property uniquely representing the view for display in the trees, etc.
	 * @return The string to use.
	 */
	public String friendlyString() {
		return this.tagName;
	}
	
	public String getLabel() {
		// Delegates so subclasses' friendlyString overrides show up as labels.
		return friendlyString();
	}

	public String getClassName() {
		return this.getClass().getSimpleName();
	}
	
	public vstobjbase getParentView() {
		return this.parent;
	}
	public void setParentView(vstobjbase _parent) {
		this.parent = _parent;
	}
	
	private Comparator<Field> propertyComparator = new Comparator<Field>() {
		
		// XML tags listed here come first, in this order; all others follow alphabetically.
		private String[] priorityNames = new String[] {
			"class", "title", "control-tag", "origin", "size", "min-value", "max-value", "autosize", "transparent", "bitmap"
		};
		
		private int compareFields(Field _f1, Field _f2) {
			if (_f1 == null && _f2 == null) {
				return 0;
			}
			if (_f1 == null) {
				return -1;
			}
			if (_f2 == null) {
				return 1;
			}
			String s1 = _f1.getName(), s2 = _f2.getName();
			// Ordering uses the xmlTag values; the field names remain only if reading a field
			// fails.
			try {
				property p1 = (property) _f1.get(vstobjbase.this);
				property p2 = (property) _f2.get(vstobjbase.this);
				s1 = p1.xmlTag;
				s2 = p2.xmlTag;
			} catch (IllegalArgumentException | IllegalAccessException e) {
			}
			if (s1.equals(s2)) {
				return 0;
			}
			// Example: size against bitmap meets size at index 4 before bitmap at index 9 and
			// returns -1. For tooltip against name, both unlisted, compareTo puts name first.
			for (int i = 0; i < priorityNames.length; i++) {
				if (priorityNames[i].equals(s1)) {
					return -1;
				}
				if (priorityNames[i].equals(s2)) {
					return 1;
				}
			}
			return s1.compareTo(s2);
		}
		
		@Override
		public int compare(Field _o1, Field _o2) {
			return compareFields(_o1, _o2);
		}
	};
	
}
