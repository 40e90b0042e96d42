// Stand-in for the form platform (kd.bos): a data object whose properties come from its type.
// A basedata property holds the referenced object; set by id, the object is loaded from the
// store when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    /** Loads a referenced object by entity name and id; the store sets it. */
    public static BiFunction<String, Object, DynamicObject> loader;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    /** A basedata id not yet loaded. */
    private static final class Pending {
        final Object pk;

        Pending(Object pk) {
            this.pk = pk;
        }
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            values.put(prop.getName().toLowerCase(), prop.isCollection() ? prop.newCollection(this) : prop.getDefaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The object that holds this entry row, or null. */
    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            if (key.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                Object ref = values.get(key.substring(0, key.length() - 3));
                return ref instanceof Pending ? ((Pending) ref).pk : ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
            }
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        Object value = values.get(key);
        if (value instanceof Pending) {
            value = loader.apply(prop.getRefEntity(), ((Pending) value).pk);
            values.put(key, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        String key = name.toLowerCase();
        if (prop.isBasedata()) {
            if (value != null && !(value instanceof DynamicObject)) {
                value = isEmptyId(value) ? null : new Pending(value instanceof Number || !value.toString().matches("-?\\d+") ? value : Long.valueOf(value.toString()));
            }
            values.put(key, value);
        } else if (prop.isCollection()) {
            DynamicObjectCollection col = (DynamicObjectCollection) values.get(key);
            if (value != col) {
                col.clear();
                if (value instanceof DynamicObjectCollection) {
                    col.addAll((DynamicObjectCollection) value);
                } else if (value != null) {
                    // a multi-basedata field set by its objects or ids: one row each
                    Object[] refs = value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray()
                            : value instanceof Object[] ? (Object[]) value : value.toString().split(",");
                    for (Object ref : refs) {
                        col.addNew().set("fbasedataid", ref instanceof String ? ((String) ref).trim() : ref);
                    }
                }
            }
        } else {
            values.put(key, prop.convert(value));
        }
    }

    private static boolean isEmptyId(Object value) {
        String text = value.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) value;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
