/*
 * Answers permission checks by querying the stored rows of user permissions.
 */
package kd.drp.dpm.common.userperm;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.util.UserUtil;

/**
 * 用户权限
 */
public class UserPermUtils {

    /**
     * 当前登录用户是否有表单的该权限项
     */
    public static boolean checkUserPerm(String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", UserUtil.getUserID()).and("entitynumber", "=", entityNumber).and("permitem", "=", permItemId);
        // True when at least one perm_userperm row matches the current user, the form and the
        // permission item. Only id is loaded, since the check needs only the row count.
        return BusinessDataServiceHelper.load("perm_userperm", "id", filter.toArray()).length > 0;
    }
}
