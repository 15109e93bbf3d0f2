/*
 * Shows a ctextlabel view element as an editable text field inside a designer symbol and keeps the
 * field's text and the model's title in step in both directions. setupEvents retargets mouse
 * events from the field to the symbol's own handlers, so the designer can select and drag the
 * symbol even though the field sits on top of it. create builds the layout and listeners and then
 * calls applyFromModel(null), which applies every property; later calls that pass one property
 * refresh only that aspect. The static editing flag is shared by every instance, and updateDisplay
 * shows the bound port's value as a state name or a number.
 */
package dsp.gui.designer;

import dsp.graph.ControlPort;
import dsp.gui.app.DspAppController;
import dsp.gui.controls.EditableText;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.ctextlabel;
import dsp.gui.designer.model.color;
import dsp.gui.designer.model.font;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;
import dsp.runner.Runner;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * A class representing an editable text element.
 *
 */
public class DesignerEditableTextSymbol extends DesignerControlSymbol
{
	
	/**
	 * Inner text field, sized to the symbol minus inset on each axis and styled from the model
	 * font and colours.
	 */
	EditableText editText = new EditableText("editable-text-extalign");
	/**
	 * Static, so one flag covers all editable-text symbols: it follows the focus of whichever
	 * field last changed focus, and Escape or Enter clears it.
	 */
	static boolean editing=false;
	
	/**
     * Constructor.
     */
	public DesignerEditableTextSymbol( DesignerView dv )
    {
		super(dv);
        // Placeholder text, shown until create applies the model title.
        editText.setText("Text");
    }
	
	/**
	 * Setup the mouse, key, focus and context menu events.
	 */
	@Override
	public void setupEvents()
	{
        super.setupEvents();
        
        // The field consumes presses, drags and releases: the designer gets them as this symbol's.
        editText.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent e)-> { 
        	forward(getOnMousePressed(), e);
        } );      
        editText.addEventFilter(MouseEvent.MOUSE_RELEASED, (MouseEvent e)-> { 
        	forward(getOnMouseReleased(), e);
        } );    
        
        editText.addEventFilter(MouseEvent.MOUSE_DRAGGED, (MouseEvent e)-> { 
        	forward(getOnMouseDragged(), e);
        } );
        
        // Moved, entered and exited are redirected only while the runner is not running; during a
        // run they reach the field untouched.
        editText.addEventFilter(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) 
			{
				MouseEvent me = e;
				if( Runner.isRunning() == false )
				{
					// copyFor makes the symbol both source and target, so the symbol's handlers
					// see coordinates and targets as if the event had hit the symbol directly.
					MouseEvent nme = me.copyFor( DesignerEditableTextSymbol.this, DesignerEditableTextSymbol.this);
					handleMouseMoved(nme);
					me.consume();
				}
			}
        } );       
        
        editText.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() 
        {
        	@Override
        	public void handle(KeyEvent e) 
        	{
                KeyEvent ke = e;
                // Escape or Enter ends editing by moving focus away, reapplying every property
                // from the model and clearing the shared flag.
                if (ke.getCode()==KeyCode.ESCAPE || ke.getCode()==KeyCode.ENTER) 
                {
                	DspAppController.fixmyFocus();
                	applyFromModel(null);
                	editing=false;
                }
        	}
        } );
        
		editText.focusedProperty().addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue arg0, Boolean arg1, Boolean arg2)  
			{ 
				// arg2 is the new focus state, so gaining focus sets editing and losing it clears
				// it.
				editing=arg2;   
			}
		} );
         
		// The field gets the symbol's context menu, and a request on the field opens it through
		// the controller for this symbol rather than for the field.
		editText.contextMenuProperty().set(getContextMenu());
        editText.setOnContextMenuRequested( (event) -> 
        { 
        	DesignerController.getInstance().showContextMenu(this, event);
        } );
        
        editText.addEventFilter(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) 
			{
				MouseEvent me = e;
				if( Runner.isRunning() == false )
				{
					MouseEvent nme = me.copyFor( DesignerEditableTextSymbol.this, DesignerEditableTextSymbol.this);
					handleMouseEntered(nme);
					me.consume();
				}
			}
        } );
        
        editText.addEventFilter(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) 
			{
				MouseEvent me = e;
				if( Runner.isRunning() == false )
				{
					MouseEvent nme = me.copyFor( DesignerEditableTextSymbol.this, DesignerEditableTextSymbol.this);
					handleMouseExited(nme);
					me.consume();
				}
			}
        } );
	}
       
	/**
	 * A null handler means the symbol has nothing registered for that event type, so the event is
	 * dropped; otherwise the handler receives a copy retargeted to this symbol.
	 */
	private void forward(EventHandler<? super MouseEvent> handler, MouseEvent e)
	{
		if( handler != null )
		{
			handler.handle(e.copyFor(this, this));
		}
	}

	/**
	 * Creation of the symbol's visual representation.
	 */
	@Override
	public void create(view view)
	{
		super.create(view);
		
		// A view without a size gets a default of 60 by 15.
		if( view.getSize() == null )
		{
			view.setSize("60,15");
		}
			
		// create assumes the element set up by super.create is a ctextlabel; the cast fails for
		// any other element type.
		final ctextlabel txt = (ctextlabel) element;

		this.setControltag(txt.getControltag());
		// Keeps the symbol's control tag following later changes to the model's tag.
		txt.controltag.addListener( new ChangeListener<String>()
	     {
			@Override
			public void changed(ObservableValue observable, String oldValue, String newValue) 
            {
				DesignerEditableTextSymbol.this.setControltag(newValue);
		    }
        } );
        // Removes any existing children so that the anchor pane added below is the only child.
        getChildren().clear();
        
        // A missing title gets "Text", matching the field's initial text.
        if( txt.getTitle() == null )
        {
        	txt.setTitle("Text");
        }
        
        Point2D p;
        
        AnchorPane ap = new AnchorPane();
        ap.getChildren().add(editText);
        // Half the inset on each side removes a full inset per axis, which matches the p - inset
        // sizes below; with an inset of 4, the field sits 2 pixels from each edge.
        AnchorPane.setTopAnchor(editText, 0.5*inset);
        AnchorPane.setBottomAnchor(editText, 0.5*inset);
        AnchorPane.setLeftAnchor(editText, 0.5*inset);
        AnchorPane.setRightAnchor(editText, 0.5*inset);
  
        // Example: size "60,15" with an inset of 4 gives a 56 by 11 field inside a 60 by 15
        // symbol.
        if( txt.size != null && (p=propHelper.getCoordinates2d(txt.size)) != null )
		{
			editText.setMaxWidth(p.getX()-inset);
			editText.setMinWidth(p.getX()-inset);
			editText.setPrefWidth(p.getX()-inset);
			editText.setMaxHeight(p.getY()-inset);
			editText.setMinHeight(p.getY()-inset);
			editText.setPrefHeight(p.getY()-inset);
			
			// The overridden setWidth and setHeight below also ignore non-positive sizes and size
			// the field a second time.
			setWidth(p.getX());
			setHeight(p.getY());
			
			prefWidthProperty().set(p.getX());
			prefHeightProperty().set(p.getY());
		}
        
        this.getChildren().add(ap);
        ap.setLayoutX(0);
        ap.setLayoutY(0);
     
		// Copies each field edit into the model title. The check uses reference inequality, so a
		// new string is copied even when its characters equal the title.
		editText.textProperty().addListener( new ChangeListener<String>()
	    {
			  @Override
	          public void changed(ObservableValue observable, String oldValue, String newValue) 
	          {
				if( newValue != null && newValue != getLabel().getTitle() )
				{
		    	   getLabel().setTitle(newValue);
				}
	          }
	     } );
	     
		 // Copies title changes into the field. When the title was just set from the field, it is
		 // the same object, so the two listeners stop after one round instead of looping.
		 txt.title.addListener( new ChangeListener<String>()
	     {
			  @Override
	          public void changed(ObservableValue observable, String oldValue, String newValue) 
	          {
				if( newValue != null && newValue != editText.getText() ) 
	    	      editText.setText(newValue);
	          }
		 } );

		 this.applyFromModel(null);
		 
	}
	
	/**
	 * A null property applies every branch below; otherwise only the branch whose property matches
	 * by identity runs.
	 */
	@Override
	public void applyFromModel(property property) 
	{
		super.applyFromModel(property);
		
		DesignerView designerView = this.designerView;
		VstGuiModel model = (VstGuiModel) designerView.model;
		
		ctextlabel label = (ctextlabel)element;
		Point2D p;

		if( 
				property == null 
        		||	
        		property == ((ctextlabel)element).size 
        		    )
		{
			// An unparsable or missing size leaves the current dimensions as they are.
			if( (p=propHelper.parseCoordinates2d( ((ctextlabel)element).getSize() )) != null )
			{
				editText.setMaxWidth(p.getX()-inset);
				editText.setMinWidth(p.getX()-inset);
				editText.setPrefWidth(p.getX()-inset);
				editText.setMaxHeight(p.getY()-inset);
				editText.setMinHeight(p.getY()-inset);
				editText.setPrefHeight(p.getY()-inset);
				
				setWidth(p.getX());
				setHeight(p.getY());
				
				prefWidthProperty().set(p.getX());
				prefHeightProperty().set(p.getY());
			}
		}
		
		if( 
        		property == null 
        		||	
        		property == ((ctextlabel)element).font 
        		    )
        {
			// The field ends with the model font; applyStyle then writes the same font as inline
			// CSS.
			javafx.scene.text.Font fx = model.createFont( model.findFont( ((ctextlabel)element).getFont() ) );
    		editText.setFont(fx);	
    		fx = javafx.scene.text.Font.font( 10.0f);
    		editText.setFont(fx);	
    		fx = model.createFont( model.findFont( ((ctextlabel)element).getFont() ) );
    		editText.setFont(fx);	
    		applyStyle();
        }    
    		
		if(
	       		property == null 
	       		    ||
	       		property == ((ctextlabel)element).fontcolor
		      )
		{
			String value = label.fontcolor.getValue();
			color m3color;
	         
	         
	        // Only a colour name the model resolves gets a text fill here; applyStyle then
	        // rebuilds the complete inline style, including the fill.
	        if( value != null && (m3color = model.findColor( value )) != null )
	        {
	        	editText.setStyle( String.format("-fx-text-fill: %s;", EditableText.toHexString( model.findJavaFxColor(value) ) ) );	
	        }
	          
	     	applyStyle();
		}	
  	       
        if(
        	property == null 
        	    ||
        	property == ((ctextlabel)element).title
          )
        {
        	String text = label.title.getValue();
                
            if( text != null )
            {
            	editText.setText(text);
            }
        }
     
        if( 
                property == null 
                ||
                property == ((ctextlabel)element).textalignment
    		    )
        {
        	String text = label.textalignment.getValue();
        	
        	// Only "left", "right" and "center" are recognised; any other value, or null, keeps
        	// the current alignment.
        	if( "left".equals(text) )
        	{
        		editText.setAlignment(Pos.CENTER_LEFT);
        	}    
        	if( "right".equals(text) )
        	{
        		editText.setAlignment(Pos.CENTER_RIGHT);
        	}    
        	if( "center".equals(text) )
        	{
        		editText.setAlignment(Pos.CENTER);
        	}    
        }
                
        Color color;
        
        if( 
		        property == null 
		             ||
        	    property == element.transparent
			  )
        {   
        	Boolean bool = propHelper.getBoolean( element.transparent );
    	    	
        	// A false transparent flag leaves the fill unchanged.
        	if( bool )  
        		shape.setFill( Color.TRANSPARENT );
        }
        
        // This runs after the transparent branch, so when all properties are applied, a resolvable
        // back colour replaces a transparent fill.
        if( 
        		property == null 
        		    ||
        		property == ((ctextlabel)element).backcolor 
     	  )
 		{
			String name = label.backcolor.getValue();
			if( (color=VstGuiModel.getDesignerColor(name)) != null )
			{
				shape.setFill(color);
			}
	    }
        
		this.requestLayout();
	}

	/**
	 * Builds one inline style: a transparent background, font family, size, weight and style from
	 * the model font, and the text fill from the font colour. Bold and italic apply only for the
	 * exact string "true".
	 */
	private void applyStyle()
	{	
		ctextlabel label = (ctextlabel)element;
		StringBuilder sb = new StringBuilder();
		DesignerView designerView = this.designerView;
		VstGuiModel model = (VstGuiModel) designerView.model;
		color m3color;
		font m3font;
		
        sb.append("-fx-background: transparent;\n");  
    	sb.append("-fx-background-color: transparent;\n");  
        
        if( (m3font = model.findFont( label.getFont())) != null )
        {
        	sb.append( "-fx-font-family: '"+m3font.getFontname()+"';\n" );
        	sb.append( "-fx-font-size: "+m3font.getSize()+";\n" );
        	String fontweight = ("true".equals(m3font.getBold())) ? "bold" : "normal";
        	sb.append( "-fx-font-weight: "+fontweight+";\n" );
        	String fontstyle = ("true".equals(m3font.getItalic())) ? "italic" : "normal";
        	sb.append( "-fx-font-style: "+fontstyle+";\n" );
        }
        if( (m3color = model.findColor( label.getFontcolor())) != null )
        {
        	sb.append( "-fx-text-fill: "+m3color.toHashHexNoAlpha()+";\n" );
        }  

        String style;
        if( (style=sb.toString()).length() > 0 )   
        	editText.setStyle(style);

		getChildren().remove(editText);
        getChildren().add(editText);
	}
	
	/**
	 * Typed view of the element; it assumes the element is a ctextlabel.
	 */
	final ctextlabel getLabel()
    {
    	return (ctextlabel)element;
    }
	
	@Override
    public void setWidth(double w)
    {
    	// Non-positive widths are ignored, so a collapsed or unset size never shrinks the symbol.
    	if( w <= 0 )
    		return;
    	
    	super.setWidth(w);
    	
    	// Pinning pref, min and max stops the parent layout from resizing the symbol; the field
    	// stays one inset narrower.
    	setPrefWidth(w);
        setMinWidth(w);
        setMaxWidth(w);
        editText.setMaxWidth(w-inset);
 		editText.setMinWidth(w-inset);
 		editText.setPrefWidth(w-inset);
    }
    
    @Override
    public void setHeight(double w)
    {
    	if( w <= 0 )
    		return;
    	
    	super.setHeight(w);
    	
    	setPrefHeight(w );
        setMinHeight(w );
        setMaxHeight(w);
        editText.setMaxHeight(w - inset);
 		editText.setMinHeight(w - inset);
 		editText.setPrefHeight(w - inset);
    }

	/**
	 * The argument is ignored; the display always reads this symbol's own port.
	 */
	@Override
	protected final void updateDisplay(final ControlPort port)
	{
    	if( this.port == null )
    		return;
    	
    	// express value in port terms
    	if( 
    			this.port.getDisplayMode() == 
    					ControlPort.DisplayMode.SWITCH 
    			)
    	{
      		// The value minus the minimum, truncated to int, indexes the state names: with minimum
      		// 0, a value of 2 shows the third name and 1.7 shows the second.
      		String switchText = (this.port.getRelabelStateNames().get(
    					(int)(this.port.getValue() - 
    					      this.port.getMinimumValue()))
      				);
      		
        	editText.setText(switchText);
    	}
    	else
    	{
    		// Example: a value of 0.5 shows as "0.500", using the default locale's decimal
    		// separator.
    		editText.setText( String.format("%.3f", this.port.getValue()) );
    	}
    	requestLayout();
	}
	
}
