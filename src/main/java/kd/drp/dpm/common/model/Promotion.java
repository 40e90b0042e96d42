package kd.drp.dpm.common.model;

/**
 * 促销政策
 */
public class Promotion {

    public Object getId() {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }

    public int getPriority() {
        throw new UnsupportedOperationException("Promotion engine: match and execute policies on a trial order (J22 to J24)");
    }
}
