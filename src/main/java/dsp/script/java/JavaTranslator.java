/*
 * Turns a scripted component model, or the component model of a graph, into a Java source file. It
 * fills a ScriptedComponent template loaded from the classpath, formats the text and saves it
 * through the TranslatorContext. translate fills the general variables, viewport, translated
 * script sections, ports, controls, per-port declarations, escaped raw script lines, function and
 * struct dependencies, resources and attributes; translateGraph fills a smaller subset. Every
 * script passes through translateScript, which prefers a script's "graph" translation over its raw
 * text and hands it to doTranslate. doTranslate rewrites "$" and "#" tokens and, while resolving
 * "#" calls, adds required functions and structs to the model, so dependency resolution in
 * translate must run after the sections are translated.
 */
package dsp.script.java;

import dsp.func.Function;
import dsp.func.FunctionDependent;
import dsp.func.FunctionManager;
import dsp.func.ScriptCodeSource;
import dsp.func.Struct;
import dsp.func.StructDependent;
import dsp.graph.Graph;
import dsp.graph.PortDataType;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.Template;
import dsp.script.Translator;
import dsp.script.TranslatorContext;
import dsp.util.Logger;
import dsp.util.Progress;
import dsp.util.SourceFormatter;
import dsp.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Implements graph model to java source translation.
 */
public class JavaTranslator implements Translator {

    /**
     * Accepts a scripted component model, in any state, and returning a fully populated java file
     * to implement the component in software.
     *
     * @param model the component model to translate
     * @return the java source file for the given component
     */
    @Override
    public File translate(TranslatorContext ctx, ComponentModel model, Script ignored,
                          Progress progress) throws Exception {

        // Each stage advances the progress by 2 with a label; progress may be null, so every call
        // is guarded.
        if (progress != null) progress.increment(2, "Preparing template...");
        // A fresh template is loaded from the ScriptedComponent.template resource beside this
        // class on every call, so no rows carry over from one translation to the next.
        Template template = new Template(getClass().getResourceAsStream("ScriptedComponent.template"));

        if (progress != null) progress.increment(2, "Setting up general section...");
        // typeName is the jify form of the model name, for use as a Java identifier, while
        // typeLabel keeps the name exactly as given.
        template.putVariable("typeName", ctx.jify(model.getName()));
        template.putVariable("typeLabel", model.getName());
        template.putVariable("package", model.getPackageName());
        // The booleans are written as "true" or "false" text by concatenating them with an empty
        // string, since template variables hold strings.
        template.putVariable("isbench", "" + model.isBench());
        template.putVariable("canbench", "" + model.isCanBench());

        gcontext gctx = model.getGraphicsContext();
        // A viewport is declared only when a graphics context exists and both sizes are positive;
        // for example w=320 and h=0 takes the else branch and writes hasViewport false with 0 by
        // 0.
        if (gctx != null && gctx.w > 0 && gctx.h > 0) {
            template.putVariable("hasViewport", "true");
            template.putVariable("viewportW", "" + gctx.w);
            template.putVariable("viewportH", "" + gctx.h);
        } else {
            template.putVariable("hasViewport", "false");
            template.putVariable("viewportW", "0");
            template.putVariable("viewportH", "0");
        }

        if (progress != null) progress.increment(2, "Adding script sections...");
        // Sections are translated before dependencies are resolved below, because translating "#"
        // calls adds functions and structs to the model's required sets, which resolveDependencies
        // then reads.
        addSection("dataScript", model.getData(), ctx, model, template, progress);
        addSection("initScript", model.getInit(), ctx, model, template, progress);
        addSection("executeScript", model.getExec(), ctx, model, template, progress);
        addSection("drawScript", model.getDraw(), ctx, model, template, progress);
        addSection("endScript", model.getEnd(), ctx, model, template, progress);

        if (progress != null) progress.increment(2, "Adding ports...");

        // Inputs, outputs and controls all add rows to the shared portDecl table, so this call
        // order fixes the declaration order: inputs, then outputs, then controls from addControls.
        addPorts(ctx, "Input", model.getInputs(), template);
        addPorts(ctx, "Output", model.getOutputs(), template);

        if (progress != null) progress.increment(2, "Adding controls...");
        addControls(ctx, model, template, progress);

        if (progress != null) progress.increment(2, "Adding variables...");
        // Each input adds one jname row to the init, exec and draw declaration tables, using the
        // same cify name that addPorts gives the port field.
        for (ComponentModel.Xput i : model.getInputs()) {
            template.putRowVariable("initInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawInPortDecl", "jname", ctx.cify(i.getName()));
        }
        // Outputs also get push rows for the init and exec phases, while the draw phase only
        // declares them.
        for (ComponentModel.Xput i : model.getOutputs()) {
            template.putRowVariable("initOutPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("initOutPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execOutPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execOutPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawOutPortDecl", "jname", ctx.cify(i.getName()));
        }
        // Controls reuse the input declaration tables for init and exec, so scripts read a control
        // like an input, and they add their own push rows.
        for (ComponentModel.Control i : model.getControls()) {
            template.putRowVariable("initInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("initControlPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execControlPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawControlPortDecl", "jname", ctx.cify(i.getName()));
        }

        if (progress != null) progress.increment(2, "Adding raw scripts...");
        // The original script text is kept in the generated class as escaped string rows, next to
        // the translated code.
        addRawScript(template, "data", model.getData());
        addRawScript(template, "init", model.getInit());
        addRawScript(template, "exec", model.getExec());
        addRawScript(template, "draw", model.getDraw());
        addRawScript(template, "end", model.getEnd());


        if (progress != null) progress.increment(2, "Resolving function dependencies...");
        // resolveDependencies gives the functions the model depends on so far; translating those
        // functions can register more of them.
        Set<Function> allDeps = model.resolveDependencies();

        // The loop runs to a fixed point: a pass translates every known function, which may
        // register new ones, and it ends when re-resolving no longer changes the count. If the
        // component calls A and A calls B, the first pass sees 1, resolves 2, translates B on the
        // second pass, still resolves 2 and stops.
        int depSize;
        do {
            // Only the size is compared between passes, so a pass ends the loop as soon as the
            // member count stays the same.
            depSize = allDeps.size(); // record size before loop
            for (Function f : allDeps) {
                translateScript(ctx, f, f.getDeclaration(), progress);
                translateScript(ctx, f, f.getBody(), progress);
            }
            allDeps = model.resolveDependencies();
        } while (allDeps.size() != depSize);

        // after resolving deps till nothing changes, translate any functions
        // that were not in an earlier pass
        for (Function f : allDeps) {
            // Every function is translated again here, so each emitted row has a current "java"
            // translation, including functions added in the last resolve.
            translateScript(ctx, f, f.getDeclaration(), progress);
            translateScript(ctx, f, f.getBody(), progress);
            // Each function becomes one row of the functions table, pairing its translated
            // declaration with its translated body.
            template.putRowVariable("functions", "declaration",
                                    f.getDeclaration().getTranslation("java"));
            template.putRowVariable("functions", "body", f.getBody().getTranslation("java"));
        }

        if (progress != null) progress.increment(2, "Adding structs...");
        // Structs are emitted after all function translation, because doTranslate adds structs to
        // the required set while it translates sections and functions.
        Set<Struct> allStructs = model.getRequiredStructs();
        for (Struct sct : allStructs) {
            translateScript(ctx, sct, sct.getDeclaration(), progress);
            translateScript(ctx, sct, sct.getBody(), progress);
            template.putRowVariable("structs", "declaration",
                                    sct.getDeclaration().getTranslation("java"));
            template.putRowVariable("structs", "body", sct.getBody().getTranslation("java"));
        }

        // The deffunctions rows carry the functions defined in the component's own tribe, named by
        // the cify form of the model name. content is the raw declaration plus the body's graph
        // translation, or the raw body when there is none, wrapped in braces.
        for (Function f : model.getFunctions(Util.cify(model.getName()))) {
            template.putRowVariable("deffunctions", "name", f.getName());
            template.putRowVariable("deffunctions", "tribe", f.getTribe());
            // Both parts get a "java" translation stored on them here, but the content row below
            // is built from the graph or raw text instead.
            translateScript(ctx, f, f.getDeclaration(), progress);
            translateScript(ctx, f, f.getBody(), progress);
            String body = f.getBody().getTranslation("graph");
            if  (body == null) {
            	body = f.getBody().getRaw();
            }
            template.putRowVariable("deffunctions", "content",
             f.getDeclaration().getRaw() + " {\n" + body + "}\n");
        }


        // The defstructs rows copy each struct of the component's own tribe with its name, tribe
        // and content unchanged.
        for (Struct sct : model.getStructs(Util.cify(model.getName()))) {
            template.putRowVariable("defstructs", "name", sct.getName());
            template.putRowVariable("defstructs", "tribe", sct.getTribe());
            template.putRowVariable("defstructs", "content", sct.getContent());
        }


        if (progress != null) progress.increment(2, "Adding resources...");
        Set<Resource> allResources = model.getResources();
        // Resources and attributes may be null, in which case their rows are left out.
        if (allResources != null) {
            for (Resource res : allResources) {
                // The field name joins the resource name and ID, so two resources with the same
                // name still get distinct fields; name "kick" with ID 7 gives the cify form of
                // "kick_7".
                String jname = ctx.cify(res.getName() + "_" + res.getID());
                template.putRowVariable("resDecl", "jname", jname);
                template.putRowVariable("resource-init", "jname", jname);
                template.putRowVariable("resource-init", "id",
                                        Integer.toString(res.getID()));
                template.putRowVariable("resource-init", "name", res.getName());
                template.putRowVariable("resource-init", "type",
                                        res.getType().toString());
                // Backslashes in the design location become forward slashes, so a path such as a\b
                // is written as a/b.
                template.putRowVariable("resource-init", "design",
                                        res.getDesignLocation().replace('\\', '/'));
                template.putRowVariable("resource-init", "resolved",
                                        res.getRuntimeVersion());
            }
        }


        if (progress != null) progress.increment(2, "Adding attributes...");
        Map<String, String> attrs = model.getAttributes();
        if (attrs != null) {
            // Attributes become name/value rows in the map's iteration order.
            for (String attrName : attrs.keySet()) {
                template.putRowVariable("attributes", "name", attrName);
                template.putRowVariable("attributes", "value", attrs.get(attrName));
            }
        }

        if (progress != null) progress.increment(2, "Formatting...");
        // Format the file and save it out.
        String content = template.get();
        content = SourceFormatter.format(content, false);

        File sourceFile = ctx.getFileForGeneratedSource(model);

        if (progress != null) progress.increment(2, "Saving...");
        // The content is written through ctx.save without first deleting an existing file, which
        // translateGraph does.
        ctx.save(sourceFile, content);

        return sourceFile;
    }

    /**
     * Splits the script's raw text into lines and adds each one as a row of the
     * "<name>-script-raw-init" table, escaped so it can sit inside a Java string literal; for
     * example say "hi" becomes say \"hi\". An exception while reading is logged and stops the
     * remaining lines.
     */
    private void addRawScript(Template template, String name, Script scr) {
        String raw = scr.getRaw();

        // BufferedReader.readLine splits on \n, \r or \r\n; getBytes and InputStreamReader both
        // use the platform default charset.
        BufferedReader isr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
                raw.getBytes())));
        try {
            String line = isr.readLine();

            while (line != null) {
                // Backslashes are escaped first, so the backslash added in front of each quote is
                // not doubled again.
                line = line.replace("\\", "\\\\").replace("\"", "\\\"");
                template.putRowVariable(name + "-script-raw-init", "row", line);
                line = isr.readLine();
            }
        } catch (Exception e) {
            Logger.log(e, "Error adding script, name:" + name);
        }

    }

    /**
     * Rewrites script text one statement at a time: it splits on ";" keeping the delimiters, then
     * splits each statement into tokens on operators, brackets, commas, whitespace and quotes,
     * again keeping the delimiters, so all text is copied except rewritten tokens. "$x" becomes x,
     * "struct" becomes class, and a "#" token becomes a library call, a struct constructor or a
     * function name. Because the quote is only a delimiter, tokens inside string literals are
     * rewritten too.
     */
    String doTranslate(TranslatorContext ctx, StructDependent model, String raw) {
        StringBuilder result = new StringBuilder();
        // Returning ";" as a token lets it be appended unchanged, and tokenizing each statement on
        // its own keeps the makeStruct scans, which consume tokens up to ")", inside a single
        // statement.
        StringTokenizer statements = new StringTokenizer(raw, ";", true);

        while (statements.hasMoreElements()) {
            String statement = statements.nextToken();
            if (";".equals(statement)) {
                result.append(";");
            } else {
                // "$", "#", ":" and "." are not delimiters, so "#math:sin" or "$gain" stays one
                // token, while spacing and punctuation come back as separate tokens and pass
                // through.
                StringTokenizer tokens = new StringTokenizer(statement,
                        "<>=*/+-, []()\t{}\r\n\"", true);

                String prefix;
                String suffix;

                while (tokens.hasMoreElements()) {
                    String token = tokens.nextToken();

                    // found an input
                    if (token.startsWith("$")) {
                        // An input reference only loses its leading "$": "$gain" becomes gain, and
                        // the prefix and suffix are empty.
                        prefix = "";
                        suffix = "";

                        String varName = token.substring(1);
                        result.append(prefix);
                        result.append(varName);
                        result.append(suffix);
                    } else if ("struct".equals(token)) {
                        result.append("class");
                    } else if (token.startsWith("#")) {
                        String funcName = token.substring(1);

                        // The first matching prefix wins, so order matters: makeStructArray has to
                        // be tested before makeStruct, and both before make, since each later name
                        // is a prefix of the earlier one.
                        if (funcName.startsWith("getTempo")) {
                            // passed through unchanged
                        } else if (funcName.startsWith("math:")) {

                            // "#math:sin" becomes "(float)Math.sin", casting the Math result to
                            // float.
                            funcName = funcName.replace("math:", "(float)Math.");

                        } else if (funcName.startsWith("resource:")) {

                            // "#resource:foo" becomes "dsp_getresource_foo".
                            funcName = funcName.replace("resource:", "dsp_getresource_");

                        } else if (funcName.startsWith("draw:")) {

                            // The draw: prefix is simply removed: "#draw:line" becomes "line".
                            funcName = funcName.replace("draw:", "");

                        } else if (funcName.startsWith("file:audio")) {

                            // Only the "file:audio" part is replaced, so anything after it in the
                            // token is kept after getAudioBuffer.
                            funcName = funcName.replace("file:audio", "getAudioBuffer");

                        } else if (funcName.startsWith("attr:")) {

                            // "#attr:gain" becomes "readAttr_gain".
                            funcName = funcName.replace("attr:", "readAttr_");

                        } else if (funcName.startsWith("makeStructArray")) {
                            // Builds "new <Struct>[<size>]" from "#makeStructArray(#tribe:Name,
                            // $n)". The following tokens, whitespace included, are joined up to
                            // ")", skipping "(", and are trimmed later.
                            StringBuilder tmp = new StringBuilder("new ");
                            // Tokens are read until ")"; if the statement ends first, nextToken
                            // throws NoSuchElementException.
                            token = tokens.nextToken();
                            String structReq = "";
                            boolean loop = true;
                            while (loop) {
                                if (!")".equals(token)) {
                                    if (!"(".equals(token)) {
                                        structReq += token;
                                    }
                                    token = tokens.nextToken();
                                } else {
                                    loop = false;
                                }
                            }

                            if (structReq.startsWith("#")) {
                                structReq = structReq.substring(1);
                            }

                            // The join is split on every comma into the struct reference and the
                            // size. Tracing "#dsp:Point, $n": the join gives "#dsp:Point, $n",
                            // dropping "#" gives "dsp:Point, $n", and args is "dsp:Point" and "
                            // $n".
                            String[] args = structReq.split(",");

                            // The reference splits on ":" into tribe:name or tribe:name:version; a
                            // bare name gets the model's tribe when the model is a
                            // ScriptCodeSource.
                            String[] structRef = args[0].trim().split(":");
                            Struct str = null;

                            // For example "Point" inside a function of tribe dsp becomes
                            // "dsp:Point".
                            if (structRef.length == 1 && model instanceof ScriptCodeSource) {
                                structReq = ((ScriptCodeSource) model).getTribe() + ":" + args[0].trim();
                                structRef = structReq.split(":");
                            }

                            // Two parts look up by tribe and name; three parts also parse the
                            // third as an int, and a non-numeric one throws inside a
                            // RuntimeException. Any other part count leaves str null.
                            if (structRef.length == 2) {
                                try {
                                    str = FunctionManager.getStruct(structRef[0], structRef[1]);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            } else if (structRef.length == 3) {
                                try {
                                    str = FunctionManager.getStruct(structRef[0],
                                            structRef[1], Integer.parseInt(structRef[2]));
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            // allow buffers as structs
                            if (str == null) {
                                // With no struct found, a first part starting with "buffer" is
                                // written directly as the element type; any other reference throws
                                // "not found in tribe".
                                if (structRef[0].startsWith("buffer")) {
                                    tmp.append(structRef[0]);
                                } else {
                                    throw new RuntimeException("Struct " + structReq
                                            + " not found in tribe.");
                                }
                            } else {
                                // When the translating.functions attribute is set, the type is
                                // written tribe-qualified as tribe.Name; otherwise only the name
                                // is used. makeStruct below uses the same rule.
                                if (ctx.getAttribute("translating.functions") != null) {
                                    tmp.append(str.getTribe() + "." + str.getName());
                                } else {
                                    tmp.append(str.getName());
                                }
                            }

                            tmp.append("[");
                            // The size is trimmed and a leading "$" dropped, so " $n" becomes n
                            // and the result reads "new Point[n]", or "new dsp.Point[n]" while
                            // translating functions.
                            args[1] = args[1].trim();
                            if (args[1].startsWith("$")) {
                                args[1] = args[1].substring(1);
                            }
                            tmp.append(args[1]);
                            tmp.append("]");
                            funcName = tmp.toString();
                        } else if (funcName.startsWith("makeStruct")) {
                            // Parses like makeStructArray but takes the whole text as one
                            // reference with no comma split and yields "new Name()"; for example
                            // "#makeStruct(#dsp:Point)" gives "new Point()". Unlike the array
                            // form, a missing struct always throws.
                            StringBuilder tmp = new StringBuilder("new ");
                            token = tokens.nextToken();
                            String structReq = "";
                            boolean loop = true;
                            while (loop) {
                                if (!")".equals(token)) {
                                    if (!"(".equals(token)) {
                                        structReq += token;
                                    }
                                    token = tokens.nextToken();
                                } else {
                                    loop = false;
                                }
                            }

                            if (structReq.startsWith("#")) {
                                structReq = structReq.substring(1);
                            }

                            String[] structRef = structReq.split(":");
                            Struct str = null;
                            // A bare name is qualified with the model's tribe here as well.
                            if (structRef.length == 1 && model instanceof ScriptCodeSource) {
                                structReq = ((ScriptCodeSource) model).getTribe() + ":" + structReq;
                                structRef = structReq.split(":");
                            }

                            if (structRef.length == 2) {
                                try {
                                    str = FunctionManager.getStruct(structRef[0], structRef[1]);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            } else if (structRef.length == 3) {
                                try {
                                    str = FunctionManager.getStruct(structRef[0], structRef[1],
                                            Integer.parseInt(structRef[2]));
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }

                            if (str == null) {
                                throw new RuntimeException("Struct " + structReq
                                        + " not found in tribe.");
                            }

                            if (ctx.getAttribute("translating.functions") != null) {
                                tmp.append(str.getTribe() + "." + str.getName());
                            } else {
                                tmp.append(str.getName());
                            }

                            // The empty argument list makes the emitted text a no-argument
                            // constructor call.
                            tmp.append("()");
                            funcName = tmp.toString();
                        } else if (funcName.startsWith("make")) {
                            // other make* helpers are passed through unchanged
                        } else {
                            // the declaration of the function being translated refers to itself
                            if (model instanceof Function && raw.equals(((Function) model).getDeclaration().getRaw())) {
                                // When the text being translated is the function's own
                                // declaration, its name is written without a lookup: the plain
                                // name while translating functions, otherwise tribe_name, so tribe
                                // dsp and name mix give dsp_mix.
                                if (ctx.getAttribute("translating.functions") != null) {
                                    Function ff = (Function) model;
                                    funcName = ff.getName();
                                } else {
                                    Function ff = (Function) model;
                                    funcName = ff.getTribe() + "_" + ff.getName();
                                }
                            } else {

                                // Any other name is looked up in FunctionManager; a found function
                                // is given the model as parent and added to its required
                                // functions, which is how the resolve loop in translate finds new
                                // dependencies.
                                Function func = null;
                                try {
                                    func = FunctionManager.getFunction(funcName);

                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                                if (func != null) {

                                    // The cast requires the model to be a FunctionDependent; any
                                    // other model raises ClassCastException here.
                                    FunctionDependent mmodel = (FunctionDependent) model;

                                    if (ctx.getAttribute("translating.functions") != null) {
                                        func.setParent(mmodel);
                                        mmodel.getRequiredFunctions().add(func);
                                        // Calls take the tribe.name form while translating
                                        // functions and tribe_name otherwise, the same two forms
                                        // used for declarations above, so calls and declarations
                                        // agree.
                                        funcName = func.getTribe() + "." + func.getName();
                                    } else {
                                        func.setParent(mmodel);
                                        mmodel.getRequiredFunctions().add(func);
                                        funcName = func.getTribe() + "_" + func.getName();
                                    }
                                } else {
                                    // When no function matches, the name is tried as a struct: a
                                    // found struct is added to the required structs and written by
                                    // its plain name. A lookup exception is printed and then
                                    // treated as not found, so it ends in "Function not found".
                                    FunctionDependent mmodel = (FunctionDependent) model;
                                    Struct struct = null;
                                    try {
                                        struct = FunctionManager.getStruct(funcName);
                                        if (struct != null) {
                                            mmodel.getRequiredStructs().add(struct);
                                            funcName = struct.getName();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (struct == null) {
                                        throw new RuntimeException("Function [" + funcName
                                                + "] not found");

                                    }
                                }
                            }
                        }
                        // The rewritten text replaces the whole "#" token; in the pass-through
                        // branches, getTempo and other make helpers, it is the token without its
                        // "#".
                        result.append(funcName);
                    } else {
                        // All other tokens, delimiters included, are copied unchanged.
                        result.append(token);
                    }
                }
            }
        }

        String translated = result.toString();
        return translated;
    }

    @Override
    public void translateScript(TranslatorContext ctx, StructDependent model, Script script, Progress progress) {

        // A "graph" translation, when present, is used instead of the raw text, and the output is
        // stored under "java", where callers read it with getTranslation.
        String raw = script.getRaw();
        if (script.getTranslation("graph") != null) {
        	raw = script.getTranslation("graph");
        }
        String translated = doTranslate(ctx, model, raw);
        script.addTranslation("java", translated);
    }

    @Override
    public File translateGraph(TranslatorContext ctx, Graph g, Progress progress) throws Exception {

        // Fills the same template from the graph's component model but with fewer parts: no bench
        // flags, viewport, draw section, function, struct, resource or attribute rows are set
        // here.
        if (progress != null) progress.increment(2, "Loading template");

        Template template = new Template(getClass().getResourceAsStream("ScriptedComponent.template"));

        ComponentModel model = g.getComponentModel();

        if (progress != null) progress.increment(2, "Populating general section");
        template.putVariable("typeName", ctx.jify(model.getName()));
        template.putVariable("typeLabel", model.getName());
        template.putVariable("package", model.getPackageName());

        if (progress != null) progress.increment(2, "Adding ports...");
        addPorts(ctx, "Input", model.getInputs(), template);
        addPorts(ctx, "Output", model.getOutputs(), template);

        if (progress != null) progress.increment(2, "Adding controls...");
        addControls(ctx, model, template, progress);

        if (progress != null) progress.increment(2, "Initialising variables...");
        for (ComponentModel.Xput i : model.getInputs()) {
            template.putRowVariable("initInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawInPortDecl", "jname", ctx.cify(i.getName()));
        }
        for (ComponentModel.Xput i : model.getOutputs()) {
            template.putRowVariable("initOutPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("initOutPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execOutPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execOutPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawOutPortDecl", "jname", ctx.cify(i.getName()));
        }
        for (ComponentModel.Control i : model.getControls()) {
            template.putRowVariable("initInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("initControlPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execInPortDecl", "jname", ctx.cify(i.getName()));
            template.putRowVariable("execControlPortPush", "jname", ctx.cify(i.getName()));
            template.putRowVariable("drawControlPortDecl", "jname", ctx.cify(i.getName()));
        }

        if (progress != null) progress.increment(2, "Adding sections and scripts...");
        // Only the data, init, exec and end scripts are translated and added raw; the draw script
        // is left out.
        addSection("dataScript", model.getData(), ctx, model, template, progress);
        addSection("initScript", model.getInit(), ctx, model, template, progress);
        addSection("executeScript", model.getExec(), ctx, model, template, progress);
        addSection("endScript", model.getEnd(), ctx, model, template, progress);

        if (progress != null) progress.increment(2, "Adding raw scripts...");
        addRawScript(template, "data", model.getData());
        addRawScript(template, "init", model.getInit());
        addRawScript(template, "exec", model.getExec());
        addRawScript(template, "end", model.getEnd());

        if (progress != null) progress.increment(2, "Exporting...");
        String content = template.get();
        content = SourceFormatter.format(content, false);

        // An existing generated file is deleted before saving; the result of delete is not
        // checked.
        File sourceFile = ctx.getFileForGeneratedSource(model);
        if (sourceFile.exists()) {
            sourceFile.delete();
        }
        ctx.save(sourceFile, content);

        return sourceFile;
    }

    /**
     * For each control, adds a ControlPort declaration and a control-init row with its range,
     * default, display mode and state labels. The row also gets a preamble of local floats read
     * from every input and control through helper, and the translated change script when one
     * exists.
     */
    private void addControls(TranslatorContext ctx, ComponentModel model, Template template, Progress progress) {
        List<ComponentModel.Control> controls = model.getControls();

        for (ComponentModel.Control c : controls) {
            template.putRowVariable("portDecl", "typeName", "ControlPort");
            template.putRowVariable("portDecl", "jname", ctx.cify(c.getName()));

            template.putRowVariable("control-init", "jname", ctx.cify(c.getName()));
            template.putRowVariable("control-init", "name", c.getName());
            if (c.getDescription() != null) template.putRowVariable("control-init", "description",
                                                                    c.getDescription());
            // Min, max and default are written as text; value starts at the default, while
            // theValue carries getVal separately.
            template.putRowVariable("control-init", "minValue", "" + c.getMin());
            template.putRowVariable("control-init", "maxValue", "" + c.getMax());
            template.putRowVariable("control-init", "defValue", "" + c.getDef());
            template.putRowVariable("control-init", "value", "" + c.getDef());

            template.putRowVariable("control-init", "displayMode", c.getMode().toString());

            // steps is the number of value entries; three entries labelled Low, Mid and High give
            // steps 3 and makeArrayList("Low", "Mid", "High").
            template.putRowVariable("control-init", "steps", "" + c.getValues().length);
            template.putRowVariable("control-init", "theValue", "" + c.getVal());

            StringBuilder stateNames = new StringBuilder();
            stateNames.append("makeArrayList(");

            // Labels are quoted and separated by commas; a control with no entries gives
            // makeArrayList().
            for (int i = 0; i < c.getValues().length; i++) {
                if (i > 0) {
                    stateNames.append(", ");
                }
                stateNames.append("\"");
                stateNames.append(c.getValues()[i].label);
                stateNames.append("\"");
            }
            stateNames.append(")");
            template.putRowVariable("control-init", "stateNames", stateNames.toString());

            StringBuilder sb = new StringBuilder();
            // The preamble is the same for every control: one line per input and per control, so
            // an input named in gives "float in = helper.in.getValue();", letting the change
            // script read any port by its cify name.
            for (ComponentModel.Xput in : model.getInputs()) {
                sb.append("float ");
                sb.append(ctx.cify(in.getName()));
                sb.append(" = helper.");
                sb.append(ctx.cify(in.getName()));
                sb.append(".getValue();\n");
            }

            for (ComponentModel.Xput in : model.getControls()) {
                sb.append("float ");
                sb.append(ctx.cify(in.getName()));
                sb.append(" = helper.");
                sb.append(ctx.cify(in.getName()));
                sb.append(".getValue();\n");
            }
            template.putRowVariable("control-init", "portdecl", sb.toString());

            // A change script counts only if it exists with non-empty raw text; otherwise
            // hasListener is false and the row gets no changeScript.
            if (c.getChange() == null || c.getChange().getRaw() == null
                    || c.getChange().getRaw().length() == 0) {
                template.putRowVariable("control-init", "hasListener", "false");
            } else {
                template.putRowVariable("control-init", "hasListener", "true");
                // The change script is translated with the component model as the owner, so the
                // functions and structs it calls are added to the component's required sets.
                translateScript(ctx, model, c.getChange(), progress);
                template.putRowVariable("control-init", "changeScript",
                                        c.getChange().getTranslation("java"));
            }
        }
    }

    /**
     * For each port, adds a portDecl row typed "<typeName>Port", so InputPort or OutputPort. It
     * also adds a row to "input-init" or "output-init" with the cify name, plain name, description
     * and a data type expression.
     */
    private void addPorts(TranslatorContext ctx, String typeName, List<ComponentModel.Xput> xputs, Template template) {

        for (int i = 0; i < xputs.size(); i++) {

            template.putRowVariable("portDecl", "typeName", typeName + "Port");
            template.putRowVariable("portDecl", "jname", ctx.cify(xputs.get(i).getName()));

            template.putRowVariable(typeName.toLowerCase() + "-init", "jname",
                                    ctx.cify(xputs.get(i).getName()));
            template.putRowVariable(typeName.toLowerCase() + "-init", "name", xputs.get(i).getName());
            template.putRowVariable(typeName.toLowerCase() + "-init", "description", xputs.get(i)
                    .getDescription());

            // With no data type the text null is written; otherwise PortDataType returns an
            // instance for the name, and the generated code constructs a new object of that
            // instance's fully qualified class through a no-argument constructor.
            String dataTypeString = "null";
            String portDataTypeName = xputs.get(i).getDataType();
            if (portDataTypeName != null) {
                PortDataType<?> pdt = PortDataType.getDataType(portDataTypeName);
                dataTypeString = "new " + pdt.getClass().getName() + "()";
            }

            template.putRowVariable(typeName.toLowerCase() + "-init", "datatype", dataTypeString);

        }

    }

    /**
     * Translates the given script and adds the result to the current template.
     * 
     * @param model
     *            The component whose model is being translated.
     * @param section
     *            The script to translate.
     * @param template
     *            The template into which the translation will be written.
     */
    private void addSection(String label, Script section, TranslatorContext ctx, ComponentModel model, Template template,
                            Progress progress) {

        // The translation is stored on the script first, then read back under "java" into the
        // single-valued template variable named by label.
        translateScript(ctx, model, section, progress);

        template.putVariable(label, section.getTranslation("java"));
    }

	@Override
	public File translate(TranslatorContext ctx, ComponentModel model, Script script) throws Exception {
		// The overloads without a Progress pass null, which every progress call above checks
		// before use.
		return translate(ctx, model, script, null);
	}

	@Override
	public void translateScript(TranslatorContext ctx, StructDependent model, Script script) throws Exception {
		translateScript(ctx, model, script, null);
	}

	@Override
	public File translateGraph(TranslatorContext ctx, Graph g) throws Exception {
		return translateGraph(ctx, g, null);
	}
}
