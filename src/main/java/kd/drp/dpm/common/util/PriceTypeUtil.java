package kd.drp.dpm.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 零售价格类型
 */
public class PriceTypeUtil {

    public static List<DynamicObject> getEnableRetailPriceTypeList() {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static String getCheckBoxByEnum(String priceType) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static List<String> getCurrentPriceType(DynamicObject bill) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static Map<String, DynamicObject> getPriceMap() {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static String getPriceTypeByProp(String property) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }
}
