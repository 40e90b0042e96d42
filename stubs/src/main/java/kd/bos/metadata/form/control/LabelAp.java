// Stand-in for the form platform (kd.bos): a label and its text.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private String textAlign;
    private String radius;
    private String foreColor;
    private int fontSize;
    private boolean clickable;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Only key and caption reach the label; the platform also applies the style set above.
     */
    @Override
    public Label createControl() {
        Label label = new Label();
        label.setKey(getKey());
        label.setText(getName() == null ? null : getName().toString());
        return label;
    }
}
