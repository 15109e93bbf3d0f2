/*
 * Translates a component model and its scripts into a set of C export files: a C source, a header,
 * shared support files and a makefile, all saved through the TranslatorContext. translate fills
 * three templates with rows for ports, controls, functions, structs, resources and attributes,
 * calling translateScript for each script. translateScript sends data scripts to the header target
 * and all other scripts to the C target, both through doTranslate. doTranslate rewrites $variables
 * and #calls token by token into C. Along the way it records "hvars.", "structvars." and
 * "funcvars." attributes on the context, which later translations read, so the order in which
 * scripts and functions are translated affects the output.
 */
package dsp.script.c;

import dsp.func.Function;
import dsp.func.FunctionDependent;
import dsp.func.FunctionManager;
import dsp.func.ScriptCodeSource;
import dsp.func.Struct;
import dsp.func.StructDependent;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.Graph;
import dsp.res.Resource;
import dsp.res.ResourceContext;
import dsp.res.ResourceException;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.Template;
import dsp.script.Translator;
import dsp.script.TranslatorContext;
import dsp.util.Logger;
import dsp.util.Progress;
import dsp.util.SourceFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Translator for C language
 */
public class CTranslator implements Translator {

	/**
	 * Selects the pre- and post-processing in doTranslate: c keeps the $ markers so they can be
	 * rewritten into component accesses, while h strips them so header data declares bare fields.
	 */
	public enum Target {
		c, h
	}

	/**
	 * Runs the whole export in a fixed order: clear header variables, resolve resources, fill
	 * templates, translate scripts, resolve functions, emit structs, resources and attributes,
	 * then render and save every file. It returns the generated C source file, and the Script
	 * parameter is never read.
	 */
	@Override
	public File translate(TranslatorContext ctx, ComponentModel model,
			Script ignored, Progress progress) throws IOException {

		// Removes hvars entries left in the context by an earlier export, so only variables
		// scanned from this model's data script get the component-> prefix.
		clearContext(ctx);
		ResourceContext rc = ctx.getResContext();
		if(rc==null){
			throw new RuntimeException("Resource context is required for C export");
		}
		
		if(model.getResources()!=null){			
			for( Resource r : model.getResources() ) {
				// Each resource is resolved for both the Run and Export stages. A
				// ResourceException on any of them aborts the export, rethrown as an IOException
				// with the same message.
				try {
					rc.resolve(ResourceContext.ExecutionStage.Run, r);
					rc.resolve(ResourceContext.ExecutionStage.Export, r);
				} catch (ResourceException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		}
		
		if(progress!=null)progress.increment(2,"Preparing templates...");
		// Templates are read as classpath resources stored beside this class; the make template
		// only ever receives fxName.
		Template ctemplate = new Template(getClass().getResourceAsStream(
				"comp_c.template"));
		Template htemplate = new Template(getClass().getResourceAsStream(
				"comp_h.template"));
		Template maketemplate = new Template(getClass().getResourceAsStream(
				"Makefile.spfx.template"));

		if(progress!=null)progress.increment(2,"Initialising templates...");

		// typeName is the fixed value "spfx" here, matching the spfxStruct parameter from
		// makeFunctionDecl and the dsp_controlChange_spfx_ names built below.
		ctemplate.putVariable("typeName", "spfx");
		htemplate.putVariable("typeName", "spfx");

		// Without a graphics context the viewport is written as 0 by 0.
		if (model.getGraphicsContext() != null) {
			ctemplate.putVariable("viewportW", "" + model.getGraphicsContext().w);
			ctemplate.putVariable("viewportH", "" + model.getGraphicsContext().h);
		} else {
			ctemplate.putVariable("viewportW", "0");
			ctemplate.putVariable("viewportH", "0");
		}

		// The same ctx.cify result goes into all three templates, so the symbols in the source,
		// the header and the makefile agree.
		ctemplate.putVariable("fxName", ctx.cify(model.getName()));
		htemplate.putVariable("fxName", ctx.cify(model.getName()));
		maketemplate.putVariable("fxName", ctx.cify(model.getName()));

		// I/O
		int inputCount = model.getInputs().size();
		// Controls shown as PORT count as inputs, and all others count as controls. For example, 2
		// inputs plus 3 controls of which 1 is a PORT give numInputs 3 and numControls 2.
		int controlCount = 0;

		// exclude control ports from the control count
		for (ComponentModel.Control ccc : model.getControls()) {
			if (ccc.getMode() == ControlPort.DisplayMode.PORT)
				inputCount++;
			else
				controlCount++;
		}

		ctemplate.putVariable("numInputs", "" + inputCount);
		ctemplate.putVariable("numOutputs", "" + model.getOutputs().size());
		ctemplate.putVariable("numControls", "" + controlCount);
		ctemplate.putVariable("numResources", model.getResources()==null?"0":Integer.toString(model.getResources().size()));
		ctemplate.putVariable("numAttributes", model.getAttributes()==null?"0":Integer.toString(model.getAttributes().size()));

		if(progress!=null)progress.increment(2,"Adding ports...");

		// Plain inputs are numbered first and PORT controls continue the same counter, matching
		// inputCount. With 2 inputs and 1 PORT control, the counters are 0, 1 and 2.
		int cnt = 0;
		for (ComponentModel.Xput in : model.getInputs()) {
			ctemplate.putRowVariable("inputs", "counter", "" + cnt++);
			ctemplate.putRowVariable("inputs", "name", ctx.cify(in.getName()));
			ctemplate.putRowVariable("inputs", "description",
					in.getDescription());
			htemplate.putRowVariable("inputs", "name", ctx.cify(in.getName()));
		}
		for (ComponentModel.Control ctrl : model.getControls()) {
			if (ctrl.getMode() != ControlPort.DisplayMode.PORT)
				continue;
			ctemplate.putRowVariable("inputs", "counter", "" + cnt++);
			ctemplate.putRowVariable("inputs", "name", ctx.cify(ctrl.getName()));
			ctemplate.putRowVariable("inputs", "description",
					ctrl.getDescription());
			htemplate.putRowVariable("inputs", "name", ctx.cify(ctrl.getName()));
		}

		// Outputs have their own numbering starting again at 0.
		cnt = 0;
		for (ComponentModel.Xput out : model.getOutputs()) {
			ctemplate.putRowVariable("outputs", "counter", "" + cnt++);
			ctemplate.putRowVariable("outputs", "name", ctx.cify(out.getName()));
			ctemplate.putRowVariable("outputs", "description",
					out.getDescription());
			htemplate.putRowVariable("outputs", "name", ctx.cify(out.getName()));
		}
		// The data script is translated before the change scripts so their header variables get
		// the "component->" prefix.
		translateScript(ctx, model, model.getData(), progress);
		// cnt here counts only non-PORT controls and is incremented at the end of each pass. It is
		// therefore both the index into component->controls and the suffix of the stateNames<cnt>
		// array the rows declare.
		cnt = 0;
		for (ComponentModel.Control ctrl : model.getControls()) {
			if (ctrl.getMode() == ControlPort.DisplayMode.PORT)
				continue;
			ctemplate.putRowVariable("controls", "counter", "" + cnt);
			ctemplate.putRowVariable("controls", "name", ctx.cify(ctrl.getName()));
			ctemplate.putRowVariable("controls", "description",
					"" + ctrl.getDescription());
			ctemplate.putRowVariable("controls", "min", "" + ctrl.getMin());
			ctemplate.putRowVariable("controls", "max", "" + ctrl.getMax());
			ctemplate.putRowVariable("controls", "val", "" + ctrl.getVal());
			ctemplate.putRowVariable("controls", "def", "" + ctrl.getDef());
			ctemplate.putRowVariable("controls", "numStates", ""
					+ ctrl.getValues().length);
			// State labels are joined into a quoted, comma-separated C initialiser, inserted
			// verbatim: labels Off and On give "Off","On". The stateConstants and initStateNames
			// rows are written only for controls with at least one state.
			if (ctrl.getValues().length > 0) {
				StringBuilder stateConstants = new StringBuilder();
				for (ComponentModel.Value v : ctrl.getValues()) {
					if (stateConstants.length() > 0)
						stateConstants.append(",");
					stateConstants.append('"');
					stateConstants.append(v.label);
					stateConstants.append('"');
				}
				String valueNameArrayDecl = stateConstants.toString();
				ctemplate.putRowVariable("stateConstants", "num", "" + cnt);
				ctemplate.putRowVariable("stateConstants", "numStates", ""
						+ ctrl.getValues().length);
				ctemplate.putRowVariable("stateConstants", "arrayDecl",
						valueNameArrayDecl);
				ctemplate.putRowVariable("controls", "initStateNames",
						"component->controls[" + cnt + "]->stateNames = stateNames"
								+ cnt + ";");
			}

			htemplate.putRowVariable("controls", "name", ctx.cify(ctrl.getName()));
			// The display mode constant is DISPLAY_ followed by the mode's toString value.
			String dispM = "DISPLAY_" + ctrl.getMode().toString();
			ctemplate.putRowVariable("controls", "displayMode", "" + dispM);
			Script change = ctrl.getChange();
			// A change script is translated only when it is present and its raw text is non-empty.
			// The name dsp_controlChange_spfx_<cified control name> ties the changedFunc pointer
			// to the function generated from the controlChange rows; otherwise the pointer is
			// NULL.
			if (change != null && change.getRaw().length() > 0) {
				translateScript(ctx, model, change,progress);
				ctemplate.putRowVariable("controlChange", "typeName", "spfx");
				ctemplate.putRowVariable("controlChange", "controlName", ctx.cify(ctrl.getName()));
				ctemplate.putRowVariable("controlChange", "script",
						change.getTranslation("c"));
				htemplate.putRowVariable("controlChange", "typeName", "spfx");
				htemplate.putRowVariable("controlChange", "controlName", ctx.cify(ctrl.getName()));
				ctemplate.putRowVariable("controls", "changedFunc",
						"&dsp_controlChange_spfx_" + ctx.cify(ctrl.getName()));
			} else {
				ctemplate.putRowVariable("controls", "changedFunc", "NULL");
			}
			cnt++;
		}

		if(progress!=null)progress.increment(2,"Translating scripts...");
		
		// Each call stores its output on the Script through addTranslation, and the values are
		// read back below under the key "c", or "h" for the data script.
		translateScript(ctx, model, model.getData(), progress);
		translateScript(ctx, model, model.getInit(), progress);
		translateScript(ctx, model, model.getExec(), progress);
		translateScript(ctx, model, model.getDraw(), progress);
		translateScript(ctx, model, model.getEnd(), progress);
		translateScript(ctx, model, model.getData(), progress);
		
		if(progress!=null)progress.increment(10,"Adding scripts...");

		// Header data is inserted only when the data script produced an h translation; the four C
		// script bodies are inserted unconditionally.
		if( model.getData().getTranslation("h")!=null){
			htemplate.putVariable("data", model.getData().getTranslation("h"));
		}
		ctemplate.putVariable("init", model.getInit().getTranslation("c"));
		ctemplate.putVariable("execute", model.getExec().getTranslation("c"));
		ctemplate.putVariable("draw", model.getDraw().getTranslation("c"));
		ctemplate.putVariable("end", model.getEnd().getTranslation("c"));

		if(progress!=null)progress.increment(5,"Resolving dependencies...");
		
		// details
		Set<Function> allDeps = model.resolveDependencies();
		if(progress!=null)progress.increment(2,"Adding functions...");
		// Repeats until a pass leaves the dependency count unchanged. Translating a body can add
		// imported functions through getRequiredFunctions().add, which the recomputed set may then
		// include. If f calls geo:g, the first pass has size 1 and the recomputed set may hold 2,
		// so the loop runs again and stops once a pass returns 2 again. The translated text is
		// discarded here; only these side effects matter.
		while (true) {
			int depSize = allDeps.size();

			for( Function f : allDeps){
				// get script body etc.
				doTranslate(CTranslator.Target.c,ctx, f, f.getBody().getRaw());
			}

			allDeps = model.resolveDependencies();//re-calc dependencies

			if (allDeps.size() == depSize)
				break;
		}

		// makeFunctionDecl runs before the body is translated, so the funcvars entries it records
		// for struct parameters already exist when "$p.x" in the body is rewritten to p->x.
		for( Function f : allDeps){
			String body = null;
			// we're going to translate differently if this is a builtin func or
			// non.
			ctemplate.putRowVariable("funcdecl","declaration",makeFunctionDecl(ctx,model,f));

			// definitely want declaration for use in closed form
			ctemplate.putRowVariable("functions","declaration",makeFunctionDecl(ctx,model,f));
			// A model-private function that carries a "graph" translation is emitted from that
			// text instead of its raw body.
			if (FunctionManager.isModelPrivate(f)
					&& f.getBody().getTranslation("graph") != null) {
				body = doTranslate(CTranslator.Target.c,ctx,f, f.getBody().getTranslation("graph"));
			} else
				body = doTranslate(CTranslator.Target.c,ctx,f, f.getBody().getRaw());
			ctemplate.putRowVariable("functions", "body", body);
		}

		// used to cut down on duplicate stack constructor declarations
		HashSet<String> declaredStructStackConstructors = new HashSet<String>();
		
		if(progress!=null)progress.increment(2,"Adding structs...");
		
		// Each required struct gets a header row with its body cleaned by preprocessStructBody.
		// The C file also gets a makeStructOnStack_<name>() helper, which "#makeStructOnStack"
		// calls in doTranslate refer to. The set ensures there is only one helper per name, even
		// when several required structs share a name.
		Set<Struct> allStructs = model.getRequiredStructs();
		for (Struct sct : allStructs) {
			htemplate.putRowVariable("structs", "structname", sct.getName());
			htemplate.putRowVariable("structs", "body", preprocessStructBody( sct.getBody().getRaw() ) );
			
			if(!declaredStructStackConstructors.contains(sct.getName())){
				StringBuilder func = new StringBuilder();
				func.append(sct.getName());
				func.append(" makeStructOnStack_" + sct.getName()
						+ "() { \n");
				func.append(sct.getName());
				func.append("   v;\n");
				func.append("   // must do this to appease microsoft's bad runtime validation rule #3\n");
				// Only members typed int, long, float or double are zeroed in the helper; members
				// of any other type are left as the declaration leaves them.
				for(ScriptCodeSource.Member m : sct.getMembers()){
					if(("int".equals(m.getType()) || "long".equals(m.getType()) || "float".equals(m.getType()) || "double".equals(m.getType()))){
						func.append("  v.");func.append(m.getName());func.append(" = 0;\n");
					}
				}
				func.append(" return v; \n}\n");
				ctemplate.putRowVariable("funcdecl", "declaration",func.toString());
				
				declaredStructStackConstructors.add(sct.getName());
			}
		}

		File sourceFile = ctx.getFileForGeneratedSource(model);
		
		if(progress!=null)progress.increment(2,"Adding resources...");

		// make resource references
		Set<Resource> allResources = model.getResources();
		int counter = 0;
		if(allResources!=null){
			for(Resource res : allResources ){
				// export location is the runtime version of the resource
				if(ctx.isCopyResources()){
					String runtime = res.getRuntimeVersion();
					res.setExportLocation(runtime);
				}

				ctemplate.putRowVariable("resources","counter", Integer.toString(counter));
				ctemplate.putRowVariable("resources","id",      Integer.toString(res.getID()));
				ctemplate.putRowVariable("resources","name",    res.getName());
				// ctype is the ordinal of the resource type enum, so reordering that enum changes
				// the generated numbers.
				ctemplate.putRowVariable("resources","ctype",   Integer.toString(res.getType().ordinal()));
				ctemplate.putRowVariable("resources","design",  res.getDesignLocation());
				ctemplate.putRowVariable("resources","resolved",res.getExportLocation());
				ctemplate.putRowVariable("resources","size",""+res.getRuntimeSize());
				counter++;
			}
		}
		
		if(progress!=null)progress.increment(2,"Adding attributes...");

		// numAttributes is written again here with the same value as before. Attribute rows are
		// numbered from 0 in the map's key iteration order.
		Map<String,String> attrs = model.getAttributes();
		counter = 0;
		if(attrs==null){
			ctemplate.putVariable("numAttributes","0");
		}else{
			ctemplate.putVariable("numAttributes",""+attrs.size());
		}
		if(attrs!=null){
			for( String attrName : attrs.keySet() ){
				ctemplate.putRowVariable("attributes", "counter", ""+counter);
				ctemplate.putRowVariable("attributes", "name", attrName);
				ctemplate.putRowVariable("attributes", "value", attrs.get(attrName));
				counter++;
			}
		}

		// drawcid is set only when there is a graphics context with a viewTag; it becomes
		// "v_<tag>_".
		if(model.getGraphicsContext()!=null){
			if(model.getGraphicsContext().viewTag!=null){
				ctemplate.putVariable("drawcid", "v_"+model.getGraphicsContext().viewTag+"_");
			}
		}
		
		if(progress!=null)progress.increment(2,"Generating source...");

		String ccontent = ctemplate.get();
		ccontent = SourceFormatter.format(ccontent, true);
		
		if(progress!=null)progress.increment(2,"Saving...");

		ctx.save(sourceFile, ccontent);
		
		
		if(progress!=null)progress.increment(2,"Generating headers...");

		String hcontent = htemplate.get();
		hcontent = SourceFormatter.format(hcontent,true);

		String hFileName = sourceFile.getAbsolutePath();
		// The header path is the source path with everything after the last dot replaced by "h":
		// /out/fx.c becomes /out/fx.h.
		hFileName = hFileName.substring(0,hFileName.lastIndexOf('.'))+".h";
		File headerFile = new File(hFileName);

		if(progress!=null)progress.increment(2,"Saving...");

		ctx.save(headerFile, hcontent);

		// write common files. dsp_common.h etc.
		Template common = new Template(getClass().getResourceAsStream("dsp_common.h"));
		common.putVariable("typeName", ctx.cify(model.getName()));
		String commonContent = common.get();
		File commonFile = new File(sourceFile.getParentFile(),"dsp_common.h");
		ctx.save(commonFile, commonContent);
		
		Template commonc = new Template(getClass().getResourceAsStream("dsp_common.c"));
		commonc.putVariable("typeName", ctx.cify(model.getName()));
		String commoncContent = commonc.get();
		File commoncFile = new File(sourceFile.getParentFile(),"dsp_common.c");
		ctx.save(commoncFile, commoncContent);
		
		Template resource = new Template(getClass().getResourceAsStream("dsp_resources.h"));
		resource.putVariable("typeName", ctx.cify(model.getName()));
		
		String resourceContent = resource.get();
		File resourceFile = new File(sourceFile.getParentFile(),"dsp_resources.h");
		ctx.save(resourceFile, resourceContent);
		
		Template resourcec = new Template(getClass().getResourceAsStream("dsp_resources.c"));
		resourcec.putVariable("typeName", ctx.cify(model.getName()));
		
		String resourcecContent = resourcec.get();
		File resourcecFile = new File(sourceFile.getParentFile(),"dsp_resources.c");
		ctx.save(resourcecFile, resourcecContent);
		
		// write make file
		File makeFile = new File(sourceFile.getParentFile(),"Makefile.spfx");
		ctx.save(makeFile, maketemplate.get());

		return sourceFile;
	}
	/**
	 * Removes every # and $ and turns [] into a pointer star: "float $buf[];" becomes "float
	 * buf*;". A null body is passed through as null.
	 */
	private String preprocessStructBody(String raw) {
		if(raw==null)return null;
		return raw.replace("#", "").replace("$","").replace("[]", "*");
	}
	/**
	 * Keys are collected first and removed in a second loop, because removing entries while
	 * iterating a standard map's keySet throws ConcurrentModificationException.
	 */
	private void clearContext(TranslatorContext ctx) {
		Map<String,String> m = ctx.getAttributes();
		List<String> toRemove =  new ArrayList<>();
		for( String k : m.keySet()){
			if(k.startsWith("hvars.")) toRemove.add(k);
		}
		for( String k : toRemove){
			m.remove(k);
		}
	}

	@Override
	public File translateGraph(TranslatorContext ctx, Graph g, Progress progress) {
		return null;
	}

	/**
	 * Any script whose name contains "data" anywhere takes the header path. That path also
	 * registers its $ variables as hvars, and the result is stored on the script under "h" rather
	 * than "c".
	 */
	@Override
	public void translateScript(TranslatorContext ctx, StructDependent model, final Script script, Progress progress) {
		String raw = script.getRaw();

		if (script.getName().indexOf("data") != -1) {
			// special case for header data.
			String translatedh = doTranslate(CTranslator.Target.h,ctx,model, raw);
			script.addTranslation("h", translatedh);

			scanForHvars(ctx,raw);

		} else {
			String translatedc = doTranslate(CTranslator.Target.c,ctx,model, raw);
			script.addTranslation("c", translatedc);
		}

	}

	/**
	 * Splits the text into statements on ";", keeping the delimiters, and then splits each
	 * statement on operators, brackets, whitespace and quotes, also keeping those delimiters.
	 * Every piece is rewritten or copied in order, so spacing is preserved. "original" is the
	 * input with only block comments removed; it is used solely for the self-call check against
	 * the function's declaration.
	 */
	@SuppressWarnings("unchecked")
	String doTranslate(Target target,TranslatorContext ctx,StructDependent model, String raw) {
		String original = stripMultilineComments(raw);
		switch (target){
			case c:raw = preprocessc(raw); break;
			case h:raw = preprocessh(raw); break;
			default:break;
		}
		HashSet<String> structNames = new HashSet<String>();
		for(Struct s : model.getRequiredStructs())structNames.add(s.getName());
		StringBuilder result = new StringBuilder();
		String prevStatement = "";
		// A ";" is written only if the preceding piece has content other than whitespace and //
		// comments. "x=1; ;" therefore becomes "x=1; ", while two adjacent semicolons are both
		// kept, because the previous piece is then ";" itself.
		for( StringTokenizer statements = new StringTokenizer(raw,";",true); statements.hasMoreElements(); ){
			String statement = statements.nextToken();
			if(";".equals(statement)){
				if( !"".equals(stripInlineComments(prevStatement).trim()) )
					result.append(";");
				prevStatement = statement;
				continue;
			}
			prevStatement = statement;
			boolean nextVarIsStruct = false;
			// set when the next open bracket was already emitted as part of a rewritten call
			boolean hackSkipOpenBracket = false;
			// ".", ":", "$" and "#" are not delimiters, so "$a.b" and "#math:sin" each arrive as a
			// single token.
			for( StringTokenizer tokens = new StringTokenizer(statement,"|&,<>=*/+- []()\t{}\r\n\"",true); tokens.hasMoreElements(); ){
				String token = tokens.nextToken();
				// This drops the "(" that a rewritten name already contains. "#getTempo()" yields
				// "dsp_getTempo(component)", and a model-private call "#t:f(x)" yields "t_f(
				// component, x)".
				if(hackSkipOpenBracket && "(".equals(token)){
					hackSkipOpenBracket = false;
					continue;
				}
				// A token naming a required struct gains "*" and marks the next $variable. Inside
				// a Function, that variable is recorded under funcvars, so "Point $p" in geo:mk
				// becomes "Point* p" and later "$p.x" becomes "p->x".
				if(structNames.contains(token)){
					nextVarIsStruct = true;
					token = token + "*"; // struct types are referenced through pointers
				}
				if(token.startsWith("$")){

					String prefix = "";
					String suffix = "";
					String varName = token.substring(1);

					boolean modelPrivate = false;
					Function ff = null;
					if(model instanceof Function){
						ff = ((Function)model);
						modelPrivate = FunctionManager.isModelPrivate(ff);
					}
					// Lookup order for component models and model-private functions: inputs, PORT
					// controls, outputs, any controls, header variables, the struct variable
					// before a dot, and finally names containing _junc_. Each later step runs only
					// while the prefix is still empty. A PORT control named gain therefore becomes
					// component->in_gain->value, and a non-PORT one becomes
					// component->control_gain->value.
					if(model instanceof ComponentModel || modelPrivate ){
						// construct an appropriate class ref from the input/output name
						ComponentModel cmodel = null;
						if(ff!=null){
							cmodel = ff.findInvokingModel();
						}else{
							cmodel = (ComponentModel)model;
						}				
						for(ComponentModel.Xput x : cmodel.getInputs()){
							if(varName.equals(ctx.cify(x.getName()))){
								prefix = "component->in_";
								suffix = "->value";
							}
						}
						if("".equals(prefix)){
							for( ComponentModel.Control x : cmodel.getControls()){
								if(x.getMode()!=ControlPort.DisplayMode.PORT)continue;
								if(varName.equals(ctx.cify(x.getName()))){
									prefix = "component->in_";
									suffix = "->value";
								}
							}
						}
						if("".equals(prefix)){
							for(ComponentModel.Xput x : cmodel.getOutputs()){
								if(varName.equals(ctx.cify(x.getName()))){
									prefix = "component->out_";
									suffix = "->value";
								}
							}
						}
						if("".equals(prefix)){
							for(ComponentModel.Control x : cmodel.getControls()){
								if(varName.equals(ctx.cify(x.getName()))){
									prefix = "component->control_";
									suffix = "->value";
								}
							}
						}
						// is it a variable declared in the header data?
						if("".equals(prefix)){
							if(ctx.getAttribute("hvars."+varName)!=null){
								prefix = "component->";
							}
						}
						// take care of indirection operator
						if("".equals(prefix) && varName.indexOf(".")!=-1){
							String structVarCandidate = varName.substring(0,varName.indexOf("."));
							if(ctx.getAttribute("structvars."+structVarCandidate)!=null){
								varName = varName.replace(".", "->");
							}
							if(ctx.getAttribute("hvars."+structVarCandidate)!=null){
								prefix = "component->";
							}
						}
						// assume model vars are properly prefixed
						if( "".equals(prefix) && varName.indexOf("_junc_")!=-1){
							prefix = "component->";
						}

					}
					if(nextVarIsStruct && model instanceof Function){
						nextVarIsStruct = false;
						Function f = (Function)model;
						String key = "funcvars."+f.getTribe()+"."+f.getName()+"."+varName;
						ctx.setAttribute(key, varName);
					}

					// take care of indirection operator
					if(varName.indexOf(".")!=-1){
						if(ctx.getAttribute("structvars."+varName)!=null){
							varName = varName.replace(".", "->");
						}else if( model instanceof Function ){
							String vx = varName.substring(0,varName.indexOf('.'));
							Function f = (Function)model;
							String key = "funcvars."+f.getTribe()+"."+f.getName()+"."+vx;
							if(ctx.getAttribute(key)!=null){
								varName = varName.replace(".", "->");
							}
						}
					}

					result.append(prefix);
					result.append(varName);
					result.append(suffix);
					continue;
				}
				// Prefix rewrites: math:sin becomes (float)sin, math:abs becomes (float)fabs,
				// resource:x becomes dsp_getresource_x, draw:line becomes line, file:audio becomes
				// dsp_audiobuffer, and attr:x becomes dsp_attr_x. Only the final else branch adds
				// "dsp_", so these mapped names are not prefixed again.
				if(token.startsWith("#")){

					String funcName = token.substring(1);
					if(funcName.startsWith("getTempo")){
						funcName = "getTempo(component";
						hackSkipOpenBracket = true; // skip next open brace
					}
					if( funcName.startsWith("math:")){
						if(funcName.equals("math:abs"))
							funcName="math:fabs";
						funcName = funcName.replace("math:","(float)");
					}else if(funcName.startsWith("resource:")){
						funcName = funcName.replace("resource:", "dsp_getresource_");
					}else if(funcName.startsWith("draw:")){
						funcName = funcName.replace("draw:", "");
					}else if(funcName.startsWith("file:audio")){
						funcName = funcName.replace("file:audio", "dsp_audiobuffer");
					}else if(funcName.startsWith("attr:")){
						funcName = funcName.replace("attr:","dsp_attr_");
					}else if(funcName.startsWith("makeStructArray")){
						StringBuilder tmp = new StringBuilder("");
						token = tokens.nextToken();
						String structReq = "";
						while(!",".equals((token))){
							if(!"(".equals(token))
								structReq += token;
							token = tokens.nextToken();
						}
						if(structReq.startsWith("#"))
							structReq = structReq.substring(1);
						String[] args = structReq.split(",");
						String[] structRef = args[0].trim().split(":");
						Struct found=null;

						// A bare struct name is qualified with the model's tribe; two parts are
						// looked up as tribe:name, and three as tribe:name:version with an integer
						// version.
						if(structRef.length==1 && model instanceof ScriptCodeSource){
							structReq = ((ScriptCodeSource)model).getTribe()+":"+structReq;
							structRef = structReq.split(":");
						}

						if(structRef.length==2){
							try {
								found = FunctionManager.getStruct(structRef[0],structRef[1]);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}else if(structRef.length==3){
							try {
								found = FunctionManager.getStruct(structRef[0],structRef[1],Integer.parseInt(structRef[2]));
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}

						String structType = "";
						// An unresolved reference whose first part starts with "buffer" is used as
						// the type name as it stands; any other unresolved reference aborts the
						// translation.
						if(found == null ){
							// runtime structs are designated with 'buffer' at the moment.
							if(!structRef[0].startsWith("buffer")){
								throw new RuntimeException("Struct "+structReq+" not found in tribe.");
							}else{
								structType = structRef[0];
							}
						}else{
							// check for the owning function being imported.
							// if yes, use the full prefix. if no, use just the struct name
							// super class member functions that use struct references may have
							// the wrong model here
							if(ctx.getAttribute("translating.functions")!=null){
								structType = found.getTribe()+"_"+found.getName();
							}else{
								structType = found.getName();
							}
						}

						tmp.append(" (");
						tmp.append(structType);
						tmp.append("*) malloc( sizeof( ");
						tmp.append(structType);
						tmp.append(") * ");


						funcName = tmp.toString();

					}else if(funcName.startsWith("makeStruct")){
						token=tokens.nextToken();

						String structReq = "";
						while(!")".equals((token))){
							if(!"(".equals(token)) structReq += token;
							token = tokens.nextToken();
						}
						String[] structRef = structReq.split(":");
						Struct found=null;

						if(structRef.length==1 && model instanceof ScriptCodeSource){
							structReq = ((ScriptCodeSource)model).getTribe()+":"+structReq;
							structRef = structReq.split(":");
						}

						if(structRef.length==2){
							try {
								found = FunctionManager.getStruct(structRef[0],structRef[1]);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}else if(structRef.length==3){
							try {
								found = FunctionManager.getStruct(structRef[0],structRef[1],Integer.parseInt(structRef[2]));
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}

						if(found == null ){
							throw new RuntimeException("Struct "+structReq+" not found in tribe.");
						}
						String structType ="";

						// check for the owning function being imported.
						// if yes, use the full prefix. if no, use just the struct name
						// super class member functions that use struct references may have
						// the wrong model here
						if(ctx.getAttribute("translating.functions")!=null){
							structType = found.getTribe()+"_"+found.getName();
						}else{
							structType = found.getName();
						}
						StringBuilder tmp = new StringBuilder();
						if(funcName.endsWith("OnStack")){ // special case for a struct value built on the stack
							tmp.append(" makeStructOnStack_"+structType+"()");
						}else{
							tmp.append(" (");
							tmp.append(structType);
							tmp.append("*) malloc( sizeof( ");
							tmp.append(structType);
							tmp.append("))");
						}

						funcName = tmp.toString();
					}else{
						// check for self call ...
						if( model instanceof Function && original.equals(((Function)model).getDeclaration().getRaw())){
							Function ff = (Function)model;
							result.append(ff.getTribe());
							result.append("_");
						}else{
							// check for imported function and store in function model
							String[] split = funcName.split(":");
							// Unqualified names get "dsp_" unless they start with "(", which is
							// what the math rewrite produces: "#sin" becomes dsp_sin, and
							// "#math:sin" stays (float)sin.
							if( split.length < 2 ){
								if( !funcName.startsWith("(") ){
									result.append("dsp_");
								}
							}else{
								String tribe = split[0];
								String fn = split[1];
								Integer version = null;
								if(split.length>2){
									version = Integer.parseInt(split[2]);
								}
								Function func = null;
								// check for the function, and for returning a struct
								try {
									if( version == null){
										func = (Function)FunctionManager.getFunction(tribe,fn);
									}else{
										func = (Function)FunctionManager.getFunction(tribe, fn, version);
									}
								} catch (Exception e) {
									throw new RuntimeException("Function ["+funcName+"] not available",e);
								}
								// A found function is attached to the model, which must be a
								// FunctionDependent for the cast to succeed. Lookup exceptions are
								// rethrown naming the function. "#util:clamp" becomes util_clamp,
								// or util_clamp( component, when the function is model-private.
								if( func!= null ){
									// if so, store imported function
									FunctionDependent mmodel = (FunctionDependent)model;
									func.setParent(mmodel);
									mmodel.getRequiredFunctions().add(func);
									mmodel.resolveDependencies();
									// model-private functions need a ref to the instance
									if(FunctionManager.isModelPrivate(func)){
										funcName = func.getTribe() + "_"
												+ func.getName()
												+ "( component, ";
										hackSkipOpenBracket = true; // skip next open brace
									}else {
										funcName = func.getTribe() + "_"
												+ func.getName();
									}
								}else{
									// didn't find it. is it a struct?
									FunctionDependent mmodel = (FunctionDependent)model;
									Struct struct = null;
									try {
										struct = FunctionManager.getStruct(funcName);
										mmodel.getRequiredStructs().add(struct);
										mmodel.resolveDependencies();
										funcName = struct.getName()+"*";
									} catch (Exception e) {
										e.printStackTrace();
									}
									if(struct!=null){
										// set var name
										for(token = tokens.nextToken();token.trim().length()==0;token=tokens.nextToken());
										ctx.setAttribute("structvars."+token, token);
										funcName = funcName+" "+token;
									}else{
										throw new RuntimeException("Function ["+funcName+"] not found");
									}

								}
							}

						}
					}

					result.append(funcName);
				}else if("null".equals(token)){
					result.append("NULL");
				}else{
					result.append(token);
				}
			}
		}
		String translated = result.toString();
		switch (target){
			case c:translated = postprocessc(translated); break;
			case h:translated = postprocessh(translated); break;
			default:break;
		}
		return translated;
	}
	/**
	 * Collapses a spaced double star in header output: "Point * x" becomes "Point* * x" after the
	 * struct rewrite, and then "Point* x".
	 */
	private String postprocessh(String raw) {
		return raw.replace("* *", "*");
	}
	private String postprocessc(String raw) {
		return raw ;
	}
	private String stripMultilineComments(String raw) {
		int start = raw.indexOf("/*");
		if(start==-1)return raw;
		int end = raw.indexOf("*/", start);
		if(end==-1){
			Logger.log("Couldn't find end of multiline comment!");
			return raw;
		}
		return raw.substring(0,start)+stripMultilineComments(raw.substring(end+2));
	}
	/**
	 * Removes each // comment together with its newline: "x // c\ny" becomes "x y". A comment at
	 * the end, or one whose newline is the last character, truncates the text.
	 */
	private String stripInlineComments(String stmt) {
		int comment = stmt.indexOf("//");
		if(comment==-1)return stmt;
		int newLine = stmt.indexOf('\n', comment);
		if(newLine==-1||newLine==stmt.length()-1)
			return stmt.substring(0,comment);
		return stmt.substring(0,comment)+stripInlineComments(stmt.substring(newLine+1));
	}
	/**
	 * sampleRate is always registered. After that, every $ token in the data script is registered,
	 * whether it appears in a declaration or in an expression.
	 */
	private void scanForHvars(TranslatorContext ctx,String raw) {
		ctx.setAttribute("hvars.sampleRate", "");
		for( StringTokenizer statements = new StringTokenizer(raw,";",true); statements.hasMoreElements(); ){
			String statement = statements.nextToken();
			if(";".equals(statement))continue;
			for( StringTokenizer tokens = new StringTokenizer(statement,",<>=*/+- []()\t{}\r\n\"",true); tokens.hasMoreElements(); ){
				String token = tokens.nextToken();
				if(token.startsWith("$")){
					String varName = token.substring(1);
					ctx.setAttribute("hvars."+varName, "");
				}
			}
		}
	}
	/**
	 * Only [] is rewritten, to a pointer star ("float[] buf" becomes "float* buf"), so $ and #
	 * markers survive for doTranslate to rewrite.
	 */
	private String preprocessc(String raw){
		if(raw == null) return null;
		return raw.replace("[]", "*");
	}
	private String preprocessh(String raw){
		if(raw == null) return null;
		return raw.replace("$", "").replace("[]","*");
	}
	/**
	 * Builds "<return> tribe_name ( [spfxStruct* component, ] params ) ". A return type or
	 * parameter type that names a required struct gains an extra star. For example, geo:mk
	 * returning Point with parameters float x and Point p gives "Point* geo_mk ( float x,Point* p
	 * ) ".
	 */
	private String makeFunctionDecl(TranslatorContext ctx, ComponentModel model, Function f) {
		StringBuilder sb = new StringBuilder();
		String retType = f.getReturns().getType().replace("[]", "*");
		String retTypeBare = f.getReturns().getType().replace("*","");
		// appraise structs
		for (Struct stct : model.getRequiredStructs()) {
			if (retTypeBare.equals(stct.getName())) {
				retType = retType + "*";
			}
		}
		sb.append( retType);
		sb.append(" "+f.getTribe()+"_"+ f.getName());
		sb.append(" ( ");
		// model-private functions receive the component instance as first parameter
		boolean privateFunc = FunctionManager.isModelPrivate(f);
		if( privateFunc)
			sb.append(" spfxStruct* component, ");
		int cnt = 0;
		for (Function.Param p : f.getParams()) {
			String theType = p.getType().replace("[]","*");

			// check for struct.
			String bareType = theType.replace("*", "");
			for( Struct stct : model.getRequiredStructs() ){
				if( bareType.equals(stct.getName()) ){
					theType = theType + "*";

					// Struct parameters are recorded as funcvars, so dotted uses of them in the
					// body are rewritten to ->.
					ctx.setAttribute("funcvars."+f.getTribe()+"."+f.getName()+"."+p.getName(), p.getName());
					break;
				}
			}
			sb.append( theType);
			sb.append(" ");
			sb.append( p.getName());

			cnt++;
			if (cnt < f.getParams().size())
				sb.append(",");
		}
		sb.append(" ) ");

		return sb.toString();
	}


	public void translateInstance(TranslatorContext ctx, Component c, Script script) {
	}


	/**
	 * These overloads pass a null Progress; every progress update in this class is guarded by a
	 * null check.
	 */
	@Override
	public File translate(TranslatorContext ctx, ComponentModel model, Script script) throws Exception {
		return translate(ctx,model,script,null);
	}


	@Override
	public void translateScript(TranslatorContext ctx, StructDependent model, Script script) throws Exception {
		translateScript(ctx,model,script,null);
	}


	@Override
	public File translateGraph(TranslatorContext ctx, Graph g) throws Exception {
		return translateGraph(ctx,g,null);
	}
}
