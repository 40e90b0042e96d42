/*
 * Resolves the current request's user and the sales channels tied to that user, as id lists or as
 * an id-in filter. getOwnerIDs matches channels listing the user under users;
 * getAuthorizedOwnerIDs also takes channels listing the user under authusers; both pass the loaded
 * rows through ids to keep only their primary keys.
 */
package kd.drp.mdr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 当前用户及其销售渠道：用户所属的渠道（users）为其销售渠道，另授权给用户的渠道（authusers）与之合为有权的销售渠道
 */
public class UserUtil {

    public static Object getUserID() {
        return RequestContext.get().getCurrUserId();
    }

    public static List<DynamicObject> getOwners(Object userId) {
        return Arrays.asList(BusinessDataServiceHelper.load("mdr_customer", "id,number,name",
                new QFilter[]{new QFilter("users.fbasedataid", "=", userId)}));
    }

    public static List<Object> getOwnerIDs() {
        return ids(getOwners(getUserID()));
    }

    public static List<Object> getAuthorizedOwnerIDs() {
        Object userId = getUserID();
        // One OR filter in one load fetches the user's own and granted channels together.
        QFilter filter = new QFilter("users.fbasedataid", "=", userId).or("authusers.fbasedataid", "=", userId);
        return ids(Arrays.asList(BusinessDataServiceHelper.load("mdr_customer", "id", new QFilter[]{filter})));
    }

    public static QFilter getAuthorizedCommonUserOwnersFilter() {
        return new QFilter("id", "in", getAuthorizedOwnerIDs());
    }

    /**
     * The list is sized up front and keeps the rows' order.
     */
    private static List<Object> ids(List<DynamicObject> objects) {
        List<Object> ids = new ArrayList<Object>(objects.size());
        for (DynamicObject obj : objects) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }
}
