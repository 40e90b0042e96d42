package kd.drp.mdr.servicehelper;

import kd.drp.mdr.common.model.dpm.PromotionApiResult;

/**
 * 促销服务
 */
public class PromotionServiceHelper {

    public static PromotionApiResult getPromotionResult(String cacheKey) {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }
}
