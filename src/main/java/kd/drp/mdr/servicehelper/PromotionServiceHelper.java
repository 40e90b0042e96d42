/*
 * Collects, from the promotion execution context cached under a key, each execution unit flagged
 * isused and wraps them in a PromotionApiResult. Every replaceable execution in the context is
 * expanded with createExecution and filtered; a missing context yields a result over an empty list
 * rather than null.
 */
package kd.drp.mdr.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.cache.DPMAppCache;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;

/**
 * 促销服务
 */
public class PromotionServiceHelper {

    /**
     * 缓存的促销执行上下文中在用的执行；未执行过时为空
     */
    public static PromotionApiResult getPromotionResult(String cacheKey) {
        List<DynamicObject> executions = new ArrayList<DynamicObject>();
        PromotionExecuteContext context = DPMAppCache.getContextFromCache(cacheKey);
        // An empty list stands in for a missing context so the loop runs zero times.
        for (ReplaceablePromotionExecution execution : context == null ? new ArrayList<ReplaceablePromotionExecution>() : context.getExecutions()) {
            for (DynamicObject unit : execution.createExecution()) {
                // Units not in use are dropped; the rest keep the order of the context's
                // executions and then of createExecution.
                if (unit.getBoolean("isused")) {
                    executions.add(unit);
                }
            }
        }
        return new PromotionApiResult(executions);
    }
}
