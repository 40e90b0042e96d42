package kd.drp.mdr.common.model.dpm;

import java.util.Map;

/**
 * 限量验证结果
 */
public class LimitResult {

    public Map<Object, LimitResultEntry> getLimitResultEntries() {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }

    public boolean isSuccessExecuteLimit() {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }
}
