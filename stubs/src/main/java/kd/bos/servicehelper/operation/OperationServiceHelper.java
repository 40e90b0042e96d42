// Stand-in for the form platform (kd.bos): runs an entity's operation on objects without a
// form: the operation's own work by its type in the metadata (a delete deletes, the others write
// the fields the operation sets and save).
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.ORM;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        FormMetadata meta = FormMetadata.get(entityNumber);
        String type = meta.getOperationType(operationKey) == null ? operationKey : meta.getOperationType(operationKey);
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            if ("delete".equals(type)) {
                ORM.delete(entityNumber, obj.getPkValue());
            } else {
                for (Map.Entry<String, String> set : meta.getOperationSets(operationKey).entrySet()) {
                    obj.set(set.getKey(), set.getValue());
                }
                ORM.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
