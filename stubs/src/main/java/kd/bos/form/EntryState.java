// Stand-in for the form platform (kd.bos): the client state of an entry grid: its selected rows.
package kd.bos.form;

public class EntryState {

    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
