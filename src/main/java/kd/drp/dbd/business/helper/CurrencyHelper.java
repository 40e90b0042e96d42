/*
 * Loads the organisation by id from bos_org and returns its currency reference.
 */
package kd.drp.dbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别
 */
public class CurrencyHelper {

    /**
     * 组织的币别
     */
    public static DynamicObject getCurrency(Long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org").getDynamicObject("currency");
    }
}
