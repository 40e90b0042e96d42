package kd.drp.dpm.common.model.execution;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 促销政策的执行，各执行单元可相互替换
 */
public class ReplaceablePromotionExecution {

    public Object getPromotionid() {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public PromotionExecutionUnit get(char group) {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public List<DynamicObject> createExecution() {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }
}
