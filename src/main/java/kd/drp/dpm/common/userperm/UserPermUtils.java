package kd.drp.dpm.common.userperm;

/**
 * 用户权限
 */
public class UserPermUtils {

    public static boolean checkUserPerm(String entityNumber, String permItemId) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }
}
