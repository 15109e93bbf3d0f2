package dsp.gui.designer.model.classes;

import dsp.gui.designer.model.property;
import dsp.gui.designer.model.template;
import dsp.gui.designer.model.view;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * DOM model class representing a native UI CViewContainer
 */
public class cviewcontainer extends view
{

    public property backgroundcolor = new property(this, "Background color", "background-color", property.type.colorstring);
    public property label = new property(this, "label", property.type.pprivate);

    /**
     * Child order is rendering order: later entries are drawn in front, per the move methods
     * below. Being observable, every add and remove notifies listeners.
     */
    private ObservableList<view> views = FXCollections.observableArrayList();

    public cviewcontainer()
    {
        vclass.setValue("CViewContainer");
        setSize("200,100");
    }

    cviewcontainer(String vclass)
    {
        this.vclass.setValue(vclass);
        setSize("200,100");
    }

    public void setBackgroundcolor(String backgroundcolor)
    {
        this.backgroundcolor.setValue(backgroundcolor);
    }

    public String getBackgroundcolor()
    {
        return(backgroundcolor.getValue());
    }

    /**
     * 'child' -> will be added to the end of the view list
     */
    public void addView(view child)
    {
        // A null child is ignored and adding the container to itself throws. Anything else,
        // including a view already present, is appended after the earlier children.
        if(child == null)
        {
            return;
        }
        if(child == this)
        {
            throw new RuntimeException("Unable to add this container to itself");
        }

        views.add(child);
        child.setParentView(this);
    }

    public void removeView(view child)
    {
        if (views == null)
        {
            return;
        }
        // The parent link is cleared even when child is not in this list.
        child.setParentView(null);
        views.remove(child);
    }

    @Override
    public String write(int indent)
    {
        // Writes the opening tag indented by indent spaces, then one attribute per property whose
        // value is not null.
        StringBuilder builder = new StringBuilder();
        for(int k = 0; k < indent; k++)
        {
            builder.append(' ');
        }
        builder.append('<');
        builder.append(tagName);

        property p;
        for(property prop : getProperties())
        {
            if((p = prop).getValue() != null)
            {
                builder.append(' ');
                builder.append(p.xmlTag);
                builder.append("=\"");
                builder.append(escape(p.getValue()));
                builder.append("\"");
            }
        }
        // Without children the tag self-closes. Otherwise children are written at indent + 2, so a
        // container at 2 puts its children at 4.
        if(views == null || views.size() == 0)
        {
            builder.append("/>\n");
        }
        else
        {
            builder.append(">\n");
            for(view v : views)
            {
                builder.append(v.write(indent + 2));
            }

            for (int k = 0; k < indent; k++) {
                builder.append(' ');
            }
            builder.append("</view>\n");
        }

        return(builder.toString());
    }

    public ObservableList<view> getViews()
    {
        return(views);
    }

    public void setTemplate(template t)
    {
        // A template is held as the parent view, which is what getTemplate looks for.
        setParentView(t);
    }

    /**
     * This will return the template this viewcontainer lives in or null if this viewcontainer is not contained in a
     * template.
     */
    public template getTemplate()
    {
        if (parent == null)
        {
            return(null);
        }
        // Only the direct parent is checked, so a container nested in another container inside a
        // template gets null.
        if(parent instanceof template)
        {
            return((template) getParentView());
        }
        return(null);
    }

    @Override
    public String friendlyString()
    {
        if(label.getValue() != null)
        {
            return(super.friendlyString() + ": " + label.getValue());
        }
        else
        {
            return(super.friendlyString());
        }
    }

    /**
     * Move a view up one in the list. Called 'toFrontOne' because when used to sort the rendering order of views,
     * this effectively puts the selected view in front of the view ahead of it in the view hierarchy.
     */
    public void toFrontOne(view view)
    {
        if(!views.contains(view))
        {
            return;
        }
        int idx;
        if((idx = views.indexOf(view)) < views.size() - 1)
        {
            // Removing and then inserting at idx + 1 swaps the view with the next one, and the
            // last view stays put. Listeners see this as two separate changes.
            views.remove(idx);
            views.add(idx + 1, view);
        }
    }

    /**
     * Move a view to the front (last in the list) from the view hierarchy. Called 'toFront' because when used to sort
     * the rendering order of views,
     * this effectively puts the selected view in front of all the others.
     */
    public void toFront(view view)
    {
        if(!views.contains(view))
        {
            return;
        }
        int idx;
        // Removing first and then appending leaves the view last even if it already was.
        views.remove((idx = views.indexOf(view)));
        views.add(view);
    }

    /**
     * Move a view back one in the list. Called 'toBackOne' because when used to sort
     * the rendering order of views,
     * this effectively puts the selected view behind the view behind it in the view hierarchy.
     */
    public void toBackOne(view view)
    {
        if(!views.contains(view))
        {
            return;
        }
        int idx;
        if((idx = views.indexOf(view)) > 0)
        {
            views.remove(idx);
            views.add(idx - 1, view);
        }
    }

    /**
     * Move a view to the back (first in the list) from the view hierarchy. Called 'toBack' because when used to sort
     * the rendering order of views,
     * this effectively puts the selected view behind all the others.
     */
    public void toBack(view view)
    {
        if(!views.contains(view))
        {
            return;
        }
        int idx;
        views.remove((idx = views.indexOf(view)));
        views.add(0, view);
    }



}
