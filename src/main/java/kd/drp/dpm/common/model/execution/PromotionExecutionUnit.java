/*
 * Wraps one group's execution record and, when asked, stamps it with the promotion id.
 */
package kd.drp.dpm.common.model.execution;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 促销政策的一个执行单元：一个条件单元（组）的执行，分录为其结果的赠品、价差和金额差
 */
public class PromotionExecutionUnit {

    private final DynamicObject execution;

    public PromotionExecutionUnit(DynamicObject execution) {
        this.execution = execution;
    }

    /**
     * 该单元在促销政策下的执行（促销执行 dpm_promotionexecution）
     */
    public DynamicObject createExecution(Object promotionId) {
        // Sets the field on the wrapped object itself and returns that same object, so each call
        // overwrites the policy on one shared record.
        execution.set("policy", promotionId);
        return execution;
    }
}
