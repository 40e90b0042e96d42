// Stand-in for the form platform (kd.bos): the style of a control: border, padding and margin.
package kd.bos.metadata.form;

public class Style {

    private Border border;
    private Padding padding;
    private Margin margin;

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
