/*
 * Copies data between platform DynamicObjects and reads their fields with null tolerance. The copy
 * walks the source's declared properties, skips id, ignored names and names the target lacks,
 * rebuilds entry collections row by row through a recursive call so new rows carry no id, and
 * assigns other properties directly. The getters return null or 0 when the holder object is null,
 * and both getPkValue overloads give the key as a long.
 */
package kd.drp.mdr.common.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 动态对象工具
 */
public class DynamicObjectUtils {

    /**
     * 把源对象除主键外的属性复制到目标对象，分录行复制为不带主键的新行
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        copyPropertiesWithOutId(target, source, Collections.<String>emptySet());
    }

    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source, Set<String> ignoreKeys) {
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            String name = p.getName();
            // The id test ignores case, so ID or Id are skipped too; ignoreKeys is matched
            // exactly.
            if ("id".equalsIgnoreCase(name) || ignoreKeys.contains(name) || !target.containsProperty(name)) {
                continue;
            }
            if ("entry".equals(((DynamicProperty) p).getKind())) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Clearing first means the target's rows are replaced, not merged with the
                // source's.
                targetRows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    DynamicObject targetRow = new DynamicObject(targetRows.getDynamicObjectType());
                    // The nested copy uses the two-argument form, so ignoreKeys apply at the top
                    // level only, not inside entry rows.
                    copyPropertiesWithOutId(targetRow, row);
                    targetRows.add(targetRow);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }

    public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }

    public static String getString(DynamicObject obj, String key) {
        return obj == null ? null : obj.getString(key);
    }

    public static int getInt(DynamicObject obj, String key) {
        return obj == null ? 0 : obj.getInt(key);
    }

    /**
     * 主键，空对象为0
     */
    public static long getPkValue(DynamicObject obj) {
        // The key is read through its string form, so a Long 42 or a String "42" both give 42; a
        // null object or key gives 0.
        return obj == null || obj.getPkValue() == null ? 0L : Long.parseLong(obj.getPkValue().toString());
    }

    /**
     * 基础资料属性的主键，为空时为0
     */
    public static long getPkValue(DynamicObject obj, String key) {
        return getPkValue(getDynamicObject(obj, key));
    }
}
