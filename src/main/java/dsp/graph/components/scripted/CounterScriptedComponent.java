/*
 * Counts rising edges on the clock input modulo 4 and presents the count as two binary outputs,
 * out0 the low bit and out1 the high bit. On each execute() call the clock is thresholded at 0.5,
 * compared with the previous level in prev, and a change to 1 advances val, wrapping from 3 to 0.
 * While enable is 0.5 or below, edges are ignored and prev is left as it was, but the outputs
 * still reflect val. init() zeroes val and prev, and addScripts() gives the same logic to a
 * ComponentModel as script text.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

/**
 * Same structure as the four-bit counter, but with two outputs and a wrap at 3.
 */
public class CounterScriptedComponent extends ScriptedComponentBase
{
    float sampleRate;
    InputPort clock;
    OutputPort out0;
    OutputPort out1;
    ControlPort enable;

    
    /**
     * Level of the clock on the previous enabled call, 0 or 1, used to spot the 0-to-1 change.
     */
    int prev;
    /**
     * Count of pulses, kept in 0..3 by the wrap in execute().
     */
    int val;

    
    public CounterScriptedComponent(String aName)
    {
        super("Counter",aName);
        
        clock = defineInputPort("clock");
        clock.setDescription("Signal in which to count pulses");
        clock.setDataType(null);
        
        out0 = defineOutputPort("out0");
        out0.setDescription("Bit 0 of the counter");
        out0.setDataType(null);
        
        out1 = defineOutputPort("out1");
        out1.setDescription("Bit 1 of the counter");
        out1.setDataType(null);
        
        enable = defineControlPort("enable");
        enable.setDescription("When greater than 0.5, counter counts. Otherwise, counter ignores input pulses");
        enable.setMinimumValue(0.0f);
        enable.setMaximumValue(1.0f);
        enable.setDefaultValue(1.0f);
        enable.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
        // POT mode means the SWITCH case below does not run, so enable is given no steps or state
        // names.
        enable.setDisplayMode(ControlPort.DisplayMode.POT);
        // state names only apply to switches
        switch(ControlPort.DisplayMode.POT) {
            case SWITCH:
                enable.setSteps(0);
                enable.setStateNames(makeArrayList(new String[0]));
                break;
        default:
            break;
            
        }                

        enable.setValue(1.0f);
        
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
        float localclock = (float)clock.getValue();
        float localenable = (float)enable.getValue();
        float localout0 = (float)out0.getValue();
        float localout1 = (float)out1.getValue();
        
        sampleRate = (float)ctx.getSampleRate();

        
        // run user script
        val = 0;
        // Both fields start at 0, so if the clock is already above 0.5 on the first enabled call,
        // that call counts as a pulse.
        prev = 0;

        
        // copy back local ports into component ports
        
        out0.setValue(localout0);
        out1.setValue(localout1);
        // Outputs are written back with the values read at the start of init(); enable is written
        // back only outside PORT display mode.
        if (enable.getDisplayMode()!=ControlPort.DisplayMode.PORT) enable.setValue(localenable);
    }

    @Override
    public void execute()
    {
        // copy port values into locals
        float localclock = (float)clock.getValue();
        // enable is re-read on every call, so disabling the counter takes effect on the next
        // sample without clearing val.
        float localenable = (float)enable.getValue();
        float localout0 = (float)out0.getValue();
        float localout1 = (float)out1.getValue();

        // run the user script
        if ( localenable > 0.5 ) {
            int current = 0;
            // Any value strictly above 0.5 counts as high.
            if ( localclock > 0.5 ) {
                current = 1;
            }
            
            // Counting needs the level to be 1 now and 0 on the previous enabled call; a held high
            // level adds nothing further.
            if ( (current != prev ) && ( current == 1 ) ) {
                // new pulse
                val = val + 1;
                // After four pulses the count returns to its start: 1, 2, 3, then 3 + 1 = 4 is
                // greater than 3, so val becomes 0.
                if ( val > 3 ) val = 0;
            } 
            // Because this line is inside the enabled branch, an edge that happens while disabled
            // can still be counted when enable returns, if the clock is high then.
            prev = current;
        }
        
        // The low bit goes to out0 as 0.0 or 1.0; for example, val = 2 (binary 10) gives out0 = 0
        // and out1 = 1.
        localout0 = 0x1 & val;
        localout1 = 0x1 & ( val >> 1 );

        // copy back local ports into component ports

        out0.setValue(localout0);
        out1.setValue(localout1);
        
        // Controls in PORT display mode are not written back; otherwise the same value is stored
        // again.
        if (enable.getDisplayMode()!=ControlPort.DisplayMode.PORT) enable.setValue(localenable);
  

    }
    
    
    

    @Override
    public void draw()
    {
        gcontext gctx = graphicsContext;

        int h = gctx.h;
        int w = gctx.w;

        float localclock = (float)clock.getValue();
        float localenable = (float)enable.getValue();
        float localout0 = (float)out0.getValue();
        float localout1 = (float)out1.getValue();
    }

    public void end()
    {
        // Passes null to the overload below, whose body is empty.
        end(null);
    }

    @Override
    public void end(DspContext ctx)
    {
    }

    
    @Override
    protected void addScripts(ComponentModel m)
    {
        StringBuilder dataScript = new StringBuilder();
        dataScript.append("\n");
        // The script declares $prev and $val to match the Java fields that keep the count between
        // calls.
        dataScript.append("  \tint $prev;\n");
        dataScript.append("  \tint $val;\n");
        dataScript.append("  \n");
        StringBuilder initScript = new StringBuilder();
        initScript.append("\n");
        initScript.append("  \t$val = 0;\n");
        initScript.append("  \t$prev = 0;\n");
        initScript.append("  \n");
        StringBuilder execScript = new StringBuilder();
        execScript.append("\n");
        execScript.append("  \tif ( $enable > 0.5 ) {\n");
        execScript.append("\t  \tint $current = 0;\n");
        execScript.append("\t  \tif ( $clock > 0.5 ) {\n");
        execScript.append("\t  \t\t$current = 1;\n");
        execScript.append("\t  \t}\n");
        execScript.append("\t  \t\n");
        execScript.append("\t  \tif ( ($current != $prev ) && ( $current == 1 ) ) {\n");
        execScript.append("\t  \t\t// new pulse\n");
        execScript.append("\t  \t\t$val = $val + 1;\n");
        // The script wraps at 3, matching the Java limit.
        execScript.append("\t  \t\tif ( $val > 3 ) $val = 0;\n");
        execScript.append("\t  \t} \n");
        execScript.append("  \t\n");
        execScript.append("  \t\t$prev = $current;\n");
        execScript.append("  \t}\n");
        execScript.append("  \t\n");
        // Only two bits are produced in the script, matching out0 and out1.
        execScript.append("\t$out0 = 0x1 & $val;\n");
        execScript.append("\t$out1 = 0x1 & ( $val >> 1 );\n");
        execScript.append("\n");
        execScript.append("  \n");
        StringBuilder endScript = new StringBuilder();
        endScript.append("\n");
        endScript.append("  \n");
        // Nothing is appended, so the draw script is empty.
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
