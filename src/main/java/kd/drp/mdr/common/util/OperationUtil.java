/*
 * Runs a named platform operation on one DynamicObject without a form; the entity name comes from
 * the object's own type, so the caller supplies only the object and the operation key.
 */
package kd.drp.mdr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 不经界面执行对象的操作
 */
public class OperationUtil {

    public static OperationResult invokeOperation(DynamicObject obj, String operationKey) {
        return OperationServiceHelper.executeOperate(operationKey, obj.getDataEntityType().getName(), new DynamicObject[]{obj});
    }
}
