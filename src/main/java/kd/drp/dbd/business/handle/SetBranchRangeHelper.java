/*
 * Fills a store-range entry grid, one row per store carrying that store's organisation. Stores are
 * loaded from dbd_branch, either every store of the bill's org or those picked in a multi-select
 * field. Rows are always appended by addBranches. Only the first overload clears the grid
 * beforehand.
 */
package kd.drp.dbd.business.handle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.util.DynamicObjectUtils;

/**
 * 门店范围设置：范围分录每行为一个门店及其组织
 */
public class SetBranchRangeHelper {

    /**
     * 以单据组织下的全部门店重建范围
     */
    public static void setBranchRange(IDataModel model, String entryKey, String orgKey, String branchKey) {
        // Clearing first makes this overload replace the range, while the other overload only
        // appends, so calling it for overlapping picks adds duplicate store rows.
        model.deleteEntryData(entryKey);
        long orgId = DynamicObjectUtils.getPkValue((DynamicObject) model.getValue("org"));
        addBranches(model, new QFilter("org", "=", orgId), entryKey, orgKey, branchKey);
    }

    /**
     * 在范围中加入所选组织下的门店，或所选门店
     *
     * @param range 组织或门店的多选基础资料
     */
    public static void setBranchRange(IDataModel model, DynamicObjectCollection range, boolean isOrgRange, String entryKey, String orgKey, String branchKey) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : range) {
            // Each multi-select row holds the picked record under fbasedataid; only its primary
            // key is kept.
            ids.add(row.getDynamicObject("fbasedataid").getPkValue());
        }
        // When isOrgRange is true, the ids are organisations and match stores by org; otherwise
        // they match store ids directly.
        addBranches(model, new QFilter(isOrgRange ? "org" : "id", "in", ids), entryKey, orgKey, branchKey);
    }

    private static void addBranches(IDataModel model, QFilter filter, String entryKey, String orgKey, String branchKey) {
        // Only id and org are loaded, which is all each new entry row needs.
        for (DynamicObject branch : BusinessDataServiceHelper.load("dbd_branch", "id,org", filter.toArray())) {
            DynamicObject row = model.getEntryEntity(entryKey).addNew();
            row.set(orgKey, branch.getDynamicObject("org"));
            row.set(branchKey, branch);
        }
    }
}
