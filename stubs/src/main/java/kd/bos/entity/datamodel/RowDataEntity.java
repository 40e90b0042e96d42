// Stand-in for the form platform (kd.bos): an entry row with its index.
package kd.bos.entity.datamodel;

public class RowDataEntity {

    private final int rowIndex;
    private final int parentRowIndex;

    public RowDataEntity(int rowIndex, int parentRowIndex) {
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
    }

    /** For a sub-entry row, the index of its parent entry row. */
    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
