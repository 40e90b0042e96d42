// Stand-in for the form platform (kd.bos): the metadata of a form, read from
// metadata/<formId>.xml on the class path. The root element <form id plugins [entity]> (its name
// and type are for the reader) holds the fields (text, combo, boolean, decimal, integer, long,
// date, basedata ref=, mulbasedata ref=; must="true" for a field the form's save requires,
// copy="false" for a field a copy starts with its default), entries (<entry key [rows="n"]
// [store="false"]> with their fields and sub-entries), controls (button operation=, label, flex,
// toolbar items="itemKey[=operationKey] ..."), operations
// (<operation key type set="f=v;..." entry="entryKey">) and <list plugins columns filters> for the
// form's list.
package kd.bos.metadata.form;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;

public class FormMetadata {

    private static final Map<String, FormMetadata> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private DynamicObjectType entityType;
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final List<String> listColumns = new ArrayList<>();
    private final List<String> filterColumns = new ArrayList<>();
    /** control key to its kind: button, label, flex, toolbar, entry, treeentry */
    private final Map<String, String> controls = new HashMap<>();
    /** toolbar item key to its toolbar key */
    private final Map<String, String> toolbarItems = new HashMap<>();
    /** toolbar item key to the operation it runs */
    private final Map<String, String> itemOperations = new HashMap<>();
    /** operation key to its type and the field values it sets */
    private final Map<String, String> operationTypes = new HashMap<>();
    private final Map<String, Map<String, String>> operationSets = new HashMap<>();
    private final Map<String, String> operationEntries = new HashMap<>();

    private FormMetadata(String id) {
        this.id = id;
    }

    /** The metadata of a form or entity, or null when there is none. */
    public static FormMetadata get(String formId) {
        if (formId == null) {
            return null;
        }
        FormMetadata meta = CACHE.get(formId);
        if (meta == null) {
            meta = load(formId);
            if (meta != null) {
                CACHE.put(formId, meta);
            }
        }
        return meta;
    }

    private static FormMetadata load(String formId) {
        try (InputStream in = FormMetadata.class.getResourceAsStream("/metadata/" + formId + ".xml")) {
            if (in == null) {
                return null;
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            FormMetadata meta = new FormMetadata(formId);
            meta.plugins.addAll(split(root.getAttribute("plugins"), ","));
            // entity="...": a form over another form's entity, sharing its data and its entry grids
            FormMetadata base = root.hasAttribute("entity") ? get(root.getAttribute("entity")) : null;
            meta.entityType = base != null ? base.entityType : new DynamicObjectType(formId);
            if (base == null) {
                meta.entityType.addProperty(new DynamicProperty("id", "long", null, null));
            } else {
                meta.controls.putAll(base.controls);
            }
            meta.read(root, meta.entityType);
            return meta;
        } catch (Exception e) {
            throw new IllegalStateException("metadata of " + formId + ": " + e.getMessage(), e);
        }
    }

    private void read(Element parent, DynamicObjectType entity) {
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element el = (Element) nodes.item(i);
            String tag = el.getTagName();
            String key = el.getAttribute("key");
            String def = el.hasAttribute("default") ? el.getAttribute("default") : null;
            switch (tag) {
                case "entry":
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    rowType.addProperty(new DynamicProperty("id", "long", null, null));
                    rowType.addProperty(new DynamicProperty("seq", "integer", null, null));
                    EntryProp entryProp = new EntryProp(key);
                    // rows="n": the blank rows a new form's entry starts with
                    entryProp.setDefaultRows(el.hasAttribute("rows") ? Integer.parseInt(el.getAttribute("rows")) : 0);
                    // store="false": a form-only entry, whose rows the form builds and a save does not store
                    entryProp.setStored(!"false".equals(el.getAttribute("store")));
                    entity.addEntry(entryProp, rowType);
                    controls.put(key, "true".equals(el.getAttribute("tree")) ? "treeentry" : "entry");
                    read(el, rowType);
                    break;
                case "mulbasedata":
                    DynamicObjectType refRow = new DynamicObjectType(key);
                    refRow.addProperty(new DynamicProperty("fbasedataid", "basedata", el.getAttribute("ref"), null));
                    entity.addEntry(new DynamicProperty(key, "mulbasedata", el.getAttribute("ref"), null), refRow);
                    break;
                case "decimal":
                    entity.addProperty(new DecimalProp(key, def));
                    break;
                case "text":
                case "combo":
                case "boolean":
                case "integer":
                case "long":
                case "date":
                case "basedata":
                    DynamicProperty field = new DynamicProperty(key, tag, el.hasAttribute("ref") ? el.getAttribute("ref") : null, def);
                    // must="true": a field the form's save requires
                    field.setMustInput("true".equals(el.getAttribute("must")));
                    // copy="false": a copied bill starts with the field's default, as a new bill does
                    field.setCopyable(!"false".equals(el.getAttribute("copy")));
                    entity.addProperty(field);
                    break;
                case "toolbar":
                    controls.put(key, tag);
                    for (String item : split(el.getAttribute("items"), " ")) {
                        String[] pair = item.split("=");
                        toolbarItems.put(pair[0], key);
                        if (pair.length > 1) {
                            itemOperations.put(pair[0], pair[1]);
                        }
                    }
                    break;
                case "operation":
                    operationTypes.put(key, el.getAttribute("type"));
                    Map<String, String> sets = new LinkedHashMap<>();
                    for (String pair : split(el.getAttribute("set"), ";")) {
                        sets.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                    }
                    operationSets.put(key, sets);
                    operationEntries.put(key, el.getAttribute("entry"));
                    break;
                case "list":
                    listPlugins.addAll(split(el.getAttribute("plugins"), ","));
                    listColumns.addAll(split(el.getAttribute("columns"), ","));
                    filterColumns.addAll(split(el.getAttribute("filters"), ","));
                    break;
                default:
                    controls.put(key, tag);
                    if (el.hasAttribute("operation")) {
                        // a button bound to an operation
                        itemOperations.put(key, el.getAttribute("operation"));
                    }
                    break;
            }
        }
    }

    private static List<String> split(String text, String separator) {
        List<String> parts = new ArrayList<>();
        for (String part : Arrays.asList(text.split(separator))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    public String getId() {
        return id;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public List<String> getListColumns() {
        return listColumns;
    }

    public List<String> getFilterColumns() {
        return filterColumns;
    }

    public String getControlKind(String key) {
        return controls.get(key.toLowerCase()) != null ? controls.get(key.toLowerCase()) : controls.get(key);
    }

    public String getToolbarOfItem(String itemKey) {
        return toolbarItems.get(itemKey);
    }

    public String getItemOperation(String itemKey) {
        return itemOperations.get(itemKey);
    }

    public String getOperationType(String operationKey) {
        return operationTypes.get(operationKey);
    }

    /** The entry an entry operation works on. */
    public String getOperationEntry(String operationKey) {
        return operationEntries.get(operationKey);
    }

    public Map<String, String> getOperationSets(String operationKey) {
        Map<String, String> sets = operationSets.get(operationKey);
        return sets == null ? new HashMap<>() : sets;
    }
}
