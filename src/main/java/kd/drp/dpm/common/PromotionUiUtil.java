/*
 * Holds static helpers for promotion forms, used with a field key and a row index. They restrict
 * the item, unit and assist-attribute lookups to what the row's item allows. When the item
 * changes, they reset the unit and attribute fields and turn them on or off. They round the
 * judgement value to the unit's precision when the standard is quantity. Overloads without a row
 * pass -1, which setEnable treats as the field as a whole rather than a single entry row.
 */
package kd.drp.dpm.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.ItemAttrUtil;
import kd.drp.mdr.formplugin.UnitFormHandler;

/**
 * 促销界面的商品、计量单位、辅助属性联动及F7过滤
 */
public class PromotionUiUtil {

    /**
     * 商品F7：销售渠道的商品；没有销售渠道时不限
     */
    public static void addItemFilter(BeforeF7SelectEvent e, Object ownerId) {
        // With no owner id, no filter is added and the lookup lists every item.
        if (ownerId != null) {
            F7Utils.addF7Filter(e, new QFilter("owner", "=", ownerId));
        }
    }

    public static void addUnitFilter(BeforeF7SelectEvent e, IFormView view, String itemKey) {
        addUnitFilter(e, view, itemKey, -1);
    }

    /**
     * 计量单位F7：所在行商品的计量单位
     */
    public static void addUnitFilter(BeforeF7SelectEvent e, IFormView view, String itemKey, int row) {
        // Both unit and attribute filters need an item, so getItem stops the selection with a
        // business error when the row has none.
        DynamicObject item = getItem(view, itemKey, row);
        // Only the units that UnitFormHandler lists for this item can be picked.
        F7Utils.addF7Filter(e, new QFilter("id", "in", new UnitFormHandler().getUnitIdList(item.getPkValue())));
    }

    public static void addAttrFilter(BeforeF7SelectEvent e, IFormView view, String itemKey) {
        addAttrFilter(e, view, itemKey, -1);
    }

    /**
     * 辅助属性F7：所在行商品的辅助属性
     */
    public static void addAttrFilter(BeforeF7SelectEvent e, IFormView view, String itemKey, int row) {
        DynamicObject item = getItem(view, itemKey, row);
        F7Utils.addF7Filter(e, ItemAttrUtil.getAttrFilter(item.getPkValue()));
    }

    private static DynamicObject getItem(IFormView view, String itemKey, int row) {
        DynamicObject item = (DynamicObject) view.getModel().getValue(itemKey, row);
        if (item == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择商品。", "PromotionUiUtil_0", "drp-dpm-common", new Object[0]));
        }
        return item;
    }

    public static boolean hasAssistAttr(Object itemId) {
        return ItemAttrUtil.hasAssistAttr(itemId);
    }

    public static void itemChanged(IFormView view, String itemKey, String unitKey, String attrKey) {
        itemChanged(view, itemKey, null, unitKey, attrKey, -1);
    }

    public static void itemChanged(IFormView view, String itemKey, String unitKey, String attrKey, int row) {
        itemChanged(view, itemKey, null, unitKey, attrKey, row);
    }

    /**
     * 商品改变：清空计量单位和辅助属性，再带出商品的基本单位、销售单位和默认辅助属性；
     * 组合商品不用计量单位，没有辅助属性的商品不用辅助属性
     */
    public static void itemChanged(IFormView view, String itemKey, String baseUnitKey, String unitKey, String attrKey, int row) {
        IDataModel model = view.getModel();
        DynamicObject item = (DynamicObject) model.getValue(itemKey, row);
        // Unit and attribute are cleared first, so values left from the previous item never stay;
        // with no item they remain empty and are disabled.
        model.setValue(unitKey, null, row);
        model.setValue(attrKey, null, row);
        if (baseUnitKey != null) {
            model.setValue(baseUnitKey, item == null ? null : item.getDynamicObject("baseunit"), row);
        }
        // A combination item takes no unit, and an item without assist attributes takes no
        // attribute.
        boolean unitEnable = item != null && !item.getBoolean("iscombination");
        boolean attrEnable = item != null && hasAssistAttr(item.getPkValue());
        if (unitEnable) {
            // The sale unit is preferred; the base unit is the fallback when no sale unit is set.
            DynamicObject unit = item.getDynamicObject("saleunit") != null ? item.getDynamicObject("saleunit") : item.getDynamicObject("baseunit");
            model.setValue(unitKey, unit, row);
        }
        if (attrEnable) {
            model.setValue(attrKey, ItemAttrUtil.getDefaultAttrId(item.getPkValue()), row);
        }
        // The enabled state follows the same rules that decided whether a value was filled in.
        setEnable(view, unitEnable, row, unitKey);
        setEnable(view, attrEnable, row, attrKey);
    }

    private static void setEnable(IFormView view, boolean enable, int row, String key) {
        if (row < 0) {
            view.setEnable(enable, key);
        } else {
            view.setEnable(enable, row, key);
        }
    }

    /**
     * 判断标准改变：按数量判断时才用计量单位（和辅助属性），判断值的精度随计量单位
     */
    public static void standardChanged(IFormView view, String unitKey, String attrKey, String standardKey, String valueKey) {
        // Any standard other than "qty", including an empty one, disables unit and attribute.
        boolean isQty = "qty".equals(view.getModel().getValue(standardKey));
        view.setEnable(isQty, unitKey);
        // A null attrKey is for forms that have no attribute field.
        if (attrKey != null) {
            view.setEnable(isQty, attrKey);
        }
        if (isQty) {
            // Switching to quantity re-rounds the current value, since a unit may already be
            // chosen.
            unitChangedWithStandard(view, unitKey, valueKey, standardKey);
        }
    }

    /**
     * 按数量判断时，判断值按计量单位的精度取位
     */
    public static void unitChangedWithStandard(IFormView view, String unitKey, String valueKey, String standardKey) {
        IDataModel model = view.getModel();
        DynamicObject unit = (DynamicObject) model.getValue(unitKey);
        // Nothing changes without a unit or when the standard is not quantity.
        if (unit == null || !"qty".equals(model.getValue(standardKey))) {
            return;
        }
        BigDecimal value = (BigDecimal) model.getValue(valueKey);
        // Rounds half up to the unit's precision: with precision 2, 3.455 becomes 3.46 and 3.454
        // becomes 3.45.
        model.setValue(valueKey, value.setScale(unit.getInt("precision"), RoundingMode.HALF_UP));
    }
}
