/*
 * Looks up an item's assist attributes: whether mdr_item_info flags hasattr, and the id of its
 * mdr_item_attr row marked default, reusing getAttrFilter to match rows on item.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品辅助属性
 */
public class ItemAttrUtil {

    /**
     * 商品是否启用辅助属性
     */
    public static boolean hasAssistAttr(Object itemId) {
        DynamicObject item = QueryServiceHelper.queryOne("mdr_item_info", "hasattr", new QFilter[]{new QFilter("id", "=", itemId)});
        // An item that is not found counts as having no attributes.
        return item != null && (Boolean) item.get("hasattr");
    }

    /**
     * 商品的辅助属性
     */
    public static QFilter getAttrFilter(Object itemId) {
        return new QFilter("item", "=", itemId);
    }

    /**
     * 商品默认的辅助属性，没有时为0
     */
    public static Object getDefaultAttrId(Object itemId) {
        DynamicObject attr = QueryServiceHelper.queryOne("mdr_item_attr", "id",
                new QFilter[]{getAttrFilter(itemId), new QFilter("isdefault", "=", Boolean.TRUE)});
        // With no default row the result is 0L, so callers test for zero rather than null.
        return attr == null ? 0L : attr.get("id");
    }
}
