package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;

/**
 * 限量验证结果的一行
 */
public class LimitResultEntry {

    public Object getRuleId() {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }

    public Object getItemId() {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }

    public Object getUnitId() {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }

    public Object getAttrId() {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }

    public BigDecimal getLeftLimitQty() {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }

    public BigDecimal getMinusQty() {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }

    public Object getExecuteResult() {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }
}
