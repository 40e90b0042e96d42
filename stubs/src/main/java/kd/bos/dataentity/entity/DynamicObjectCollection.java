// Stand-in for the form platform (kd.bos): the rows of an entry, a multi-basedata field or a
// query. Rows added here belong to the collection's owner.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;
    private final DynamicObject owner;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject owner) {
        this.type = type;
        this.owner = owner;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A new row of this collection's type, added at the end. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(owner);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        row.setParent(owner);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }
}
