/*
 * Compares two input signals on every execute() call and outputs 1 when In1 is strictly greater
 * than In2, otherwise 0. No state is kept between calls, so each output depends only on the
 * current inputs. init() stores the context, resolves resources and writes out back with its
 * existing value. addScripts() gives the same comparison to a ComponentModel as script text.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class ComparatorScriptedComponent extends ScriptedComponentBase
{
    /**
     * Filled from the context in init().
     */
    float sampleRate;
    InputPort in1;
    InputPort in2;
    OutputPort out;

    
    
    /**
     * Only ports are declared here: no control ports and no per-instance counters.
     */
    public ComparatorScriptedComponent(String aName)
    {
        super("Comparator",aName);
        
        in1 = defineInputPort("In1");
        in1.setDescription("Comparator input. ");
        in1.setDataType(null);
        
        in2 = defineInputPort("In2");
        in2.setDescription("Comparator input. ");
        in2.setDataType(null);
        
        out = defineOutputPort("Out");
        out.setDescription("Comparator output. 1 if in1 > in2, 0 otherwise");
        out.setDataType(null);
        setBenchComponent(false);
        
        setCanChangeBenchState(true);
    }

    @Override 
    public void init(DspContext ctx)
    {
        
        this.ctx = ctx;
        
        // load defined resources
        resolveResources(ctx);
        
        // copy port values into locals
        float localin1 = (float)in1.getValue();
        float localin2 = (float)in2.getValue();
        // out is read and written back unchanged, so init() does not alter the output level.
        float localout = (float)out.getValue();
        
        sampleRate = (float)ctx.getSampleRate();

        
        // copy back local ports into component ports
        
        out.setValue(localout);
    }

    @Override
    public void execute()
    {
        // copy port values into locals
        float localin1 = (float)in1.getValue();
        float localin2 = (float)in2.getValue();
        // The value read into localout is replaced by the comparison below. The test is strict:
        // In1 = 0.5, In2 = 0.5 gives 0. Because comparisons involving NaN are false in Java, a NaN
        // on either input also gives 0.
        float localout = (float)out.getValue();

        // run the user script
        if ( localin1 > localin2 ) localout = 1.f;
        else localout = 0.f;

        // copy back local ports into component ports

        out.setValue(localout);
  

    }
    
    
    

    @Override
    public void draw()
    {
        // draw() reads the graphics size and the port values into locals, matching the empty draw
        // script.
        gcontext gctx = graphicsContext;

        int h = gctx.h;
        int w = gctx.w;

        float localin1 = (float)in1.getValue();
        float localin2 = (float)in2.getValue();
        float localout = (float)out.getValue();
    }

    public void end()
    {
        // Delegates with a null context to the overload below, which has an empty body.
        end(null);
    }

    @Override
    public void end(DspContext ctx)
    {
    }

    
    @Override
    protected void addScripts(ComponentModel m)
    {
        // The data and init sections contain only whitespace, because the comparator has no state
        // to declare or reset.
        StringBuilder dataScript = new StringBuilder();
        dataScript.append("\n");
        dataScript.append("  \n");
        StringBuilder initScript = new StringBuilder();
        initScript.append("\n");
        initScript.append("  \n");
        StringBuilder execScript = new StringBuilder();
        execScript.append("\n");
        execScript.append("    \n");
        execScript.append("  \n");
        // The script version uses the same strict ">" and the same 1.f / 0.f results as execute().
        execScript.append("\tif ( $in1 > $in2 ) $out = 1.f;\n");
        execScript.append("\telse $out = 0.f;\n");
        execScript.append("\t\n");
        execScript.append("  \n");
        StringBuilder endScript = new StringBuilder();
        endScript.append("\n");
        endScript.append("  \n");
        // Left empty, giving an empty draw script.
        StringBuilder drawScript = new StringBuilder();
        m.setData(new Script("data",dataScript.toString()));
        m.setInit(new Script("init",initScript.toString()));
        m.setExec(new Script("exec",execScript.toString()));
        m.setDraw(new Script("draw",drawScript.toString()));
        m.setEnd(new Script("end",endScript.toString()));
        m.setFunctions(getDefinedFunctions());
        m.setStructs(getDefinedStructs());
    }

    
    
}
