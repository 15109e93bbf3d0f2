/*
 * Runs one export of a graph as a Runnable for a background thread, chosen by string options from
 * the export wizard. The constructor keeps a clone of the graph with its ports hidden. run() then
 * branches on "Export type" ("Library" or "Source") and on "Export method" or "Export language",
 * reports steps and percentages to the Progress object, and ends with a complete() call for
 * success or failure. The library, Java and script branches prepare the Runner's shared resource
 * context through prepareResourceContext. The C branch uses prepareVstResourceContext, which also
 * copies resource files. After an export that throws nothing, the library manager is reloaded.
 */
package dsp.gui.app.export;

import dsp.graph.Graph;
import dsp.gui.app.export.vst.VstFxExport;
import dsp.gui.app.export.vst.VstiExport;
import dsp.lib.Library;
import dsp.lib.LibraryManagerBase;
import dsp.lib.UserLibrary;
import dsp.res.Resource;
import dsp.res.ResourceContext;
import dsp.res.ResourceManager;
import dsp.runner.Runner;
import dsp.script.ComponentModel;
import dsp.script.c.CTranslator;
import dsp.script.c.CTranslatorContext;
import dsp.script.java.JavaTranslator;
import dsp.script.java.JavaTranslatorContext;
import dsp.script.java.ScriptedJavaComponentFactory;
import dsp.util.Logger;
import dsp.util.Progress;
import dsp.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class Exporter implements Runnable {

    private Graph graph;
    private HashMap<String, String> options;
    private Progress progress;
    private LibraryManagerBase libraryManager;

    /**
     * Checked once at the end of run(); while it is true, every export that throws nothing reloads
     * the library manager before success is reported.
     */
    private boolean reloadAfterExport = true;

    public Exporter(LibraryManagerBase libraryManager, Graph graph, HashMap<String, String> options, Progress progress) {
        this.libraryManager = libraryManager;
        this.options = options;
        this.progress = progress;
        // If cloning throws, the failure is logged and reported through progress.complete, and
        // graph is left null when run() is called.
        try {
            //All exports work on a copy of the graph with ports hidden
            this.graph = graph.cloneWithPortsHidden();
        } catch (Exception e) {
            Logger.logSevere(e,"Error: Could not create graph clone with hidden ports.");
            progress.complete("Error: Could not create graph clone with hidden ports.");
        }
    }

    @Override
    public void run() {
        progress.update(0,"");
        progress.update(0,"===========================");
        progress.update(0,"Starting export...");

        try {
            // Option values are compared with the literal first, so a missing key yields null and
            // falls through to the next case without throwing. A type that is neither "Library"
            // nor "Source" skips both branches, and the run still goes on to reload and report
            // success.
            if ("Library".equals(options.get("Export type"))) {
                if ("Graph".equals(options.get("Export method"))) {
                    progress.update(0, "Export to graph requested");
                    String name = options.get("Component name");
                    String description = options.get("Description");
                    String category = options.getOrDefault("Component category", "Scripted");
                    String icon = options.get("Icon");
                    String lib = options.get("Target library");

                    progress.update(10, "Opening library...");
                    Library targetLibrary = null;
                    // Library names are matched exactly and the first match wins; a null "Target
                    // library" never equals a name, so it ends in the not-found exception below.
                    for (Library l : libraryManager.getModel().getLibraries()) {
                        if (l.getName().equals(lib)) {
                            targetLibrary = l;
                            break;
                        }
                    }
                    if (targetLibrary == null) {
                        throw new Exception("Specified library '" + lib + "' not found.");
                    }
                    // Only user libraries take new items; the cast to UserLibrary below depends on
                    // this check.
                    if (targetLibrary.getLibraryType() != Library.LibraryType.User) {
                        throw new Exception("Specified library " + lib + " does not support editing");
                    }

                    // This runs after both library checks, so the graph is initialised in the
                    // Export stage only once a writable target library is known; passing null
                    // leaves the context's current export target unchanged.
                    prepareResourceContext(null);

                    UserLibrary ul = (UserLibrary) targetLibrary;
                    progress.update(15, "Library ok");
                    progress.update(15, "Setting up graph...");
                    graph.setOverrideName(name);
                    graph.setDescription(description);
                    progress.update(20, "Building (this could take a while)...");
                    // The renamed and described graph is handed over together with the progress
                    // object, so the library's build keeps reporting to the same log.
                    ul.defineItemFromGraph(category, name, graph, icon, null, progress);
                    progress.update(100, "Graph export ok.");
                } else if ("Native".equals(options.get("Export method"))) {
                    exportNativeComponent();
                } else {
                    throw new Exception("Inconsistent request to export. \n\t\tExport type is 'Library' but provided method \t\t" + options.get("Export method") + "' does not match available methods 'Graph', 'Native'");
                }
            } else if ("Source".equals(options.get("Export type"))) {
                // Every Source language, including C++, needs a non-empty target folder before any
                // translation starts.
                if (options.get("Target folder") == null || options.get("Target folder").isEmpty()) {
                    throw new Exception("No target folder specified.");
                }
                if ("Java".equals(options.get("Export language"))) {
                    progress.update(0, "Export to Java requested");
                    String name = options.get("Component name");
                    String description = options.get("Description");
                    graph.setOverrideName(name);
                    graph.setDescription(description);
                    String target = options.get("Target folder");

                    progress.update(10, "Generating source ...");
                    ScriptedJavaComponentFactory factory = ScriptedJavaComponentFactory.getInstance();
                    // The Java context comes from the factory singleton rather than being created
                    // new as for C; only its output root and resource context are set here.
                    JavaTranslatorContext ctx = (JavaTranslatorContext) factory.getTranslatorContext();
                    JavaTranslator translator = new JavaTranslator();
                    ctx.setRootForGeneratedSources(target);
                    ctx.setResContext(prepareResourceContext(target));
                    progress.update(20, "Translating (this could take a while)...");
                    translator.translate(ctx, graph.getComponentModel(), null, progress);
                    progress.update(100, "Java export ok.");
                } else if ("C".equals(options.get("Export language"))) {
                    progress.update(0, "Export to C requested");
                    progress.update(10, "Validating config...");
                    String name = options.get("Component name");
                    String description = options.get("Description");
                    graph.setOverrideName(name);
                    graph.setDescription(description);
                    String target = options.get("Target folder");
                    String actualTarget = options.get("Target folder");

                    //If we are using this for VST export we modify the target source location
                    boolean doVst = options.get("Include VST wrapper")!=null && "yes".equals(options.get("Include VST wrapper").toLowerCase());
                    if (doVst) {
                        // With target "out", the C sources go to "out/source/" while
                        // prepareVstResourceContext puts the resources under "out/resource/"; the
                        // resource context's export target stays "out".
                        actualTarget = target + "/source/";
                    }

                    progress.update(10, "Generating sources...");
                    CTranslatorContext ctx = new CTranslatorContext();
                    ctx.setRootForGeneratedSources(actualTarget);
                    ctx.setResContext(prepareVstResourceContext(target)); //initialises and copies resources whether or not VST export is selected
                    // prepareVstResourceContext has already copied the resources, so the
                    // translator is told not to copy them again.
                    ctx.setCopyResources(false);
                    CTranslator translator = new CTranslator();
                    translator.translate(ctx, graph.getComponentModel(), null, progress);
                    if (!doVst) {
                        progress.update(100, "C export ok.");
                    } else {
                        //if doing VST export, we further process the sources to enable them as a VST plugin
                        progress.update(40, "C export ok, exporting VST");
                        // Each VST exporter receives the same graph and reads the options itself.
                        // A VST type other than "Effect" or "Instrument" leaves only the C sources
                        // under "source/", and the run still reports success.
                        if ("Effect".equals(options.get("VST type"))) {
                            VstFxExport fx = new VstFxExport();
                            fx.export(graph, options, progress);
                        } else if ("Instrument".equals(options.get("VST type"))) {
                            VstiExport inst = new VstiExport();
                            inst.export(graph, options, progress);
                        }
                    }

                } else if ("C++".equals(options.get("Export language"))) {
                    throw new Exception("C++ export is not yet implemented");
                } else if ("Script".equals(options.get("Export language"))) {
                    progress.update(0, "Export to Script requested");
                    String name = options.get("Component name");
                    String description = options.get("Description");
                    graph.setOverrideName(name);
                    graph.setDescription(description);
                    String target = options.get("Target folder");
                    prepareResourceContext(target);

                    progress.update(20, "Generating model...");
                    ComponentModel componentModel = graph.getComponentModel();
                    progress.update(60, "Generating scripts...");
                    // The file is named after the component model, so a model named "Delay" is
                    // saved as "Delay.script" directly in the target folder, holding the model's
                    // XML.
                    File f = new File(target, componentModel.getName()+".script");
                    String scr = componentModel.toXml();
                    progress.update(90, "Saving...");
                    Util.saveFile(f, scr);

                    progress.update(100, "Script export ok.");

                } else {
                    throw new Exception("Inconsistent request to export. \n\t\tExport type is 'Source' but provided target language \t\t" + options.get("Export language") + "' does not match available languages 'Java', 'C'");
                }
            }
            if (reloadAfterExport) {
                libraryManager.reload();
            }
            progress.complete("Export completed successfully.");
        } catch (Exception  e) {
            // Any exception from any branch ends here, including the ones thrown for inconsistent
            // options, and its message becomes the final report, e.g. "Error : No target folder
            // specified.".
            Logger.log(e);
            progress.complete("Error : "+e.getMessage());
        }

    }

    /**
     * Works like the Graph method in run(), but the library item is built from the graph's
     * component model. Before defineItemFromModel, that model gets the wizard's category (default
     * "Scripted"), name, description and icon location.
     */
    private void exportNativeComponent() throws Exception {
        progress.update(0, "Export to native library component requested");
        String name = options.get("Component name");
        String description = options.get("Description");
        String category = options.getOrDefault("Component category", "Scripted");
        String icon = options.get("Icon");
        String lib = options.get("Target library");

        progress.update(10, "Opening library...");
        Library targetLibrary = null;
        for (Library l : libraryManager.getModel().getLibraries()) {
            if (l.getName().equals(lib)) {
                targetLibrary = l;
                break;
            }
        }
        if (targetLibrary == null) {
            throw new Exception("Specified library '" + lib + "' not found.");
        }
        if (targetLibrary.getLibraryType() != Library.LibraryType.User) {
            throw new Exception("Selected library "+lib+" does not support editing");
        }
        UserLibrary ul = (UserLibrary) targetLibrary;

        progress.update(15, "Preparing model and scripts...");
        prepareResourceContext(null);

        ComponentModel componentModel = graph.getComponentModel();
        componentModel.setCategory(category);
        componentModel.setName(name);
        componentModel.setDescription(description);
        componentModel.setIconLocation(icon);

        progress.update(20, "Building (this could take a while)...");
        ul.defineItemFromModel(componentModel, progress);
        progress.update(100, "Native export ok.");
    }

    /**
     * Reuses the Runner's current resource context, or installs one from ResourceManager when
     * reading it throws or yields null, so later exports share that context. The stage is switched
     * to Export before graph.init runs with the Runner.
     */
    private ResourceContext prepareResourceContext(String target) throws IOException {
        ResourceContext ctx = null;
        try {
            ctx = Runner.getInstance().getResourceContext();
        } catch (Exception e) {
            //a new ctx is created below if necessary
            e.printStackTrace();
        }

        if (ctx==null) {
            ctx = ResourceManager.getContext();
            Runner.getInstance().setResourceContext(ctx);
        }
        // The library exports pass null, so the context keeps whatever export target it already
        // had.
        if (target != null) {
            ctx.setExportTarget(target);
        }
        ctx.setCurrentStage(ResourceContext.ExecutionStage.Export);
        graph.init(Runner.getInstance());

        return ctx;
    }

    /**
     * Prepares the resource context for a C export and copies every graph resource into the target
     * folder, laid out either for a VST build or for a plain source tree.
     */
    private ResourceContext prepareVstResourceContext(String target) throws IOException {
        // The VST layout is chosen when the wrapper is included ("yes", as run() reads it) and the
        // VST type is "Effect" or "Instrument".
        boolean doVst = options.get("Include VST wrapper")!=null && "yes".equals(options.get("Include VST wrapper").toLowerCase());
        // Unlike the check in run(), this also requires a known VST type, so a wrapper request
        // with any other type uses the plain layout below.
        doVst = doVst && ("Effect".equals(options.get("VST type")) || "Instrument".equals(options.get("VST type")));
        String actualTarget = target;
        ResourceContext ctx = null;

        try {
            ctx = Runner.getInstance().getResourceContext();
        } catch (Exception e) {
            //a new ctx is created below if necessary
            e.printStackTrace();
        }

        if (ctx==null) {
            ctx = ResourceManager.getContext();
            Runner.getInstance().setResourceContext(ctx);
        }
        // The export target is the folder root, not the "source/" subfolder that run() uses for
        // VST sources.
        ctx.setExportTarget(actualTarget);
        graph.init(Runner.getInstance());
        // The resource files are copied below, so their runtime versions are made here, also for
        // components whose init does not resolve their resources.
        ctx.setCurrentStage(ResourceContext.ExecutionStage.Run);
        graph.resolveResources(Runner.getInstance());
        ctx.setCurrentStage(ResourceContext.ExecutionStage.Export);

        //resources are placed differently for VST exports
        if (doVst) {
            //for VST the files are copied into target/resource/ unless already present
            for (Resource r : graph.getGraphResources()) {
                //res: abs/some_file -> export/resource/some_file
                String runtimeLoc = r.getRuntimeVersion();
                File origLoc = new File(runtimeLoc);
                r.setExportLocation(origLoc.getName());
                File exportFile = new File(target+"/resource/"+r.getExportLocation());
                if (!exportFile.exists()) {
                    Util.copyFile(origLoc, exportFile);
                }
            }

        } else {
            //res: abs/some_file -> export/resource/some_file
            for (Resource r : graph.getGraphResources()) {
                String runtimeLoc = r.getRuntimeVersion();
                File origLoc = new File(runtimeLoc);
                r.setExportLocation("resource/"+origLoc.getName());
                Util.copyFile(origLoc, new File(target, r.getExportLocation()));
            }
        }
        return ctx;
    }

}
