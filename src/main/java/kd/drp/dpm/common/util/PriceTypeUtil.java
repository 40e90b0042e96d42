/*
 * Maps between retail price types, the header checkboxes that select them and the names of the
 * price detail fields, all by position in parallel lists. A price field's index picks both its
 * checkbox and its detail value name, so the three lists must keep the same length and order.
 * Enabled price types are loaded from dpm_retailpricetype with only pricefield and isallowadjust.
 */
package kd.drp.dpm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 零售价格类型：类型的 pricefield 即价目表明细（pricedetailentity）中价格的 key
 */
public class PriceTypeUtil {

    /**
     * The order here sets the shared index: retailprice is 0, memberprice is 3 and price5 is 9.
     */
    private static final List<String> PRICE_FIELDS = Arrays.asList("retailprice", "factoryprice", "uniqueprice", "memberprice", "specialprice",
            "price1", "price2", "price3", "price4", "price5");
    /** 单据头上选用各价格的复选框，与 PRICE_FIELDS 一一对应 */
    private static final String[] CHECK_BOXES = {"rpcheckbox", "fpcheckbox", "upcheckbox", "mpcheckbox", "spcheckbox",
            "p1checkbox", "p2checkbox", "p3checkbox", "p4checkbox", "p5checkbox"};
    /** 价格明细（pricedetail）的 key 对应价目表明细的 key */
    private static final Map<String, String> DETAIL_PROPS = new HashMap<>();

    static {
        // Paired by index with PRICE_FIELDS, so membervalue maps to memberprice and value5 maps to
        // price5.
        String[] values = {"retailvalue", "factoryvalue", "uniquevalue", "membervalue", "specialvalue", "value1", "value2", "value3", "value4", "value5"};
        for (int i = 0; i < values.length; i++) {
            DETAIL_PROPS.put(values[i], PRICE_FIELDS.get(i));
        }
        // Three properties that are not prices map to differently named price list fields.
        DETAIL_PROPS.put("isenable", "priceisinvalid");
        DETAIL_PROPS.put("disoper", "disabloper");
        DETAIL_PROPS.put("disopdate", "disableopdate");
    }

    public static List<DynamicObject> getEnableRetailPriceTypeList() {
        return Arrays.asList(BusinessDataServiceHelper.load("dpm_retailpricetype", "pricefield,isallowadjust",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)}));
    }

    public static String getCheckBoxByEnum(String priceType) {
        int index = PRICE_FIELDS.indexOf(priceType);
        // For example, memberprice has index 3 and gives mpcheckbox; an unknown or null type gives
        // null.
        return index < 0 ? null : CHECK_BOXES[index];
    }

    /**
     * 单据选用的价格
     */
    public static List<String> getCurrentPriceType(DynamicObject bill) {
        List<String> priceTypes = new ArrayList<>();
        // The result follows PRICE_FIELDS order, not the order in which the boxes were ticked; no
        // ticked box gives an empty list.
        for (int i = 0; i < CHECK_BOXES.length; i++) {
            if (bill.getBoolean(CHECK_BOXES[i])) {
                priceTypes.add(PRICE_FIELDS.get(i));
            }
        }
        return priceTypes;
    }

    /**
     * 启用的价格类型，以价格的 key 为键
     */
    public static Map<String, DynamicObject> getPriceMap() {
        Map<String, DynamicObject> priceMap = new HashMap<>();
        for (DynamicObject priceType : getEnableRetailPriceTypeList()) {
            // If two enabled types share a pricefield, the one loaded later replaces the earlier
            // one.
            priceMap.put(priceType.getString("pricefield"), priceType);
        }
        return priceMap;
    }

    public static String getPriceTypeByProp(String property) {
        // Gives null for any property not mapped in the static block.
        return DETAIL_PROPS.get(property);
    }
}
