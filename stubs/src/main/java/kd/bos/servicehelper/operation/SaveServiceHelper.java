// Stand-in for the form platform (kd.bos): writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        ORM.save(objects);
        return objects;
    }

    public static Object[] save(IDataEntityType type, DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject object) {
        ORM.save(object);
    }

    public static void update(DynamicObject[] objects) {
        ORM.save(objects);
    }
}
