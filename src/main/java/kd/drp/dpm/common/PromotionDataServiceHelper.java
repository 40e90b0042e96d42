/*
 * Deletes the stored content of a promotion condition unit, given its condition and result
 * expressions. Ids in each expression are separated by AND or OR.
 */
package kd.drp.dpm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 促销政策数据服务
 */
public class PromotionDataServiceHelper {

    /**
     * 删除条件单元的内容：条件表达式中的促销条件，结果表达式中的促销结果及其结果关系（表达式形如"101AND102"）
     */
    public static void deleteUnitContent(String conditionexp, String resultexp) {
        if (conditionexp != null && !conditionexp.isEmpty()) {
            // Splitting on either operator yields the ids, so "101AND102OR103" deletes conditions
            // 101, 102 and 103.
            DeleteServiceHelper.delete("dpm_condition", conditionexp.split("AND|OR"));
        }
        if (resultexp != null && !resultexp.isEmpty()) {
            Object[] resultids = resultexp.split("AND|OR");
            // 结果存放在各自结果类型的实体中
            for (DynamicObject relation : QueryServiceHelper.query("dpm_result_relation", "id,resulttype.metadata.number",
                    new QFilter[]{new QFilter("id", "in", resultids)})) {
                // Each result shares its id with its relation row, and the result's entity is
                // named by the result type's metadata number.
                DeleteServiceHelper.delete(relation.getString("resulttype.metadata.number"), new Object[]{relation.get("id")});
            }
            // Relations are deleted last because the loop above reads them to find each result's
            // entity.
            DeleteServiceHelper.delete("dpm_result_relation", resultids);
        }
    }
}
