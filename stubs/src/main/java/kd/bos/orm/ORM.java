// Stand-in for the form platform (kd.bos): the in-memory store behind the service helpers, one
// table per entity, with the preset data of /preset.xml. Filters are evaluated through dotted
// paths across basedata, entries and multi-basedata fields; a query gives one flat row per row of
// the entry it selects from.
package kd.bos.orm;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class ORM {

    /**
     * Rows live only in this static map, for as long as the JVM runs, and reset() wipes them; the
     * platform's ORM reads and writes a database instead.
     */
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    static {
        DynamicObject.loader = ORM::load;
        reset();
    }

    /** Empties every table and stores the preset data again. */
    public static synchronized void reset() {
        TABLES.clear();
        try (InputStream in = ORM.class.getResourceAsStream("/preset.xml")) {
            if (in != null) {
                NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
                for (int i = 0; i < rows.getLength(); i++) {
                    if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        Element el = (Element) rows.item(i);
                        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(el.getTagName()));
                        fill(obj, el);
                        save(obj);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("preset data: " + e.getMessage(), e);
        }
    }

    private static void fill(DynamicObject obj, Element el) {
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            obj.set(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        NodeList rows = el.getChildNodes();
        for (int i = 0; i < rows.getLength(); i++) {
            if (rows.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element row = (Element) rows.item(i);
                DynamicObjectCollection col = obj.getDynamicObjectCollection(row.getTagName());
                DynamicObject entry = col.addNew();
                entry.set("seq", col.size());
                fill(entry, row);
            }
        }
    }

    public static long genLongId() {
        return IDS.incrementAndGet();
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk != null && pk.toString().matches("-?\\d+") ? (Object) Long.valueOf(pk.toString()) : pk;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Stores a copy of each object, less the rows of form-only entries; new objects and entry rows get their ids first. */
    public static synchronized void save(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            DynamicObject stored = copy(obj);
            for (IDataEntityProperty p : stored.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp && !((EntryProp) p).isStored()) {
                    stored.getDynamicObjectCollection(p.getName()).clear();
                }
            }
            table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), stored);
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.containsProperty("id") && key(obj.getPkValue()).equals(0L)) {
            obj.set("id", genLongId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).getKind())) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy that refers to basedata by id, so that each load reads the referenced rows anew. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        copyInto(src, dst);
        return dst;
    }

    private static void copyInto(DynamicObject src, DynamicObject dst) {
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            String name = prop.getName();
            if (prop.isBasedata()) {
                dst.set(name, src.get(name + "_id"));
            } else if (prop.isCollection()) {
                DynamicObjectCollection to = dst.getDynamicObjectCollection(name);
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    copyInto(row, to.addNew());
                }
            } else {
                dst.set(name, src.get(name));
            }
        }
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : copy(stored);
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(key(pk));
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(key(pk));
    }

    /** The stored objects of an entity that pass all filters (a null filter passes). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject obj = copy(stored);
            if (matches(obj, filters, new HashMap<>())) {
                found.add(obj);
            }
        }
        return found;
    }

    /** One flat row per object, or per row of the entry the fields select from. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> fields = new ArrayList<>();
        String entry = null;
        for (String field : selectFields.split(",")) {
            field = field.trim();
            if (field.isEmpty()) {
                continue;
            }
            fields.add(field);
            rowType.addProperty(new DynamicProperty(field, "", null, null));
            String first = field.split("\\.")[0];
            if (entry == null && entityType.getEntryType(first) != null && field.contains(".")) {
                entry = first;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject obj = copy(stored);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> bound = new HashMap<>();
                if (entry != null) {
                    bound.put(entry.toLowerCase(), entryRow);
                }
                if (!matches(obj, filters, bound)) {
                    continue;
                }
                DynamicObject row = rows.addNew();
                for (String field : fields) {
                    List<Object> values = resolve(obj, field, bound);
                    row.set(field, values.isEmpty() ? null : values.get(0));
                }
            }
        }
        return rows;
    }

    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(obj, filter, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject obj, QFilter filter, Map<String, DynamicObject> bound) {
        boolean result = test(obj, filter, bound);
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(obj, (QFilter) nest[1], bound);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean test(DynamicObject obj, QFilter filter, Map<String, DynamicObject> bound) {
        List<Object> values = resolve(obj, filter.getProperty(), bound);
        if (values.isEmpty()) {
            values.add(null);
        }
        String cp = filter.getCP().trim().toLowerCase();
        boolean negate = cp.equals("!=") || cp.equals("<>") || cp.equals("not in") || cp.equals("not like");
        String positive = cp.equals("!=") || cp.equals("<>") ? "=" : negate ? cp.substring(4) : cp;
        for (Object value : values) {
            if (compare(value, positive, filter.getValue())) {
                return !negate;
            }
        }
        return negate;
    }

    private static boolean compare(Object value, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(value, expected);
            case "in":
                for (Object one : asList(expected)) {
                    if (same(value, one)) {
                        return true;
                    }
                }
                return false;
            case "like":
                String pattern = expected.toString().replace(".", "\\.").replace("%", ".*").replace("_", ".");
                return value != null && value.toString().matches(pattern);
            case "is null":
                return value == null || "".equals(value);
            case "is not null":
                return value != null && !"".equals(value);
            default:
                if (value == null || expected == null) {
                    return false;
                }
                int c = order(value, expected);
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0;
        }
    }

    private static List<Object> asList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            for (Object one : (Object[]) value) {
                list.add(one);
            }
        } else if (value instanceof long[]) {
            for (long one : (long[]) value) {
                list.add(one);
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if ("true".equals(value) || "false".equals(value)) {
            return "true".equals(value) ? "1" : "0";
        }
        return value;
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value != null && value.toString().matches("-?\\d+(\\.\\d+)?");
    }

    private static boolean same(Object value, Object expected) {
        value = plain(value);
        expected = plain(expected);
        if (value == null || expected == null) {
            return value == expected;
        }
        if (isNumber(value) && isNumber(expected)) {
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        if (value instanceof Date && expected instanceof Date) {
            return ((Date) value).getTime() == ((Date) expected).getTime();
        }
        return value.toString().equals(expected.toString());
    }

    private static int order(Object value, Object expected) {
        value = plain(value);
        expected = plain(expected);
        if (value instanceof Date && expected instanceof Date) {
            return Long.compare(((Date) value).getTime(), ((Date) expected).getTime());
        }
        if (isNumber(value) && isNumber(expected)) {
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(expected.toString()));
        }
        return value.toString().compareTo(expected.toString());
    }

    /** The values at a dotted path; an entry gives its bound row, or else all its rows. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> values = new ArrayList<>();
        values.add(obj);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : values) {
                if (!(value instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) value;
                DynamicProperty prop = d.getDataEntityType().getProperty(segment);
                if (prop == null) {
                    if (segment.toLowerCase().endsWith("_id")) {
                        next.add(d.get(segment));
                    }
                    continue;
                }
                if (prop.isCollection()) {
                    DynamicObject row = bound.get(segment.toLowerCase());
                    if (bound.containsKey(segment.toLowerCase())) {
                        next.add(row);
                    } else {
                        next.addAll(d.getDynamicObjectCollection(segment));
                    }
                } else {
                    next.add(d.get(segment));
                }
            }
            values = next;
        }
        List<Object> plainValues = new ArrayList<>();
        for (Object value : values) {
            plainValues.add(value instanceof DynamicObject && ((DynamicObject) value).containsProperty("id") ? ((DynamicObject) value).getPkValue() : value);
        }
        return plainValues;
    }
}
