/*
 * An immutable pair of a promotion id and its priority. It has no equals or hashCode, so maps
 * keyed by it compare by instance.
 */
package kd.drp.dpm.common.model;

/**
 * 促销政策：命中的政策及其优先级
 */
public class Promotion {

    private final Object id;
    private final int priority;

    public Promotion(Object id, int priority) {
        this.id = id;
        this.priority = priority;
    }

    public Object getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }
}
