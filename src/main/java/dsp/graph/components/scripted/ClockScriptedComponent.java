/*
 * Generates a square-wave clock by counting execute() calls: while enable is above 0.5, each call
 * increments cnt and, once cnt reaches divider, flips the output level pval between 0 and 1 and
 * restarts the count. The constructor declares the clk output and the divider and enable controls
 * with their ranges and defaults. init() stores the context, resolves resources and resets cnt and
 * pval, so it must run before the first execute(). Each execute() then writes pval to clk.
 * addScripts() hands the same logic to a ComponentModel as script text, with ports and fields
 * written as $-prefixed names.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;

public class ClockScriptedComponent extends ScriptedComponentBase
{
    /**
     * Sample rate copied from the DspContext in init().
     */
    float sampleRate;
    OutputPort clk;
    ControlPort divider;
    ControlPort enable;

    
    /**
     * Enabled execute() calls since the last toggle; it is set back to 0 on each toggle and kept
     * between calls.
     */
    int cnt;
    /**
     * Current clock level, only ever 0 or 1; execute() copies it to clk.
     */
    int pval;

    
    public ClockScriptedComponent(String aName)
    {
        // "Clock" is passed to the base class as the component type, with aName as the instance
        // name.
        super("Clock",aName);
        
        clk = defineOutputPort("clk");
        clk.setDescription("Generated clock");
        clk.setDataType(null);
        
        divider = defineControlPort("divider");
        divider.setDescription("Will divide clock (at sample rate) by this value.");
        // The minimum of 2 gives the fastest clock: one toggle every 2 calls, so a full period of
        // 4 calls.
        divider.setMinimumValue(2.0f);
        divider.setMaximumValue(1024.0f);
        divider.setDefaultValue(2.0f);
        divider.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
        divider.setDisplayMode(ControlPort.DisplayMode.POT);
        // state names only apply to switches
        switch(ControlPort.DisplayMode.POT) {
            case SWITCH:
                divider.setSteps(0);
                divider.setStateNames(makeArrayList(new String[0]));
                break;
        default:
            break;
            
        }                

        divider.setValue(2.0f);
        
        
        enable = defineControlPort("enable");
        enable.setDescription("When greater than 0.5, clock is generated. Otherwise, clock is inhibited");
        enable.setMinimumValue(0.0f);
        enable.setMaximumValue(1.0f);
        enable.setDefaultValue(1.0f);
        enable.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
        enable.setDisplayMode(ControlPort.DisplayMode.SWITCH);
        // Here the mode is SWITCH, so enable gets two steps named "Off" and "On".
        switch(ControlPort.DisplayMode.SWITCH) {
            case SWITCH:
                enable.setSteps(2);
                enable.setStateNames(makeArrayList(new String[]{"Off","On"}));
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
        float localdivider = (float)divider.getValue();
        // Port values are read into locals and written back at the end, the same pattern execute()
        // uses.
        float localenable = (float)enable.getValue();
        float localclk = (float)clk.getValue();
        
        sampleRate = (float)ctx.getSampleRate();

        
        // run user script
        pval = 0;
        // Starting from level 0 with an empty count makes the first rise to 1 happen on the
        // divider-th enabled call.
        cnt = 0;

        
        // copy back local ports into component ports
        
        clk.setValue(localclk);
        
        // Controls in PORT display mode are not written back; in other modes the value read above
        // is stored again unchanged.
        if (divider.getDisplayMode()!=ControlPort.DisplayMode.PORT) divider.setValue(localdivider);
        if (enable.getDisplayMode()!=ControlPort.DisplayMode.PORT) enable.setValue(localenable);
    }

    @Override
    public void execute()
    {
        // copy port values into locals
        float localdivider = (float)divider.getValue();
        // The divider is re-read on every call, so a change takes effect at the next comparison
        // without resetting cnt.
        float localenable = (float)enable.getValue();
        float localclk = (float)clk.getValue();

        // run the user script
        if ( localenable > 0.5 ) {
            cnt = cnt + 1;
            // The int count is compared with a float divider, so a fractional value rounds up: a
            // divider of 2.5 toggles when cnt reaches 3. With divider 2, calls 1–4 give cnt 1,
            // toggle to 1, cnt 1, toggle to 0.
            if ( cnt >= localdivider ) {
                // change state
                if ( pval == 0 ) pval = 1;
                else pval = 0;
                
                cnt = 0;
            }
        }

        // The level is written on every call, including disabled ones, so clk always matches pval.
        localclk = pval;

        // copy back local ports into component ports

        clk.setValue(localclk);
        
        
        if (divider.getDisplayMode()!=ControlPort.DisplayMode.PORT) divider.setValue(localdivider);
        if (enable.getDisplayMode()!=ControlPort.DisplayMode.PORT) enable.setValue(localenable);
  

    }
    
    
    

    @Override
    public void draw()
    {
        gcontext gctx = graphicsContext;

        int h = gctx.h;
        int w = gctx.w;

        float localdivider = (float)divider.getValue();
        float localenable = (float)enable.getValue();
        float localclk = (float)clk.getValue();
    }

    public void end()
    {
        // Delegates with a null context; the overload below does nothing with it.
        end(null);
    }

    @Override
    public void end(DspContext ctx)
    {
    }

    
    @Override
    protected void addScripts(ComponentModel m)
    {
        // The data section declares $cnt and $pval, matching the Java fields that hold this state.
        StringBuilder dataScript = new StringBuilder();
        dataScript.append("\n");
        dataScript.append("  \tint $cnt;\n");
        dataScript.append("  \tint $pval;\n");
        dataScript.append("  \n");
        StringBuilder initScript = new StringBuilder();
        initScript.append("\n");
        initScript.append("  \t$pval = 0;\n");
        initScript.append("  \t$cnt = 0;\n");
        initScript.append("  \n");
        StringBuilder execScript = new StringBuilder();
        execScript.append("\n");
        // The script uses the same 0.5 enable threshold and the same ">=" test against $divider as
        // execute().
        execScript.append("  \tif ( $enable > 0.5 ) {\n");
        execScript.append("  \t\t$cnt = $cnt + 1;\n");
        execScript.append("  \t\tif ( $cnt >= $divider ) {\n");
        execScript.append("\t\t\t// change state\n");
        execScript.append("\t\t\tif ( $pval == 0 ) $pval = 1;\n");
        execScript.append("\t\t\telse $pval = 0;\n");
        execScript.append("\t\t\t\n");
        execScript.append("\t\t\t$cnt = 0;   \t\t\n");
        execScript.append("  \t\t}\n");
        execScript.append("  \t}\n");
        execScript.append("  \t\n");
        execScript.append("\t$clk = $pval;\n");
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
        // Functions and structs come from the base class and are passed to the model with the
        // scripts.
        m.setFunctions(getDefinedFunctions());
        m.setStructs(getDefinedStructs());
    }

    
    
}
