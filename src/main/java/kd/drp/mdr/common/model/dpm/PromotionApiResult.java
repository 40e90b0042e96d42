/*
 * An immutable holder for the execution records a promotion call returns; the list is kept as
 * passed, so later changes the caller makes to it show here.
 */
package kd.drp.mdr.common.model.dpm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 促销接口结果：在用的促销执行
 */
public class PromotionApiResult {

    private final List<DynamicObject> executions;

    public PromotionApiResult(List<DynamicObject> executions) {
        this.executions = executions;
    }

    public List<DynamicObject> getExecutions() {
        return executions;
    }
}
