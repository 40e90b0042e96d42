/*
 * The immutable result of checking one limit rule: the ids involved, the remaining limit, this
 * order's usage in the limit unit and whether it fits.
 */
package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;

/**
 * 限量验证结果的一行：限量、商品、单位、辅助属性、剩余限量、本单占用数量（限量的单位）及是否在限量内
 */
public class LimitResultEntry {

    /**
     * PromotionLimitUtil passes the limit header's id here, while LimitResult keys the entry by
     * the rule row's id.
     */
    private final Object ruleId;
    private final Object itemId;
    private final Object unitId;
    private final Object attrId;
    /**
     * The remaining limit in the limit's own unit, as read from the rule.
     */
    private final BigDecimal leftLimitQty;
    /**
     * This order's usage converted into the limit's unit.
     */
    private final BigDecimal minusQty;
    /**
     * True when the order's base quantity does not exceed the remaining base limit.
     */
    private final boolean executeResult;

    public LimitResultEntry(Object ruleId, Object itemId, Object unitId, Object attrId, BigDecimal leftLimitQty, BigDecimal minusQty, boolean executeResult) {
        this.ruleId = ruleId;
        this.itemId = itemId;
        this.unitId = unitId;
        this.attrId = attrId;
        this.leftLimitQty = leftLimitQty;
        this.minusQty = minusQty;
        this.executeResult = executeResult;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public Object getItemId() {
        return itemId;
    }

    public Object getUnitId() {
        return unitId;
    }

    public Object getAttrId() {
        return attrId;
    }

    public BigDecimal getLeftLimitQty() {
        return leftLimitQty;
    }

    public BigDecimal getMinusQty() {
        return minusQty;
    }

    /**
     * Returned as Object, which holds a boxed Boolean; LimitResult tests it with
     * Boolean.TRUE.equals.
     */
    public Object getExecuteResult() {
        return executeResult;
    }
}
