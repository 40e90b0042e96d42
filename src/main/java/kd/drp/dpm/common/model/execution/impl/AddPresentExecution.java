/*
 * A mutable bean for one added present: the policy and result it comes from, the item, unit and
 * attribute given, whether it is a combination, its quantity and multiple, and the source entries
 * it was derived from. Nothing is validated here. Until set, the references, the quantity and the
 * source ids are null, the multiple is 0 and the combination flag is false.
 */
package kd.drp.dpm.common.model.execution.impl;

import java.math.BigDecimal;

/**
 * 加赠执行：赠送的商品、数量及其来源
 */
public class AddPresentExecution {

    private Object policyid;
    private Object resultid;
    private Object itemid;
    private Object unitid;
    private Object attrid;
    private boolean iscombination;
    private BigDecimal qty;
    /**
     * A plain int with no bound, so any value the caller sets is kept, including zero or a
     * negative.
     */
    private int multiple;
    /**
     * Stored as one string exactly as set; this class doesn't parse or split it.
     */
    private String sourceentryids;

    public Object getPolicyid() {
        return policyid;
    }

    public void setPolicyid(Object policyid) {
        this.policyid = policyid;
    }

    public Object getResultid() {
        return resultid;
    }

    public void setResultid(Object resultid) {
        this.resultid = resultid;
    }

    public Object getItemid() {
        return itemid;
    }

    public void setItemid(Object itemid) {
        this.itemid = itemid;
    }

    public Object getUnitid() {
        return unitid;
    }

    public void setUnitid(Object unitid) {
        this.unitid = unitid;
    }

    public Object getAttrid() {
        return attrid;
    }

    public void setAttrid(Object attrid) {
        this.attrid = attrid;
    }

    public boolean isIscombination() {
        return iscombination;
    }

    public void setIscombination(boolean iscombination) {
        this.iscombination = iscombination;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public int getMultiple() {
        return multiple;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public String getSourceentryids() {
        return sourceentryids;
    }

    public void setSourceentryids(String sourceentryids) {
        this.sourceentryids = sourceentryids;
    }
}
