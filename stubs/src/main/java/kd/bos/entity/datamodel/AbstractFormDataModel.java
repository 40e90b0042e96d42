// Stand-in for the form platform (kd.bos): the data model of a form. It finds a field on the
// header, an entry or a sub-entry (whose rows are those of the parent entry's current row),
// converts values to the field's type and tells the form's plug-ins of each change, except
// between beginInit and endInit.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public abstract class AbstractFormDataModel implements IDataModel {

    private final DynamicObjectType type;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initCount;
    private boolean dataChanged;

    protected AbstractFormDataModel(DynamicObjectType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** A new data object with the platform's defaults. */
    public DynamicObject createNewData() {
        DynamicObject data = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            for (int i = 0; p instanceof EntryProp && i < ((EntryProp) p).getDefaultRows(); i++) {
                data.getDynamicObjectCollection(p.getName()).addNew().set("seq", i + 1);
            }
        }
        return data;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored in this stub, which returns the same object as
     * getDataEntity(). In the platform, passing true asks for the entry rows to be included in the
     * returned data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicObjectType owner = ownerType(key);
        return owner == null ? null : owner.getProperty(key);
    }

    /** The header, entry or sub-entry type that holds the field, or null. */
    private DynamicObjectType ownerType(String key) {
        return find(type, key);
    }

    private static DynamicObjectType find(DynamicObjectType in, String key) {
        if (in.getProperty(key) != null) {
            return in;
        }
        for (DynamicObjectType entry : in.getEntryTypes().values()) {
            if (entry.getProperty("seq") != null) {
                DynamicObjectType found = find(entry, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows of an entry or sub-entry (the sub-entry's of its parent's current row). */
    private DynamicObjectCollection rows(DynamicObjectType entryType) {
        DynamicObjectType parent = entryType.getParent();
        if (parent == type) {
            return dataEntity.getDynamicObjectCollection(entryType.getName());
        }
        DynamicObjectCollection parentRows = rows(parent);
        int current = getEntryCurrentRowIndex(parent.getName());
        if (current < 0 || current >= parentRows.size()) {
            return new DynamicObjectCollection(entryType, null);
        }
        return parentRows.get(current).getDynamicObjectCollection(entryType.getName());
    }

    private DynamicObjectType entryType(String entryKey) {
        DynamicObjectType owner = ownerType(entryKey);
        if (owner == null || owner.getEntryType(entryKey) == null) {
            throw new IllegalArgumentException(type.getName() + " has no entry " + entryKey);
        }
        return owner.getEntryType(entryKey);
    }

    /** The object that holds the field at the row (the current row when row is negative), or null. */
    private DynamicObject holder(String key, int row) {
        DynamicObjectType owner = ownerType(key);
        if (owner == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        if (owner == type) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rows(owner);
        int index = row < 0 ? getEntryCurrentRowIndex(owner.getName()) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + row + " for field " + key);
        }
        DynamicProperty prop = holder.getDataEntityType().getProperty(key);
        Object oldValue = snapshot(holder.get(key));
        holder.set(key, value);
        Object newValue = holder.get(key);
        if (same(oldValue, newValue)) {
            return;
        }
        if (initCount > 0) {
            return;
        }
        dataChanged = true;
        int index = holder == dataEntity ? 0 : holder.getParent() == null ? row : indexOf(holder);
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(index, oldValue, newValue)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    private int indexOf(DynamicObject row) {
        DynamicObjectCollection rows = row.getParent().getDynamicObjectCollection(row.getDataEntityType().getName());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    private static Object snapshot(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection copy = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), null);
            copy.addAll(new ArrayList<>((DynamicObjectCollection) value));
            return copy;
        }
        return value;
    }

    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> keys = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                keys.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row);
            }
            return keys;
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(key(a), key(b));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryType(entryKey));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey.toLowerCase());
        return row == null ? 0 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row);
        renumber(rows);
        added(entryKey, new int[]{rows.size() - 1});
        return rows.size() - 1;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.min(Math.max(row, 0), rows.size());
        DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
        rows.add(index, newRow);
        renumber(rows);
        added(entryKey, new int[]{index});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        added(entryKey, indexes);
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[values.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            for (int f = 0; f < values.getFields().size(); f++) {
                row.set(values.getFields().get(f), values.getRows().get(i)[f]);
            }
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        added(entryKey, indexes);
        return indexes;
    }

    private void added(String entryKey, int[] indexes) {
        dataChanged = initCount == 0 || dataChanged;
        if (indexes.length == 0) {
            return;
        }
        setEntryCurrentRowIndex(entryKey, indexes[indexes.length - 1]);
        if (initCount > 0) {
            return;
        }
        DynamicObjectType parent = entryType(entryKey).getParent();
        int parentRow = parent == type ? -1 : getEntryCurrentRowIndex(parent.getName());
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], parentRow);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.afterAddRow(args);
        }
    }

    private EntryProp entryProp(String entryKey) {
        return (EntryProp) ownerType(entryKey).getProperty(entryKey);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = initCount == 0 || dataChanged;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        if (initCount == 0) {
            BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.beforeDeleteRow(args);
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = initCount == 0 || dataChanged;
    }

    @Override
    public void beginInit() {
        initCount++;
    }

    @Override
    public void endInit() {
        initCount = Math.max(0, initCount - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
