package kd.drp.dpm.common.model.execution;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 促销政策的一个执行单元
 */
public class PromotionExecutionUnit {

    public DynamicObject createExecution(Object promotionId) {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }
}
