/*
 * Builds query filters for the goods and barcodes a branch may sell. It reads the branch's sale
 * items, keeps approved barcodes in the given currency for those items, and derives the goods from
 * those barcodes. The branch-based filters run their queries when they are built, so they reflect
 * the data at that moment.
 */
package kd.drp.dpm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品、条码信息：门店可选其可售商品中已审核、为该币别的条码及其商品
 */
public class GoodsInfoUtil {

    private static final String KEY_MDR_ITEM_BARCODE = "mdr_item_barcode";

    /**
     * 商品（mdr_item_info）的过滤
     */
    public static QFilter getGoodsIdFilter(long branchId, long currencyId) {
        Set<Object> itemIds = new HashSet<>();
        // Goods are limited to items that have at least one qualifying barcode, not every sale
        // item; with no such barcode the id set is empty.
        for (DynamicObject barcode : QueryServiceHelper.query(KEY_MDR_ITEM_BARCODE, "item", getBarCodeIdFilter(branchId, currencyId).toArray())) {
            itemIds.add(barcode.get("item"));
        }
        return new QFilter("id", "in", itemIds);
    }

    /**
     * 条码（mdr_item_barcode）的过滤
     */
    public static QFilter getBarCodeIdFilter(long branchId, long currencyId) {
        Set<Object> saleItemIds = new HashSet<>();
        // The branch's multi-valued sale items come back as one row for each item.
        for (DynamicObject row : QueryServiceHelper.query("dbd_branch", "saleitems.fbasedataid", new QFilter("id", "=", branchId).toArray())) {
            saleItemIds.add(row.get("saleitems.fbasedataid"));
        }
        return new QFilter("status", "=", "C").and("currency.id", "=", currencyId).and("item.id", "in", saleItemIds);
    }

    public static QFilter getBarCodeIdFilter(long branchId, long goodsId, long currencyId) {
        // Adds one goods id on top of the branch filter, so the goods must also be one of the
        // branch's sale items.
        return getBarCodeIdFilter(branchId, currencyId).and("item.id", "=", goodsId);
    }

    /**
     * 商品在该币别下已审核的条码
     */
    public static QFilter getBarCodeIdGoodsCur(long goodsId, long currencyId) {
        // Unlike the other filters, this one applies no limit to the branch's sale items and runs
        // no query.
        return new QFilter("status", "=", "C").and("item.id", "=", goodsId).and("currency.id", "=", currencyId);
    }
}
