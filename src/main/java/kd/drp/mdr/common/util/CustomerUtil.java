/*
 * Builds id-in filters over sales channels reached from an owner through the owner field of
 * mdr_customer, counting only enabled channels. getSubIds loads one level; one public method uses
 * that level directly, the other walks down level by level until no new ids appear.
 */
package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 订货渠道：销售渠道（owner）下可用的下级渠道
 */
public class CustomerUtil {

    /**
     * 销售渠道的直接下级渠道
     */
    public static QFilter getAuthSubsIdsQFilter(Object ownerId) {
        return new QFilter("id", "in", getSubIds(ownerId));
    }

    /**
     * 销售渠道各级的下级渠道
     */
    public static QFilter getAllAuthSubsIdsQFilter(Object ownerId) {
        List<Object> all = new ArrayList<Object>();
        List<Object> level = getSubIds(ownerId);
        // Breadth first: each pass gathers the children of the ids first seen in the previous
        // pass; with no children the filter gets an empty list.
        while (!level.isEmpty()) {
            List<Object> next = new ArrayList<Object>();
            for (Object id : level) {
                // Ids already collected are not expanded again, so a cycle such as A owning B and
                // B owning A still ends, and no id is listed twice.
                if (!all.contains(id)) {
                    all.add(id);
                    next.addAll(getSubIds(id));
                }
            }
            level = next;
        }
        return new QFilter("id", "in", all);
    }

    private static List<Object> getSubIds(Object ownerId) {
        List<Object> ids = new ArrayList<Object>();
        for (DynamicObject customer : BusinessDataServiceHelper.load("mdr_customer", "id",
                new QFilter[]{new QFilter("owner", "=", ownerId), new QFilter("enable", "=", Boolean.TRUE)})) {
            ids.add(customer.getPkValue());
        }
        return ids;
    }
}
