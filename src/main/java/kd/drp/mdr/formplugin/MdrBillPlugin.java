/*
 * Adds bill-form helpers to MdrFormPlugin: telling a new bill from its show status, reading the
 * owner F7 key, and prefilling an owner field from the ownerid4cache custom parameter that
 * MdrListPlugin.beforeShowBill puts on the bill it opens.
 */
package kd.drp.mdr.formplugin;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 分销单据插件基类
 */
public class MdrBillPlugin extends MdrFormPlugin {

    public boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
    }

    public Object getOwnerF7PKValue() {
        return this.getF7PKValue("owner");
    }

    /**
     * 新单的销售渠道取显示参数ownerid4cache（列表缓存的销售渠道）
     */
    public void SetOwnerFromCache(String fieldname) {
        Object ownerid4cache = this.getView().getFormShowParameter().getCustomParam("ownerid4cache");
        // Without the parameter the field keeps its current value.
        if (ownerid4cache != null) {
            this.getModel().setValue(fieldname, ownerid4cache);
        }
    }

    /**
     * 操作是否成功
     */
    public boolean getOperationResult(AfterDoOperationEventArgs e) {
        // A null operation result counts as failure, so callers need no separate null check.
        return e.getOperationResult() != null && e.getOperationResult().isSuccess();
    }
}
