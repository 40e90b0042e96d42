/*
 * Drives a price list bill form. It fills in defaults on new bills, shows, hides and locks fields
 * and price columns by bill type and distribution flag, and keeps the price detail rows in step
 * with the header. Header changes to enable state or dates go to every row through
 * propertyChanged, and added rows copy header values in afterAddRow. Toolbar clicks check
 * permissions and open a modal branch form; its close callback shows the results and refreshes the
 * bill. Row disable and enable flip the invalid flags on selected rows, recompute the header state
 * and save at once, while org and bill type captured before each operation are put back after
 * "new".
 */
package kd.drp.dpm.formplugin.retailprice;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dbd.business.handle.SetBranchRangeHelper;
import kd.drp.dbd.business.helper.CurrencyHelper;
import kd.drp.dpm.business.retailprice.RetailItemPriceHelper;
import kd.drp.dpm.common.retailprice.vo.DistributeOpResult;
import kd.drp.dpm.common.userperm.UserPermUtils;
import kd.drp.dpm.common.util.CommonUtil;
import kd.drp.dpm.common.util.PriceTypeUtil;

/**
 * 零售价目表单据插件
 *
 */
public class RetailPriceBasePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Operation keys compared with toolbar item keys in itemClick; the distribute pair is also
     * passed to the branch form as its "operation" custom parameter.
     */
    private static final String OP_DISTRIBUTE = "distribute";
    private static final String OP_CANCELDISTRIBUTE = "canceldistribute";

    /**
     * Close callback action ids, so closedCallBack can tell which dialog returned data.
     */
    private static final String CALLBACK_DISTRIBUTE = "distributecallback";
    private static final String CALLBACK_CANCELDISTRIBUTE = "canceldistributecallback";
    /**
     * Item keys for disabling or re-enabling the selected price detail rows.
     */
    private static final String OP_ROWDISABLE = "rowdisable";
    private static final String OP_ROWENABLE = "rowenable";
    //范围设置
    public static final String USERANGEPANEL="userangepanel";
    /**
     * Compared with the operate key in afterDoOperation to restore header values on a new bill.
     */
    public static final String OP_ADD = "new";
    public static final String OP_DELETEROW = "deleterow";
    public static final String OP_ADDROW = "addrow";
    private static final String BAR_MORE = "bar_more";
    private static final String OPERATION = "operation";
    private static final String UNAUDIT = "bar_unaudit";
    private static final String UNSUBMIT = "bar_unsubmit";
    /**
     * Instance state shared by two handlers: beforeDoOperation overwrites both fields before every
     * operation, and afterDoOperation reads them only after "new".
     */
    private Object ORG_OBJECT = null;
    private Object BILL_TYPE = null;
    /**
     * 二维数组，第一列为价目表明细（pricedetailentity）中价格的 key，第二列为 pricedetail 分录中价格的 key
     */
    private static final String[][] PRICE_TYPE = {
            {"retailprice", "retailvalue"},
            {"factoryprice", "factoryvalue"},
            {"uniqueprice", "uniquevalue"},
            {"memberprice", "membervalue"},
            {"specialprice", "specialvalue"},

            {"price1", "value1"},
            {"price2", "value2"},
            {"price3", "value3"},
            {"price4", "value4"},
            {"price5", "value5"},
    };

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs after the platform builds the new bill, so the values set below override its
        // defaults.
        super.afterCreateNewData(e);
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // Imported bills skip the org and bill type defaults, but still reach the currency step
        // below.
        if (!this.isFromImport()) {
            if ("bos_list".equals(parentFormId)) {
                Object pk = getView().getModel().getValue("id");
                // An id of 0 marks a bill not yet saved; only then are org and bill type taken
                // from the list's "org" and "billtype" custom parameters.
                if (Long.parseLong(pk.toString()) == 0l) {
                    //设置组织默认值
                    Object customParam = getView().getFormShowParameter().getCustomParam("org");
                    getView().getModel().setValue("org", customParam);

                    //设置单据类型默认值
                    String billTypeId = (String)this.getView().getFormShowParameter().getCustomParam("billtype");
                    this.getModel().setValue("billtype",billTypeId );
                }
            }
        }

        //设置币别默认值
        DynamicObject billType = (DynamicObject)getView().getModel().getValue("billtype");
        // The currency default applies only when the bill type's primary key equals this fixed id;
        // the org's primary key is cast to Long and its currency's key is set.
        if ("920045548189278208".equals(billType.getPkValue().toString())) {
            Object orgPKValue = ((DynamicObject) getView().getModel().getValue("org")).getPkValue();
            getView().getModel().setValue("currency", CurrencyHelper.getCurrency((Long) orgPKValue).getPkValue());
        }
    }


    @Override
    public void beforeBindData(EventObject e) {

        IFormView view = this.getView();
        IDataModel model = view.getModel();

        //单据类型不允许修改
        this.getView().setEnable(Boolean.FALSE,new String[]{"billtype"});
        // Both entry collections feed setPriceEnable, which locks or unlocks price columns row by
        // row.
        DynamicObjectCollection entryEntity = model.getEntryEntity("pricedetailentity");
        DynamicObjectCollection detailEntity = model.getEntryEntity("pricedetail");

        // The id comes from the parent view's "billtype" custom parameter, not from the model's
        // billtype field; with no parent view it is null and the else branch runs.
        String billTypeId = this.getBillTypeId();
        if ("920289759207803904".equalsIgnoreCase(billTypeId)) {    //如果单据类型=零售价目表
            //设置页签的各种价之是否可以编辑
            setPriceEnable(entryEntity, detailEntity);
            //范围设置页签隐藏
            view.setVisible(Boolean.FALSE,USERANGEPANEL);
            //页面头部“更多”按钮隐藏
            view.setVisible(Boolean.FALSE, "bar_more");
            //渠道字段必填
            ((FieldEdit)this.getView().getControl("channel")).setMustInput(true);
            //币别不可编辑
            view.setEnable(Boolean.FALSE, "currency");
            //零售价目表价格记录
            view.setEnable(Boolean.TRUE, "pricerecord");

            // The distribution flag is read through toString, so it must not be null here; it
            // decides which of the two detail lists is shown.
            Object isdistributed = model.getValue("isdistributed");
            //判断是否分配，如果已分配，展示"零售价目表本地（只读）"，不分配展示"零售价目表（选择）"
            if (Boolean.parseBoolean(isdistributed.toString())){
                //零售价目表
                view.setVisible(Boolean.FALSE, "pricedetaillist");
                //零售价目表本地
                view.setVisible(Boolean.TRUE, "pricedetaillocal");
                //价格类型不可编辑
                view.setEnable(Boolean.FALSE, "choosepricetype");
            }else {
                //零售价目表
                view.setVisible(Boolean.TRUE, "pricedetaillist");
                //零售价目表本地
                view.setVisible(Boolean.FALSE, "pricedetaillocal");
                //价格类型可编辑
                view.setEnable(Boolean.TRUE, "choosepricetype");
            }

        }else{//除零售价目表以外的单据类型
            // For all other bill types, the channel, distribution and price record fields are
            // hidden, and currency, range panel and the more button are available.
            view.setVisible(Boolean.FALSE,"channel");
            view.setVisible(Boolean.FALSE,"isdistributed");
            //零售价目表价格记录
            view.setVisible(Boolean.FALSE, "pricerecord");
            view.setEnable(Boolean.TRUE,"currency");
            //范围设置页签显示出来
            view.setVisible(Boolean.TRUE,USERANGEPANEL);
            view.setVisible(Boolean.TRUE, "bar_more");
            //零售价目表本地
            view.setVisible(Boolean.FALSE, "pricedetaillocal");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Both listeners are needed for the callbacks to fire: beforeF7Select for the barcode and
        // item fields, and itemClick for clicks on the three toolbars.
        this.addF7Listener(this, "barcode", "item");
        this.addItemClickListeners(new String[]{"advcontoolbarap", "tbmain", "advcontoolbarap1"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // An event with no change set carries nothing to act on.
        if (e.getChangeSet() == null || e.getChangeSet().length <= 0) {
            return;
        }

        String key = e.getProperty().getName(); //变化字段的key
        // Only the first change entry's new value is used, even when several rows change at once.
        Object changeValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "controltype":
                //更新范围设置
                this.setBranchRange();
                break;
            // orgrange and branchrange exclude each other: a change to one clears the other and
            // rebuilds the range entries from the changed value.
            case "orgrange":
                DynamicObjectCollection orgrange = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
                this.updateBranchRange("branchrange", orgrange);
                break;
            case "branchrange":
                DynamicObjectCollection branchrange = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
                this.updateBranchRange("orgrange", branchrange);
                break;
            case "enable":
                //使用状态字段，更新价目表明细是否失效字段（B 表示禁用）
                boolean disable = (changeValue != null && "B".equalsIgnoreCase((String) changeValue));
                this.updatePriceDetailEffect(disable);
                break;
            case "effectdate":
                this.updateEntryDate("effectdate", changeValue);
                break;
            case "invaliddate":
                this.updateEntryDate("invaliddate", changeValue);
                break;
            default:
                break;
        }

    }

    /**
     * 根据单据头的生效/失效日期，更新价目表明细的生效/失效日期
     *
     * @param dateName 单据头日期字段名
     * @param newDateTime 新日期
     */
    private void updateEntryDate(String dateName, Object newDateTime) {
        // A null date leaves the rows as they are, so clearing a header date does not clear the
        // row dates.
        if (newDateTime == null) {
            return;
        }

        DynamicObject dataEntity = getView().getModel().getDataEntity();
        DynamicObjectCollection detailList = dataEntity.getDynamicObjectCollection("pricedetailentity");
        // effectdate maps to priceeffectdate; any other name maps to priceinvaliddate.
        String updateName = "effectdate".equalsIgnoreCase(dateName) ? "priceeffectdate" : "priceinvaliddate";

        for (DynamicObject detail : detailList) {
            // Values are set on the data entity directly, so the grid only shows them after the
            // updateView below.
            detail.set(updateName, newDateTime);
        }

        getView().updateView("pricedetailentity");

    }

    /**
     * 根据零售价目表使用状态，批量更细价目表明细失效状态
     *
     * @param disable true 失效（不可使用）
     */
    private void updatePriceDetailEffect(boolean disable) {
        DynamicObject dataEntity = getView().getModel().getDataEntity();
        DynamicObjectCollection detailList = dataEntity.getDynamicObjectCollection("pricedetailentity");

        // With no detail rows there is nothing to change or refresh.
        if (detailList.size() > 0) {
            for (DynamicObject detail : detailList) {
                detail.set("priceisinvalid", disable);
                if (disable) {
                    // Disabling stamps the login user and the current time; enabling clears both
                    // stamps.
                    detail.set("disabloper", CommonUtil.getLoginUser());
                    detail.set("disableopdate", TimeServiceHelper.now());
                } else {
                    detail.set("disabloper", null);
                    detail.set("disableopdate", null);
                }
            }
            getView().updateView("pricedetailentity");
        }

    }

    /**
     * 刷新范围设置面板
     */
    private void updateRangeView() {
        // Called after the range entries are rebuilt so the tree grid shows the new rows.
        this.getView().updateView("userangeentity");
        //默认展开所有节点
        TreeEntryGrid grid = (TreeEntryGrid) this.getView().getControl("userangeentity");
        // Expands every tree node so all rebuilt branches are visible.
        grid.setCollapse(false);
        grid.selectRows(-1);
    }

    /**
     * 设置范围设置：控制类型为 A 时生成范围设置，否则清空范围设置
     */
    private void setBranchRange() {
        Object controlType = this.getView().getModel().getValue("controltype");
        // controlType is read through toString, so it must be set; "A" builds range entries into
        // the priceorg and pricebranch fields, and any other value deletes all range rows.
        if ("A".equals(controlType.toString())) {
            SetBranchRangeHelper.setBranchRange(this.getModel(), "userangeentity", "priceorg", "pricebranch");
            this.updateRangeView();
        } else {
            this.getView().getModel().deleteEntryData("userangeentity");
            this.getView().updateView("userangeentity");
        }
    }

    /**
     * 1、更新范围设置的属性
     * 2、如果 orgrange 或  branchrange 有值，则 orgrange 或  branchrange 清空（互斥）
     *
     * @param clearRange  需要清空的字段
     * @param changeValue 需要更新的字段
     */
    private void updateBranchRange(String clearRange, DynamicObjectCollection changeValue) {
        //1、更新范围设置
        this.getView().getModel().deleteEntryData("userangeentity");
        // The old range rows are removed before the helper adds rows for the new selection, so
        // rows from the previous selection do not remain.
        this.getView().updateView("userangeentity");

        // True when orgrange changed (branchrange is the one to clear); it tells the helper which
        // kind of collection changeValue holds.
        boolean isOrgRange = "branchrange".equalsIgnoreCase(clearRange);

        //2、清空 orgrange或branchrange
        DynamicObjectCollection clearList = (DynamicObjectCollection) this.getModel().getValue(clearRange);
        // An empty target needs no clearing.
        if (CommonUtil.listIsEmpty(clearList)) {
            ;
        } else {
            // Clearing happens between beginInit and endInit, so the clear does not trigger the
            // orgrange or branchrange case again and wipe the range about to be built.
            this.getView().getModel().beginInit();
            this.getView().getModel().setValue(clearRange, null);
            this.getView().updateView(clearRange);
            this.getView().getModel().endInit();
        }

        // Fills userangeentity from the changed collection into the priceorg and pricebranch
        // fields.
        SetBranchRangeHelper.setBranchRange(this.getModel(), changeValue, isOrgRange, "userangeentity", "priceorg", "pricebranch");
        this.updateRangeView();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();

        String itemKey = evt.getItemKey();
        // The current bill's primary key, used to look up which branches are or are not yet
        // distributed.
        Object pkValue = model.getDataEntity().getPkValue();

        EntryGrid entryGrid = null;
        switch (itemKey) {
            case OP_DISTRIBUTE:
                //检验权限
                if (!this.checkRetailPricePerm("0VN0B56L7GJW")) {
                    view.showTipNotification("当前账号无“分配价目表”权限，请联系管理员授权。");
                    return;
                }
                // The dialog opens only if at least one branch is not yet distributed; a null or
                // empty list stops with a tip.
                List<DynamicObject> notDistributedBranchList = RetailItemPriceHelper.getNotDistributedBranchList(pkValue);
                if (notDistributedBranchList == null || notDistributedBranchList.size() == 0) {
                    view.showTipNotification("当前组织下无可分配渠道，不可分配。");
                    return;
                }
                // The result comes back in closedCallBack under CALLBACK_DISTRIBUTE.
                this.openWindow("dpm_pricedistributebranch", CALLBACK_DISTRIBUTE, "分配渠道", OP_DISTRIBUTE);
                break;
            case OP_CANCELDISTRIBUTE:
                //检验权限
                if (!this.checkRetailPricePerm("0VN0B56L7GJW")) {
                    view.showTipNotification("当前账号无“取消分配价目表”权限，请联系管理员授权。");
                    return;
                }
                // Mirror of the distribute check: cancelling needs at least one branch that is
                // already distributed.
                List<DynamicObject> distributedBranchList = RetailItemPriceHelper.getDistributedBranchList(pkValue);
                if (distributedBranchList == null || distributedBranchList.size() == 0) {
                    view.showTipNotification("当前组织下无已分配渠道，不可取消分配。");
                    return;
                }
                this.openWindow("dpm_pricedistributebranch", CALLBACK_CANCELDISTRIBUTE, "取消分配渠道", OP_CANCELDISTRIBUTE);
                break;
            case OP_ROWDISABLE:
                entryGrid = (EntryGrid) view.getControl("pricedetailentity");
                // Selected grid indexes are used directly as indexes into the pricedetailentity
                // collection.
                int[] disableRow = entryGrid.getSelectRows();
                if (disableRow.length == 0) {
                    view.showTipNotification("请至少选择一条价格明细。");
                    return;
                }
                this.updateEntryInvalidProperties(disableRow);
                break;
            case OP_ROWENABLE:
                entryGrid = (EntryGrid) view.getControl("pricedetailentity");
                int[] enableRow = entryGrid.getSelectRows();
                if (enableRow.length == 0) {
                    view.showTipNotification("请至少选择一条价格明细。");
                    return;
                }
                this.clearEntryInvalidProperties(enableRow);
                break;
            case UNAUDIT:
                // Clicking unaudit only sets the isunaudit flag on the model.
                model.setValue("isunaudit", true);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // Captured before every operation, so after "new" the values reflect the bill that was
        // open when "new" was clicked.
        ORG_OBJECT = (DynamicObject) this.getView().getModel().getValue("org");
        BILL_TYPE = this.getView().getModel().getValue("billtype");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // The previous org and bill type are restored only after "new" and only if the user holds
        // the "new" permission on dpm_retailpricelist.
        if (OP_ADD.equals(operateKey)) {
            if (UserPermUtils.checkUserPerm("dpm_retailpricelist", operateKey)) {
                this.getView().getModel().setValue("org", ORG_OBJECT);
                this.getView().getModel().setValue("billtype", BILL_TYPE);
            }
        }
    }

    private boolean isFromImport() {
        IDataModel model = this.getModel();
        // Only bill models report import state; any other model counts as not imported.
        if (model instanceof IBillModel) {
            return ((IBillModel) model).isFromImport();
        }
        return false;
    }


    /**
     * 用于价目表明细，价目表明细的价格明细和卡券分录
     * 1、根据零售价目表的生效/失效日期,设置价目表明细的日期
     * 2、根据零售价目表的使用状态，设置价目表明细的失效状态
     *
     * @param e 新增行事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

        super.afterAddRow(e);
        // The entry name decides which per-row handling runs; other entries are ignored.
        String name = e.getEntryProp().getName();
        DynamicObject billType = (DynamicObject)this.getView().getModel().getValue("billtype");
        int index = 0;

        RowDataEntity[] rowEntities = e.getRowDataEntities();
        switch (name) {
            case "pricedetailentity":
                // Rows start valid only when the header enable value is "A" in any case; null or
                // any other value marks new rows invalid.
                Object enable = this.getView().getModel().getValue("enable");

                boolean isinvalid = true;    //默认为失效
                if (enable != null && "A".equalsIgnoreCase(enable.toString())) {
                    isinvalid = false;
                }

                // Each added row copies the header's effect and invalid dates and gets the
                // editable state of its price columns.
                for (RowDataEntity rowEntry : rowEntities) {
                    // Each row's own index is used, so rows inserted in the middle of the grid get
                    // the right values.
                    index = rowEntry.getRowIndex();
                    this.getView().getModel().setValue("priceeffectdate", this.getView().getModel().getValue("effectdate"), index);
                    this.getView().getModel().setValue("priceinvaliddate", this.getView().getModel().getValue("invaliddate"), index);
                    this.getView().getModel().setValue("priceisinvalid", isinvalid, index);

                    //设置"添加商品“行技术状态行是否可编辑
                    if ("920289759207803904".equals(billType.getPkValue().toString())) {//零售价目表
                        // Only for this fixed bill type id is each price column locked or unlocked
                        // by its price type setting.
                        this.setPriceEnable(index, "pricedetailentity");
                    }
                }
                break;
            case "pricedetail":    //添加卡券分录时，设置“添加卡券”行状态各列是否可编辑
                // Card rows get the same per-column editability, but on the value columns of
                // pricedetail.
                if ("920289759207803904".equals(billType.getPkValue().toString())) {//零售价目表
                    for (RowDataEntity rowEntry : rowEntities) {
                        index = rowEntry.getRowIndex();
                        this.setPriceEnable(index, "pricedetail");
                    }
                }
                break;
            default:
                break;
        }
    }


    /*设置各个价格的状态是否可以编辑*/
    private void setPriceEnable(int index, String rowEntity) {

        // Per-row variant used when rows are added; it always walks the fixed PRICE_TYPE table.
        DynamicObject priceTypeObj = null;
        //获取零售价目表中的各个价的状态是否可以编辑
        Map<String, DynamicObject> priceMap = PriceTypeUtil.getPriceMap();

        // For pricedetailentity the first column (price key) is toggled; for any other entry the
        // second (value key). For example, if "memberprice" has isallowadjust false, a detail row
        // locks memberprice and a card row locks membervalue.
        if ("pricedetailentity".equals(rowEntity)) {    //设置零售价目表中的各个价 的状态
            for (String[] priceType : PRICE_TYPE) {
                priceTypeObj = priceMap.get(priceType[0]);
                // Price types missing from the map are left in whatever enable state the form
                // already gives them.
                if (priceTypeObj == null) {    //如果没有这个价格，则跳过
                    continue;
                }
                if (priceTypeObj.getBoolean("isallowadjust")) {    //如果权限中，这个价格是可调整的，就设置这个价格为可修改
                    this.getView().setEnable(true, index, new String[]{priceType[0]});
                } else {
                    this.getView().setEnable(false, index, new String[]{priceType[0]});
                }

            }

        } else {    //设置卡券中的 各个价的状态
            for (String[] priceType : PRICE_TYPE) {
                priceTypeObj = priceMap.get(priceType[0]);
                if (priceTypeObj == null) {    //如果没有这个价格，则跳过
                    continue;
                }
                if (priceTypeObj.getBoolean("isallowadjust")) {    //如果权限中，这个价格是可调整的，就设置这个价格为可修改
                    this.getView().setEnable(true, index, new String[]{priceType[1]});
                } else {
                    this.getView().setEnable(false, index, new String[]{priceType[1]});
                }
            }
        }
    }


    /*打开页面时，设置各个价格的状态是否可以编辑*/
    private void setPriceEnable(DynamicObjectCollection entry, DynamicObjectCollection detail) {

        // Variant used when the form opens, walking every existing row of both entries.
        DynamicObject billType = (DynamicObject)this.getView().getModel().getValue("billtype");    //单据类型
        // Detail rows use the current price types read from the bill, each used both as a map key
        // and as the column key, unlike card rows, which use the fixed table.
        List<String> currentPriceType = PriceTypeUtil.getCurrentPriceType(this.getView().getModel().getDataEntity());
        Map<String, DynamicObject> priceMap = PriceTypeUtil.getPriceMap();

        // Checked against the model's billtype field; beforeBindData already checked the parent's
        // custom parameter, so both have to match this id for anything to change.
        if ("920289759207803904".equals(billType.getPkValue().toString())) { // 零售价目表
            DynamicObject priceTypeObj = null;
            //设置价目表明细各个价格的状态
            for (int i = 0; i < entry.size(); i++) {
                // For each detail row, every current price type is looked up; unknown types are
                // skipped.
                for (String priceType : currentPriceType) {
                    priceTypeObj = priceMap.get(priceType);
                    if (priceTypeObj == null) {    //如果没有这个价格，则跳过
                        continue;
                    }
                    if (priceTypeObj.getBoolean("isallowadjust")) {    //如果权限中，这个价格是可调整的，就设置这个价格为可修改
                        this.getView().setEnable(true, i, new String[]{priceType});
                    } else {
                        this.getView().setEnable(false, i, new String[]{priceType});
                    }
                }
            }
            //设置卡券各个价格的状态
            for (int i = 0; i < detail.size(); i++) {
                // Card rows map each price type to its value column, the second entry of the
                // PRICE_TYPE pair.
                for (String[] priceType : PRICE_TYPE) {
                    priceTypeObj = priceMap.get(priceType[0]);
                    if (priceTypeObj == null) {    //如果没有这个价格，则跳过
                        continue;
                    }
                    if (priceTypeObj.getBoolean("isallowadjust")) {    //如果权限中，这个价格是可调整的，就设置这个价格为可修改
                        this.getView().setEnable(true, i, new String[]{priceType[1]});
                    } else {
                        this.getView().setEnable(false, i, new String[]{priceType[1]});
                    }
                }
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the branch dialog's return data for both distribute and cancel.
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // A null or empty return skips both the message and the refresh; otherwise the data is
        // treated as a list of DistributeOpResult.
        if (returnData == null || ((List) returnData).size() == 0) {
            return;
        }
        //分配渠道、取消分配回调获取的的处理结果
        List<DistributeOpResult> distributeOpResults = (List<DistributeOpResult>) returnData;

        switch (callBackId) {
            case CALLBACK_DISTRIBUTE:
            case CALLBACK_CANCELDISTRIBUTE:
                // One message lists every branch result, then refresh reloads the bill so the
                // changed distribution state shows.
                this.getView().showMessage(ResManager.loadKDString("操作结果", "RetailPriceBasePlugin_1", "drp-dpm-formplugin", new Object[0]), this.formataResult(distributeOpResults), null);    //操作结果
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }

    }

    /**
     * 格式化弹窗操作结果
     */
    private String formataResult(List<DistributeOpResult> distributeOpResults) {
        // Joins each result message with the platform line separator; two results give two lines,
        // each ending in a separator.
        StringBuilder sb = new StringBuilder();

        for (DistributeOpResult result : distributeOpResults) {
            sb.append(result.getOpMessage()).append(System.getProperty("line.separator"));
        }

        return sb.toString();
    }

    /**
     * 检验操作权限
     *
     * @param permKey 需要检验权限的对应Id
     */
    private boolean checkRetailPricePerm(String permKey) {
        // permKey is checked against the dpm_retailpricelist entity for the current user.
        return UserPermUtils.checkUserPerm("dpm_retailpricelist", permKey);
    }

    /**
     * 打开弹窗
     *
     * @param formId 弹窗表单标识
     * @param callBackSign 关闭回调标识
     */
    private void openWindow(String formId, String callBackSign, String title, String operation) {
        // The bill id and the operation key are passed to the dialog as custom parameters "id" and
        // "operation".
        Object pkValue = this.getView().getModel().getValue("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCaption(title);
        //主键ID
        formShowParameter.setCustomParam("id", pkValue);
        formShowParameter.setCustomParam("operation", operation);
        // The dialog opens modal, and the close callback routes its return data back to this
        // plugin under callBackSign.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, callBackSign));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 启用选择行：清除选择行的失效状态属性
     *
     * @param enableRow 选择的行号
     */
    private void clearEntryInvalidProperties(int[] enableRow) {

        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();
        // Changes are made between beginInit and endInit, so the setValue calls on enable below do
        // not reach propertyChanged and re-enable every row.
        model.beginInit();

        Boolean priceIsInvalid = null;
        //获取零售价目表明细,并循环，修改状态
        DynamicObjectCollection details = model.getDataEntity(true).getDynamicObjectCollection("pricedetailentity");
        DynamicObject detail = null;
        for (int i = 0; i < enableRow.length; i++) {
            detail = details.get(enableRow[i]);
            // Only rows that are currently invalid change; selected rows that are already valid
            // keep their values.
            priceIsInvalid = detail.getBoolean("priceisinvalid");
            if (priceIsInvalid) { // 失效才修改
                detail.set("disabloper", null);
                detail.set("disableopdate", null);
                detail.set("priceisinvalid", Boolean.FALSE);
            }
        }

        // The grid is refreshed before the header check below reads the rows.
        view.updateView("pricedetailentity");

        //根据分录生成状态，刷新使用状态
        int i = 0;
        DynamicObjectCollection entryEntity = model.getEntryEntity("pricedetailentity");
        for (DynamicObject entry : entryEntity) {
            // The loop stops at the first valid row, so the counter ends as 1 if any row is valid
            // and 0 otherwise.
            if (!entry.getBoolean("priceisinvalid")) {
                i++;
                break;
            }
        }

        // One valid row is enough to re-enable the header and clear its disabler and disable time;
        // with none valid the header stays as it was.
        if (i != 0) {    //表示有明细行可用
            model.setValue("enable", "A");
            //修改使用状态，禁用人、禁用时间
            model.setValue("disabler", null);
            model.setValue("disabletime", null);
        }

        // The bill is saved straight away; setDataChanged(false) then keeps the form from treating
        // these edits as unsaved.
        SaveServiceHelper.update(model.getDataEntity());
        model.setDataChanged(false);
        view.updateView();
        model.endInit();
    }


    /**
     * 禁用选择行：设置选择行的失效状态属性
     *
     * @param disableRow 选择的行号
     */
    private void updateEntryInvalidProperties(int[] disableRow) {

        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();
        // As in the enable path, init mode keeps the header's enable change from reaching
        // propertyChanged and marking every row invalid.
        model.beginInit();

        Boolean priceIsInvalid = null;
        //获取零售价目表明细,并循环，修改状态
        DynamicObjectCollection details = model.getDataEntity(true).getDynamicObjectCollection("pricedetailentity");
        DynamicObject detail = null;
        for (int i = 0; i < disableRow.length; i++) {
            detail = details.get(disableRow[i]);
            priceIsInvalid = detail.getBoolean("priceisinvalid");
            // Only rows that are currently valid get the invalid flag and the user and time
            // stamps.
            if (!priceIsInvalid) { // 可用才修改
                detail.set("disabloper", CommonUtil.getLoginUser());
                detail.set("disableopdate", TimeServiceHelper.now());
                detail.set("priceisinvalid", Boolean.TRUE);
            }
        }

        //根据分录生成状态，刷新使用状态
        int i = 0;
        // Counts invalid rows over the whole entry, not just the selection.
        for (DynamicObject entry : details) {
            if (entry.getBoolean("priceisinvalid")) {
                i++;
            }
        }

        // The header is disabled only when every row is invalid. For example, with 3 rows, 2
        // selected and the third already invalid, the count is 3, so enable becomes "B".
        if (i == details.size()) {
            //全部禁用，修改使用状态，禁用人、禁用时间
            model.setValue("enable", "B");
            model.setValue("disabler", CommonUtil.getLoginUser());
            model.setValue("disabletime", TimeServiceHelper.now());
        }

        // Saved at once, as in the enable path, and the form is marked unchanged.
        SaveServiceHelper.update(model.getDataEntity());
        model.setDataChanged(false);
        view.updateView();
        model.endInit();
    }

    /**
     * 从parentView获取字单据类型id
     *
     * @return 单据类型id，无父页面时为 null
     */
    public String getBillTypeId() {

        String billTypeId = null;
        IFormView parentView = this.getView().getParentView();
        // With no parent view the id stays null.
        if (parentView != null) {

            FormShowParameter parameter = parentView.getFormShowParameter();
            billTypeId = (String) parameter.getCustomParam("billtype");
        }

        return billTypeId;
    }


    /**
     * 给控件添加选择之前的监听
     *
     * @param form 监听器
     * @param f7Name 控件标识
     */
    private void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        BasedataEdit f7 = null;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            // Each key is looked up as a base data edit control; keys with no control on the form
            // are skipped.
            f7 = this.getControl(f7Name[i]);
            if (f7 == null) {
                continue;
            }
            f7.addBeforeF7SelectListener(form);
        }
    }

}
