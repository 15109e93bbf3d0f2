/*
 * Shows the export wizard's final page: a summary of the wizard settings, a button that starts an
 * Exporter on a background thread, and a log that fills as that export reports progress. The page
 * registers itself as the Progress listener, so the worker thread calls update and complete, and
 * each of them hands its log line to the JavaFX thread.
 */
package dsp.gui.app.export;

import dsp.graph.Graph;
import dsp.gui.app.LibraryManager;
import dsp.gui.controls.WizardPage;
import dsp.util.Progress;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class ExWizExportPage extends WizardPage implements Progress.Listener {
    public ExWizExportPage() {
        super("Ready to export");
    }


    @FXML
    private VBox mainBox;

    @FXML
    private TextArea tfSummary;

    @FXML
    private Button bExport;

    @FXML
    private TextArea tfLog;

    @FXML
    void initialize() {
        assert mainBox != null : "fx:id=\"mainBox\" was not injected: check your FXML file 'exWizExport.fxml'.";
        assert tfSummary != null : "fx:id=\"tfSummary\" was not injected: check your FXML file 'exWizExport.fxml'.";
        assert bExport != null : "fx:id=\"bExport\" was not injected: check your FXML file 'exWizExport.fxml'.";
        assert tfLog != null : "fx:id=\"tfLog\" was not injected: check your FXML file 'exWizExport.fxml'.";
    }

    @Override
    public final void refreshSummary() {
        // Writes one "key: value" line per wizard setting, each ending in CRLF, in the settings
        // map's iteration order; the export button is re-enabled afterwards because an earlier run
        // disabled it.
        StringBuilder b = new StringBuilder();
        for (String key : getWizard().getSettings().keySet()) {
            b.append(key);
            b.append(": ");
            b.append(getWizard().getSettings().get(key));
            b.append("\r\n");
        }
        tfSummary.setText(b.toString());
        bExport.setDisable(false);
    }

    @FXML
    void doExport(ActionEvent event) {
        //launch thread here but must use copy to ensure hidden ports stay hidden for next run
        Graph g = ExportWizard.getGraph();

        Progress p = new Progress();
        p.addListener(this);

        // The Exporter constructor clones the graph with its ports hidden here on the FX thread,
        // before the worker starts, and the export then runs on that clone.
        Exporter e = new Exporter(LibraryManager.getInstance(), g, this.getWizard().getSettings(), p);

        Thread t = new Thread(e);
        t.start();

        //disable button so the export is not started twice
        bExport.setDisable(true);
    }

    @Override
    public final String getHelpText() {
        return null;
    }

    @Override
    public final void onLeave() {

    }

    @Override
    public void update(int percentComplete, String message) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // A percentage of -1 prints as an empty field, so update(-1, "x") logs "@%\t: x"
                // while update(40, "x") logs "@40%\t: x".
                String pc = (percentComplete == -1) ? "" : Integer.toString(percentComplete);
                tfLog.appendText("@"+pc+"%\t: "+message+"\n");
            }
        });

    }

    @Override
    public void complete(String message) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                tfLog.appendText("Done+\t: "+message+"\n");
            }
        });

    }
}
