// Stand-in for the form platform (kd.bos): the grid of a tree entry.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
