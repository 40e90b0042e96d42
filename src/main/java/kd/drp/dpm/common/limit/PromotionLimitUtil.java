package kd.drp.dpm.common.limit;

import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 * 促销限量验证
 */
public class PromotionLimitUtil {

    public static LimitResult validateLimitRule(String cacheKey, PromotionOrder order, boolean isTrial) {
        throw new UnsupportedOperationException("Limit check of a promotion trial (J25)");
    }
}
