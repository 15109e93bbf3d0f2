package dsp.gui.app;

/**
 * Puts the info text captured at construction into the dialog's info label.
 */
class NewController$4$1 implements Runnable {

private NewController$4 outer;
private String text;
NewController$4$1(NewController$4 outer, String text) {
    this.outer = outer;
    this.text = text;
}
public void run() {
    outer.owner.lInfo.setText(text);
}
}
