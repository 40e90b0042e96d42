/*
 * Sale order entry types, each with the one-letter flag stored on entries: A is common, B is
 * combination and C is combination child. getByFlag and toString convert between the type and its
 * flag.
 */
package kd.drp.mdr.common.constants;

/**
 * 订货分录类型：普通、组合品、组合品子商品
 */
public enum SaleOrderEntryType {

    COMMON("A"), COMBINATION("B"), COMBINATION_SON("C");

    private final String flag;

    SaleOrderEntryType(String flag) {
        this.flag = flag;
    }

    public String getFlagStr() {
        return flag;
    }

    public static SaleOrderEntryType getByFlag(String flag) {
        for (SaleOrderEntryType type : values()) {
            if (type.flag.equals(flag)) {
                return type;
            }
        }
        // An unknown or null flag gives null.
        return null;
    }

    /**
     * 以标识写入分录的订货类型字段
     */
    @Override
    public String toString() {
        return flag;
    }
}
