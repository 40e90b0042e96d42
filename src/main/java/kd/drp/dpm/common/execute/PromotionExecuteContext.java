package kd.drp.dpm.common.execute;

import java.util.List;
import java.util.Set;

import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 * 促销执行上下文：命中的促销政策、各政策的执行及促销后的订单
 */
public class PromotionExecuteContext {

    public String getCachekey() {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public Set<Promotion> getPromotions() {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public ReplaceablePromotionExecution get(Promotion promotion) {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public List<ReplaceablePromotionExecution> getExecutions() {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public PromotionOrder getOrder() {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public void setOrder(PromotionOrder order) {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }
}
