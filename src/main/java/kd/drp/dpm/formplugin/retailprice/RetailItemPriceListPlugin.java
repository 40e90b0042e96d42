/*
 * Drives the retail item price list. The list is opened with a billtype custom parameter, and that
 * value decides what it does. The list shows only rows of that bill type. The new operation is
 * replaced by opening the dpm_retailpricelist form with the same bill type and the first selected
 * main org. Bills opened from the list get the headquarters or branch caption. After a successful
 * enable or disable, the selected records are reloaded, their status fields are rewritten and
 * saved, and the view is refreshed.
 */
package kd.drp.dpm.formplugin.retailprice;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.util.CommonUtil;

/**
 * 商品零售价格列表界面插件类
 *
 */
public class RetailItemPriceListPlugin extends AbstractListPlugin {

    /**
     * Operation keys matched against the clicked operation; enable and disable are handled only
     * after the platform reports success.
     */
    private static final String OP_NEW = "new";
    private static final String OP_DISABLE = "disable";
    private static final String OP_ENABLE = "enable";

    /**
     * Captions for new and opened bills: the branch one is used when the bill type equals the
     * branch id checked in openAddFormByBillType and beforeShowBill, and the headquarters one for
     * any other value.
     */
    private static final String TABNAME_HEADQUARTERS = "总部商品零售价目表";
    private static final String TABNAME_BRANCHES = "门店商品零售价目表";

    @Override
    public void registerListener(EventObject e) {
        // 注册操作项单击事件监听器
        addItemClickListeners("tbmain");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String billTypeId = getBillTypeId();
        List<QFilter> filters = e.getCustomQFilters();
        // Only rows whose billtype equals the billtype parameter the list was opened with are
        // shown.
        filters.add(new QFilter("billtype", "=", billTypeId));
        e.setCustomQFilters(filters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {
            case OP_NEW:
                // 添加操作，根据billtype，打开不同的编辑表单，总部和门店调用不同的操作
                args.setCancel(true);
                openAddFormByBillType();
                break;
            case OP_DISABLE:
                // 禁用的处理在 afterDoOperation 中
            default:
                break;
        }
    }

    /**
     * 根据单据类型，弹出编辑界面
     */
    private void openAddFormByBillType() {
        String billType = getBillTypeId();
        // 创建表单参数对象
        BillShowParameter param = new BillShowParameter();
        // 指定表单编号
        param.setFormId("dpm_retailpricelist");

        // 设置参数，billtype为零售价目表的单据类型
        param.setCustomParam("billtype", billType);
        // Only the first selected main org is passed, so when several are selected the others are
        // ignored.
        param.setCustomParam("org", ((IListView) getView()).getSelectedMainOrgIds().get(0));

        // 设置显示方式（新标签页）
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 门店商品零售价目表的单据类型
        if ("920289759207803904".equalsIgnoreCase(billType)) {
            param.setCaption(TABNAME_BRANCHES);
        } else {
            param.setCaption(TABNAME_HEADQUARTERS);
        }
        getView().showForm(param);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Any bill type other than the branch id, including a missing parameter, takes the
        // headquarters path, which also hides the channel control.
        if ("920289759207803904".equalsIgnoreCase(getBillTypeId())) {
            e.getParameter().setCaption(TABNAME_BRANCHES);
        } else {
            e.getParameter().setCaption(TABNAME_HEADQUARTERS);
            // 总部商品零售价隐藏“渠道”
            getView().setVisible(false, "channel");
        }
    }

    private String getBillTypeId() {
        FormShowParameter parameter = getView().getFormShowParameter();
        // Returns null when the view was opened without a billtype parameter.
        return (String) parameter.getCustomParam("billtype");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs); 
        final String opKey = eventArgs.getOperateKey();
        // Status fields are rewritten for the selected rows and saved only when the operation
        // succeeded.
        if ((OP_ENABLE.equalsIgnoreCase(opKey) || OP_DISABLE.equalsIgnoreCase(opKey))
                && eventArgs.getOperationResult().isSuccess()) {
            // Keys of the rows selected in the list; each is reloaded so that the changes are made
            // on full records.
            Object[] primaryKeyValues = ((IListView) getView()).getSelectedRows().getPrimaryKeyValues();

            // A new empty object is built only to obtain the entity type that load needs.
            IDataEntityType dataEntityType = BusinessDataServiceHelper
                    .newDynamicObject("dpm_retailpricelist")
                    .getDataEntityType();
            DynamicObject[] entities = BusinessDataServiceHelper
                    .load(primaryKeyValues, dataEntityType);
            DynamicObjectCollection entries = null;
            if (OP_DISABLE.equalsIgnoreCase(opKey)) {
                // 启用状态设为禁用状态
                for (DynamicObject entity : entities) {
                    entries = entity.getDynamicObjectCollection("pricedetailentity");
                    // 零售单价状态
                    entity.set("enable", "B");
                    // 禁用人
                    entity.set("disabler", CommonUtil.getLoginUser());
                    // 禁用操作日期
                    entity.set("disabletime", TimeServiceHelper.now());

                    // Only entries not already invalid are stamped, so entries disabled earlier
                    // keep their original date and operator.
                    for(DynamicObject entry : entries) {
                        if(!entry.getBoolean("priceisinvalid")) {
                            entry.set("priceisinvalid", true);
                            entry.set("disableopdate",TimeServiceHelper.now());
                            entry.set("disabloper", CommonUtil.getLoginUser());
                        }
                    }
                }
            } else {
                // 禁用状态设为启用状态
                for (DynamicObject entity : entities) {
                    // Enabling clears the header disable stamps but leaves the detail entries'
                    // invalid flags as they are.
                    entity.set("enable", "A");
                    entity.set("disabler", null);
                    entity.set("disabletime", null);
                }
            }
            // Writes all changed records in one call before the view is refreshed, so the list
            // shows the new status.
            SaveServiceHelper.update(entities);

            // 刷新页面
            getView().updateView();

            if (eventArgs.getOperationResult().isSuccess()) {
                getView().showSuccessNotification(eventArgs.getOperationResult().getMessage());
            }
        }
        
    }
}
