package kd.drp.dpm.common;

import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 * 促销匹配与执行
 */
public class PromotionUtil {

    public static PromotionExecuteContext matchAndExecute(String cacheKey, PromotionOrder order) {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public static PromotionExecuteContext switchExecutions(String cacheKey, PromotionOrder order, Object promotionId, char group) {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public static PromotionExecuteContext loadPromotionContextFromCache(String cacheKey) {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }
}
