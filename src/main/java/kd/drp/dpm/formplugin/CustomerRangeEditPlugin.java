/*
 * Edit form for a customer range, whose entry rows limit customers by supplier channel, region,
 * group, grade or sale organization. createNewData loads an existing range from the "id"
 * parameter, or builds an unsaved copy of it when "iscopy" is true, and afterCreateNewData then
 * presets the owner from the "ownerid" parameter. propertyChanged clears fields in the same row
 * that conflict with a new value. beforeF7Select requires an owner for every row selector except
 * sale organization, and narrows region and customer choices.
 */
package kd.drp.dpm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.formplugin.MdrBasePlugin;

/**
 * 客户范围表单插件
 * 
 *
 */
public class CustomerRangeEditPlugin extends MdrBasePlugin implements BeforeF7SelectListener {

    // 按钮
    public final static String BTN_SAVE = "btn_save";// 保存
    /**
     * Registered for clicks together with BTN_SAVE in registerListener.
     */
    public final static String BTN_DELETE = "btn_delete";// 删除分录
    // 分录
    public final static String ENTRY_LIST = "entryentity";	
    // 供货渠道
    public final static String OWNER = "owner";
    // 省
    public final static String PROVINCE = "province";
    // 市
    public final static String CITY = "city";
    // 区域
    public final static String AREA = "area";
    // 客户
    public final static String CUSTOMER = "customer";
    // 客户分组
    public final static String CUSTOMERGROUP = "customergroup";
    // 客户等级
    public final static String CUSTOMERGRADE = "customergrade";
    // 启用
    public final static String ISREMOVED = "isremoved";
    // 销售组织
    public final static String SALEORGID = "saleorgid";	
    public final static String ENTRY_DETAIL = "entrydetail";//分录明细

    /**
     * Customer group is not in the F7 list, so beforeF7Select never runs for it and its selector
     * has no filter here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { BTN_SAVE, BTN_DELETE });

        this.addF7Listener(this, new String[] {  
              PROVINCE, CITY, AREA, CUSTOMER, CUSTOMERGRADE,SALEORGID});
    }

  
    /**
     * With no "id" parameter the data created by super is kept. A copy is requested only when
     * "iscopy" parses as true; any other value loads and shows the stored record itself.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
        if(id != null){
            DynamicObject range = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("dpm_customerrange"));
            if(this.getView().getFormShowParameter().getCustomParam("iscopy") != null && Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("iscopy").toString())){
                DynamicObject torange = BusinessDataServiceHelper.newDynamicObject("dpm_customerrange");
                // Entry rows are left out of the header copy because they are rebuilt below as new
                // rows of the target collection's type, each copied without its id.
                Set<String> ignoreKeys = new HashSet<String>(1);
                ignoreKeys.add("entryentity");
                DynamicObjectUtils.copyPropertiesWithOutId(torange, range, ignoreKeys);
                DynamicObjectCollection entrys = torange.getDynamicObjectCollection("entryentity");
                DynamicObjectType entryType = entrys.getDynamicObjectType();
                DynamicObject entry = null;
                for(DynamicObject fromentry : range.getDynamicObjectCollection("entryentity")){
                    entry = new DynamicObject(entryType);
                    DynamicObjectUtils.copyPropertiesWithOutId(entry, fromentry);
                    entrys.add(entry);
                }
                e.setDataEntity(torange);
            }else{
                e.setDataEntity(range);
            }
        }
    }

    /**
     * Runs after createNewData, so an "ownerid" parameter overrides the owner of a loaded or
     * copied range as well.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object ownerid = this.getView().getFormShowParameter().getCustomParam("ownerid");
        if(ownerid != null){
            this.getModel().setValue(OWNER, ownerid);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

    }

    /**
     * Only the first item of the change set is read, and every clearing applies to the changed
     * row. Customer and the group or grade fields exclude each other, and group excludes grade. A
     * non-null customer clears sale org, group, grade, province, city and area. A non-null group,
     * grade, province or sale org clears customer. Province changes always clear city and area,
     * and city changes always clear area. Example: picking a province on row 2 that has a
     * customer, city and area clears all three.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        super.propertyChanged(e,key);
        int index = super.getRowIndex(e);
        ChangeData[] changeset = e.getChangeSet();
        Object newValue = changeset[0].getNewValue();
        switch (key) {
        case CUSTOMER:
            if(newValue != null){
                this.setValue(SALEORGID, null, index);
            	this.setValue(CUSTOMERGROUP, null, index);
                this.setValue(CUSTOMERGRADE, null, index);
                this.setValue(PROVINCE, null, index);
                this.setValue(CITY, null, index);
                this.setValue(AREA, null, index);
            }
            break;
        case CUSTOMERGROUP:
            if(newValue != null){
                this.setValue(CUSTOMER, null, index);
                this.setValue(CUSTOMERGRADE, null, index);
            }
            break;   
        case CUSTOMERGRADE:
            if(newValue != null){
                this.setValue(CUSTOMER, null, index);
                this.setValue(CUSTOMERGROUP, null, index);
            }
            break;
        case PROVINCE:
            if(newValue != null){                
                this.setValue(CUSTOMER, null, index);
            }
            this.setValue(AREA, null, index);
            this.setValue(CITY, null, index);
            break;
        case CITY:
            this.setValue(AREA, null, index);
            break;
        case SALEORGID:
            if(newValue != null){
                this.setValue(CUSTOMER, null, index);
            }
            break;
        }
    }

    // 上级为空判断
    private void checkIsOwnerEmpty() {
        Object owner = this.getModel().getDataEntity().get(OWNER);
        if (owner == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择供货渠道","CustomerRangeEditPlugin_1","drp-dpm-formplugin",new Object[0]) );
        }
    }

    /**
     * Province and grade only need an owner. City is filtered by the row's province and area by
     * the row's city. Customer is limited to the owner's authorized subordinates. Sale org gets
     * the filter from F7Utils and needs no owner.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        int rowIndex = e.getRow();
        List<QFilter> fitlers = null;
        switch (key) {
        case PROVINCE:
            this.checkIsOwnerEmpty();
            break;
        case CITY:
            this.checkIsOwnerEmpty();
            fitlers = this.getAddressFilters(e, PROVINCE, rowIndex);
            F7Utils.addF7Filter(e, fitlers);
            break;
        case AREA:
            this.checkIsOwnerEmpty();
            fitlers = this.getAddressFilters(e, CITY, rowIndex);
            F7Utils.addF7Filter(e, fitlers);
            break;
        case CUSTOMER:
            this.checkIsOwnerEmpty();
            // checkIsOwnerEmpty has already thrown if no owner is set, so this dereference runs
            // only with an owner present.
            Object ownerid = this.getModel().getDataEntity().getDynamicObject(OWNER).getPkValue();//供货渠道id
            F7Utils.addF7Filter(e, CustomerUtil.getAllAuthSubsIdsQFilter(ownerid));            
            break;
        case CUSTOMERGRADE:
            this.checkIsOwnerEmpty();
            
            break;
        case SALEORGID:
            F7Utils.addF7Filter(e, F7Utils.getSaleOrgFitler());           
            break;
        }

    }

    /**
     * Reads the parent region from the given row and returns one filter whose parent equals that
     * region's pk; for example, choosing an area on a row whose city is X lists only areas whose
     * parent is X. A missing parent cancels the event and throws, asking for province/city when
     * the city is empty and for province otherwise.
     */
    private List<QFilter> getAddressFilters(BeforeF7SelectEvent e, String fieldName, int rowindex) {
        List<QFilter> fitlers = new ArrayList<QFilter>();
        DynamicObject entry = this.getRowInfo(ENTRY_LIST, rowindex);
        DynamicObject address = entry.getDynamicObject(fieldName);
        if (address == null) {
            if (fieldName.compareTo(CITY) == 0) {
                e.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请先选择省/市","CustomerRangeEditPlugin_2","drp-dpm-formplugin",new Object[0]));
            } else {
                e.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("请先选择省","CustomerRangeEditPlugin_3","drp-dpm-formplugin",new Object[0]));
            }
        }

        fitlers.add(new QFilter("parent", "=", address.getPkValue()));
        return fitlers;
    }

}
