package kd.drp.dpm.common.cache;

import kd.drp.dpm.common.execute.PromotionExecuteContext;

/**
 * 促销应用缓存
 */
public class DPMAppCache {

    public static PromotionExecuteContext getContextFromCache(String cacheKey) {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }
}
