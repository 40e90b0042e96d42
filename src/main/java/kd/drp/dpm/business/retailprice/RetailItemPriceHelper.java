/*
 * Distributes a retail price list to stores and withdraws it again, keeping a hasdistributed flag
 * on each row of the source's userangeentity. Distributing creates, for each store, a new
 * price-list bill copied from the source header. Only detail rows whose barcode belongs to the
 * store's sale items are copied into it. Cancelling deletes the bills that point back to the
 * source for that store. Both operations change flags on the loaded source in memory and write it
 * once, after every store is handled.
 */
package kd.drp.dpm.business.retailprice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.retailprice.vo.DistributeOpResult;
import kd.drp.mdr.common.util.DynamicObjectUtils;

/**
 * 零售价目表：分配门店、取消分配及门店可售商品
 * 分配即为范围中的门店生成一张门店价目表（isdistributed，来源为 sourcebillid），带上门店可售商品的价目表明细
 */
public class RetailItemPriceHelper {

    private static final String KEY_PRICELIST = "dpm_retailpricelist";
    private static final String SALE_ITEM = "saleitems.fbasedataid";

    /**
     * 门店可售商品，每行一个商品（saleitems.fbasedataid）
     */
    public static DynamicObjectCollection getSaleContent(DynamicObject branch) {
        // The saleitems field is multi-select, so the query returns one row per item the store may
        // sell, with the item id in the saleitems.fbasedataid column.
        return QueryServiceHelper.query("dbd_branch", SALE_ITEM, new QFilter("id", "=", branch.getPkValue()).toArray());
    }

    /**
     * 价目表明细中属于可售商品的条码
     */
    public static Set<Object> getRetain(DynamicObjectCollection items, DynamicObject source) {
        // Item ids come first so each detail row can be checked by item; the result is keyed by
        // barcode. For example, sale items {A} and details (A, bc1), (B, bc2) give {bc1}. With no
        // sale items the set is empty.
        Set<Object> itemIds = new HashSet<>();
        for (DynamicObject item : items) {
            itemIds.add(item.get(SALE_ITEM));
        }
        Set<Object> barcodeIds = new HashSet<>();
        for (DynamicObject detail : source.getDynamicObjectCollection("pricedetailentity")) {
            if (itemIds.contains(DynamicObjectUtils.getPkValue(detail, "item"))) {
                barcodeIds.add(DynamicObjectUtils.getPkValue(detail, "barcode"));
            }
        }
        return barcodeIds;
    }

    /**
     * 范围中未分配的门店行
     */
    public static DynamicObjectCollection getNotDistributedBranchList(Object priceListId) {
        return getBranchList(priceListId, false);
    }

    /**
     * 范围中已分配的门店行
     */
    public static DynamicObjectCollection getDistributedBranchList(Object priceListId) {
        return getBranchList(priceListId, true);
    }

    private static DynamicObjectCollection getBranchList(Object priceListId, boolean distributed) {
        // The returned collection comes from a fresh, unsaved price list, so it has the right
        // entry type; the rows of the loaded bill are added to it.
        DynamicObjectCollection list = BusinessDataServiceHelper.newDynamicObject(KEY_PRICELIST).getDynamicObjectCollection("userangeentity");
        DynamicObject priceList = BusinessDataServiceHelper.loadSingle(priceListId, KEY_PRICELIST);
        // An unknown price list id gives an empty collection rather than null.
        if (priceList != null) {
            for (DynamicObject range : priceList.getDynamicObjectCollection("userangeentity")) {
                if (range.getBoolean("hasdistributed") == distributed) {
                    list.add(range);
                }
            }
        }
        return list;
    }

    /**
     * Builds and saves one new bill per store id, in list order. There is no check for an earlier
     * distribution, so passing the same store twice saves two bills for it.
     */
    public static List<DistributeOpResult> distributeItemPriceToBranches(Object priceListId, List<Object> branchIds) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(priceListId, KEY_PRICELIST);
        List<DistributeOpResult> results = new ArrayList<>();
        for (Object branchId : branchIds) {
            DynamicObject branch = BusinessDataServiceHelper.loadSingle(branchId, "dbd_branch");
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(KEY_PRICELIST);
            // The header is copied without its id, leaving out the details, the range entries and
            // the range-control fields, which are set or rebuilt below.
            DynamicObjectUtils.copyPropertiesWithOutId(bill, source, new HashSet<>(Arrays.asList(
                    "pricedetailentity", "pricedetail", "userangeentity", "controltype", "orgrange", "branchrange")));
            bill.set("billtype", "920289759207803904");
            // Org, currency and channel come from the store, not the source, so the copy belongs
            // to that store.
            bill.set("org", branch.getDynamicObject("org"));
            bill.set("channel", branch);
            bill.set("currency", branch.getDynamicObject("currency"));
            bill.set("isdistributed", Boolean.TRUE);
            // sourcebillid and isdistributed are the keys cancelDistribute searches by.
            bill.set("sourcebillid", source.getPkValue());
            Set<Object> barcodeIds = getRetain(getSaleContent(branch), source);
            for (DynamicObject detail : source.getDynamicObjectCollection("pricedetailentity")) {
                // A detail row is copied when its barcode is in the retained set.
                if (barcodeIds.contains(DynamicObjectUtils.getPkValue(detail, "barcode"))) {
                    DynamicObjectUtils.copyPropertiesWithOutId(bill.getDynamicObjectCollection("pricedetailentity").addNew(), detail);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
            // Only the in-memory source is flagged here; the flags reach the database through the
            // single update after the loop.
            setDistributed(source, branchId, true);
            results.add(new DistributeOpResult(branch.getString("name") + "：分配成功"));
        }
        SaveServiceHelper.update(source);
        return results;
    }

    public static List<DistributeOpResult> cancelDistribute(List<Object> branchIds, Object priceListId) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(priceListId, KEY_PRICELIST);
        List<DistributeOpResult> results = new ArrayList<>();
        for (Object branchId : branchIds) {
            // Matches only distributed copies of this price list for this store; the source bill
            // itself has no sourcebillid and is not matched.
            QFilter filter = new QFilter("sourcebillid", "=", priceListId).and("channel", "=", branchId).and("isdistributed", "=", Boolean.TRUE);
            List<Object> billIds = new ArrayList<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(KEY_PRICELIST, "id", filter.toArray())) {
                billIds.add(bill.getPkValue());
            }
            // Deletes every copy found, which may be none when the store was never distributed.
            DeleteServiceHelper.delete(KEY_PRICELIST, billIds.toArray());
            setDistributed(source, branchId, false);
            results.add(new DistributeOpResult(BusinessDataServiceHelper.loadSingle(branchId, "dbd_branch").getString("name") + "：取消分配成功"));
        }
        SaveServiceHelper.update(source);
        return results;
    }

    private static void setDistributed(DynamicObject priceList, Object branchId, boolean distributed) {
        for (DynamicObject range : priceList.getDynamicObjectCollection("userangeentity")) {
            // Ids are compared as strings, so a Long id and the same value in another type match;
            // every range row with that store is updated.
            if (String.valueOf(branchId).equals(String.valueOf(DynamicObjectUtils.getPkValue(range, "pricebranch")))) {
                range.set("hasdistributed", distributed);
            }
        }
    }
}
