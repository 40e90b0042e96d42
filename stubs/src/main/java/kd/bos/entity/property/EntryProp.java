// Stand-in for the form platform (kd.bos): an entry (or sub-entry) property; its rows have their
// own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name) {
        super(name, "entry", null, null);
    }
}
