/*
 * Shows the configuration object as a three-column grid inside a scroll pane: parameter name, a
 * value editor and the default value. rebuild() creates a fresh grid from every property of
 * Env.getConf() that is not private, and gets each editor from PropertyEditorManager. It also
 * registers changeListener on each of those properties, so any change rebuilds the whole grid. The
 * panel passes itself to each editor factory and implements isValid and setValue, which check a
 * value with property.validate and write it onto the configuration. getView returns the scroll
 * pane, which stays empty until rebuild has run once.
 */
package dsp.gui.app.infra;

import dsp.gui.designer.model.property;
import dsp.gui.designer.model.vstobjbase;
import dsp.gui.framework.Selectable;
import dsp.gui.framework.Selection;
import dsp.gui.framework.ViewWithSelection;
import dsp.gui.properties.ChoicePropertyEditor;
import dsp.gui.properties.DesignerPane;
import dsp.gui.properties.PropertyEditorFactory;
import dsp.gui.properties.PropertyEditorManager;
import dsp.util.Logger;
import dsp.util.Util;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ConfPanel implements ViewWithSelection {

    private ScrollPane scrollPane = new ScrollPane();
    
    /**
     * Configuration instance
     */
    private vstobjbase owner;
    /**
     * Replaced on every rebuild; the old grid is dropped when the scroll pane takes the new one.
     */
    private GridPane grid;

    public ConfPanel() {
        // Bound once, so every later rebuild reads from this same configuration object.
        owner = Env.getConf();
    }

    /**
     * A single shared instance, so the remove-then-add in rebuild can find and drop an earlier
     * registration.
     */
    private ChangeListener<String> changeListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            rebuild();
        }
    };

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final void rebuild() {
        grid = new GridPane();
        grid.setPadding(new Insets(2));
        grid.setAlignment(Pos.TOP_CENTER);
        // Min, preferred and max widths of 150, 175 and 200 pixels for the name and editor
        // columns; the default column gets no constraint.
        grid.getColumnConstraints().add(new ColumnConstraints(150, 175, 200));
        grid.getColumnConstraints().add(new ColumnConstraints(150, 175, 200));
        grid.setHgap(5);

        // Overrides the 2-pixel padding set above with 10 pixels at the top only.
        grid.setPadding(new Insets(10, 0, 0, 0));

        {
            GridPane g = this.grid;
            Label s0 = new Label("Parameter");
            Label s1 = new Label("Value");
            Label s2 = new Label("Default");
            s0.setFont(Font.font(s0.getFont().getFamily(), FontWeight.EXTRA_BOLD, s0.getFont().getSize()));
            s1.setFont(Font.font(s0.getFont().getFamily(), FontWeight.EXTRA_BOLD, s0.getFont().getSize()));
            s2.setFont(Font.font(s0.getFont().getFamily(), FontWeight.EXTRA_BOLD, s0.getFont().getSize()));
            g.add(s0, 0, 0);
            g.add(s1, 1, 0);
            g.add(s2, 2, 0);
        }

        {
            // Row 0 holds the headings, so property rows start at 1.
            int r = 1;
            // all object properties
            List<property> list = owner.getProperties();
            for (property p : list) {
            	// private properties are hidden from UI
            	if (p.valueType == property.type.pprivate) {
            		continue;            		
            	}
            	
                String[] choices = null;
                if (p.choices != null) {
                    choices = (String[]) p.choices.toArray(new String[] {});
                }
                // Boolean properties always get a true/false choice list, replacing any choices
                // they declared.
                if (p.valueType == property.type.pbool) {
                    choices = new String[] { "true", "false" };
                }
                boolean validParameter = true;
                String s = p.getName();
                // A property named vclass is handed to the editor factory with validParameter set
                // to false.
                if ("vclass".equals(s)) {
                    validParameter = false;
                }

                String value = p.getValue();
                Util.compare(value, p.defaultValue);

                vstobjbase container = this.owner;
                // every visible property takes a row, even without an editor
                int row = r++;
                PropertyEditorFactory f = PropertyEditorManager.createFactory(container, p, choices);
                if (f != null) {
                    if (f instanceof ChoicePropertyEditor) {
                        ((ChoicePropertyEditor) f).setNullable(false);
                    }
                    Label n = new Label();
                    // The label shows the capitalized name, and the tooltip shows the raw property
                    // name.
                    n.setText(Util.capitalize(s));
                    n.setTooltip(new Tooltip(s));
                    n.setMinHeight(25);
                    
                    Node gui = f.create(this, container, grid, s, p, choices, validParameter);
                    
                    String defaultText = p.defaultValue;
                    Label def = new Label(defaultText);
                    // Marks the default in orange when it differs from the current value: with
                    // gradients at its default false but set to true, the Default cell shows false
                    // in orange.
                    if (!Util.compare(defaultText, p.getValue())) {
                        def.setTextFill(Color.DARKORANGE);
                        def.setStyle("-fx-text-fill: #ff8c00;");
                    }
                    
                    grid.add(n, 0, row);
                    grid.add(gui, 1, row);
                    grid.add(def, 2, row);
                    
                    // set on click reset to default value!
                    def.setOnMouseClicked(event -> {
                        // Clicking the default writes it back as the value; any change
                        // notification from the property then rebuilds the grid through
                        // changeListener.
                        p.setValue(p.defaultValue);
                    });
                }
                // Registered on every visible property, including ones that got no editor, once.
                p.removeListener(changeListener);
                p.addListener(changeListener);
            }
        }

        // Swapping the content makes a rebuild visible, while getView keeps returning the same
        // scroll pane node.
        scrollPane.setContent(this.grid);
        scrollPane.setFitToWidth(true);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    }

    public final Node getView() {
        return scrollPane;
    }

    @Override
    public final Selection getSelection() {
        // The settings view has no selection, so this returns null and select ignores its
        // argument.
        return null;
    }

    @Override
    public final void select(Selectable object) {            
    }

    @Override
    public final boolean isValid(Object object, String propertyName, String value) {        
        // Any other object type leaves p null, and it is passed to property.validate as is.
        property p = null;
        if (object instanceof vstobjbase) {
            p = ((vstobjbase) object).getProperty(propertyName);
        }
        else if (object instanceof DesignerPane.BeanSetWrapper) {
            // A wrapped view property is validated against its own property definition.
            p = ((DesignerPane.BeanSetWrapper)object).getViewProperty();
        }
                        
        return property.validate(p, value);
    }

    @Override
    public final void setValue(Object object, String property, String value) {
        try {
            // Always targets the configuration, whatever object the editor passes; failures are
            // logged rather than thrown.
            owner.setProperty(property, value);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
    
    /**
     * Layout and focus requests need no handling for this panel.
     */
    @Override
    public void requestLayout() {
    
    }

    @Override
    public void requestFocus() {
    
    }

}
