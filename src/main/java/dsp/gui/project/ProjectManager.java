/*
 * Tracks the current project file and a saved flag, and moves a project between disk and the
 * schematic, designer and runner singletons. Saving writes the schematic into the project file and
 * the design beside it, then clears the modified flag on both undo managers so they agree with the
 * saved flag. Loading is built as a QueuedRunner: a step added through addInitial resets the
 * Runner and points the resource context at a folder named after the file, then later steps load
 * the schematic and the design. The runner always ends with steps that refresh the window title,
 * the recent-files menu, the designer and the status bar. The presets folder is also derived from
 * the project file name.
 */
package dsp.gui.project;

import dsp.graph.Graph;
import dsp.gui.app.DspAppController;
import dsp.gui.designer.DesignerController;
import dsp.gui.schematic.SchematicController;
import dsp.gui.util.QueuedRunner;
import dsp.model.SchematicModel;
import dsp.res.Resource;
import dsp.res.ResourceContext;
import dsp.res.ResourceContextBase;
import dsp.res.ResourceManager;
import dsp.runner.Runner;
import dsp.util.Logger;
import dsp.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Open, save, refresh and create projects.
 */
public class ProjectManager {
    /**
     * Starts true, so a manager with no project reports nothing unsaved; the save paths set it
     * back to true, and other code changes it through setSaved.
     */
    private boolean saved = true;

    /**
     * Null means no project is open: saveProject then does nothing, and getPresetsFolder falls
     * back to the projects home.
     */
    File projectFile = null;
    
    public final void saveProjectAsync() {
        // Busy status is shown at once, while the save itself is deferred to the UI thread; the
        // finally block restores the ready status even if saveProject throws.
        DspAppController.getInstance().setStatusBusy("Saving");
        DspAppController.runMuchLaterOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveProject();
                } finally {
                    DspAppController.setStatusReady();
                }
            }
        });
    }
    
    /**
     * Returns silently with no project file, leaving the flags untouched. The schematic goes into
     * the file itself and the design into its parent folder under the same name.
     */
    public final void saveProject() {
        if (projectFile == null) {
            return;
        }
        DspAppController appController = DspAppController.getInstance();
        SchematicController.getInstance().saveSchematic(projectFile);
        DesignerController designer = DesignerController.getInstance();
        designer.saveDesign(projectFile.getParentFile(), projectFile.getName());
        saved = true;
        appController.getSchematicUndoManager().setModified(false);
        designer.getUndoManager().setModified(false);
        Runner.getInstance().setProjectFolder(projectFile.getParentFile().getAbsolutePath());
    }
    
    /**
     * Writes the open project under a new file. Example: /p/song.dsp gives the resource folder
     * /p/song/, which receives the designer assets and copies of the graph's external resources;
     * the file then becomes the project file and the schematic is saved into it.
     */
    public final void openProject(File file) {
        // Create resource folder path from file name
        File resFolder = new File(file.getParent(), Util.removeExtension(file.getName()) + "/");
        DesignerController designer = DesignerController.getInstance();
        designer.saveAssets(resFolder);
        designer.saveDesign(file.getParentFile(), file.getName());
        SchematicModel mdl = SchematicController.getInstance().getModel();
        Graph g = mdl.getGraph();

        // Find all of the target resources that are not parts of the distribution
        for (Resource resource : (Set<Resource>) (Set<?>) g.getGraphResources()) {
            String runtimeFile = resource.getRuntimeVersion();
            // A runtime path starting with "class" is not copied; any other non-null value is
            // treated as a file path.
            if (runtimeFile != null && !runtimeFile.startsWith("class")) {
                // Copy it to project resources folder
                File source = new File(runtimeFile);
                File dest = new File(resFolder, source.getName());
                try {
                    Util.copyFile(source, dest);
                } catch (IOException e) {
                        // A failed copy is only logged as a warning, and the loop goes on with the
                        // next resource.
                        Logger.logToGuiWarn(e, "Error copying resource " + runtimeFile);
                }
            }
        }
        projectFile = file;
        DspAppController.getHistory().lastDirectory = file.getParentFile();
        DspAppController appController = DspAppController.getInstance();
        SchematicController.getInstance().saveSchematic(file);
        saved = true;
        appController.getSchematicUndoManager().setModified(false);
        designer.getUndoManager().setModified(false);
        Runner.getInstance().setProjectFolder(projectFile.getParentFile().getAbsolutePath());
    }
    
    /**
     * The load steps of the file, not started yet, so the caller can queue its own steps behind.
     */
    public final QueuedRunner load(File file) {
        return createProjectRunner(file);
    }

    public final void loadProject(File file) {
        QueuedRunner loader = createProjectRunner(file);
        loader.start();
    }

    /**
     * projectFile is replaced while the runner is being built, not when it runs, so getProjectFile
     * reports the new file before loading finishes. With a null file only the title, menu,
     * designer and status steps are queued, and projectFile keeps its old value.
     */
    public final QueuedRunner createProjectRunner(File newFile) {
        final File file = newFile;
        final DspAppController instance = DspAppController.getInstance();
        QueuedRunner loader = new QueuedRunner();
        if (file != null) {
            projectFile = file;
            loader.addInitial(new Runnable(){
                @Override
                public void run() {
                    Runner.clear();
                    String project = projectFile.getName();
                    // Only the last extension is stripped: "a.b.dsp" gives "a.b", and a name with
                    // no dot is kept whole.
                    if (project.indexOf('.') != -1) {
                        project = project.substring(0, project.lastIndexOf('.'));
                    }
                    ResourceContextBase context = ResourceManager.getContext();
                    context.setCurrentStage(ResourceContext.ExecutionStage.Design);
                    Runner.getInstance().setProjectFolder(projectFile.getParentFile().getAbsolutePath());
                    Runner.getInstance().setResourceContext(context);
                    // This folder receives copied resources and is also the second place searched
                    // for them.
                    File resFolder = new File(projectFile.getParentFile(), project);
                    
                    // Set where resource files should be copied to
                    context.setDesignTarget(resFolder.getAbsolutePath());
                    context.setRuntimeTarget(resFolder.getAbsolutePath());
                    
                    // Set where to search for input resources
                    context.clearSearchPath();
                    // The search path is cleared first, so only the project folder and then the
                    // resource folder are searched.
                    context.addSearchPath(projectFile.getParentFile().getAbsolutePath());
                    context.addSearchPath(new File(projectFile.getParentFile().getAbsolutePath(), project).getAbsolutePath());
                }
            });

            loader.add(new Runnable(){
                // Load schematic
                @Override
                public void run() {
                    // The schematic loads before the designer step runs, so the later
                    // Runner.setModel call picks up the newly loaded model.
                    SchematicController.getInstance().loadSchematic(projectFile);
                    History history = DspAppController.getHistory();
                    history.lastDirectory = projectFile.getParentFile();
                    DspAppController.getHistory().addRecentFile(projectFile.getAbsolutePath());
                    // The recent-file entry and the last directory are persisted right away
                    // through saveSettings.
                    DspAppController.saveSettings();
                }
            });
            
            loader.add(new Runnable(){
                // Load Designer
                @Override
                public void run() {
                    // This step uses the captured file rather than projectFile; the two differ
                    // only if setProjectFile is called after the runner is built.
                    DesignerController.getInstance().loadDesign(file.getParentFile(), file.getName());
                    Runner.getInstance().setModel(SchematicController.getInstance().getModel());
                    Runner.getInstance().setProjectFolder(file.getParentFile().getAbsolutePath());
                    
                }
            });
        }
        loader.add(new Runnable(){
            @Override
            public void run() {
                DspAppController.setWindowTitle();
            }
        });
        loader.add(new Runnable(){
            @Override
            public void run() {
                instance.setLastFilesMenu();
                instance.refreshDesigner();
            }
        });
        loader.add(new Runnable(){
            @Override
            public void run() {
                // The ready status is the last step queued, so it is shown only after every
                // earlier step has been reached.
                DspAppController.setStatusReady();
            }
        });
        return loader;
    }

    public final boolean getSaved() {
        return saved;
    }
    
    public final void setSaved(boolean value) {
        this.saved = value;
    }
    
    /**
     * @return the projectFile
     */
    public final File getProjectFile() {
        return projectFile;
    }
    
    /**
     * Unlike the loader, this cuts at the first dot: "a.b.dsp" in /p gives /p/a-presets.
     */
    public final File getPresetsFolder() {
        if (projectFile == null) {
            return dsp.System.getProjectsHome();
        }
        String presets = projectFile.getName();
        if (presets.indexOf('.') != -1) {
            presets = presets.substring(0, presets.indexOf('.'));
        }
        return new File(projectFile.getParent(), presets + "-presets");
    }
    
    /**
     * @param value the projectFile to set
     */
    public final void setProjectFile(File value) {
        // Only replaces the reference; nothing is loaded or saved, and the saved flag is
        // unchanged.
        projectFile = value;
    }

}
