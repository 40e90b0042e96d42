// Stand-in for the form platform (kd.bos): the grid of a tree entry.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    /** Whether the tree shows collapsed: nothing here draws it. */
    public void setCollapse(boolean collapse) {
    }
}
