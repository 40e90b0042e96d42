/*
 * Holds one row of a promotion order as a plain mutable bean: the row's keys, its price, quantity
 * and amount, two flags, an entry type and a source entry id. Each field has one getter and one
 * setter that read or write it directly, with no checks and no derived values, so amount is not
 * recomputed when price or qty change.
 */
package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;

import kd.drp.mdr.common.constants.SaleOrderEntryType;

/**
 * 促销订单分录
 */
public class PromotionOrderEntry {

    /**
     * Keys are held as Object, so numeric and string primary keys both fit without conversion.
     */
    private Object entryid;
    private Object itemid;
    private Object unitid;
    private Object attrid;
    /**
     * The decimals start at zero, so a fresh entry reads 0 rather than null until a setter passes
     * null.
     */
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal qty = BigDecimal.ZERO;
    private BigDecimal amount = BigDecimal.ZERO;
    private boolean ispresent;
    private boolean iscombination;
    /**
     * EnumUtil.toSaleOrderEntryType turns a string flag into this value.
     */
    private SaleOrderEntryType type;
    /**
     * Unlike entryid, the source row's key is held as text.
     */
    private String sourceentryid;

    public Object getEntryid() {
        return entryid;
    }

    public void setEntryid(Object entryid) {
        this.entryid = entryid;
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

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isIspresent() {
        return ispresent;
    }

    public void setIspresent(boolean ispresent) {
        this.ispresent = ispresent;
    }

    public boolean isIscombination() {
        return iscombination;
    }

    public void setIscombination(boolean iscombination) {
        this.iscombination = iscombination;
    }

    public SaleOrderEntryType getType() {
        return type;
    }

    public void setType(SaleOrderEntryType type) {
        this.type = type;
    }

    public String getSourceentryid() {
        return sourceentryid;
    }

    public void setSourceentryid(String sourceentryid) {
        this.sourceentryid = sourceentryid;
    }
}
