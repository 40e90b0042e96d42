/*
 * Order data that promotion matching and limit checks read: owner, customer, create time and entry
 * rows. Entries are added through addEntry or through the live list from getEntries. They are
 * looked up by id and summed into a total that skips combination children.
 */
package kd.drp.mdr.common.model.dpm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 促销订单：参与促销匹配的订单
 */
public class PromotionOrder {

    private Object ownerid;
    private Object customerid;
    private Date createtime;
    /**
     * The list is handed out as it is, so callers can change the entries directly.
     */
    private final List<PromotionOrderEntry> entries = new ArrayList<PromotionOrderEntry>();

    public Object getOwnerid() {
        return ownerid;
    }

    public void setOwnerid(Object ownerid) {
        this.ownerid = ownerid;
    }

    public Object getCustomerid() {
        return customerid;
    }

    public void setCustomerid(Object customerid) {
        this.customerid = customerid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public List<PromotionOrderEntry> getEntries() {
        return entries;
    }

    public void addEntry(PromotionOrderEntry entry) {
        entries.add(entry);
    }

    /**
     * 分录标识相同的分录
     */
    public PromotionOrderEntry getEntryById(Object entryid) {
        for (PromotionOrderEntry entry : entries) {
            // Ids are compared as text, so a Long 5 matches "5". Entries without an id never
            // match, and the first match wins.
            if (entry.getEntryid() != null && String.valueOf(entry.getEntryid()).equals(String.valueOf(entryid))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 订单总额：组合品子商品的金额已含在组合品中，不重复计算
     */
    public BigDecimal getTotalamount() {
        // An order with no entries totals zero.
        BigDecimal total = BigDecimal.ZERO;
        for (PromotionOrderEntry entry : entries) {
            // Child rows are skipped because the combination row's amount already covers them: a
            // combination of 100 with children of 60 and 40 totals 100, not 200. Each counted
            // entry must have a non-null amount.
            if (entry.getType() != kd.drp.mdr.common.constants.SaleOrderEntryType.COMBINATION_SON) {
                total = total.add(entry.getAmount());
            }
        }
        return total;
    }
}
