package kd.drp.dbd.business.handle;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 门店范围设置
 */
public class SetBranchRangeHelper {

    public static void setBranchRange(IDataModel model, String entryKey, String orgKey, String branchKey) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }

    public static void setBranchRange(IDataModel model, DynamicObjectCollection range, boolean isOrgRange, String entryKey, String orgKey, String branchKey) {
        throw new UnsupportedOperationException("Retail price lists: the bill, its detail form, the list and distribution (J26 to J29)");
    }
}
