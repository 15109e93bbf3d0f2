/*
 * Draws a cknob view as two concentric arcs: a track that spans the full angle range and a value
 * arc whose length is proportional to the port value. If the knob has a bitmap, both arcs are
 * hidden and a scaled image background is used instead. create reads size and origin from the
 * view, copies port metadata into the knob and builds both arcs. applyFromModel refreshes
 * geometry, angles, colours and the tag, one property or all of them. startAngle, angleRange and
 * valueAngle are shared with updateDisplay, which recomputes the value arc on the JavaFX thread.
 */
package dsp.gui.designer;

import dsp.graph.ControlPort;
import dsp.gui.designer.model.VstGuiModel;
import dsp.gui.designer.model.classes.cknob;
import dsp.gui.designer.model.propHelper;
import dsp.gui.designer.model.property;
import dsp.gui.designer.model.view;
import dsp.gui.schematic.SchematicView;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.StrokeLineCap;

/**
 * Pot symbol.
 *
 */
public class DesignerPotSymbol extends DesignerControlSymbol
{
	Arc valueArc;
	private Arc trackArc;
    /**
     * Angles are in degrees; arcs start at startAngle + 90, so the default -225 gives an arc start
     * of -135.
     */
    private double startAngle=-225;
    /**
     * Defaults to 270, but applyFromModel stores the model range negated, so the arcs sweep
     * clockwise.
     */
    double angleRange=270;
    /**
     * Initial value-arc length, kept until updateDisplay computes one from the port.
     */
    double valueAngle=-100;
    
    /**
     * Constructor.
     */
    public DesignerPotSymbol(DesignerView dv, ControlPort cp)
    {
    	super(dv);
    	
    	// Hides the base shape's outline so only the arcs show.
    	shape.setStroke( Color.TRANSPARENT );
    	
    	// set the port for display purposes
    	this.setPort(cp);
    }
    
    @Override
    public void create(view view)
    {
    	super.create(view);
    	
    	getChildren().clear();
    	
    	Point2D size;
    	Point2D origin;
    	
    	cknob knob = (cknob)view;
    	
    	size = propHelper.parseCoordinates2d( ((cknob)view).getSize() );
    	origin = propHelper.getCoordinates2d( knob.origin );
     	
		if( knob.getControltag() != null )
		{
			setControltag(knob.getControltag());
		}
		
		if( origin != null )
    	{
			setLayoutX( origin.getX() );
	    	setLayoutY( origin.getY() );
    	}
		
		if( size != null )
		{
			setWidth(size.getX());
	    	setHeight(size.getY());
		}
	    	
    	// With a port, the knob takes its tooltip from the description, its tag from the name, and
    	// its default, minimum and maximum as float strings.
    	if( port != null )
    	{
	    	knob.tooltip.setValue( port.getDescription() );
	    	knob.controltag.setValue( port.getName() );
	    	knob.defaultvalue.setValue( Float.toString(port.getDefaultValue()) );
	    	knob.minvalue.setValue( Float.toString(port.getMinimumValue()) );
	    	knob.maxvalue.setValue( Float.toString(port.getMaximumValue()) );
    	}
		
    	// Both arcs are centred in the symbol with radii one third of its size; for 48 by 48 that
    	// gives centre 24,24, radius 16 and stroke width 6.
    	valueArc = new Arc(size.getX()/2,size.getY()/2, 
    		size.getX()/3,size.getY()/3, startAngle+90.0f, valueAngle);
    	valueArc.setStrokeWidth(size.getX() / 8);
    	valueArc.setStroke( SchematicView.highlightColor );
    	valueArc.setStrokeLineCap(StrokeLineCap.ROUND);
    	
    	valueArc.setFill(null);
    	
    	trackArc = new Arc(size.getX()/2,size.getY()/2, 
        		size.getX()/3,size.getY()/3, startAngle+90.0f, angleRange);
    	 
    	trackArc.setStrokeWidth(size.getX() / 8);
    	trackArc.setStroke( SchematicView.themeForeground );
        trackArc.setStrokeLineCap(StrokeLineCap.ROUND);
        trackArc.setFill(null);
        
        // The arc length is updated later on the JavaFX thread, so adding the arcs right after
        // this call is enough.
        updateDisplay(null);
    	this.getChildren().add(trackArc);
    	this.getChildren().add(valueArc);
    	// Bringing the value arc forward last keeps it drawn over the track.
    	trackArc.toFront();
    	valueArc.toFront();

    	this.requestLayout();
    }
    
    public ControlPort getPort() 
	{
		return port;
	}
    
    @Override 
	public void render()
	{

    }
    
    public void setAllFromView()
    {
   		this.propertyChange( null );
    }
    
	@Override
	public void applyFromModel(property property) 
	{
	    super.applyFromModel(property);
	    
	    Color scolor;
	    cknob knob = (cknob)element;
	    Point2D p;
  
	    if( 
        		property == null 
        		||
        		property == knob.size )
	    {
	    	// Repeats the geometry from create, so resizing keeps the arcs centred at one third of
	    	// the size.
	    	p = propHelper.parseCoordinates2d( knob.getSize() );
	    	
	    	setWidth(p.getX());
	    	setHeight(p.getY());
	    	
	    	valueArc.setCenterX( p.getX()/2 );
	    	valueArc.setCenterY( p.getY()/2 );
	    	
	    	valueArc.setRadiusX( p.getX()/3 );
	    	valueArc.setRadiusY( p.getY()/3 );
	    	
	    		
	    	trackArc.setCenterX( p.getX()/2 );
	    	trackArc.setCenterY( p.getY()/2 );
	    	
	    	trackArc.setRadiusX( p.getX()/3 );
	    	trackArc.setRadiusY( p.getY()/3 );
	    }
	    
	    if( 
        		property == null 
        		||
        		property == knob.anglestart )
	    {
	    	 // In JavaFX, arc angles run counterclockwise from the positive x axis, so an
	    	 // anglestart of 0 puts the arc start at 90, straight up.
	    	 startAngle = propHelper.getFloat(knob.anglestart);
	    	 valueArc.setStartAngle(startAngle+90.0f);
	    	 trackArc.setStartAngle(startAngle+90.0f);
	    	 updateDisplay(null);
	    }
	    
	    if( 
        		property == null 
        		||
        		property == knob.anglerange )
	    {
	    	// Negated, so an anglerange of 270 gives a track length of -270, drawn clockwise; the
	    	// value arc gets the same sign through updateDisplay.
	    	angleRange = -propHelper.getFloat(knob.anglerange);
	    	trackArc.setLength(angleRange);
	    	updateDisplay(null);
	    }
	    
	    if( 
        		property == null 
        		||
        		property == knob.origin )
        {
    		p = propHelper.getCoordinates2d( knob.origin );
        	
        	if( p != null )
        	{
        		setLayoutX( p.getX() );
        		setLayoutY( p.getY() );
        	}
        }

	    if( 
        		property == null 
        		||
        		property == knob.handlecolor )
        {
	    	if( knob.handlecolor != null &&
	    			knob.handlecolor.getValue() != null )
	    	{
	    		// The handle colour strokes the value arc and the shadow colour strokes the track.
	    		scolor = VstGuiModel.getDesignerColor( knob.handlecolor.getValue() );
        	
	        	valueArc.setStroke( scolor );
	    	}
        }
	    
	    if( 
        		property == null 
        		||
        		property == knob.handleshadowcolor )
        {
	    	if( knob.handleshadowcolor != null &&
	    			knob.handleshadowcolor.getValue() != null )
	    	{
	    		scolor = VstGuiModel.getDesignerColor( knob.handleshadowcolor.getValue() );
        	
	        	trackArc.setStroke( scolor );
	    	}
        }

	    if( 
        		property == null 
        		||
        		property == knob.controltag )
        {
  	       this.setControltag(knob.getControltag());    
        }
	    
	    // A non-empty bitmap hides both arcs and loads the image scaled to the current width and
	    // height; if loading fails, the arcs stay hidden with no image.
	    if( knob.getBitmap() != null && knob.getBitmap().length() > 0 )
	    {
	    	valueArc.setVisible(false);
	    	trackArc.setVisible(false);	
	    	Image image;
	    	VstGuiModel model = DesignerController.getInstance().getModel();
	    	
	    	DesignerAccordionController.getTheme();
	    	
	    	if( (image = model.loadScaledBitmapImage( element.getBitmap(), getWidth(), getHeight(), true, true )) != null )
	    	{
	    		BackgroundImage bi = new BackgroundImage( 
				     	image,
				    	null,
				    	null,
				    	null,
				    	null );
		    		
	    		javafx.scene.layout.Background background = new javafx.scene.layout.Background( 
	    			new BackgroundImage[]{ bi } 
	    			);	 
	    		
	    		this.background = background;
	    	}
	    }
	    else
	    {
	    	valueArc.setVisible(true);
	    	trackArc.setVisible(true);	
	    }
	    
	    this.requestLayout();
	}
	
	/**
     * Refreshes the value.
     */
    @Override
    protected final void updateDisplay(final ControlPort port )
	{
    	// The argument port, when given, takes precedence over the symbol's own port; with
    	// neither, there is nothing to show.
    	if( this.port == null && port == null )
    	{
    		return;
    	}
    	
        Platform.runLater(new Runnable() 
        {
            public void run() 
            {
            	ControlPort currentPort;
            	
            	// Checked again because the symbol's port can change before the queued task runs.
            	if( DesignerPotSymbol.this.port == null &&
            			port == null )
            	{
            		return;
            	}
            	
            	currentPort = DesignerPotSymbol.this.port;
            	
            	if( port != null )
            	{
            		currentPort = port;
            	}
            			
            	// The value's offset from the minimum is scaled to the angle range: with minimum
            	// 0, maximum 1, value 0.25 and a range of -270, the length is -67.5.
            	double delta = Math.abs( currentPort.getMaximumValue() - currentPort.getMinimumValue() );
	    		valueAngle = 
	    				(currentPort.getValue() - currentPort.getMinimumValue()) *
	    				(angleRange / delta);   		    	
            	valueArc.setLength(valueAngle);
        	    DesignerPotSymbol.this.requestLayout();
            }
        });
	}
}
