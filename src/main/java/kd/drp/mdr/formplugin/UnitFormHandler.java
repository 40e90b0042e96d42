/*
 * Answers unit questions for an item, loading its mdr_item_info record on every call: which unit
 * ids it can be counted in, and what a quantity comes to in the base unit. Both read the
 * unitentity rows, each of which pairs a unit with its rate.
 */
package kd.drp.mdr.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商品计量单位：可用单位及换算为基本单位的数量
 */
public class UnitFormHandler {

    /**
     * 商品的基本单位及其换算单位
     */
    public List<Object> getUnitIdList(Object itemId) {
        List<Object> unitIds = new ArrayList<Object>();
        DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId, "mdr_item_info");
        // An item that is not found gives an empty list.
        if (item == null) {
            return unitIds;
        }
        // The base unit comes first, then the units in row order; a unit listed in both places
        // appears twice.
        if (item.getDynamicObject("baseunit") != null) {
            unitIds.add(item.getDynamicObject("baseunit").getPkValue());
        }
        for (DynamicObject entry : item.getDynamicObjectCollection("unitentity")) {
            if (entry.getDynamicObject("unit") != null) {
                unitIds.add(entry.getDynamicObject("unit").getPkValue());
            }
        }
        return unitIds;
    }

    /**
     * 按商品的单位换算率把数量换算为基本单位数量，基本单位及未维护换算的单位按1计
     */
    public BigDecimal getBaseQty(Object itemId, BigDecimal qty, Object unitId) {
        DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId, "mdr_item_info");
        // A null qty or an item that is not found returns qty as given.
        if (item == null || qty == null) {
            return qty;
        }
        for (DynamicObject entry : item.getDynamicObjectCollection("unitentity")) {
            DynamicObject unit = entry.getDynamicObject("unit");
            // Keys are compared as text, so a Long 5 and a String "5" match; the first matching
            // row wins.
            if (unit != null && String.valueOf(unit.getPkValue()).equals(String.valueOf(unitId))) {
                // E.g. qty 3 in a unit with rate 12 gives 36 base units.
                return qty.multiply(entry.getBigDecimal("rate"));
            }
        }
        return qty;
    }
}
