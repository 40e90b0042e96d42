// Stand-in for the form platform (kd.bos): the margin of a control's style.
package kd.bos.metadata.form;

public class Margin {

    private String top;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setLeft(String left) {
        this.left = left;
    }
}
