// Stand-in for the form platform (kd.bos): deletes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            ORM.delete(type.getName(), pk);
        }
        return pks.length;
    }

    public static int delete(String entityName, Object[] pks) {
        for (Object pk : pks) {
            ORM.delete(entityName, pk);
        }
        return pks.length;
    }
}
