package dsp.gui.properties;

import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.ViewWithSelection;
import dsp.util.Logger;
import dsp.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

/**
 * Display a property panel for a GUI item.
 */
public class DesignerPane implements PaneDisplay {
    ViewWithSelection selection;
    private GridPane grid;
    private vstobjbase target;
    private Set<view> views;

    /**
     * Sets the view whose selected objects are edited.
     *
     * @param value The view holding the selection.
     */
    @Override
    public final void setSelection(ViewWithSelection value) {
        selection = value;
    }

    /**
     * Called when an object is first selected, it creates a grid, and property editors from the object parameters.
     *
     * @param object The object to edit.
     */
    @Override
    public final void setTarget(final Object object) {
        // Selecting the same object again keeps the existing grid and editors.
        if (target == object) {
            return;
        }
        target = (vstobjbase) object;
        // Clearing views makes the next setViews call rebuild, even for the same set.
        views = null;
        grid = new GridPane();
        grid.setPadding(new Insets(2));
        // First column holds the property names, with a minimum of 90, preferred 100 and maximum
        // 150 pixels. The second column holds the editors, at a preferred 150.
        grid.getColumnConstraints().add(new ColumnConstraints(90, 100, 150));
        grid.getColumnConstraints().add(new ColumnConstraints(150));
        
        PropertiesPane.reset();
        List<property> props = target.getProperties();
        for (property prop : props) {
            String[] str = null;
            if (prop.choices != null) {
                str = prop.choices.toArray(new String[0]);
            }
            // Boolean properties always get a true/false choice, replacing any choices the
            // property declares.
            if (prop.valueType == property.type.pbool) {
                str = new String[] {"true", "false"};
            }
            // The "vclass" property is shown but cannot be edited.
            boolean isWriteable = !"vclass".equals(prop.getName()); // Special case
            PropertiesPane.addProperty(selection, object, grid, prop.getName(), prop, str, isWriteable);
        }
    }

    @Override
    public final Node getNode() {
        return grid;
    }

    /**
     * Called when multiple objects are selected. It creates an editor panel to edit object parameters. If the objects
     * have different properties, restrict the grid to a list of common properties and ignore the rest.
     *
     * @param objects The objects selected for editing.
     */
    @Override
    public final void setViews(Set<? extends Object> objects) {
        if (views != null) {
            // The same set of views keeps the existing grid.
            if (views.equals(objects)) {
                return;
            }
        }

        grid = new GridPane();
        grid.setPadding(new Insets(2));
        grid.getColumnConstraints().add(new ColumnConstraints(90, 100, 150));
        grid.getColumnConstraints().add(new ColumnConstraints(150));
        PropertiesPane.reset();
        List<property> props = getCommonProperties((Set<view>) objects);

        // These properties are common to the objects we are editing.
        for (property prop : props) {
            String[] str = null;
            if (prop.choices != null) {
                str = prop.choices.toArray(new String[0]);
            }
            if (prop.valueType == property.type.pbool) {
                str = new String[] {"true", "false"};
            }
            boolean isWriteable = !"vclass".equals(prop.getName()); // Special case
            // The editor binds to a wrapper that writes to every selected view, not to a single
            // view's property.
            BeanSetWrapper wrapper = new BeanSetWrapper((Set<view>) objects, prop.getName());
            PropertiesPane.addProperty(selection, wrapper, grid, prop.getName(), wrapper.value, str, isWriteable);
        }
        // Clearing target makes a later setTarget rebuild, even for a previously shown object.
        target = null;

        views = (Set<view>) objects;

    }

    /**
     * Returns the first view's property objects whose names every view has. An empty set gives an
     * empty list. Order follows the HashMap and is not fixed.
     */
    private List<property> getCommonProperties(Set<view> views) {
        view first = views.stream().findFirst().orElse(null);
        Map<String, property> commonProps = new HashMap<>();
        // Locate the common properties of all selected views
        if (first == null) {
            return copyProperties(commonProps.values());
        }
        for (property prop : first.getProperties()) {
            commonProps.put(prop.getName(), prop);
        }

        // Keys are collected first and removed after the loop, because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        List<String> keysToRemove = new ArrayList<>();
        for (view view : views) {
            Set<Map.Entry<String, property>> set = commonProps.entrySet();
            for (Map.Entry<String, property> entry : set) {
                property ourProp = view.getProperty(entry.getKey());
                if (ourProp == null) {
                    keysToRemove.add(entry.getKey());
                }
            }
            // Now delete those keys which are not common to all views.
            for (String key : keysToRemove) {
                commonProps.remove(key);
            }
            keysToRemove.clear();
        }
        return copyProperties(commonProps.values());
    }

    private static List<property> copyProperties(Collection<property> commonProps) {
        ArrayList<property> list = new ArrayList<property>(commonProps.size());
        list.addAll(commonProps);
        return list;
    }

    public class BeanSetWrapper {
        Set<view> views;
        StringProperty value;
        property viewProperty;

        /**
         * The set must not be empty, and every view must have a property with this name, as the
         * common-property filter guarantees.
         */
        public BeanSetWrapper(Set<view> set, String name) {
            views = set;
            viewProperty = ((view) views.stream().findFirst().get()).getProperty(name);
            // If all the property values are the same, then assign this to the property.

            String commonValue = viewProperty.getValue();
            for (view view : views) {
                property prop = view.getProperty(name);
                String val = prop.getValue();
                if (!Util.compare(val, commonValue)) {
                    // Differing values leave the editor empty rather than showing one view's
                    // value.
                    commonValue = null;
                    break;
                }
            }
            value = new SimpleStringProperty(this, name, commonValue);
            value.addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // Any change, including to null, is written to every view. A failure on one
                    // view is logged and the remaining views are still set.
                    if (!Util.compare(newValue, oldValue)) {
                        // Assign this to each of our views
                        for (view view : views) {
                            try {
                                selection.setProperty(view, name, newValue);
                            } catch (Exception e1) {
                                Logger.logToGui(e1, "Failed to set property to object" + view.friendlyString());
                            }
                        }
                    }
                }
            });
        }

        /**
         * @return the value
         */
        public final StringProperty getValue() {
            return value;
        }

        /**
         * @return the viewProperty
         */
        public final property getViewProperty() {
            return viewProperty;
        }
    }
}
