package dsp.gui.controls;

import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class EditableText extends TextField {

    public EditableText() {
        this("editable-text");
    }

    public EditableText(String styleClass) {
        getStyleClass().add(styleClass);
        // Starts at zero width. The listener then sizes the field to its text measured in the
        // current font, plus the field's insets and room for the caret.
        setPrefWidth(0);
        textProperty().addListener((value, oldValue, newValue) -> {
            Text text = new Text(EditableText.this.getText());
            text.setFont(EditableText.this.getFont());
            setPrefWidth(text.getBoundsInLocal().getWidth()
                    + getInsets().getLeft() + getInsets().getRight() + 1.0);
        });
    }

    /**
     * Channels 0..1 are scaled by 255 and truncated, e.g. (1.0, 0.5, 0.0) gives 255, 127, 0, which
     * is "#FF7F00".
     */
    public static String toHexString(Color value) {
        return String.format("#%02X%02X%02X",
                (int)( value.getRed() * 255),
                (int)( value.getGreen() * 255),
                (int)( value.getBlue() * 255));
    }

}
