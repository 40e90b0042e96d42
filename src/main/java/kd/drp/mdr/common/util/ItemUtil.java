/*
 * Reads one mdr_item_info record with the requested fields, handing the single filter to queryOne
 * in the array form it takes.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品信息
 */
public class ItemUtil {

    public static DynamicObject getInfoByQFilter(QFilter filter, String selectFields) {
        return QueryServiceHelper.queryOne("mdr_item_info", selectFields, filter.toArray());
    }
}
