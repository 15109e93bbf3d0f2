/*
 * Drives the main window's project handling end to end: the JavaFX toolkit is started once,
 * main.fxml is loaded with its controller, and the schematic and designer singletons get fresh
 * views. Each test then queues ProjectManager loads on a QueuedRunner and checks files on disk,
 * the recent-files history, the window title and the status label. onFxThread and runToEnd let the
 * JUnit thread hand work to the FX thread and block until it is done, so assertions made there
 * fail the test. The tests share the static app and root and the controller singletons, so each
 * one depends on openMainWindow having run first.
 */
package dsp.gui.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dsp.graph.Graph;
import dsp.graph.components.DelayLine;
import dsp.gui.app.infra.Env;
import dsp.gui.designer.DesignerController;
import dsp.gui.designer.DesignerView;
import dsp.gui.framework.UndoManager;
import dsp.gui.project.ProjectManager;
import dsp.gui.schematic.SchematicController;
import dsp.gui.schematic.SchematicView;
import dsp.gui.util.QueuedRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Projects through ProjectManager in the main window: made from the shipped template, saved and
 * loaded back; the example installed at start; a recent entry whose file is gone.
 */
public class ProjectFlowTest {

	/**
	 * Loaded once in openMainWindow and shared by every test. Project state left by one test is
	 * still there when the next one runs.
	 */
	static DspAppController app;
	static Parent root;

	/**
	 * Runnable cannot throw checked exceptions, so this interface lets the lambdas passed to
	 * onFxThread throw them.
	 */
	interface FxTask {
		void run() throws Exception;
	}

	/**
	 * Runs the task on the FX application thread and blocks the caller for up to 30 seconds. If
	 * the task has not finished by then, get throws TimeoutException.
	 */
	static void onFxThread(FxTask r) throws Exception {
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			r.run();
			return null;
		});
		Platform.runLater(task);
		try {
			task.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// A failed assertion is an Error, so it is rethrown unchanged. Because FxTask only
			// declares Exception, any other cause can be cast to Exception.
			if (e.getCause() instanceof Error)
				throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	/** Starts the runner and waits until its last step has run. */
	static void runToEnd(QueuedRunner r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// This step is appended after every step the runner already holds, so the latch reaches
		// zero only once all of those steps have run.
		r.add(done::countDown);
		onFxThread(r::start);
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	@BeforeAll
	static void openMainWindow() throws Exception {
		// Gives the run a new, empty temporary directory as dsp.home, set before Env and the main
		// window are first used.
		System.setProperty("dsp.home", Files.createTempDirectory("dsp-home").toString());
		try {
			// Platform.startup throws IllegalStateException if the toolkit is already running in
			// this JVM, for example after another test class started it. That case is ignored
			// here.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		onFxThread(() -> {
			// Set before app.start reads the environment.
			Env.getInstance().newonstartup.setValue("false");
			FXMLLoader loader = new FXMLLoader(Main.class.getResource("main.fxml"));
			root = loader.load();
			app = loader.getController();
			Stage stage = new Stage();
			stage.setScene(new Scene(root));
			app.start(stage);
			// The schematic and designer controllers need views attached before projects can load.
			// The designer also gets an undo manager and a fresh design through setModel(null).
			SchematicController.getInstance().attachView(new SchematicView());
			DesignerView designer = new DesignerView();
			DesignerController.getInstance().attachView(designer);
			DesignerController.getInstance().setUndoManager(new UndoManager(designer));
			designer.setModel(null);
		});
	}

	@Test
	void projectFromTemplateIsWrittenAndLoadsBack() throws Exception {
		ProjectManager project = DspAppController.getProject();
		File template = new File(dsp.System.getTemplatesHome(), "project/Empty.dgml");
		File demo = new File(dsp.System.getProjectsHome(), "demo/demo.dgml");
		demo.getParentFile().mkdirs();

		// as the New dialog does: load the template, then make the new file the project
		QueuedRunner create = project.load(template);
		// Runs after the template's own load steps, so the symbol is added to the loaded
		// template's schematic before createProject writes it out as demo.dgml.
		create.add(() -> {
			SchematicController c = SchematicController.getInstance();
			try {
				c.addSymbol(LibraryManager.createSymbol(new DelayLine("d")), 10, 20);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			app.createProject(demo);
		});
		runToEnd(create);
		assertTrue(demo.exists());
		assertTrue(new File(demo.getPath() + ".des").exists());
		// The new project goes first in the history, and the template it was built from is never
		// recorded there.
		assertEquals(demo.getAbsolutePath(), DspAppController.getHistory().getEntries().get(0));
		assertTrue(!DspAppController.getHistory().getEntries().contains(template.getAbsolutePath()));

		// Switching to the template first means the later load of demo has to read demo.dgml back
		// from disk, so the symbol "d" cannot simply be left over in memory.
		runToEnd(project.load(template));
		runToEnd(project.load(demo));
		onFxThread(() -> {
			assertEquals(demo, project.getProjectFile());
			assertNotNull(SchematicController.getInstance().getView().findSymbol("d"));
			assertTrue(DspAppController.getStage().getTitle().contains("demo.dgml"));
		});
	}

	@Test
	void installedExampleLoadsWithItsWires() throws Exception {
		runToEnd(DspAppController.getProject().load(new File(dsp.System.getProjectsHome(), "examples/Echo/Echo.dgml")));
		onFxThread(() -> {
			Graph g = SchematicController.getInstance().getModel().getGraph();
			assertEquals(3, g.getComponents().size());
			// getSource on an input port gives the output port wired to it, and that port's parent
			// is its component. The checks cover the chains Phaseformer to Waveformer.Phase and
			// Waveformer to Delay.In.
			assertSame(g.getComponent("Phaseformer"), g.getSource(g.getComponent("Waveformer").getInputPort("Phase")).getParent());
			assertSame(g.getComponent("Waveformer"), g.getSource(g.getComponent("Delay").getInputPort("In")).getParent());
		});
	}

	@Test
	void deletedRecentFileOpensNothing() throws Exception {
		File gone = new File(dsp.System.getProjectsHome(), "gone/gone.dgml");
		// Must be the same object afterwards: opening a missing file leaves the current project
		// untouched.
		File before = DspAppController.getProject().getProjectFile();
		onFxThread(() -> {
			DspAppController.getHistory().addRecentFile(gone.getAbsolutePath());
			app.setLastFilesMenu();
			// setLastFilesMenu rebuilds the menu from the history. Its recent-files submenu is
			// taken to be the first Menu among the items of the menu bar's first menu.
			Menu recent = (Menu) ((MenuBar) root.lookup(".menu-bar")).getMenus().get(0).getItems().stream()
					.filter(i -> i instanceof Menu).findFirst().get();
			recent.getItems().stream().filter(i -> i.getText().equals(gone.getAbsolutePath())).findFirst().get().fire();
		});
		// This empty pass, and the pass after it, run behind any runLater work the menu action
		// posted, and behind work that work posts in turn, so the checks see the final state.
		onFxThread(() -> {
		});
		onFxThread(() -> {
			assertSame(before, DspAppController.getProject().getProjectFile());
			assertEquals("Ready", ((Label) root.lookup("#statusLabel")).getText());
		});
	}

	@Test
	void doubleClickOnNoExampleOpensNothing() throws Exception {
		onFxThread(() -> {
			// The dialog's stage field is set by hand because the click handler works with the
			// dialog's stage.
			NewController dialog = NewController.loadDialog(true);
			dialog.stage = new Stage();
			// A double click (click count 2) on the examples list when no example is selected must
			// open nothing and leave the status at "Ready".
			dialog.lExamples.getOnMouseClicked().handle(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
					MouseButton.PRIMARY, 2, false, false, false, false, false, false, false, false, false, false, null));
			assertEquals("Ready", ((Label) root.lookup("#statusLabel")).getText());
		});
	}
}
