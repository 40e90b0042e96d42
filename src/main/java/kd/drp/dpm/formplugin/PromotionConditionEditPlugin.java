/*
 * Runs the promotion condition edit form (dpm_condition). It loads or copies a condition from the
 * show parameter's id, embeds the dpm_itemrange form in the itemrangeflex container, and keeps
 * that child page's id in the page cache under PAGE_ITEMRANGE. Changes to condition type, item,
 * unit, attribute, judge standard and split flag are copied into the batch fields of the parent
 * view's page_presentinfo and page_fullfreeinfo pages. On confirm it checks the condition against
 * its parent's judge value and its range type, and saves the item range before the condition when
 * the type is itemrange. It then names and saves the condition and returns the new primary key to
 * the parent. afterCreateNewData must open the item range panel before ownerChanged,
 * conditiontypechanged or confirm can reach the child page through the cached id.
 */
package kd.drp.dpm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUiUtil;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.common.util.OperationUtil;

/**
 * 促销条件编辑插件
 * dpm_condition
 */
public class PromotionConditionEditPlugin extends PromotionBaseEdit implements BeforeF7SelectListener {
    /**
     * Page-cache key for the embedded item range form's page id. showItemrangePanel writes it;
     * conditiontypechanged, ownerChanged and btnConfirmClick read it to get the child model.
     */
    public static final String PAGE_ITEMRANGE = "page_itemrange";
    public static final String CONDITIONTYPE = "conditiontype";
    public static final String ITEM = "item";
    public static final String UNIT = "unit";
    public static final String ATTR = "attr";
    public static final String ITEMRANGEFLEX = "itemrangeflex";
    public static final String ITEMRANGE = "itemrange";
    public static final String JUDGESTANDARD = "judgestandard";
    public static final String COMPARISON = "comparison";
    public static final String JUDGEVALUE = "judgevalue";
    public static final String ISRANGESPLIT = "israngesplit";
    public static final String PARENTCONDITION = "parentcondition";
    public static final String PARENTJUDGEVALUE = "parentjudgevalue";
    public static final String BTN_CANCEL = "btn_cancel";
    public static final String BTN_CONFIRM = "btn_confirm";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * True while propertyChanged runs a handler. If a handler's setValue raises another property
     * change, that nested change is dropped unless it is unit or israngesplit. For example,
     * conditiontypechanged setting israngesplit to false still reaches israngesplitChanged.
     */
    protected volatile boolean triggerChangeEvent = false;

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // A null id means a brand-new condition, so the default data from super is kept.
        Object id = getIdInShowParam();
        if (id != null) {
            DynamicObject condition = BusinessDataServiceHelper.loadSingle(id, "dpm_condition");
            //复制时生成一个新的促销条件
            if (Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("iscopy").toString())) {
                DynamicObject toCondition = BusinessDataServiceHelper.newDynamicObject("dpm_condition");
                // The copy is a fresh dpm_condition object, so saving it on confirm stores a
                // separate condition rather than overwriting the loaded one.
                DynamicObjectUtils.copyPropertiesWithOutId(toCondition, condition);
                e.setDataEntity(toCondition);
                return;
            }
            e.setDataEntity(condition);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only a new condition takes its owner from the ownerid parameter; a loaded or copied
        // condition keeps its own owner.
        if (getIdInShowParam() == null) {
            Object ownerid = this.getView().getFormShowParameter().getCustomParam("ownerid");
            this.setValue("owner", ownerid);
        }
        DynamicObject condition = this.getModel().getDataEntity(true);
        DynamicObject itemrange = condition.getDynamicObject(ITEMRANGE);
        if (itemrange == null) {
            showItemrangePanel(null);
        } else {
            // The panel still receives the original range id and the iscopy flag. On a copy, the
            // condition's own range reference is cleared afterwards, and confirm sets it again to
            // the child page's saved entity.
            showItemrangePanel(itemrange.getPkValue());
            if (Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("iscopy").toString())) {
                this.setValue(ITEMRANGE, null);
            }
        }

        // A condition under a parent may change only its judge value and the fields left out of
        // this list. btnConfirmClick then requires that value to exceed the parent's.
        if (0L != condition.getLong(PARENTCONDITION)) {
            this.setUnEnable(CONDITIONTYPE, ITEM, UNIT, ATTR, ITEMRANGEFLEX, COMPARISON, ISRANGESPLIT, JUDGESTANDARD);
        }
        //查看时锁定内容区，并隐藏按钮区
        if(OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())){
            this.getView().setEnable(Boolean.FALSE,new String[]{"content_flex"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"btn_flex"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // With the guard already set, only unit and israngesplit pass. The flag is set before
        // dispatch and cleared afterwards, so changes made by the handler are filtered.
        if (triggerChangeEvent && !key.equals(UNIT) && !key.equals(ISRANGESPLIT))
            return;
        triggerChangeEvent = true;

        switch (key) {
            case CONDITIONTYPE:
                conditiontypechanged();
                break;
            case ITEM:
                itemChanged();
                break;
            case UNIT:
                unitChanged();
                break;
            case ATTR:
                attrChanged();
                break;
            case JUDGESTANDARD:
                judgestandardChanged();
                break;
            case ISRANGESPLIT:
                israngesplitChanged();
                break;
            case "owner":
                ownerChanged();
                break;
        }

        triggerChangeEvent = false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies the unit-and-standard rule to the judge value field once on open, matching what
        // judgestandardChanged does on later edits.
        PromotionUiUtil.standardChanged(this.getView(), UNIT, null, JUDGESTANDARD, JUDGEVALUE);
    }

    /**
     * Sends the new type (or null) to both sibling pages before the null check. This needs both
     * page ids in the parent view's page cache.
     */
    protected void conditiontypechanged() {
        DynamicObject model = this.getModel().getDataEntity();
        DynamicObject conditiontype = model.getDynamicObject(CONDITIONTYPE);

        //同步其他标签页面的批量维护
        String pageid = this.getView().getParentView().getPageCache().get("page_presentinfo");
        IFormView view = getView().getView(pageid);
        view.getModel().setValue("batchtype", conditiontype);
        this.getView().sendFormAction(view);

        pageid = this.getView().getParentView().getPageCache().get("page_fullfreeinfo");
        view = getView().getView(pageid);
        view.getModel().setValue("batchtype", conditiontype);
        this.getView().sendFormAction(view);


        if (conditiontype == null)
            return;

        String number = conditiontype.getString("number");
        // Any type other than singleitem clears item, unit and attr, with false as the third
        // argument. For singleitem the second test is always true, so the item range page is cut
        // back to one blank entry row.
        if (number.compareTo("singleitem") != 0) {
            this.setValue(ITEM, null, false);
            this.setValue(UNIT, null, false);
            this.setValue(ATTR, null, false);
        } else if (number.compareTo("itemrange") != 0) {
            pageid = this.getPageCache().get(PAGE_ITEMRANGE);
            if (pageid != null) {
                IDataModel childmodel = getView().getView(pageid).getModel();
                childmodel.deleteEntryData("entryentity");
                childmodel.createNewEntryRow("entryentity");
                this.getView().sendFormAction(getView().getView(pageid));
            }
        }

        Boolean isrange = conditiontype.getBoolean("isrange");
        // Only range types may be split, so a non-range type forces the split flag off.
        if (!isrange) {
            this.setValue(ISRANGESPLIT, false);
        }
    }

    /**
     * Mirrors the item into batchitem on both sibling pages. It then lets PromotionUiUtil update
     * the dependent unit and attr fields, and makes attr mandatory only when the item has assist
     * attributes, the same rule btnConfirmClick enforces for singleitem.
     */
    protected void itemChanged() {
        DynamicObject model = this.getModel().getDataEntity();
        DynamicObject item = model.getDynamicObject(ITEM);

        String pageid = this.getView().getParentView().getPageCache().get("page_presentinfo");
        IFormView view = getView().getView(pageid);
        view.getModel().setValue("batchitem", item);
        this.getView().sendFormAction(view);

        pageid = this.getView().getParentView().getPageCache().get("page_fullfreeinfo");
        view = getView().getView(pageid);
        view.getModel().setValue("batchitem", item);
        this.getView().sendFormAction(view);

        PromotionUiUtil.itemChanged(this.getView(), ITEM, UNIT, ATTR);

        BasedataEdit edit = (BasedataEdit)this.getView().getControl(ATTR);
        if (item != null && PromotionUiUtil.hasAssistAttr(item.getPkValue())) {
            edit.setMustInput(true);
        } else {
            edit.setMustInput(false);
        }

    }


    /**
     * Mirrors the unit into batchunit on both sibling pages, then lets PromotionUiUtil adjust the
     * judge value by unit and standard.
     */
    protected void unitChanged() {
        DynamicObject model = this.getModel().getDataEntity();
        DynamicObject unit = model.getDynamicObject(UNIT);

        String pageid = this.getView().getParentView().getPageCache().get("page_presentinfo");
        IFormView view = getView().getView(pageid);
        view.getModel().setValue("batchunit", unit);
        this.getView().sendFormAction(view);

        pageid = this.getView().getParentView().getPageCache().get("page_fullfreeinfo");
        view = getView().getView(pageid);
        view.getModel().setValue("batchunit", unit);
        this.getView().sendFormAction(view);

        PromotionUiUtil.unitChangedWithStandard(this.getView(), UNIT, JUDGEVALUE, JUDGESTANDARD);
    }


    /**
     * Mirrors the chosen attribute, or null, into batchattr on both sibling pages.
     */
    protected void attrChanged() {
        DynamicObject model = this.getModel().getDataEntity();
        DynamicObject attr = model.getDynamicObject(ATTR);

        String pageid = this.getView().getParentView().getPageCache().get("page_presentinfo");
        IFormView view = getView().getView(pageid);
        view.getModel().setValue("batchattr", attr);
        this.getView().sendFormAction(view);

        pageid = this.getView().getParentView().getPageCache().get("page_fullfreeinfo");
        view = getView().getView(pageid);
        view.getModel().setValue("batchattr", attr);
        this.getView().sendFormAction(view);
    }

    protected void judgestandardChanged() {
        // The judge value field is adjusted before the standard's string value is mirrored into
        // batchstandard.
        PromotionUiUtil.standardChanged(this.getView(), UNIT, null, JUDGESTANDARD, JUDGEVALUE);

        DynamicObject model = this.getModel().getDataEntity();
        String judgestandard = model.getString(JUDGESTANDARD);

        String pageid = this.getView().getParentView().getPageCache().get("page_presentinfo");
        IFormView view = getView().getView(pageid);
        view.getModel().setValue("batchstandard", judgestandard);
        this.getView().sendFormAction(view);

        pageid = this.getView().getParentView().getPageCache().get("page_fullfreeinfo");
        view = getView().getView(pageid);
        view.getModel().setValue("batchstandard", judgestandard);
        this.getView().sendFormAction(view);
    }

    protected void israngesplitChanged() {
        DynamicObject model = this.getModel().getDataEntity();
        boolean israngesplit = model.getBoolean(ISRANGESPLIT);
        // Unlike the other handlers, this one updates only page_presentinfo; page_fullfreeinfo is
        // not touched.
        String pageid = this.getView().getParentView().getPageCache().get("page_presentinfo");
        IFormView view = getView().getView(pageid);
        view.getModel().setValue(ISRANGESPLIT, israngesplit);
        this.getView().sendFormAction(view);
    }

    /**
     * A new owner invalidates chosen items. For singleitem, item, unit and attr are cleared. For
     * every type, or none yet, the item range page gets the new owner and is reset to one blank row.
     * This needs PAGE_ITEMRANGE cached by showItemrangePanel.
     */
    protected void ownerChanged() {
        DynamicObject model = this.getModel().getDataEntity();
        DynamicObject conditiontype = model.getDynamicObject(CONDITIONTYPE);
        if (conditiontype != null && conditiontype.getString("number").compareTo("singleitem") == 0) {
            this.setValue(ITEM, null);
            this.setValue(UNIT, null);
            this.setValue(ATTR, null);
        }

        // The cached page id is read without a null check, so the panel must already be open.
        String pageid = this.getPageCache().get(PAGE_ITEMRANGE);
        IDataModel childmodel = getView().getView(pageid).getModel();
        childmodel.setValue("owner", this.getF7PKValue("owner"));
        childmodel.deleteEntryData("entryentity");
        childmodel.createNewEntryRow("entryentity");
        this.getView().sendFormAction(getView().getView(pageid));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm button does work in click; every registered button closes the form.
        super.addClickListeners(BTN_CANCEL, BTN_CONFIRM);
        // These four fields are exactly the cases that beforeF7Select filters.
        super.addF7Listener(this, CONDITIONTYPE, ITEM, UNIT, ATTR);
    }


    /**
     * Opens dpm_itemrange inside itemrangeflex with this form's status, passing the range id, the
     * copy flag and the current owner. The page id is cached only after showForm, because that is
     * when the parameter has one.
     */
    private void showItemrangePanel(Object rangeid) {

        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setStatus(this.getView().getFormShowParameter().getStatus());
        parameter.setFormId("dpm_itemrange");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(ITEMRANGEFLEX);
        parameter.setCustomParam("id", rangeid);
        parameter.setCustomParam("iscopy", this.getView().getFormShowParameter().getCustomParam("iscopy"));
        parameter.setCustomParam("ownerid", this.getF7PKValue("owner"));
        this.getView().showForm(parameter);

        String pageid = parameter.getPageId();
        this.getView().sendFormAction(this.getView().getView(pageid));
        this.getPageCache().put(PAGE_ITEMRANGE, pageid);
    }

    /**
     * Condition types are limited to enabled ones ('1'). Items are filtered by owner, and a
     * missing owner is passed on as null. Unit and attr choices depend on the currently selected
     * item.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String f7name = e.getProperty().getName();
        switch (f7name) {
            case CONDITIONTYPE:
                F7Utils.addF7Filter(e, new QFilter("enable", "=", '1'));
                break;
            case ITEM:
                DynamicObject owner = this.getF7Value("owner");
                PromotionUiUtil.addItemFilter(e, owner == null ? null : owner.getPkValue());
                break;
            case UNIT:
                PromotionUiUtil.addUnitFilter(e, this.getView(), ITEM);
                break;
            case ATTR:
                PromotionUiUtil.addAttrFilter(e, this.getView(), ITEM);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the confirm operation is handled. A KDBizException from btnConfirmClick leaves this
        // method before the changed flag is cleared.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "confirm":
                btnConfirmClick();
                this.getModel().setDataChanged(false);
                break;
        }
    }

    @Override
    public void click(EventObject e) {
        // If btnConfirmClick throws, setDataChanged and close are never reached, so the form stays
        // open. Cancel skips the switch and just closes.
        super.click(e);
        Button btn = (Button) e.getSource();
        String btnname = btn.getKey();
        switch (btnname) {
            case BTN_CONFIRM:
                btnConfirmClick();
                break;
        }
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    /**
     * Steps run in order: the parent-value check, the required type, per-type validation, saving
     * the item range, naming, saving the condition, and returning its key. The first failure
     * throws and stops everything after it.
     */
    private void btnConfirmClick() {
        DynamicObject condition = this.getModel().getDataEntity(true);
        //判断上级条件判断值
        Long parentconditionid = condition.getLong(PARENTCONDITION);
        // The value must be strictly above the parent's. With a parent value of 100, 100 is
        // rejected and 120 passes.
        if (parentconditionid != null && !parentconditionid.equals(0L)) {
            if (condition.getBigDecimal(JUDGEVALUE).compareTo(condition.getBigDecimal(PARENTJUDGEVALUE)) <= 0)
                throw new KDBizException("促销条件当前条件单元的比较值必须大于上级比较值");
        }

        //获取规则类型
        DynamicObject conditiontype = condition.getDynamicObject(CONDITIONTYPE);
        if (conditiontype == null)
            throw new KDBizException("请选择促销条件匹配范围。");
        String number = conditiontype.getString("number");

        // Each entry's key joins the primary keys of class, brand, item, unit and attr, each
        // followed by '_', skipping nulls. Item 1001 with unit 7 gives "1001_7_". An empty key
        // marks the entry as empty and skips its other checks. A key seen before marks a
        // duplicate.
        if (number.equals("itemrange")) {
            StringBuilder errorinfo = new StringBuilder();
            String pageid = this.getPageCache().get(PAGE_ITEMRANGE);
            DynamicObject itemrange = getView().getView(pageid).getModel().getDataEntity(true);
            DynamicObjectCollection entrys = itemrange.getDynamicObjectCollection("entryentity");
            if (entrys == null) {
                errorinfo.append("请维护促销条件有效的商品范围。");
            } else {
                StringBuilder strkeys = null;
                String key = "";
                List<String> keys = new ArrayList<String>(entrys.size());
                List<String> repeatSeq = new ArrayList<String>(entrys.size());
                List<String> emptySeq = new ArrayList<String>(entrys.size());
                List<String> attremptySeq = new ArrayList<String>(entrys.size());
                DynamicObject iteminfo = null;
                DynamicObject attr = null;
                for (DynamicObject entry : entrys) {
                    strkeys = new StringBuilder();
                    setKeys(strkeys, entry.getDynamicObject("itemclass"));
                    setKeys(strkeys, entry.getDynamicObject("itembrand"));
                    iteminfo = entry.getDynamicObject("item");
                    setKeys(strkeys, iteminfo);
                    setKeys(strkeys, entry.getDynamicObject(UNIT));
                    attr = entry.getDynamicObject(ATTR);
                    setKeys(strkeys, attr);
                    key = strkeys.toString();
                    if (key.isEmpty()) {
                        emptySeq.add(entry.getString("Seq"));
                        continue;
                    }
                    if (keys.contains(key)) {
                        repeatSeq.add(entry.getString("Seq"));
                    } else {
                        keys.add(key);
                    }
                    // The assist attribute check still runs for duplicate entries, so one row can
                    // appear in both the duplicate and the missing-attribute lists.
                    if (attr == null && iteminfo != null && PromotionUiUtil.hasAssistAttr(iteminfo.getPkValue())) {
                        attremptySeq.add(entry.getString("Seq"));
                    }
                }
                // All problems are collected into one exception, listing row sequence numbers
                // joined by commas. Duplicates in rows 2 and 5 are reported as "2,5".
                if (repeatSeq.size() > 0) {
                    errorinfo.append(String.format("分录%s存在重复数据，请重新维护。", String.join(",", repeatSeq)));
                }
                if (emptySeq.size() > 0) {
                    errorinfo.append(String.format("分录%s为空，请重新维护。", String.join(",", emptySeq)));
                }
                if (attremptySeq.size() > 0) {
                    errorinfo.append(String.format("分录%s辅助属性为空，请重新维护。", String.join(",", attremptySeq)));
                }
            }
            if (errorinfo.length() > 0) {
                throw new KDBizException(String.format("促销条件：%s", errorinfo));
            }
            //保存商品范围
            OperationResult opresult = OperationUtil.invokeOperation(itemrange, "save");
            if (!opresult.isSuccess()) {
                this.getView().showOperationResult(opresult);
                throw new KDBizException(opresult.getMessage());
            }
            condition.set(ITEMRANGE, itemrange);
        } else if (number.equals("singleitem")) {
            // A single-item condition needs an item, and also an attribute when that item has
            // assist attributes.
            DynamicObject item = condition.getDynamicObject(ITEM);
            if (item == null) {
                throw new KDBizException("请维护促销条件有效的商品信息。");
            }
            if (condition.getDynamicObject(ATTR) == null && PromotionUiUtil.hasAssistAttr(item.getPkValue())) {
                throw new KDBizException("请维护促销条件有效的商品辅助属性信息。");
            }
        }
        // The name is rebuilt on every confirm, so it always reflects the current type, standard,
        // comparison and value.
        condition.set("name", generatorName());
        OperationResult opresult = OperationUtil.invokeOperation(condition, "save");
        if (!opresult.isSuccess()) {
            this.getView().showOperationResult(opresult);
            throw new KDBizException(opresult.getMessage());
        }
        // The parent receives the first primary key from the successful save.
        this.getView().returnDataToParent(opresult.getSuccessPkIds().get(0));
    }

    /**
     * Appends the object's primary key and a '_' separator, and nothing for null, so missing
     * fields add no characters to the key.
     */
    private void setKeys(StringBuilder strkeys, DynamicObject object) {
        if (object != null) {
            strkeys.append(object.getPkValue());
            strkeys.append('_');
        }
    }

    /**
     * Builds type name, optional split label, standard label, comparison sign and value. "qty"
     * gives the quantity label and anything else the amount label. A comparison of "0" gives ">",
     * otherwise ">=". A judge value of 10.00 with qty and comparison "1" ends in the quantity
     * label, ">=" and "10".
     */
    private String generatorName() {
        StringBuilder namebuilder = new StringBuilder();
        DynamicObject condition = this.getModel().getDataEntity();
        String type = condition.getDynamicObject(CONDITIONTYPE).getString("name");
        // This needs a non-null condition type and judge value; btnConfirmClick has already
        // rejected a missing type.
        String judgevalue = condition.getBigDecimal(JUDGEVALUE).stripTrailingZeros().toPlainString();
        String judgestandard = "qty".equals(condition.getString(JUDGESTANDARD)) ? ResManager.loadKDString("数量", "PromotionConditionEditPlugin_3", "drp-dpm-formplugin", new Object[0]) : ResManager.loadKDString("金额", "PromotionConditionEditPlugin_4", "drp-dpm-formplugin", new Object[0]);
        String comparison = "0".equals(condition.get(COMPARISON)) ? ">" : ">=";
        namebuilder.append(type);
        if (condition.getBoolean(ISRANGESPLIT))
            namebuilder.append(ResManager.loadKDString("(拆分)", "PromotionConditionEditPlugin_5", "drp-dpm-formplugin", new Object[0]));
        namebuilder.append(judgestandard);
        namebuilder.append(comparison);
        namebuilder.append(judgevalue);
        return namebuilder.toString();
    }

    /**
     * The same id parameter decides in createNewData whether to load and in afterCreateNewData
     * whether to set the owner.
     */
    private Object getIdInShowParam() {
        return this.getView().getFormShowParameter().getCustomParam("id");
    }
}
