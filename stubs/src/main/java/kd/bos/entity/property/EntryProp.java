// Stand-in for the form platform (kd.bos): an entry (or sub-entry) property; its rows have their
// own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    /** The blank rows a new form's entry starts with. */
    private int defaultRows;
    /** False for a form-only entry, whose rows a save does not store. */
    private boolean stored = true;

    public EntryProp(String name) {
        super(name, "entry", null, null);
    }

    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }
}
