/*
 * Holds one promotion's execution units keyed by group letter, and turns them into execution
 * records tagged with the promotion id.
 */
package kd.drp.dpm.common.model.execution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 促销政策的执行，各执行单元可相互替换：按组（a、b、...）存放满足条件的单元，其中一个在用
 */
public class ReplaceablePromotionExecution {

    private final Object promotionid;
    /**
     * A TreeMap keeps the groups in character order, so a comes before b in createExecution;
     * putting a group that already exists replaces its unit.
     */
    private final Map<Character, PromotionExecutionUnit> units = new TreeMap<Character, PromotionExecutionUnit>();

    public ReplaceablePromotionExecution(Object promotionid) {
        this.promotionid = promotionid;
    }

    public Object getPromotionid() {
        return promotionid;
    }

    public PromotionExecutionUnit get(char group) {
        return units.get(group);
    }

    public void put(char group, PromotionExecutionUnit unit) {
        units.put(group, unit);
    }

    /**
     * 各组的执行，按组排列
     */
    public List<DynamicObject> createExecution() {
        List<DynamicObject> executions = new ArrayList<DynamicObject>();
        // Yields one record for every group, not only the group in use; each record is the unit's
        // own object with its policy set.
        for (PromotionExecutionUnit unit : units.values()) {
            executions.add(unit.createExecution(promotionid));
        }
        return executions;
    }
}
