/*
 * Wizard.addPage sets the content and the wizard through package-private setters after FXML
 * loading. Neither is set in the constructor or during an FXML initialize method, and getWizard
 * returns null until then.
 */
package dsp.gui.controls;

import javafx.scene.Parent;

/**
 * One page of a {@link Wizard}, the controller of the page's FXML. A page shows the wizard's
 * settings when it is entered and writes its choices into them when it is left.
 */
public abstract class WizardPage {

	private final String title;
	private Wizard wizard;
	private Parent content;

	public WizardPage(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public Wizard getWizard() {
		return wizard;
	}

	void setWizard(Wizard wizard) {
		this.wizard = wizard;
	}

	public Parent getContent() {
		return content;
	}

	void setContent(Parent content) {
		this.content = content;
	}

	/**
	 * Called when the page is entered: shows the current settings.
	 */
	public abstract void refreshSummary();

	/**
	 * @return the text shown above the page, or null for none
	 */
	public abstract String getHelpText();

	/**
	 * Called when the page is left, by Next or Back: writes the page's choices into the settings.
	 */
	public abstract void onLeave();
}
