// Stand-in for the form platform (kd.bos): the padding of a control's style.
package kd.bos.metadata.form;

public class Padding {

    private String top;

    public void setTop(String top) {
        this.top = top;
    }
}
