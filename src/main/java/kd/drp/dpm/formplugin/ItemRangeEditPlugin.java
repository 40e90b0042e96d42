/*
 * Form plugin for an item range bill whose entry rows choose an item class, brand, item, unit and
 * attribute. createNewData loads an existing range by the "id" parameter, or builds an id-free
 * copy of it when "iscopy" is true. afterCreateNewData then sets the owner and locks the entry in
 * view mode. beforeF7Select narrows each lookup. propertyChanged clears conflicting fields, so
 * changing one of item, class or brand empties the other two on that row.
 */
package kd.drp.dpm.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUiUtil;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.formplugin.MdrBasePlugin;
import kd.drp.mdr.formplugin.MdrFormPlugin;

public class ItemRangeEditPlugin extends MdrBasePlugin implements BeforeF7SelectListener {

    public static final String ITEM_CLASS = "itemclass";
    public static final String ITEM_BRAND = "itembrand";
    public static final String ISREMOVED = "isremvoed";
    public static final String ITEM = "item";
    public static final String UNIT = "unit";
    public static final String ATTR = "attr";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener for all five lookup fields, so beforeF7Select
        // below receives each of them.
        super.addF7Listener(this,new String[]{ITEM_CLASS, ITEM_BRAND, ITEM, UNIT, ATTR});
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        Object rangeid = this.getView().getFormShowParameter().getCustomParam("id");
        // Without an "id" parameter, the default new data from the base class is kept.
        if(rangeid != null) {
            DynamicObject itemrange = BusinessDataServiceHelper.loadSingle(rangeid, "dpm_itemrange");
            //判断是否是复制
            if (this.getView().getFormShowParameter().getCustomParam("iscopy") != null && Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("iscopy").toString())) {
                // This is the copy branch, taken only when parseBoolean sees the text "true" in
                // any case; any other value falls to the plain load. Header fields are copied
                // without ids and the entry collection is skipped here. Each source row is then
                // cloned into a fresh row of the entry type, giving the copy its own rows.
                DynamicObject toitemrange = BusinessDataServiceHelper.newDynamicObject("dpm_itemrange");
                Set<String> ignoreKeys = new HashSet<>(1);
                ignoreKeys.add("entryentity");
                DynamicObjectUtils.copyPropertiesWithOutId(toitemrange, itemrange, ignoreKeys);

                DynamicObjectCollection toentrys = toitemrange.getDynamicObjectCollection("entryentity");
                DynamicObjectType entryType = toentrys.getDynamicObjectType();
                DynamicObject toentry = null;
                for (DynamicObject fromentry : itemrange.getDynamicObjectCollection("entryentity")) {
                    toentry = new DynamicObject(entryType);
                    DynamicObjectUtils.copyPropertiesWithOutId(toentry, fromentry);
                    toentrys.add(toentry);
                }
                e.setDataEntity(toitemrange);
            } else {
                // When it is not a copy, the loaded range, ids included, becomes the form data.
                e.setDataEntity(itemrange);
            }
        }
    }

    /**
     * 商品、单位、属性及商品分类F7过滤条件
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject itemClassStandard;
        // The row index lets the unit and attribute filters read the item chosen on the same entry
        // row.
        String key = e.getProperty().getName();
        int index = e.getRow();
        switch (key){
            case UNIT:
                PromotionUiUtil.addUnitFilter(e, getView(), ITEM,index);
                break;
            case ATTR:
                PromotionUiUtil.addAttrFilter(e, getView(), ITEM,index);
                break;
            case ITEM:
                // Items are filtered by the header owner's primary key; with no owner, null is
                // passed to the helper.
                DynamicObject owner = this.getModel().getDataEntity().getDynamicObject("owner");
                PromotionUiUtil.addItemFilter(e, owner==null?null:owner.getPkValue());
                break;
            case ITEM_CLASS:
                //获取商品分类标准
                itemClassStandard = BusinessDataServiceHelper.loadSingle(7L,"mdr_classstandardapply");
                // The class standard id is read from the classstandardid_id field of record 7. It
                // is used twice, as the groupStandard custom parameter and as a filter on
                // standard, and the lookup allows only a single selection.
                long standardId = itemClassStandard.getLong("classstandardid_id");
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                listShowParameter.setCustomParam("groupStandard",standardId);
                listShowParameter.setMultiSelect(false);
                //添加过滤条件
                QFilter standardFilter = new QFilter("standard","=",standardId);
                listShowParameter.getListFilterParameter().getQFilters().add(standardFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // In view status the whole rangeentry control is disabled.
        if(OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())){
            this.getView().setEnable(Boolean.FALSE, new String[]{"rangeentry"});
        }
        // The owner is set from the "ownerid" parameter after the data is loaded or copied,
        // including when that parameter is null.
        Object ownerid = this.getView().getFormShowParameter().getCustomParam("ownerid");
        setValue("owner",ownerid);
    }

    /**
     * 新增行后禁用单位、属性
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        //获取单据体集合
        DynamicObjectCollection entrycol = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The new row is taken to be the last one. For example, with three rows, size 3 gives
        // index 2, whose unit and attr cells are disabled.
        this.getView().setEnable(Boolean.FALSE, entrycol.size() - 1, new String[]{"unit","attr"});
    }

    /**
     * 商品、商品分类或品牌变更时清空关联字段
     * @param e 属性更改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        int index = getRowIndex(e);
        String key = e.getProperty().getName();
        // When the shared thread-local flag is explicitly false, this one event is skipped and the
        // flag is removed, so later changes are handled again. A null or true flag lets the event
        // through.
        Boolean triggerChangeEventLocal = MdrFormPlugin.triggerChangeEventLocal.get();
        if(triggerChangeEventLocal != null && !triggerChangeEventLocal){
            MdrFormPlugin.triggerChangeEventLocal.remove();
            return;
        }
        switch (key){
            case ITEM:
                // Choosing an item lets the helper update unit and attribute for this row, then
                // brand and class are cleared.
                PromotionUiUtil.itemChanged(getView(), ITEM, UNIT, ATTR,index);
                this.setValue(ITEM_BRAND, null, index);
                this.setValue(ITEM_CLASS, null, index);
                break;
            case ITEM_CLASS:
                // A class excludes an item and a brand, so those two, plus unit and attribute, are
                // cleared and the unit and attribute cells are locked; the brand branch below
                // mirrors this.
                this.setValue(UNIT, null, index);
                this.setValue(ATTR, null, index);
                this.setValue(ITEM, null, index);
                this.setValue(ITEM_BRAND, null, index);
                this.getView().setEnable(Boolean.FALSE,index, new String[]{UNIT,ATTR});
                break;
            case ITEM_BRAND:
                this.setValue(UNIT, null, index);
                this.setValue(ATTR, null, index);
                this.setValue(ITEM, null, index);
                this.setValue(ITEM_CLASS, null, index);
                this.getView().setEnable(Boolean.FALSE,index, new String[]{UNIT,ATTR});
                break;
        }

    }

    @Override
    public void setValue(String key, Object value, int i) {
        // All row-level setValue calls in this class go through here and pass false as the extra
        // argument of the base method.
        super.setValue(key, value, i, false);
    }
}
