/*
 * Collects the result of each limit rule in insertion order and tracks whether every one passed.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 限量验证结果：按限量行id的各行结果，及整单是否都在限量内
 */
public class LimitResult {

    private final Map<Object, LimitResultEntry> entries = new LinkedHashMap<Object, LimitResultEntry>();
    /**
     * Starts true, so a result with no entries counts as success.
     */
    private boolean success = true;

    public Map<Object, LimitResultEntry> getLimitResultEntries() {
        return entries;
    }

    /**
     * 加入一行结果，超出限量的行使整单验证失败
     */
    public void addLimitResultEntry(Object key, LimitResultEntry entry) {
        // A later entry under the same key replaces the stored entry, but any failure already
        // recorded stays.
        entries.put(key, entry);
        success = success && Boolean.TRUE.equals(entry.getExecuteResult());
    }

    public boolean isSuccessExecuteLimit() {
        return success;
    }
}
