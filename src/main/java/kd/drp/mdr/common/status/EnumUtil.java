/*
 * Converts a string flag into a SaleOrderEntryType by delegating to the enum's getByFlag.
 */
package kd.drp.mdr.common.status;

import kd.drp.mdr.common.constants.SaleOrderEntryType;

/**
 * 枚举转换
 */
public class EnumUtil {

    public static SaleOrderEntryType toSaleOrderEntryType(String flag) {
        return SaleOrderEntryType.getByFlag(flag);
    }
}
