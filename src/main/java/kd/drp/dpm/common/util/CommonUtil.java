/*
 * Small helpers: loading the logged-in user, an empty check that accepts null, and finding a price
 * detail row within a price list's details.
 */
package kd.drp.dpm.common.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.common.util.UserUtil;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * 当前登录用户
     */
    public static DynamicObject getLoginUser() {
        return BusinessDataServiceHelper.loadSingle(UserUtil.getUserID(), "bos_user");
    }

    public static boolean listIsEmpty(Collection<?> list) {
        // Null counts as empty, so callers need no separate null check.
        return list == null || list.isEmpty();
    }

    /**
     * 价格明细行在价目表明细中的行号，没有为 -1：分配的单据以条码对应，否则以来源分录 id 对应
     */
    public static int isInPriceDetailList(DynamicObject detail, DynamicObjectCollection priceDetails, boolean isDistributed) {
        // Scans in order and returns the first matching index, so a later duplicate is never
        // reported.
        for (int i = 0; i < priceDetails.size(); i++) {
            DynamicObject priceDetail = priceDetails.get(i);
            // Distributed bills match the detail's barcodepk against the price row's barcode.
            // Other bills match the detail's entryid against the price row's own primary key.
            if (isDistributed ? DynamicObjectUtils.getPkValue(detail, "barcodepk") == DynamicObjectUtils.getPkValue(priceDetail, "barcode")
                    : detail.getLong("entryid") == DynamicObjectUtils.getPkValue(priceDetail)) {
                return i;
            }
        }
        return -1;
    }
}
