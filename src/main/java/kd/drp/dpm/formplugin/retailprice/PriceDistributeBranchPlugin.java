/*
 * Runs a dialog that pushes a retail price list to channels or withdraws it, depending on the
 * "operation" custom parameter, with the list's primary key in the "id" parameter. On creation it
 * fills the "branchlist" rows from RetailItemPriceHelper: channels not yet given the list in
 * distribute mode, or channels already given it otherwise. It then shows only the button for that
 * mode. After an operation it collects the primary keys of the selected channels and calls the
 * helper for that operation. It hands the results to the parent view, refreshes the parent's
 * "userangeentity" entry and closes.
 */
package kd.drp.dpm.formplugin.retailprice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.drp.dpm.business.retailprice.RetailItemPriceHelper;
import kd.drp.dpm.common.retailprice.vo.DistributeOpResult;

/**
 * 零售价格表 分销表单界面插件
 *
 */
public class PriceDistributeBranchPlugin extends AbstractFormPlugin {

    private static final String BRANCHLIST = "branchlist";
    private static final String BRANCH = "branch";
    private static final String HASDISTRIBUTED = "hasdistributed";
    private static final String PRICEENABLE = "priceenable";
    private static final String PKVALUE = "retailpriceid";
    private static final String OP_DISTRIBUTE = "distribute";
    private static final String OP_CANCELDISTRIBUTE = "canceldistribute";
    private static final String OPERATION = "operation";
    private static final String BTNOK = "btnok";
    private static final String CBTN = "cancelbtn";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{BRANCHLIST});

    }

    /**
     * Exactly one action button stays visible: cancelbtn is hidden in distribute mode, and btnok
     * in any other mode, including when no operation parameter was passed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String operation = this.getOperation();
        if (OP_DISTRIBUTE.equals(operation)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{CBTN});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTNOK});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Object pkValue = this.getPkValue();
        List<DynamicObject> list = null;
        DynamicObjectCollection branchList = this.getModel().getEntryEntity(BRANCHLIST);
        // Any operation value other than "distribute", including none, loads the
        // already-distributed channels.
        if (OP_DISTRIBUTE.equals(this.getOperation())) {
            list =RetailItemPriceHelper.getNotDistributedBranchList(this.getPkValue());
        } else {
            list = RetailItemPriceHelper.getDistributedBranchList(this.getPkValue());
        }

        // Each helper row becomes one grid row carrying the channel from "pricebranch", its
        // distributed and enabled flags, and the price list key.
        for (int i = 0; i < list.size(); i++) {
            DynamicObject branch = branchList.addNew();
            branch.set(BRANCH, list.get(i).getDynamicObject("pricebranch"));
            branch.set(HASDISTRIBUTED, list.get(i).get(HASDISTRIBUTED));
            branch.set(PRICEENABLE, list.get(i).get(PRICEENABLE));
            branch.set(PKVALUE, pkValue);
        }
    }
    // 获取零售单价目表的pk
    private Object getPkValue() {
        // The price list key comes from the "id" custom parameter set by the form that opened this
        // dialog.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParam("id");
    }

    private String getOperation() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam(OPERATION);
    }

    /**
     * The selection check runs before the operation key is read, so any operation with no channel
     * selected shows the error and does nothing else.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final Object pkValue = this.getPkValue();
        final List<Object> branchIds = this.getSelectBranchList();
        if (branchIds.size() == 0) {
            this.getView().showErrorNotification("请至少选择一个渠道。");
            return;
        }
        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case OP_DISTRIBUTE:
                List<DistributeOpResult> dResults = RetailItemPriceHelper.distributeItemPriceToBranches(pkValue, branchIds);
                this.getView().returnDataToParent(dResults);
                this.getView().getParentView().updateView("userangeentity");
                this.getView().close();
                break;
            case OP_CANCELDISTRIBUTE:
                // The argument order here is channels first, then the price list key, the reverse
                // of distributeItemPriceToBranches.
                List<DistributeOpResult> cdResults = RetailItemPriceHelper.cancelDistribute(branchIds, pkValue);
                this.getView().returnDataToParent(cdResults);
                this.getView().getParentView().updateView("userangeentity");
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Maps the selected grid rows to channel primary keys in selection order; a null or empty
     * selection gives an empty list.
     */
    private List<Object> getSelectBranchList() {
        EntryGrid entryGrid = this.getView().getControl(BRANCHLIST);
        int[] selectedRows = entryGrid.getSelectRows();
        List<Object> selectList = new ArrayList<>(10);
        if (selectedRows != null && selectedRows.length > 0) {
            DynamicObjectCollection branchList = this.getModel().getEntryEntity(BRANCHLIST);
            for (int i = 0; i < selectedRows.length; i++) {
                selectList.add(branchList.get(selectedRows[i]).getDynamicObject(BRANCH).getPkValue());
            }
        }
        return selectList;
    }
}
