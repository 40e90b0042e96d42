package kd.drp.mdr.common.model.dpm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 促销接口结果
 */
public class PromotionApiResult {

    public List<DynamicObject> getExecutions() {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }
}
