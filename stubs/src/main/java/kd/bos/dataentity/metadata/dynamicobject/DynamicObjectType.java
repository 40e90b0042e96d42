// Stand-in for the form platform (kd.bos): an entity type (header, entry row or query row) built
// from the form metadata. Property names match without regard to case.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final List<IDataEntityProperty> properties = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<IDataEntityProperty> getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        byName.put(property.getName().toLowerCase(), property);
    }

    /** Adds an entry (or multi-basedata) property whose rows have the given type. */
    public void addEntry(DynamicProperty property, DynamicObjectType rowType) {
        addProperty(property);
        rowType.parent = this;
        entryTypes.put(property.getName().toLowerCase(), rowType);
    }

    public DynamicProperty getProperty(String name) {
        return byName.get(name.toLowerCase());
    }

    public DynamicObjectType getEntryType(String name) {
        return entryTypes.get(name.toLowerCase());
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    /** The header type of an entry row type; null for a header. */
    public DynamicObjectType getParent() {
        return parent;
    }
}
