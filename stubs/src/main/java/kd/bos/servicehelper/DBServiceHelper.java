// Stand-in for the form platform (kd.bos): new ids.
package kd.bos.servicehelper;

import kd.bos.orm.ORM;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ORM.genLongId();
    }
}
