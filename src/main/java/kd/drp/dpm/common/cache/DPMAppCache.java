/*
 * Keeps promotion execution state for each cache key in a process-wide concurrent map. It stores a
 * copy and hands out a fresh copy, so callers never hold the cached instance. Each copy shares the
 * groups map and execution objects with the cached state, and it starts with no order.
 */
package kd.drp.dpm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.drp.dpm.common.execute.PromotionExecuteContext;

/**
 * 促销应用缓存：按缓存键（页面id）保存促销执行的状态（命中的政策、执行、选用的组）；
 * 取出的是由该状态新建的上下文，促销后的订单不在缓存中，由取用方设置
 */
public class DPMAppCache {

    private static final Map<String, PromotionExecuteContext> CONTEXTS = new ConcurrentHashMap<String, PromotionExecuteContext>();

    public static void putContextToCache(PromotionExecuteContext context) {
        // A later put under the same key replaces the earlier state for that key.
        CONTEXTS.put(context.getCachekey(), new PromotionExecuteContext(context));
    }

    public static PromotionExecuteContext getContextFromCache(String cacheKey) {
        PromotionExecuteContext stored = CONTEXTS.get(cacheKey);
        // A key that was never stored gives null, not an empty context.
        return stored == null ? null : new PromotionExecuteContext(stored);
    }
}
