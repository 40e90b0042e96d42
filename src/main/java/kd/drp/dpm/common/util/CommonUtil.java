package kd.drp.dpm.common.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
        return list == null || list.isEmpty();
    }

    public static int isInPriceDetailList(DynamicObject detail, DynamicObjectCollection priceDetails, boolean isDistributed) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }
}
