/*
 * Drives the edit form of a buy-and-gift promotion result. It shows, hides and resets fields as
 * the ladder, multi-stage, range-split, gift-self and gift-bag flags change, fills units and
 * attributes when items are picked, narrows F7 lookups, and checks the result on save. Several
 * handlers reach a sibling item-range form through page ids that the parent view's cache and the
 * sales-conditions view's cache hold, so that chain of pages must be open. The flag handlers take
 * an isEmpty argument: false from afterCreateNewData and true from propertyChanged, so only user
 * edits clear data. The checks gather row sequence numbers per fault and throw one KDBizException
 * that lists them all.
 */
package kd.drp.dpm.formplugin.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.PromotionUiUtil;
import kd.drp.dpm.common.model.PromotionResult;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.common.util.ItemAttrUtil;
import kd.drp.mdr.common.util.ItemUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;

/**
 * Listens to F7 selection on the batch, gift and bag-detail fields and to row clicks on the
 * gift-bag grid; both are registered in registerListener.
 */
public class PromotionResultPresentEditPlugin extends AbstractPromotionResultEditPlugin implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * 批次类型字段标识
     */
    public static final String BATCHTYPE = "batchtype";

    /**
     * 批基数量 标识
     */
    public static final String BATCHQTY = "batchqty";

    /**
     * Boolean flag field keys; propertyChanged switches on them and the visibility handlers read
     * them through getValue.
     */
    public static final String ISBEYONDPART = "isbeyondpart";
    public static final String ISPRESENTSELF = "ispresentself";
    public static final String ISPRESENTBAG = "ispresentbag";

    public static final String BATCHITEM = "batchitem";
    public static final String BATCHUNIT = "batchunit";
    public static final String BATCHATTR = "batchattr";
    public static final String BATCHSTANDARD = "batchstandard";
    public static final String BATCHITEMRANGE = "itemrange";

    public static final String ISPRESENT = "ispresent";
    public static final String ISLADDER = "isladder";
    public static final String ISMULTISTAGE = "ismultistage";
    public static final String ISCUMULATIVE = "iscumulative";
    public static final String ISRANGESPLIT = "israngesplit";
    public static final String CONDITION = "condition";

    /**
     * Entry keys: presententity holds plain gift rows, and each presentbagentity row owns its own
     * subentryentity collection of bag detail rows.
     */
    public static final String PRESENTENTITY = "presententity";
    public static final String PRESENTBAGENTITY = "presentbagentity";
    public static final String SUBENTRYENTITY = "subentryentity";

    public static final String PRESENTITEM = "presentitem";
    public static final String PRESENTUNIT = "presentunit";
    public static final String PRESENTATTR = "presentattr";
    public static final String PRESENTQTY = "presentqty";
    public static final String STARTLADDERQTY = "startladderqty";
    public static final String ENDLADDERQTY = "endladderqty";
    public static final String MATCHQTY = "matchqty";

    public static final String PRESENTBAG = "presentbag";
    public static final String SUBPRESENTBAG = "subpresentbag";

    //公共字段
    public static final String ITEM = "item";
    public static final String UNIT = "unit";
    public static final String ATTR = "attr";

    //单据编辑界面操作
    public static final String PRESENTTYPE = "presenttype";
    public static final String ADDROW = "addrow";
    public static final String DELETEROW = "deleterow";

    /**
     * 初始化
    */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Builds a new result of the same model. It copies the header without ids and skips the two
     * gift entries, then rebuilds those entries row by row through copyEntryRow.
     */
    @Override
    public DynamicObject CopyResultData(DynamicObject resultobj) throws KDBizException {
        DynamicObject toresult = BusinessDataServiceHelper.newDynamicObject(getModelName());
        // The same set first names the entries that the header copy skips, then drives the loop
        // that copies those entries one by one.
        Set<String> ignoreKeys=new HashSet<>(3);
        ignoreKeys.add("presententity");
        ignoreKeys.add("presentbagentity");
        DynamicObjectUtils.copyPropertiesWithOutId(toresult,resultobj,ignoreKeys);
        ignoreKeys.remove("id");
        for (String entryKey : ignoreKeys) {
            copyEntryRow(toresult,resultobj,entryKey);
        }

        // Sets the "is" page-cache key to "1" only on the first copy; later copies leave it as it
        // is.
        if (getPageCache().get("is")==null){
           getPageCache().put("is","1");
        }
        return toresult;
    }


    /**
     * 界面创建数据后，
     * 默认填写数据，
     * 显示字段处理
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The flag handlers below run in a fixed order with isEmpty false, so they only set
        // visibility and keep loaded data. Where two handlers touch the same field, the later call
        // wins; for example, the multi-stage handler decides the final visibility of the
        // cumulative and batch-quantity fields.
        super.afterCreateNewData(e);
        /**判断是否为单阶梯*/
        isLadderChanged(false);
        /**判断是否为多阶梯，内含控制累计多阶梯是否可显示*/
        isMultistageChanged(false);
        /**判断区间拆分*/
        isRangeSplitChanged(false);
        /**判断是否赠本品*/
        ispresentselfchanged(false);
        /**判断是否赠送包*/
        isPresentBagChanged(false);

    }


    //------监听------------------------------------------------------------------------------------------------------
    /**
     * 监听注册
     * F7控件输入前处理
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener covers the batch fields, the gift-row fields and the bag-detail item, unit
        // and attribute; beforeF7Select tells them apart by property name.
        super.addF7Listener(this, new String[]{BATCHITEM, PRESENTITEM,BATCHUNIT, PRESENTUNIT,BATCHATTR, PRESENTATTR,ITEM,UNIT,ATTR});

        // Row clicks on the gift-bag grid drive entryRowClick, which sets which cells of that
        // bag's detail rows can be edited.
        EntryGrid ce = this.getControl(PRESENTBAGENTITY);
        ce.addRowClickListener(this);

    }


    /**
     * 赠品包明细需要联动赠送包
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp prop = e.getEntryProp();
        // Only bag detail rows matter here: each new detail row takes the parent bag's name, and
        // the parent's detail count is refreshed.
        if (SUBENTRYENTITY.equals(prop.getName())) {
            RowDataEntity[] rowDataEntitys = e.getRowDataEntities();
            if (rowDataEntitys != null && rowDataEntitys.length > 0) {
                // All rows added in one event share one parent, so the first row's parent index
                // locates the bag row.
                int parentIndex = rowDataEntitys[0].getParentRowIndex();
                DynamicObject parentrow=this.getModel().getEntryRowEntity(PRESENTBAGENTITY,parentIndex);
                if(parentrow==null) return;
                String presentbag=parentrow.getString("presentbag");
                DynamicObjectCollection presententity =parentrow.getDynamicObjectCollection(SUBENTRYENTITY);
                // subpresentqty is set to the detail collection's size after the add; for example,
                // a bag with 2 details gets 3 after one row is added.
                this.setValue("subpresentqty",presententity.size(),parentIndex);
                // Each new detail row copies the parent bag name into subpresentbag, the same
                // field presentBagChanged rewrites later.
                for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                    setValue("subpresentbag",presentbag,rowDataEntity.getRowIndex());
                }

            }

        }
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp prop = e.getEntryProp();
        // Keeps the parent bag's subpresentqty in step with deletions; afterAddRow does the
        // matching step on adds.
        if (SUBENTRYENTITY.equals(prop.getName())) {
            int[] indexs=e.getRowIndexs();
            // The parent is found from the first deleted detail row, since all rows in one delete
            // share one bag.
            DynamicObject subentryentity= this.getModel().getEntryRowEntity(SUBENTRYENTITY,indexs[0]);
            DynamicObject parentInfo = (DynamicObject) subentryentity.getParent();
            // The parent's seq is 1-based, so seq minus 1 gives its row index. Example: a bag at
            // seq 3 with subpresentqty 4 and 2 rows deleted is set to 2 at index 2.
            this.setValue("subpresentqty",parentInfo.getInt("subpresentqty") - indexs.length,parentInfo.getInt("seq") - 1);
        }
    }

    /**
     * Sets which cells of the clicked bag's detail rows can be edited, because those settings are
     * held per detail row index.
     */
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the gift-bag grid is handled; this is the only grid that registerListener attaches
        // this listener to.
        if(key.compareTo(PRESENTBAGENTITY)==0){
            DynamicObject presentbagentity=this.getModel().getEntryRowEntity(PRESENTBAGENTITY,evt.getRow());
            DynamicObjectCollection subentryentitys=presentbagentity.getDynamicObjectCollection(SUBENTRYENTITY);
            // The loop index i is the detail row's position, used as the row index for setEnable.
            // Rows with no item are skipped and keep their current editable state.
            for(int i=0;i<subentryentitys.size();i++){
                DynamicObject subentryentity=subentryentitys.get(i);
                DynamicObject item = subentryentity.getDynamicObject(ITEM);
                if(item==null) continue;
                // The attribute can be edited only when the row's stored hasattr flag is set, and
                // the unit only when the item is not a combination item; itemChanged writes that
                // flag.
                this.getView().setEnable(subentryentity.getBoolean("hasattr"), i, ATTR);
                this.getView().setEnable(!item.getBoolean("iscombination"), i, UNIT);
            }

        }
    }


    /**
     * 属性变化事件
     * 判断是否单阶梯
     * 判断是否累计多阶梯
     * 判断是否多阶梯
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 获取参数
        //获取属性变化标识，处理重复触发事件
        Boolean triggerChangeEventLocal = MdrFormPlugin.triggerChangeEventLocal.get();
        // A thread-local value of false skips exactly one change event and is then removed; null
        // or true lets the event run.
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            MdrFormPlugin.triggerChangeEventLocal.remove();
            return;
        }

        // index is the changed row for entry fields, and newValue is read from the first change in
        // the change set.
        String key = e.getProperty().getName();
        // 行索引
        int index = this.getRowIndex(e);
        // 新值
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (key) {
            case ISBEYONDPART:
                isbeyondpartchanged();
                break;
            case BATCHTYPE:
                batchtypechanged();
                break;
            case BATCHITEM:
                PromotionUiUtil.itemChanged(this.getView(), BATCHITEM, BATCHUNIT, BATCHATTR);
                break;
            case PRESENTITEM://当前行赠品发生变化
                // In gift-self mode the gift row takes its unit and attribute from the matching
                // item in the item-range form, not from the item's own defaults.
                if (this.getBooleanValue(ISPRESENTSELF)) {
                    DynamicObject presentitem;
                    boolean isupdate = false;
                    IDataModel model = this.getView().getModel();
                    //获取当前行的赠品信息
                    presentitem = (DynamicObject) model.getValue(PRESENTITEM, index);
                    // A row cleared of its item returns at once, leaving its unit and attribute as
                    // they are.
                    if (presentitem == null) return;
                    //获取商品区间数据
                    String pageid = this.getView().getParentView().getPageCache().get("page_salesconditions");
                    pageid = this.getView().getView(pageid).getPageCache().get("page_itemrange");
                    IFormView itemrangeview = this.getView().getView(pageid);
                    model = itemrangeview.getModel();
                    DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObject item;
                        // The first range row whose item primary key equals the gift item supplies
                        // the unit and attribute; the loop then stops.
                        for (DynamicObject dynamicObject : entryentity) {
                            //获取商品区间里的商品信息
                            item = dynamicObject.getDynamicObject(ITEM);
                            //判断两者商品是否一致，一致后，设置单位和属性
                            if (item != null && Objects.equals(item.getPkValue(), presentitem.getPkValue())) {

                                this.setValue(PRESENTUNIT, dynamicObject.getDynamicObject(UNIT), index);
                                this.setValue(PRESENTATTR, dynamicObject.getDynamicObject(ATTR), index);
                                isupdate=true;
                                break;
                            }
                        }
                    }
                    // When no range row matches, for example because the range lists only brands
                    // or classes, the usual item-change defaults apply.
                    if(!isupdate)
                        PromotionUiUtil.itemChanged(this.getView(), PRESENTITEM, PRESENTUNIT, PRESENTATTR,index);

                    break;
                }
                // Outside gift-self mode the shared helper fills the gift row's unit and attribute
                // for that row.
                PromotionUiUtil.itemChanged(this.getView(),PRESENTITEM, PRESENTUNIT, PRESENTATTR,index);
                break;
            case ITEM:
                itemChanged(index);
                break;
            case ISPRESENTSELF:
                ispresentselfchanged(true);
                break;
            case PRESENTQTY:
                // Gift quantity and presentrules exclude each other: setting one to a non-null
                // value clears the other on the same row. A null value clears nothing.
                if (newValue != null) {
                    setValue("presentrules", null, index, false);
                }
                break;
            case "presentrules":
                if (newValue != null) {
                    setValue(PRESENTQTY, null, index, false);
                }
                break;
            case ISPRESENT://是否赠品响应
                // Turning the gift flag on shows contentflex and may prefill the batch fields from
                // the sales conditions; turning it off only hides contentflex.
                if ((boolean) newValue) {
                    setVisible(new String[]{"contentflex"});
                    ispresentChanged();
                } else {
                    setDisVisible(new String[]{"contentflex"});
                }
                break;
            case ISLADDER:
                isLadderChanged(true);
                break;
            case ISMULTISTAGE:
                isMultistageChanged(true);
                break;
            case ISRANGESPLIT:
                isRangeSplitChanged(true);
                break;
            case "owner":// 供应商
                // Changing the owner deletes every plain gift row, because the gift item lookup is
                // filtered by owner in beforeF7Select.
                this.getModel().deleteEntryData("presententity");
                break;
            case ISPRESENTBAG:
                isPresentBagChanged(true);
                break;
            case PRESENTBAG:
                // The new bag value is pushed down to that bag's detail rows.
                presentBagChanged(index,newValue);
                break;
            case CONDITION:
                break;
            default:
                break;
        }
    }


    /**
     * 操作事件监听
     * 保存前校验结果数据
     *
     * @param args 操作参数类
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only save is checked here; beforeConfirmResult throws KDBizException on any fault, which
        // stops the save.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // 对各类指定操作的处理
        switch (key) {
            case "save":
                // The data entity with true is passed in, though the checks read most values again
                // from the model.
                DynamicObject resultobj = this.getModel().getDataEntity(true);
                this.beforeConfirmResult(resultobj);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }


    //-------是否超出范围--------------------------------
    private void isbeyondpartchanged() {
        // The value is read as text and parsed, so anything other than "true" (ignoring case)
        // counts as false.
        Boolean isbeyondpart = Boolean.parseBoolean((this.getValue(ISBEYONDPART).toString()));
        if (isbeyondpart) {
            openbeyondpart();
        } else {
            closebeyondpart();
        }
    }


    private void ispresentChanged() {
        // Prefill runs only when the gift flag is on and no batch type is set yet, so it never
        // overwrites a batch type that is already chosen.
        DynamicObject model = this.getModel().getDataEntity(true);
        boolean ispresent = model.getBoolean(ISPRESENT);
        if (ispresent == false) return;
        //如果当前批次类型有数据，表示有变化
        DynamicObject batchtype = model.getDynamicObject(BATCHTYPE);
        if (batchtype != null) return;

        // The condition type comes from the sales-conditions view, found through the parent view's
        // page cache.
        String pageid = this.getView().getParentView().getPageCache().get("page_salesconditions");
        IFormView view = this.getView().getView(pageid);

        DynamicObject salescondition = view.getModel().getDataEntity(true);
        DynamicObject conditiontype = salescondition.getDynamicObject("conditiontype");
        // With no condition type on the sales conditions there is nothing to copy, and the batch
        // fields stay empty.
        if (conditiontype == null) return;
        //设置批基类型
        setValue(BATCHTYPE, conditiontype);
        String number = conditiontype.getString("number");
        // Only singleitem copies the item, unit and attribute from the sales condition; itemrange
        // and wholeorder set just the batch type, and any other number does the same.
        switch (number) {
            case "singleitem":
                setValue(BATCHITEM, salescondition.getDynamicObject(ITEM));
                setValue(BATCHUNIT, salescondition.getDynamicObject(UNIT));
                setValue(BATCHATTR, salescondition.getDynamicObject(ATTR));
                break;
            case "itemrange":
                break;
            case "wholeorder":
                break;
        }
    }

    /**
     * Single ladder shows the per-row start and end quantities and hides the multi-stage,
     * cumulative, batch-quantity and gift-bag fields. When isEmpty is true, those hidden values
     * are reset.
     */
    private void isLadderChanged(boolean isEmpty) {
        boolean isLadder = Boolean.parseBoolean(this.getValue(ISLADDER).toString());
        if (isLadder) {
            setVisible(new String[]{STARTLADDERQTY, ENDLADDERQTY});
            setDisVisible(new String[]{ISMULTISTAGE, ISCUMULATIVE,BATCHQTY,ISPRESENTBAG});
            if(isEmpty){
                this.setValue(ISCUMULATIVE, Boolean.FALSE, false);
                setValue(ISPRESENTBAG, Boolean.FALSE,false);
                // Batch quantity is set to zero here; beforeConfirmResult demands it be above zero
                // only when neither ladder nor multi-stage is on.
                this.setValue(BATCHQTY, BigDecimal.ZERO, false);
            }
        } else {
            // Switching ladder off by hand zeroes the start and end quantities on every gift row,
            // so stale ladder values are not checked later.
            if(isEmpty) {//清除循环数据
                DynamicObjectCollection presententity=this.getView().getModel().getEntryEntity("presententity");
                if(presententity!=null && presententity.size()>0){
                    for(int i=0;i<presententity.size();i++){
                        setValue(ENDLADDERQTY, BigDecimal.ZERO, i);
                        setValue(STARTLADDERQTY, BigDecimal.ZERO, i);
                    }
                }
            }
            setDisVisible(new String[]{STARTLADDERQTY, ENDLADDERQTY});
            setVisible(new String[]{ISMULTISTAGE, ISCUMULATIVE,BATCHQTY,ISPRESENTBAG});

        }
        // Gift-self layout depends on the ladder flags, so it is applied again after every ladder
        // change.
        ispresentselfchanged(isEmpty);
    }

    /**
     * Mirrors isLadderChanged: multi-stage shows the per-row match quantity, and switching it off
     * by hand zeroes that quantity on every gift row.
     */
    private void isMultistageChanged(boolean isEmpty) {
        boolean isMultistage = Boolean.parseBoolean(this.getValue(ISMULTISTAGE).toString());
        if (isMultistage) {
            setVisible(new String[]{MATCHQTY});
            setDisVisible(new String[]{ISLADDER, ISCUMULATIVE,BATCHQTY,ISPRESENTBAG});
            if(isEmpty){
                this.setValue(ISCUMULATIVE, Boolean.FALSE, false);
                setValue(ISPRESENTBAG, Boolean.FALSE,false);
                this.setValue(BATCHQTY, BigDecimal.ZERO, false);
            }
        } else {
            if(isEmpty) {//清除循环数据
                DynamicObjectCollection presententity=this.getView().getModel().getEntryEntity("presententity");
                if(presententity!=null && presententity.size()>0){
                    for(int i=0;i<presententity.size();i++){
                        setValue(MATCHQTY, BigDecimal.ZERO, i);
                    }
                }
            }

            setDisVisible(new String[]{MATCHQTY});
            setVisible(new String[]{ISLADDER, ISCUMULATIVE,BATCHQTY,ISPRESENTBAG});
        }
        // Reapplied for the same reason as in isLadderChanged: closepresentself and
        // emptyAndLockPresents branch on the multi-stage flag.
        ispresentselfchanged(isEmpty);

    }

    /**
     * 判断区间拆分
     */
    private void isRangeSplitChanged(boolean isEmpty) {
        // Gift-self can only be chosen while range split is on. Switching split off by hand also
        // clears gift-self, and on new data the field is just hidden.
        boolean israngesplit = Boolean.parseBoolean(this.getValue(ISRANGESPLIT).toString());
        if (israngesplit) {
            setVisible(new String[]{ISPRESENTSELF});
        } else {
            if(isEmpty)
                this.setValue(ISPRESENTSELF, Boolean.FALSE);
            setDisVisible(new String[]{ISPRESENTSELF});
        }

    }

    /**
     * 拷贝批基类型相关内容
     **/
    private void copyBatchTypeInfos() {
        // Copies the associated condition's item, judge standard, range-split flag, unit,
        // attribute and item range into the batch fields, then sets the batch type from the
        // condition type.
        DynamicObject condition = getAssociatedConditonObj();
        setValue(BATCHITEM, condition.get(ITEM));
        setValue(BATCHSTANDARD, condition.get("judgestandard"));
        setValue(ISRANGESPLIT, condition.get(ISRANGESPLIT));
        setValue(BATCHUNIT, condition.get(UNIT));
        setValue(BATCHATTR, condition.get(ATTR));
        // The item range is set only when the condition has one; otherwise the batch item range
        // stays unchanged.
        DynamicObject itemrange=condition.getDynamicObject(BATCHITEMRANGE);
        if(itemrange!=null)
            setItemrange(itemrange);

        setValue(BATCHTYPE, condition.get("conditiontype"));


    }

    /**
     * 判断是否赠本品
     */
    private void ispresentselfchanged(boolean isEmpty) {
        // Parsed from text the same way as the other flags, so a value other than "true" takes the
        // close path.
        boolean ispresentself = Boolean.parseBoolean(this.getValue(ISPRESENTSELF).toString());
        if (ispresentself) {
            openpresentself(isEmpty);
        } else {
            closepresentself(isEmpty);
        }
    }

    /**
     * 判断是否赠送包
     */
    private void isPresentBagChanged(boolean isEmpty) {
        // Gift bags replace the plain gift grid: bag mode shows the bag panels, hides the plain
        // gift panel and forces ladder and multi-stage off.
        boolean ispresentbag = Boolean.parseBoolean(this.getValue(ISPRESENTBAG).toString());
        if (ispresentbag) {
            setVisible(new String[]{"presentbagflex"});
            setVisible(new String[]{"presentbagdetailflex"});
            setDisVisible(new String[]{"presentflex"});
            // Ladder and multi-stage are set false and their fields hidden, since bags cannot be
            // combined with ladder pricing in this form.
            this.setValue(ISMULTISTAGE, Boolean.FALSE);
            this.setValue(ISLADDER, Boolean.FALSE);
            setDisVisible(new String[]{"ismultistage"});
            setDisVisible(new String[]{"isladder"});
            // Only a user change deletes the rows of the mode that is switched away from; new data
            // keeps what was loaded.
            if (isEmpty) {
                this.getModel().deleteEntryData(PRESENTENTITY);
            }
        }else{
            setDisVisible(new String[]{"presentbagflex"});
            setDisVisible(new String[]{"presentbagdetailflex"});
            setVisible(new String[]{"ismultistage"});
            setVisible(new String[]{"isladder"});
            setVisible(new String[]{"presentflex"});
            if (isEmpty) {
                // Leaving bag mode deletes both the bag rows and the bag detail rows.
                this.getModel().deleteEntryData(PRESENTBAGENTITY);
                this.getModel().deleteEntryData(SUBENTRYENTITY);
            }
        }
    }

    /**
     * 同步更新赠送包的子明细
     * @param value
     */
    private void presentBagChanged(int index,Object value) {
        // With no bag row at the index, or a bag that has no detail rows, nothing is written.
        DynamicObject parentrow=this.getModel().getEntryRowEntity(PRESENTBAGENTITY,index);
        if(parentrow==null) return;
        DynamicObjectCollection presententity =parentrow.getDynamicObjectCollection(SUBENTRYENTITY);
        if(presententity==null || presententity.size()==0) return;
        for (DynamicObject entity : presententity) {
            // Values are written straight onto the detail row objects and not through the model's
            // setValue.
            entity.set(SUBPRESENTBAG,value);
        }
        // The detail grid is refreshed so the values written straight onto the row objects show on
        // screen.
        this.getView().updateView(SUBENTRYENTITY);

    }

    /**
     * 是否超出部分
     */
    private void openbeyondpart() {
        // Beyond-part needs an associated condition; without one the user sees an error and the
        // flag is set back to false.
        if (!isAssociatedCondition()) {
            this.getView().showErrorNotification(ResManager.loadKDString("只能关联条件才能确定超出部分", "PromotionResultPresentEditPlugin_0", "drp-dpm-formplugin", new Object[0]));
            setValue(ISBEYONDPART, Boolean.FALSE);
            return;
        }
        //复制关联商品赋值到批基类型字段中
        copyBatchTypeInfos();
        //界面字段显示隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{
                BATCHTYPE, BATCHITEM, ISRANGESPLIT, BATCHUNIT, BATCHATTR, BATCHSTANDARD, BATCHITEMRANGE, "flex_itemrange"});

    }

    private void closebeyondpart() {
        // Shows again exactly the batch fields that openbeyondpart hides.
        this.getView().setVisible(Boolean.TRUE, new String[]{
                BATCHTYPE, BATCHITEM, ISRANGESPLIT, BATCHUNIT, BATCHATTR, BATCHSTANDARD, BATCHITEMRANGE, "flex_itemrange"});
    }

    /**
     * 打开赠本品
     */
    private void openpresentself(boolean isEmpty) {
        //判断批基类型是否是范围商品类型,是的情况区间拆分为是
        DynamicObject model = this.getModel().getDataEntity();
        // Gift-self is allowed when this result's own batch type is itemrange with range split on,
        // or else when the associated condition is itemrange with split on.
        DynamicObject batchtype=model.getDynamicObject(BATCHTYPE);
        if (batchtype!=null &&
                "itemrange".equals(batchtype.getString("number")) &&
                model.getBoolean(ISRANGESPLIT)) {
            emptyAndLockPresents(isEmpty);
            return;
        }

        //是否关联条件
        if (isAssociatedCondition()) {
            // This path reaches the associated condition only when the form's own batch type does
            // not allow gift-self.
            DynamicObject condition = getAssociatedConditonObj();
            //关联条件是范围商品类型情况，且拆分为是
            if ("itemrange".equals(condition.getDynamicObject("conditiontype").getString("number")) &&
                    condition.getBoolean(ISRANGESPLIT)) {
                emptyAndLockPresents(isEmpty);
                return;
            }
        }
        // Neither case holds, so an error is shown and gift-self is switched back off.
        this.getView().showErrorNotification(ResManager.loadKDString("批基范围是商品范围拆分时 或 关联条件拆分时 有效"
                , "PromotionResultPresentEditPlugin_1",
                "drp-dpm-formplugin", new Object[0]));
        setValue(ISPRESENTSELF, Boolean.FALSE);
    }

    private void closepresentself(boolean isEmpty) {
        // With ladder or multi-stage on, the gift grid is shown and presentselfqty is left as it
        // is. With both off, presentselfqty is hidden and zeroed on user changes.
        boolean isladder=this.getBooleanValue(ISLADDER);
        boolean ismultistage=this.getBooleanValue(ISMULTISTAGE);
        if(isladder || ismultistage){//开启阶梯或者多阶梯
            setVisible(new String[]{"presentflex"});
            return;
        }
        setDisVisible(new String[]{"presentselfqty"});
        setVisible(new String[]{"presentflex"});
        if (isEmpty)
            this.setValue("presentselfqty", BigDecimal.ZERO);
    }

    private void emptyAndLockPresents(boolean isEmpty) {
        // Without ladder or multi-stage, gift-self is a single presentselfqty, so that field is
        // shown, the gift grid hidden and its rows deleted on user changes.
        boolean isladder=this.getBooleanValue(ISLADDER);
        boolean ismultistage=this.getBooleanValue(ISMULTISTAGE);
        if(!isladder && !ismultistage){//未开启阶梯及多阶梯
            setVisible(new String[]{"presentselfqty"});
            setDisVisible(new String[]{"presentflex"});
            if (isEmpty)
                this.getModel().deleteEntryData(PRESENTENTITY);
            return;
        }
        // With ladder or multi-stage on, gift-self still uses the gift grid for its quantity
        // steps, so presentselfqty is hidden and zeroed instead.
        setDisVisible(new String[]{"presentselfqty"});
        setVisible(new String[]{"presentflex"});
        if (isEmpty){
            this.setValue("presentselfqty",BigDecimal.ZERO);
            DynamicObjectCollection presententity=this.getView().getModel().getEntryEntity("presententity");
            if(presententity!=null && presententity.size()>0){
                for(int i=0;i<presententity.size();i++){
                    // Items, units and attributes are cleared on each gift row so they are picked
                    // again from the item range through the gift-self F7 filter; quantities are
                    // kept.
                    setValue(PRESENTITEM, null, i);
                    setValue(PRESENTUNIT, null, i);
                    setValue(PRESENTATTR, null, i);
                }
            }
        }

    }

    /**
     * 批基类型变化
     */
    protected void batchtypechanged() {
        // Sets which batch fields are visible by batch type number; a null type or an unknown
        // number leaves the layout as it is.
        DynamicObject model = this.getModel().getDataEntity();
        DynamicObject batchtype = model.getDynamicObject(BATCHTYPE);
        if (batchtype == null) return;
        //选择是商品范围时 显示批基类型和区间拆分
        String typenumber = batchtype.getString("number");
        // itemrange shows the range panel and the split flag and hides the single-item fields;
        // wholeorder hides all of them; singleitem shows only the item, unit and attribute.
        if ("itemrange".equals(typenumber)) {
            //显示商品明细和区间显示，
            //选择是商品范围时 显示批基类型和区间拆分
            //批基商品，单位，属性隐藏
            showItemrangePanel();
            setVisible(new String[]{ISRANGESPLIT});
            setDisVisible(new String[]{BATCHITEM, BATCHUNIT, BATCHATTR});
        } else if ("wholeorder".equals(typenumber)) {
            //批基商品，单位，属性，批基类型隐藏
            setDisVisible(new String[]{BATCHITEM, BATCHUNIT, BATCHATTR, ISRANGESPLIT});
            //这里隐藏批基范围的话 再切换为商品范围的时候只能显示一个商品空面板
            hideItemrangePanel();
        } else if ("singleitem".equals(typenumber)) {
            //显示单一商品
            hideItemrangePanel();
            //隐藏区间拆分
            setDisVisible(new String[]{ISRANGESPLIT});
            setVisible(new String[]{BATCHITEM, BATCHUNIT, BATCHATTR});
        }

    }

    //---------F7控制---------------------------------------------------------------------------------------------------


    /**
     * F7控制
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // index is the current gift row and owner is the supplier used to filter item lookups;
        // both are read before the switch.
        super.beforeF7Select(e);

        // 属性标识
        String key = e.getProperty().getName();
        // 明细行索引
        int index = this.getCurrentRowIndex(PRESENTENTITY);
        // 获取供应商
        DynamicObject owner = getF7Value("owner");

        switch (key) {
            // 商品范围的商品清单
            case BATCHITEM:
                // A missing owner passes null, leaving supplier filtering to the shared helper.
                PromotionUiUtil.addItemFilter(e, owner == null ? null : owner.getPkValue());
                 break;

            // 商品范围的单位
            case BATCHUNIT:
                PromotionUiUtil.addUnitFilter(e, this.getView(), BATCHITEM);
                 break;

            // 商品范围的属性清单
            case BATCHATTR:
                PromotionUiUtil.addAttrFilter(e, this.getView(), BATCHITEM);
                break;

            //赠本品商品信息
            case PRESENTITEM:
                // In gift-self mode the gift item lookup is limited to items covered by the
                // item-range form, whether by item, brand or item class.
                if (this.getBooleanValue(ISPRESENTSELF)) {
                    //获取商品区间数据
                    String pageid = this.getView().getParentView().getPageCache().get("page_salesconditions");
                    pageid = this.getView().getView(pageid).getPageCache().get("page_itemrange");
                    IFormView itemrangeview = this.getView().getView(pageid);
                    IDataModel model = itemrangeview.getModel();
                    DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                    // qFilter first collects the OR of class prefix filters, is then reused for
                    // the brand query, and at the end holds the final id filter.
                    QFilter qFilter=null;


                    if (entryentity != null && entryentity.size() > 0) {
                        Set<Long> itemids=new HashSet<>(entryentity.size());
                        Set<Long> itembrandids=new HashSet<>(entryentity.size());
                        DynamicObjectCollection entryresult=null;
                        DynamicObject item;
                        // Each range row can add its item id, its brand id, and a longnumber
                        // prefix filter for its class.
                        for (DynamicObject dynamicObject : entryentity) {
                            //获取商品区间里的商品信息
                            item = dynamicObject.getDynamicObject(ITEM);
                            if (item !=null){
                                itemids.add(item.getLong("id"));
                            };

                            item= dynamicObject.getDynamicObject("itembrand");
                            if (item !=null){
                                itembrandids.add(item.getLong("id"));
                            };

                            item= dynamicObject.getDynamicObject("itemclass");
                            if (item !=null){
                                // Class matching is by longnumber prefix. For example, a class
                                // with longnumber 01.02 adds the pattern 01.02% and matches items
                                // in that class and any class below it.
                                if(qFilter==null)
                                    qFilter= new QFilter("itemclassentity.goodsclasssid.longnumber", "like", item.getString("longnumber") + "%");
                                else
                                    qFilter.or(new QFilter("itemclassentity.goodsclasssid.longnumber", "like", item.getString("longnumber")+"%"));
                            };
                        }

                        //处理商品分类
                        if (qFilter!=null){
                            // Item ids found by class are merged into the same set as the directly
                            // listed items, so duplicates collapse.
                            entryresult = QueryServiceHelper.query("mdr_item_info", "id,material.id", qFilter.toArray());
                            for (DynamicObject dynamicObject : entryresult) {
                                itemids.add(dynamicObject.getLong("id"));
                            }
                        }

                        //处理品牌
                        if (itembrandids.size()>0){
                            // Brands are matched through the item's itembrands multi-value field,
                            // and their item ids join the same set.
                            qFilter=new QFilter("itembrands.fbasedataid", "in",  itembrandids);
                            entryresult = QueryServiceHelper.query("mdr_item_info", "id", qFilter.toArray());
                            for (DynamicObject dynamicObject : entryresult) {
                                itemids.add(dynamicObject.getLong("id"));
                            }
                        }
                        // The filter is rebuilt from the merged id set alone; it stays null when
                        // the set is empty.
                        qFilter=null;
                        if (itemids.size()>0){
                            qFilter= new QFilter("id", "in", itemids);
                        }

                    }

                    //没有可选商品时，用空集合过滤
                    if(qFilter==null) qFilter= new QFilter("id","in",new HashSet<>());
                    // When the range yields no items, or has no rows, the filter is id in an empty
                    // set, so the lookup offers no items.
                    F7Utils.addF7Filter(e, qFilter);
                    break;
                }
                // Outside gift-self mode the gift item lookup uses the same owner filter as the
                // batch item.
                PromotionUiUtil.addItemFilter(e, owner == null ? null : owner.getPkValue());
                break;

            case "item":
                PromotionUiUtil.addItemFilter(e, owner == null ? null : owner.getPkValue());
                break;


            // 赠品的单位
            case "presentunit":
                // Gift unit and attribute filters use the current gift row index, while the
                // bag-detail unit and attribute use the event's own row.
                PromotionUiUtil.addUnitFilter(e, this.getView(), PRESENTITEM, index);
                break;
            // 商品的单位
            case UNIT:
                PromotionUiUtil.addUnitFilter(e, this.getView(), ITEM, e.getRow());
                break;
            case ATTR:
                PromotionUiUtil.addAttrFilter(e, this.getView(), ITEM, e.getRow());
                break;


            // 赠品的属性清单
            case "presentattr":
                //判断当前是否为赠本品
                if (this.getBooleanValue(ISPRESENTSELF)) {
                    //获取商品区间里的商品属性数据
                    IDataModel model = this.getView().getModel();
                    //获取当前行的赠品信息
                    DynamicObject presentitem = (DynamicObject) model.getValue(PRESENTITEM, index);
                    // Gift-self attribute choice needs the row's item first, because attributes
                    // come from range rows that match that item.
                    if (presentitem == null){
                        throw new KDBizException("请先选择商品。");
                    }
                    //获取商品区间数据
                    String pageid = this.getView().getParentView().getPageCache().get("page_salesconditions");
                    // Same page-cache chain as in propertyChanged to reach the item-range form.
                    pageid = this.getView().getView(pageid).getPageCache().get("page_itemrange");
                    IFormView itemrangeview = this.getView().getView(pageid);
                    model = itemrangeview.getModel();
                    DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                    // When the item-range form has no rows, this branch adds no filter at all.
                    if (entryentity != null && entryentity.size() > 0) {
                        Set<Long> attrids=new HashSet<>(entryentity.size());
                        DynamicObject item;
                        DynamicObject attr ;
                        for (DynamicObject dynamicObject : entryentity) {
                            //获取商品区间里的商品信息
                            item = dynamicObject.getDynamicObject(ITEM);
                            //判断两者商品是否一致，一致后，获取属性列表
                            if (item != null && Objects.equals(item.getPkValue(), presentitem.getPkValue())) {
                                // Collects the attributes listed on range rows that match the gift
                                // item; a matched row with no attribute adds nothing.
                                attr=dynamicObject.getDynamicObject(ATTR);
                                if (attr != null){
                                    attrids.add(attr.getLong("id"));
                                };

                            }
                        }
                        // The lookup is limited to the range's attributes when there are any;
                        // otherwise it falls back to the item's usual attribute filter.
                        if(attrids.size()>0){
                            F7Utils.addF7Filter(e, new QFilter("id", "in", attrids));
                            break;
                        }
                        PromotionUiUtil.addAttrFilter(e, this.getView(), PRESENTITEM, index);
                    }
                    break;
                }
                PromotionUiUtil.addAttrFilter(e, this.getView(), PRESENTITEM, index);
                break;
        }
    }


    /**
     * 结果提交后处理
     * 验证数据
     */
    @Override
    public void beforeConfirmResult(DynamicObject resultobj) throws KDBizException {
        // Checks run in order and the first failing check throws, so later checks are skipped once
        // one fails.
        DynamicObject batchType=(DynamicObject)getValue(BATCHTYPE);
        //1. 校验是否有批基类型
        boolean isladder,ismultistage;
        if (batchType == null)
            throw new KDBizException("买赠：请先选择批基范围");
        isladder=this.getBooleanValue(ISLADDER);
        ismultistage=this.getBooleanValue(ISMULTISTAGE);
        // Batch quantity must be above zero only for the plain mode; in ladder or multi-stage
        // modes the per-row quantities are checked in place of it.
        if(!isladder && !ismultistage){
            if( resultobj.getBigDecimal(BATCHQTY).compareTo(BigDecimal.ZERO)<=0)
                throw new KDBizException("买赠：赠送匹配值应大于0");
        }
        // The cast to boolean means the gift-self value must be set on the model.
        boolean ispresentself=(boolean)getValue(ISPRESENTSELF);
        //判断批基类型，赠送的商品是否为空
        //根据赠送商品的数量判断阶梯区间是否交叉，
        switch (batchType.getString("number")) {
            // singleitem needs a batch item and then the gift rows or bags, whatever the gift-self
            // flag says.
            case "singleitem":
                DynamicObject batchitem = (DynamicObject) getValue(BATCHITEM);
                if (batchitem == null)
                    throw new KDBizException("买赠：批基范围选择为单一商品时，商品不允许为空");

                checkPresententity();
                break;
            // itemrange checks the gift-self rows when gift-self is on and the plain gifts or bags
            // when it is off, then also needs a filled item range.
            case "itemrange":
                if (!ispresentself) {
                    checkPresententity();
                }else{
                    //赠送数量，阶梯开始，结束量不能为空
                   checkPresentSelfentity();
                }
                //批基范围是范围商品类型时，检查是否维护了批基范围
                String pageid = this.getView().getParentView().getPageCache().get("page_salesconditions");
                // Reaches the item-range form through the same page-cache chain used by the F7 and
                // change handlers.
                pageid = this.getView().getView(pageid).getPageCache().get("page_itemrange");
                IFormView itemrangeview = this.getView().getView(pageid);
                IDataModel model = itemrangeview.getModel();
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                // Only the first range row is tested; it must have an item, an item class or a
                // brand.
                if (entryentity == null || entryentity.size() == 0 ||
                        (entryentity.get(0).get(ITEM) == null && entryentity.get(0).get("itemclass") == null && entryentity.get(0).get("itembrand") == null))
                    throw new KDBizException("买赠：批基范围选择为范围商品时，请先维护好批基范围信息！");
                break;
            // wholeorder checks gifts only when gift-self is off; in gift-self mode it adds no
            // further check.
            case "wholeorder":
                //是否赠本品，赠送商品不能为空
                if (!ispresentself) {
                    checkPresententity();
                }
                break;
        }
    }

    /**
     * Checks gift-self data. Without ladder or multi-stage, a non-zero presentselfqty is enough;
     * otherwise each gift row is checked for empties, zero or reversed quantities, overlaps and a
     * consistent unit and attribute per item.
     */
    private void checkPresentSelfentity(){
        IDataModel dataModel = this.getView().getModel();

        boolean isladder = this.getBooleanValue(ISLADDER);
        boolean ismultistage = this.getBooleanValue(ISMULTISTAGE);
        // Only zero is rejected here, so a negative presentselfqty passes this check.
        if (!isladder && !ismultistage) {//非阶梯或多阶梯
            //数量不能为空
            if (dataModel.getDataEntity().getBigDecimal("presentselfqty").compareTo(BigDecimal.ZERO) == 0) {
                throw new KDBizException("买赠：赠本品勾选，赠本品数据要填大于0的数据。");
            }
            return;
        }
        //判断赠送的商品是否为空
        DynamicObjectCollection presententity = dataModel.getEntryEntity(PRESENTENTITY);
        // An empty gift grid fails at once, before the per-row checks.
        if (presententity == null || presententity.size() == 0)
            throw new KDBizException("买赠：请先维护好赠品信息。");
        // presentinfo groups checked rows by item, unit and attribute so overlaps are sought only
        // among rows with the same key; repeatseq groups overlapping seqs by item pk and name.
        int size = presententity.size();
        Map<String, List<PromotionResult>> presentinfo = new HashMap<String, List<PromotionResult>>(size);
        Map<String , List<String>> repeatseq =new HashMap<String , List<String>>();
        List<String> attremptySeq=new ArrayList<String>(size);
        List<PromotionResult> promotionresults = null;
        List<String> seq=null;
        PromotionResult promotionresult = null;
        DynamicObject dynamicObject, presentitem, presentunit, presentattr;
        StringBuilder emptyseq = new StringBuilder();
        StringBuilder zeroseq = new StringBuilder();
        StringBuilder sizeerrorseq = new StringBuilder();
        StringBuilder errorinfo = new StringBuilder();
        String key="";
        String repeatkey="";
        BigDecimal startladderqty=BigDecimal.ZERO;
        BigDecimal endladderqty=BigDecimal.ZERO;
        BigDecimal matchqty=BigDecimal.ZERO;
        BigDecimal presentqty=BigDecimal.ZERO;
        // mapItems keeps the first key seen for each item id; itemkeys collects names of items
        // whose later rows use another unit or attribute.
        Map<Long,String> mapItems=new HashMap<>(size);
        Set<String> itemkeys=new HashSet<>(size);
        long itemid=0L;
        boolean iscombination=false;


        // A row that fails any check is recorded under that check and skipped, so it does not
        // enter the overlap comparison.
        for (int i = 0; i < size; i++) {
            dynamicObject = presententity.get(i);
            presentitem = dynamicObject.getDynamicObject(PRESENTITEM);
            presentunit = dynamicObject.getDynamicObject(PRESENTUNIT);
            // A missing item, or a missing unit on a non-combination item, lists the row's seq as
            // empty.
            if (presentitem == null ) {
                emptyseq.append(dynamicObject.getString("Seq"));
                emptyseq.append(',');
                continue;
            }
            iscombination = presentitem.getBoolean("iscombination");
            // Combination items need no unit, matching itemChanged, which clears and locks their
            // unit and attribute.
            if (!iscombination && presentunit==null){
                emptyseq.append(dynamicObject.getString("Seq"));
                emptyseq.append(',');
                continue;
            }
            itemid=presentitem.getLong("id");
            presentqty=dynamicObject.getBigDecimal(PRESENTQTY);
            presentattr=dynamicObject.getDynamicObject(PRESENTATTR);
            // A missing attribute is a fault only for non-combination items that PromotionUiUtil
            // reports as having assist attributes.
            if(!iscombination && presentattr==null && PromotionUiUtil.hasAssistAttr(presentitem.getPkValue())){
                attremptySeq.add(dynamicObject.getString("Seq"));
                continue;
            }


            //查找商品，商品单位，商品属性是否唯一
            key=String.format("%s_%s_%s",itemid,
                    presentunit==null?0:presentunit.getPkValue(),
                    presentattr==null?0:presentattr.getPkValue());
            // Consistency is tested before the quantity checks, so rows with zero quantities still
            // count. Example: item 7 first as 7_1_0 and later as 7_2_0 adds the item's name once.
            repeatkey=mapItems.get(itemid);
            if(repeatkey==null){
                mapItems.put(itemid,key);
            }else if (repeatkey.compareTo(key)!=0 && !itemkeys.contains(presentitem.getString("Name"))){
                itemkeys.add(presentitem.getString("Name"));
                    }


            // Rows with the same item_unit_attribute key share one list, and each new row is
            // compared only with rows already in it.
            promotionresults=presentinfo.get(key);
            if(promotionresults==null){
                promotionresults=new ArrayList<PromotionResult>(size);
            }
            promotionresult=new PromotionResult();
            promotionresult.setSeq(dynamicObject.getInt("Seq"));

            // Multi-stage needs non-zero gift and match quantities; otherwise both ladder bounds
            // and the gift quantity must be non-zero.
            if (ismultistage){
                matchqty=dynamicObject.getBigDecimal(MATCHQTY);
                if (presentqty.compareTo(BigDecimal.ZERO)==0 || matchqty.compareTo(BigDecimal.ZERO)==0) {
                    zeroseq.append(dynamicObject.getString("Seq"));
                    zeroseq.append(',');
                    continue;
                }
                promotionresult.setMatchQty(matchqty);
            }else{
                startladderqty=dynamicObject.getBigDecimal(STARTLADDERQTY);
                endladderqty=dynamicObject.getBigDecimal(ENDLADDERQTY);
                if (presentqty.compareTo(BigDecimal.ZERO)==0 || startladderqty.compareTo(BigDecimal.ZERO)==0 || endladderqty.compareTo(BigDecimal.ZERO)==0) {
                    zeroseq.append(dynamicObject.getString("Seq"));
                    zeroseq.append(',');
                    continue;
                }

                // The start must be below the end. Example: start 10 and end 10 is rejected, and
                // so is start 20 and end 10.
                if(startladderqty.compareTo(endladderqty)>=0) {
                    sizeerrorseq.append(dynamicObject.getString("Seq"));
                    sizeerrorseq.append(',');
                    continue;
                }
                promotionresult.setStartLadderQty(startladderqty);
                promotionresult.setEndLadderQty(endladderqty);
            }

            // checkRepeat returns the seq of the first earlier row that overlaps, or an empty
            // string when none does.
            String repeatSeq=checkRepeat(promotionresult,promotionresults,ismultistage);
            if(!repeatSeq.isEmpty()){
                // Overlaps are grouped per item as "pk,name", and the part after the first comma
                // becomes the item name in the message.
                repeatkey=String.format("%s,%s",presentitem.getPkValue(),presentitem.getString("Name"));
                seq=repeatseq.get(repeatkey);
                if(seq==null){
                    seq=new ArrayList<String>(size);
                }
                // The earlier seq is added once per group, then the current seq. Example: row 5
                // overlaping row 2 gives "2,5"; a later row 8 overlapping row 2 gives "2,5,8".
                if (!seq.contains(repeatSeq))
                    seq.add(repeatSeq);
                seq.add(dynamicObject.getString("Seq"));
                repeatseq.put(repeatkey,seq);
            }
            // Only rows that pass all checks are added, so later rows are never compared against a
            // row that failed.
            promotionresults.add(promotionresult);
            presentinfo.put(key,promotionresults);
        }

        //为空判断的组合
        int length=emptyseq.length();
        // The trailing comma is cut before formatting. Example: "1,3," becomes "1,3".
        if(length>0){
            emptyseq.delete(length-1,length);
            errorinfo.append(String.format("分录%s,商品或计量单位为空",emptyseq));
        }

        if(attremptySeq.size()>0){
            errorinfo.append(String.format("分录%s辅助属性为空，请重新维护。",String.join(",",attremptySeq)));
        }

        // Zero-quantity wording depends on the mode; this method returns early when neither ladder
        // nor multi-stage is on, so one of the two branches always applies here.
        length=zeroseq.length();
        if(length>0){
            zeroseq.delete(length-1,length);
            if (isladder)
                errorinfo.append(String.format("分录%s,阶梯起始量、阶梯结束量跟赠送数量要填大于0的数据。",zeroseq));
            else if (ismultistage)
                errorinfo.append(String.format("分录%s,匹配数量跟赠送数量要填大于0的数据。",zeroseq));
        }

        length=sizeerrorseq.length();
        if(length>0){
            sizeerrorseq.delete(length-1,length);
            errorinfo.append(String.format("分录%s,阶梯起始量必须<阶梯结束量",sizeerrorseq));
        }

        // Ladder mode reports overlapping ladder ranges, and multi-stage reports repeated match
        // quantities.
        if(repeatseq.size()>0){
            for(Map.Entry<String,List<String>> repeatplan : repeatseq.entrySet()){
                if (isladder)
                    errorinfo.append(String.format("%s，分录%s行，阶梯量有重叠，请调整。",
                            repeatplan.getKey().split(",")[1],String.join(",",repeatplan.getValue())));
                else
                errorinfo.append(String.format("%s，分录%s行，匹配数量有重叠，请调整。",
                        repeatplan.getKey().split(",")[1],String.join(",",repeatplan.getValue())));

            }
        }



        // Lists items that appear with more than one unit or attribute among the gift-self rows.
        if(itemkeys.size()>0){
            errorinfo.append(String.format("增本品，同一赠品的计量单位跟辅助属性要一致，请重新维护商品：%s 的商品属性。",String.join(",",itemkeys)));
        }

        // All collected messages are joined into one exception so the user sees every faulty row
        // at once.
        if(errorinfo.length()>0){
            throw new KDBizException(String.format("买赠：%s",errorinfo));
        }
    }
    /**
     * 检查赠送数据是否正确
     * */
    private void checkPresententity() {
        // In bag mode the bag grid is checked in place of the plain gift grid.
        if(this.getBooleanValue(ISPRESENTBAG)){
            checkPresentBagEntity();
            return;
        }

        //判断赠送的商品是否为空


        IDataModel dataModel = this.getView().getModel();
        DynamicObjectCollection presententity = dataModel.getEntryEntity(PRESENTENTITY);
        // An empty plain gift grid fails at once, with no per-row checks.
        if (presententity == null || presententity.size() == 0)
            throw new KDBizException("买赠：请先维护好赠品信息！");

        boolean isladder = this.getBooleanValue(ISLADDER);
        boolean ismultistage = this.getBooleanValue(ISMULTISTAGE);
        int size = presententity.size();
        Map<String, List<PromotionResult>> presentinfo = new HashMap<String, List<PromotionResult>>(size);
        Map<String , List<String>> repeatseq =new HashMap<String , List<String>>();
        List<String> attremptySeq=new ArrayList<String>(size);
        List<PromotionResult> promotionresults = null;
        List<String> seq=null;
        PromotionResult promotionresult = null;
        DynamicObject dynamicObject, presentitem, presentunit, presentattr;
        StringBuilder emptyseq = new StringBuilder();
        StringBuilder zeroseq = new StringBuilder();
        StringBuilder sizeerrorseq = new StringBuilder();
        StringBuilder errorinfo = new StringBuilder();
        String key="";
        String repeatkey="";
        BigDecimal startladderqty=BigDecimal.ZERO;
        BigDecimal endladderqty=BigDecimal.ZERO;
        BigDecimal matchqty=BigDecimal.ZERO;
        BigDecimal presentqty=BigDecimal.ZERO;
        Map<Long,String> mapItems=new HashMap<>(size);
        long itemid=0L;
        Set<String> itemkeys=new HashSet<>(size);
        boolean iscombination=false;


        for (int i = 0; i < size; i++) {
            dynamicObject = presententity.get(i);
            presentitem = dynamicObject.getDynamicObject(PRESENTITEM);
            presentunit = dynamicObject.getDynamicObject(PRESENTUNIT);
            if (presentitem == null ) {
                emptyseq.append(dynamicObject.getString("Seq"));
                emptyseq.append(',');
                continue;
            }
            iscombination=presentitem.getBoolean("iscombination");
            if (!iscombination && presentunit==null){
                emptyseq.append(dynamicObject.getString("Seq"));
                emptyseq.append(',');
                continue;
            }
            // The attribute check comes before the key is built, so rows missing an attribute are
            // never counted as duplicates.
            presentattr=dynamicObject.getDynamicObject(PRESENTATTR);
            if(!iscombination && presentattr==null && PromotionUiUtil.hasAssistAttr(presentitem.getPkValue())){
                attremptySeq.add(dynamicObject.getString("Seq"));
                continue;
            }

            itemid=presentitem.getLong("id");
            presentqty=dynamicObject.getBigDecimal(PRESENTQTY);
            key=String.format("%s_%s_%s",itemid,
                    presentunit==null?0:presentunit.getPkValue(),
                    presentattr==null?0:presentattr.getPkValue());
            // In plain mode the gift quantity must be non-zero, and the same item with the same
            // unit and attribute may appear only once.
            if(!ismultistage && !isladder){
                if (presentqty.compareTo(BigDecimal.ZERO)==0) {
                    zeroseq.append(dynamicObject.getString("Seq"));
                    zeroseq.append(',');
                }
                // A zero quantity is noted but the row still takes part in the duplicate check.
                // Each row is compared only with the first key stored for its item id, and the
                // name is added once.
                repeatkey=mapItems.get(itemid);
                if(repeatkey==null){
                    mapItems.put(itemid,key);
                    continue;
                }
                if(repeatkey.compareTo(key)==0 && !itemkeys.contains(presentitem.getString("Name"))) {
                    itemkeys.add(presentitem.getString("Name"));
                }
                continue;
            }

            // Ladder and multi-stage rows go through the same zero, order and overlap checks as in
            // checkPresentSelfentity.
            promotionresults=presentinfo.get(key);
            if(promotionresults==null){
                promotionresults=new ArrayList<PromotionResult>(size);
            }
            promotionresult=new PromotionResult();
            promotionresult.setSeq(dynamicObject.getInt("Seq"));
            if (ismultistage){
                matchqty=dynamicObject.getBigDecimal(MATCHQTY);
                if (presentqty.compareTo(BigDecimal.ZERO)==0 || matchqty.compareTo(BigDecimal.ZERO)==0) {
                    zeroseq.append(dynamicObject.getString("Seq"));
                    zeroseq.append(',');
                    continue;
                }
                promotionresult.setMatchQty(matchqty);
            }else{
                startladderqty=dynamicObject.getBigDecimal(STARTLADDERQTY);
                endladderqty=dynamicObject.getBigDecimal(ENDLADDERQTY);
                if (presentqty.compareTo(BigDecimal.ZERO)==0 || startladderqty.compareTo(BigDecimal.ZERO)==0 || endladderqty.compareTo(BigDecimal.ZERO)==0) {
                    zeroseq.append(dynamicObject.getString("Seq"));
                    zeroseq.append(',');
                    continue;
                }

                if(startladderqty.compareTo(endladderqty)>=0) {
                    sizeerrorseq.append(dynamicObject.getString("Seq"));
                    sizeerrorseq.append(',');
                    continue;
                }
                promotionresult.setStartLadderQty(startladderqty);
                promotionresult.setEndLadderQty(endladderqty);
            }

            //检查数量是否有重叠
            String repeatSeq=checkRepeat(promotionresult,promotionresults,ismultistage);
            // Overlaps are grouped per item as "pk,name", with the earlier seq added once ahead of
            // the current one.
            if(!repeatSeq.isEmpty()){
                repeatkey=String.format("%s,%s",presentitem.getPkValue(),presentitem.getString("Name"));
                seq=repeatseq.get(repeatkey);
                if(seq==null){
                    seq=new ArrayList<>(size);
                }
                if (!seq.contains(repeatSeq))
                    seq.add(repeatSeq);
                seq.add(dynamicObject.getString("Seq"));
                repeatseq.put(repeatkey,seq);
            }


            promotionresults.add(promotionresult);
            presentinfo.put(key,promotionresults);

        }

        //为空判断的组合
        int length=emptyseq.length();
        // The trailing comma is cut, and the rows with a missing item or unit are reported.
        if(length>0){
            emptyseq.delete(length-1,length);
            errorinfo.append(String.format("分录%s,商品或计量单位为空。",emptyseq));
        }

        if(attremptySeq.size()>0){
            errorinfo.append(String.format("分录%s辅助属性为空，请重新维护。",String.join(",",attremptySeq)));
        }

        // The plain mode has its own message asking only for a gift quantity above zero.
        length=zeroseq.length();
        if(length>0){
            zeroseq.delete(length-1,length);
            if (isladder)
                errorinfo.append(String.format("分录%s,阶梯起始量、阶梯结束量跟赠送数量要填大于0的数据。",zeroseq));
            else if (ismultistage)
                errorinfo.append(String.format("分录%s,匹配数量跟赠送数量要填大于0的数据。",zeroseq));
            else
                errorinfo.append(String.format("分录%s,赠送数量要填大于0的数据。",zeroseq));
        }

        // Rows whose start is not below the end are reported together.
        length=sizeerrorseq.length();
        if(length>0){
            sizeerrorseq.delete(length-1,length);
            errorinfo.append(String.format("分录%s,阶梯起始量不能大于阶梯结束量",sizeerrorseq));
        }

        //重复判断数据
        if(repeatseq.size()>0){
            for(Map.Entry<String,List<String>> repeatplan : repeatseq.entrySet()){
                if (isladder)
                    errorinfo.append(String.format("%s，分录%s行，阶梯量有重叠，请调整。",
                            repeatplan.getKey().split(",")[1],String.join(",",repeatplan.getValue())));
                else
                    errorinfo.append(String.format("%s，分录%s行，匹配数量有重叠，请调整。",
                            repeatplan.getKey().split(",")[1],String.join(",",repeatplan.getValue())));

            }
        }


        // Names items that appear more than once with the same unit and attribute in plain mode.
        if(itemkeys.size()>0){
            errorinfo.append(String.format("%s的商品存在重复数据，请重新维护赠品信息。",String.join(",",itemkeys)));
        }

        // All messages are combined into one exception, so every faulty gift row is reported at
        // once.
        if(errorinfo.length()>0){
            throw new KDBizException(String.format("买赠：%s",errorinfo));
        }
    }

    /**
     * Checks each gift bag: a name and a non-zero total quantity, a name not used by an earlier
     * bag, and valid detail rows. Detail errors are added after the bag-level messages.
     */
    private void checkPresentBagEntity(){
        //判断赠品包是否为空
        IDataModel dataModel = this.getView().getModel();
        DynamicObjectCollection presentbagentitys = dataModel.getEntryEntity(PRESENTBAGENTITY);
        if (presentbagentitys == null || presentbagentitys.size() == 0)
            throw new KDBizException("买赠：请先维护好赠品包信息！");
        StringBuilder errorinfo = new StringBuilder();
        StringBuilder emptyseq = new StringBuilder();
        StringBuilder repeatseq = new StringBuilder();
        Set<String> itemkeys=new HashSet<>(presentbagentitys.size());
        String presentbag="";
        // A bag with an empty name or a zero presentsumqty is reported by seq and skipped, so its
        // details are not checked.
        for(DynamicObject presentbagentity:presentbagentitys){
           presentbag=presentbagentity.getString(PRESENTBAG);
           if (presentbag.isEmpty() ||  presentbagentity.getBigDecimal("presentsumqty").compareTo(BigDecimal.ZERO)==0) {
               emptyseq.append(presentbagentity.getString("Seq"));
               emptyseq.append(',');
               continue;
           }
           // Bag names must be unique. A repeat is reported by name, not by seq, and its details
           // are not checked.
           if (itemkeys.contains(presentbag))
           {
               repeatseq.append(presentbag);
               repeatseq.append(',');
               continue;
           }
           // Only the first bag with a given name has its details checked.
           itemkeys.add(presentbag);
            //检查赠品包明细
           checkPresentBagSubEntity(presentbagentity,errorinfo);
        }

        // Bag-level faults go first, then the detail messages that checkPresentBagSubEntity added
        // to errorinfo.
        StringBuilder strerror = new StringBuilder();
        int length=emptyseq.length();
        if(length>0){
            emptyseq.delete(length-1,length);
            strerror.append(String.format("赠品包分录%S,赠品包或赠品总数没有维护。",emptyseq));
        }
        length=repeatseq.length();
        if(length>0){
            repeatseq.delete(length-1,length);
            strerror.append(String.format("赠品包%S存在名称重复，请修改。",repeatseq));
        }
        if(errorinfo.length()>0){
            strerror.append(errorinfo);
        }
        if(strerror.length()>0){
            throw new KDBizException(String.format("买赠：%s",strerror));

        }
    }

    /**
     * Checks one bag's detail rows and adds messages to the shared errorinfo instead of throwing,
     * so all bags are checked before checkPresentBagEntity throws.
     */
    private void checkPresentBagSubEntity(DynamicObject presentbagentity,StringBuilder errorinfo){
        DynamicObjectCollection subentryentitys = presentbagentity.getDynamicObjectCollection(SUBENTRYENTITY);
        Object presentbag = presentbagentity.get(PRESENTBAG);
        // A bag with no detail rows gets one message and no further checks.
        if (subentryentitys == null || subentryentitys.size() == 0) {
            errorinfo.append(String.format("赠品包%S没有维护对应的赠品包明细，请先维护。",presentbag));
            return;
        }
        StringBuilder emptyseq = new StringBuilder();
        StringBuilder attremptySeq=new StringBuilder();
        DynamicObject item,unit,attr;
        boolean iscombination=false;
        int size=subentryentitys.size();
        Map<Long,String> mapItems=new HashMap<>(size);
        Set<String> itemkeys=new HashSet<>(size);
        String key="";
        String repeatkey="";
        long itemid=0L;
        // Rows with a missing item, or a missing unit on a non-combination item, and rows missing
        // a needed attribute are recorded and skipped.
        for(DynamicObject subentryentity:subentryentitys){
            item=subentryentity.getDynamicObject(ITEM);
            unit=subentryentity.getDynamicObject(UNIT);
            if (item==null){
                emptyseq.append(subentryentity.getString("Seq"));
                emptyseq.append(',');
                continue;
            }
            iscombination=item.getBoolean("iscombination");
            if (!iscombination && unit==null){
                emptyseq.append(subentryentity.getString("Seq"));
                emptyseq.append(',');
                continue;
            }
            attr=subentryentity.getDynamicObject(ATTR);
            if(!iscombination && attr==null && PromotionUiUtil.hasAssistAttr(item.getPkValue())){
                attremptySeq.append(subentryentity.getString("Seq"));
                attremptySeq.append(',');
                continue;
            }
            itemid=item.getLong("id");
            // Unlike the gift grid, the detail duplicate key is item and attribute only. Example:
            // one item with the same attribute and two units counts as a duplicate.
            key=String.format("%s_%s",itemid,
                    attr==null?0:attr.getPkValue());
            // Each row is compared only with the first key stored for its item id; a matching key
            // adds the item name once.
            repeatkey=mapItems.get(itemid);
            if(repeatkey==null){
                mapItems.put(itemid,key);
                continue;
            }
            if (repeatkey.compareTo(key)==0 && !itemkeys.contains(item.getString("Name"))){
                itemkeys.add(item.getString("Name"));
                continue;
            }

        }

        // Each message names the bag and lists the detail seqs after the trailing comma is cut.
        int length=emptyseq.length();
        if(length>0){
            emptyseq.delete(length-1,length);
            errorinfo.append(String.format("赠品包%S的赠品包明细分录%s,商品或计量单位为空",presentbag,emptyseq));
        }

        length=attremptySeq.length();
        if(length>0){
            attremptySeq.delete(length-1,length);
            errorinfo.append(String.format("赠品包%S的赠品包明细分录%s辅助属性为空，请重新维护。",presentbag,attremptySeq));
        }

        // Duplicate detail items are reported by item name within the bag.
        if(itemkeys.size()>0){
            errorinfo.append(String.format("赠品包%S的赠品包明细%S的商品存在重复，请重新维护。",presentbag,String.join(",",itemkeys)));
        }

    }

    /**
     * 检查匹配数量或阶梯量是否与已有分录重叠，返回重叠的分录号，无重叠时返回空字符串
     *
     * @param promotionresult
     * @param promotionresults
     * @param ismultistage
     * @return
     */
    private String checkRepeat(PromotionResult promotionresult, List<PromotionResult> promotionresults,boolean ismultistage) {
        // An empty list means no earlier row shares the key, so there is nothing to overlap.
        String repeatSeq= "";
        if (promotionresults.size()==0) return repeatSeq;
        for (PromotionResult result : promotionresults) {
            //多阶梯相同的数量，值有重复，退出循环
            if (ismultistage){
                // Multi-stage rows repeat when their match quantities are equal by compareTo, so 5
                // and 5.00 count as the same.
                if(result.getMatchQty().compareTo(promotionresult.getMatchQty())!=0) continue;;
                repeatSeq=String.valueOf(result.getSeq());
                break;

            }else{//单阶梯开始，结束量是否有重叠区间
                //上一条的结束数量必须大于第二条的开始，
                // 第二条的结束数量必须大于第一条的开始数量，满足条件退出循环
                if(!(result.getStartLadderQty().compareTo(promotionresult.getEndLadderQty()) > 0
                    || promotionresult.getStartLadderQty().compareTo(result.getEndLadderQty()) > 0))  {

                    // Ranges overlap unless one starts after the other ends, and shared end points
                    // count. Example: [1,10] and [10,20] overlap; [1,10] and [11,20] do not.
                    repeatSeq=String.valueOf(result.getSeq());
                    break;
                }
            }
        }
        // Only the first overlapping earlier row is returned, even when several overlap.
        return repeatSeq;
    }
    /**
     * Fills a bag detail row after its item changes. Combination items get no unit or attribute
     * and both cells are locked; other items get their sale unit, a stored hasattr flag and a
     * default attribute.
     */
    public void itemChanged(int index) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject item =(DynamicObject)model.getValue(ITEM, index);
        if(item==null) return;
        //组合商品，不需要填写单位和属性。
        if (item.getBoolean("iscombination")) {
            // Combination items clear the unit and attribute, matching the checks that do not
            // require them for such items.
            model.setValue(UNIT, null, index);
            model.setValue(ATTR, null, index);
            view.setEnable(Boolean.FALSE, index, new String[]{UNIT, ATTR});
        } else {
            // Sale unit and hasattr are read with one item-info query by the item's primary key.
            QFilter fs = new QFilter("id", "=", item.getPkValue());
            boolean hasattr = false;
            DynamicObject iteminfo= ItemUtil.getInfoByQFilter(fs,"saleunit,hasattr");

                // When the query finds nothing, the unit is left as it is and hasattr stays false,
                // so the attribute is locked.
                if(iteminfo!=null){
                    Object unit = iteminfo.get("saleunit");
                    if(unit != null) {   // 将找到的销售单位值到返回字段
                        model.setValue(UNIT, unit, index);
                    }
                    hasattr = iteminfo.getBoolean("hasattr");
                }

            // The unit stays editable for non-combination items, even when a sale unit was filled
            // in.
            view.setEnable(Boolean.TRUE, index, new String[]{UNIT});
            // hasattr is kept on the row so entryRowClick can restore the attribute's editable
            // state later without a query.
            model.setValue("hasattr", Boolean.valueOf(hasattr), index);
            if (hasattr) {
                //默认赋值商品属性第一个数据
                model.setValue(ATTR, ItemAttrUtil.getDefaultAttrId(item.getPkValue()), index);
                // The attribute cell is editable only when the item has attributes; otherwise it
                // is locked.
                view.setEnable(Boolean.TRUE, index, new String[]{ATTR});
            } else {
                view.setEnable(Boolean.FALSE, index, new String[]{ATTR});
            }
        }
    }


    /**
     * Copies one entry collection row by row into the target without ids; an empty source returns
     * and leaves the target entry as it is.
     */
    private void copyEntryRow(    DynamicObject toresult,DynamicObject resultobj,String entryKey){
        DynamicObjectCollection entrys = resultobj.getDynamicObjectCollection(entryKey);

        if (entrys.size()==0) return;
        DynamicObjectCollection  toentrys = toresult.getDynamicObjectCollection(entryKey);
        DynamicObjectType entryType=toentrys.getDynamicObjectType();
        DynamicObject toentry=null;

        for (DynamicObject entry : entrys) {
            // Each copy is a new object of the target collection's row type, so it matches the
            // target model's entry shape.
            toentry=new DynamicObject(entryType);
            // Bag rows skip their nested details in the property copy, and the recursive call then
            // copies those details into the new bag row.
            if(entryKey.compareTo(PRESENTBAGENTITY)==0) {
                Set<String> ignoreKeys=new HashSet<String>(2);
                ignoreKeys.add(SUBENTRYENTITY);
                DynamicObjectUtils.copyPropertiesWithOutId(toentry,entry,ignoreKeys);
                this.copyEntryRow(toentry,entry, SUBENTRYENTITY);
            }else
                DynamicObjectUtils.copyPropertiesWithOutId(toentry,entry);

            // Rows are added in source order, so the new entry keeps the source's row order.
            toentrys.add(toentry);
        }
    }

}
