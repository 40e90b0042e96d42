// Stand-in for the form platform (kd.bos): a typed property read from the form metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    /** text, combo, boolean, decimal, integer, long, date, basedata, mulbasedata, entry, or "" for a query column. */
    private final String kind;
    private final String name;
    /** the entity a basedata field refers to, or the row type of an entry. */
    private final String refEntity;
    private DynamicObjectType parent;
    private Object defaultValue;
    private boolean mustInput;
    private boolean copyable = true;

    public DynamicProperty(String name, String kind, String refEntity, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isCopyable() {
        return copyable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    /** The platform's default: decimal 0, boolean false, text "", numbers 0, others null. */
    public Object getDefaultValue() {
        return defaultValue != null ? convert(defaultValue) : convert(null);
    }

    /** Converts a value set on this property to the property's type. */
    public Object convert(Object value) {
        switch (kind) {
            case "text":
            case "combo":
                return value == null ? "" : value.toString();
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
            case "decimal":
                if (value == null || "".equals(value)) {
                    return BigDecimal.ZERO;
                }
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                return value == null || "".equals(value) ? 0 : (value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString()));
            case "long":
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                return value == null || "".equals(value) ? 0L : (value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString()));
            case "date":
                if (value instanceof String) {
                    return java.sql.Timestamp.valueOf(((String) value).length() == 10 ? value + " 00:00:00" : (String) value);
                }
                return (Date) value;
            default:
                return value;
        }
    }

    /** A new, empty collection for an entry or multi-basedata property of the given owner. */
    public DynamicObjectCollection newCollection(DynamicObject owner) {
        return new DynamicObjectCollection(parent.getEntryType(name), owner);
    }
}
