package kd.drp.dbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别
 */
public class CurrencyHelper {

    public static DynamicObject getCurrency(Long orgId) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }
}
