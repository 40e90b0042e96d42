/*
 * Holds one promotion run's state: the hit promotions mapped to their executions in insertion
 * order, the user's chosen group for each promotion id, and the order that results. The copy
 * constructor carries over the key, the groups and the executions, but not the order.
 */
package kd.drp.dpm.common.execute;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/**
 * 促销执行上下文：命中的促销政策（按优先级）、各政策的执行、选用的组及促销后的订单
 */
public class PromotionExecuteContext {

    private final String cachekey;
    /**
     * Promotion has no equals or hashCode, so get only finds an execution when given the same
     * Promotion instance that was put.
     */
    private final Map<Promotion, ReplaceablePromotionExecution> executions = new LinkedHashMap<Promotion, ReplaceablePromotionExecution>();
    /** 用户切换选用的组：政策id（文本）对应组 */
    private final Map<String, Character> groups;
    private PromotionOrder order;

    public PromotionExecuteContext(String cachekey, Map<String, Character> groups) {
        this.cachekey = cachekey;
        this.groups = groups;
    }

    /**
     * 同一状态的上下文，不带订单
     */
    public PromotionExecuteContext(PromotionExecuteContext stored) {
        // The groups map is shared, not copied, so a change made to it through either context
        // shows in both.
        this(stored.cachekey, stored.groups);
        // The executions map itself is new, so a put on the copy leaves the source untouched,
        // though the execution objects stay shared.
        executions.putAll(stored.executions);
    }

    public String getCachekey() {
        return cachekey;
    }

    public Map<String, Character> getGroups() {
        return groups;
    }

    public Set<Promotion> getPromotions() {
        // Returns a live view of the keys in insertion order, and removing from it also removes
        // that promotion's execution.
        return executions.keySet();
    }

    public ReplaceablePromotionExecution get(Promotion promotion) {
        return executions.get(promotion);
    }

    public void put(Promotion promotion, ReplaceablePromotionExecution execution) {
        executions.put(promotion, execution);
    }

    public List<ReplaceablePromotionExecution> getExecutions() {
        // Returns a snapshot list, so later puts don't change it.
        return new ArrayList<ReplaceablePromotionExecution>(executions.values());
    }

    public PromotionOrder getOrder() {
        return order;
    }

    public void setOrder(PromotionOrder order) {
        this.order = order;
    }
}
