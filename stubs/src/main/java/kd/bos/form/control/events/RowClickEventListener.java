// Stand-in for the form platform (kd.bos): listens to clicks on entry grid rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
