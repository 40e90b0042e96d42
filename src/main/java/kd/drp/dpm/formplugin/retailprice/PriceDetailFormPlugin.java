/*
 * Drives the price detail form, keeping two entry grids in step: the editable "pricedetail" rows,
 * and the "pricedetailentity" price rows they are copied from and back into. When a distributed
 * bill loads, it builds one "pricedetail" row from each of the bill's price rows. It also builds
 * one from each source price-list row whose barcode is in the set from getRetain and not already
 * on the bill. Edits to watched price fields, and the disable and enable toolbar buttons, push
 * changed "pricedetail" values into the matching price row through setDetailEntry, or append a new
 * price row through addNewDetail when none matches. The toolbar actions also set the header
 * "enable" status and save the bill at once, while row clicks on "pricedetail" select the same row
 * indexes in "pricedetailentity".
 */
package kd.drp.dpm.formplugin.retailprice;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.business.retailprice.RetailItemPriceHelper;
import kd.drp.dpm.common.util.CommonUtil;
import kd.drp.dpm.common.util.PriceTypeUtil;

/**
 *  价格明细单据插件
 */
public class PriceDetailFormPlugin extends RetailPriceBasePlugin implements RowClickEventListener {
    /**
     * Toolbar item keys handled in itemClick; any other key falls to the default branch and does
     * nothing.
     */
    private static final String DETAILDISABLE = "detaildisable";
    private static final String DETAILENABLE = "detailenable";

    /**
     * Detail fields whose edits propertyChanged mirrors into the price rows on distributed bills;
     * highvalue and lowvalue are not in the set, so edits to them are not mirrored there.
     */
    private static final Set<String> CHANGED_FILEDS =new HashSet<>(Arrays.asList("retailvalue","factoryvalue","uniquevalue","membervalue","specialvalue","value1","value2","value3","value4","value5"));


    /**
     * Hooks this plugin to row clicks on the "pricedetail" grid so entryRowClick runs; the base
     * class registration runs first.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("pricedetail");
        entryGrid.addRowClickListener(this);
    }

    /**
     * Copies the selection by index, not by matching item, so row n of one grid selects row n of
     * the other; for a selection of [1, 3], rows 1 and 3 of "pricedetailentity" are selected with
     * row 3 as the focused row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        IFormView view=getView();
        EntryGrid detailGrid = view.getControl("pricedetail");
        int[] selectRows = detailGrid.getSelectRows();
        // An empty selection leaves the other grid's selection as it was.
        if(selectRows.length>0){
            EntryGrid entryGrid = view.getControl("pricedetailentity");
            entryGrid.selectRows(selectRows,selectRows[selectRows.length-1]);
        }
    }

    /**
     *明细工具栏按钮事件处理
     * @param evt {@link ItemClickEvent}
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        IFormView view = getView();
        String itemKey = evt.getItemKey();
        EntryGrid entryGrid = view.getControl("pricedetail");
        // Both actions work on the rows selected in "pricedetail" and stop with a tip, changing no
        // data, when none is selected.
        switch(itemKey){
            case DETAILDISABLE:
                int[] disableRow = entryGrid.getSelectRows();
                if(disableRow.length==0){
                    view.showTipNotification("请至少选择一条价格明细。");
                    return;
                }
                this.updateEntryInvalidProperties(disableRow);
                break;
            case DETAILENABLE:
                int[] enableRow = entryGrid.getSelectRows();
                if(enableRow.length==0){
                    view.showTipNotification("请至少选择一条价格明细。");
                    return;
                }
                this.clearEntryInvalidProperties(enableRow);
                break;
            default: break;
        }

    }

    /**
     * 设置失效属性
     * @param disableRow
     */
    private void updateEntryInvalidProperties(int[] disableRow){
        // Marks the selected detail rows as disabled ("isenable" true is the disabled flag),
        // stamps the login user and current time, syncs each row into its price row, then saves
        // the whole bill.
        IFormView view = getView();
        IDataModel model = view.getModel();
        model.beginInit();
        Boolean priceIsInvalid=null;
        DynamicObjectCollection entryEntity = model.getEntryEntity("pricedetail");
        for (int i=0;i<disableRow.length;i++) {
            // Rows already flagged are skipped, so their operator and date keep the first disable
            // stamp and their price rows are not touched.
            priceIsInvalid = entryEntity.get(disableRow[i]).getBoolean("isenable");

            //判断该明细是否已设置了失效属性，没有设置再设置
            if (!priceIsInvalid) {
                //新增前把分录已影响的属性重新设置
                entryEntity.get(disableRow[i]).set("disoper", CommonUtil.getLoginUser());
                entryEntity.get(disableRow[i]).set("disopdate", TimeServiceHelper.now());
                entryEntity.get(disableRow[i]).set("isenable", true);

                // Looks up the price row matching this detail row; -1 means none, so a full copy
                // is appended, otherwise only the three disable fields are copied into row target.
                int target=CommonUtil.isInPriceDetailList(entryEntity.get(disableRow[i]), model.getEntryEntity("pricedetailentity"), true);
                // 判断明细单价格分录中的调价是否有价格
                if(target==-1){
                    addNewDetail(entryEntity.get(disableRow[i]));
                }else {
                    setDetailEntry(disableRow[i],target,"disopdate");
                    setDetailEntry(disableRow[i],target,"disoper");
                    setDetailEntry(disableRow[i],target,"isenable");
                }

            }
        }
        //判断是否改单据的所有明细都已失效，如果是，父单据状态置为失效
        int i=0;
        // Counts flagged rows; when every row is flagged, e.g. 3 of 3, the header turns to "B"
        // with the disabler and time set, while with 2 of 3 the header is left as it was.
        for (DynamicObject entry : entryEntity) {
            if (entry.getBoolean("isenable")) {
                i++;
            }
        }
        if (i == entryEntity.size()) {
            model.setValue("enable","B");
            model.setValue("disabler",CommonUtil.getLoginUser());
            model.setValue("disabletime",TimeServiceHelper.now());
        }
        //保存,取消标识
        SaveServiceHelper.update(model.getDataEntity());
        model.setDataChanged(false);
        view.updateView();
        model.endInit();
    }


    /**
     * 清空所选明细的失效属性
     * @param enableRow
     */
    private void clearEntryInvalidProperties(int[] enableRow) {
        // Reverse of updateEntryInvalidProperties: clears the disable stamp and flag on the
        // selected rows that are flagged, syncs each into its price row and saves the bill.
        IDataModel model = getView().getModel();
        IFormView view=getView();
        model.beginInit();
        Boolean priceIsInvalid=null;
        DynamicObjectCollection entryEntity = model.getEntryEntity("pricedetail");
        for(int i=0;i<enableRow.length;i++){
            // Only flagged rows are reset; rows already enabled are left alone and not synced.
            priceIsInvalid=entryEntity.get(enableRow[i]).getBoolean("isenable");

            // 判断该明细是否已设置了有效属性，没有设置再设置
            if(priceIsInvalid){
                //新增前把分录已影响的属性重新设置
                entryEntity.get(enableRow[i]).set("disoper",null);
                entryEntity.get(enableRow[i]).set("disopdate",null);
                entryEntity.get(enableRow[i]).set("isenable",false);

                // 判断明细单价格分录中的调价是否有价格
                int target = CommonUtil.isInPriceDetailList(entryEntity.get(enableRow[i]), model.getEntryEntity("pricedetailentity"), true);
                // Same match rule as the disable path: append a full copy when no price row
                // matches, otherwise copy the three cleared fields into row target.
                if (target == -1) {
                    addNewDetail(entryEntity.get(enableRow[i]));
                } else {
                    setDetailEntry(enableRow[i], target, "disopdate");
                    setDetailEntry(enableRow[i], target, "disoper");
                    setDetailEntry(enableRow[i], target, "isenable");
                }
            }
        }

        //保存,如父单据状态为失效，则置为有效
        int i=0;
        // The loop stops at the first unflagged row, so i ends as 0 or 1; a single enabled row is
        // enough to set the header back to "A" and clear the disabler and time, e.g. 1 enabled row
        // of 3 gives "A".
        for(DynamicObject entry:entryEntity){
            if(!entry.getBoolean("isenable")){
                i++;
                break;
            }
        }
        if(i!=0){
            model.setValue("enable", "A");
            model.setValue("disabler",null);
            model.setValue("disabletime",null);
        }
        SaveServiceHelper.update(model.getDataEntity());
        model.setDataChanged(false);
        view.updateView();
        model.endInit();
    }

    /**
     * Mirrors an edit of one watched detail field into the matching price row, only when the
     * header "isdistributed" value reads as true.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 判断该单据是否为分销的单据，且判断属性是否为 包含 "retailvalue","factoryvalue","uniquevalue","membervalue","specialvalue","value1","value2","value3","value4","value5"
        IFormView view = getView();
        IDataModel model = view.getModel();
        Object isdistributed = model.getValue("isdistributed");

        // The flag is read through its string form, so only a value whose text is "true", in any
        // letter case, passes Boolean.parseBoolean.
        String isdistributedvalue=isdistributed.toString();
        String property = e.getProperty().getName();
        if(Boolean.parseBoolean(isdistributedvalue) && CHANGED_FILEDS.contains(property)){
                ChangeData[] changeSet = e.getChangeSet();
                // Only the first entry of the change set supplies the row, so a change spanning
                // several rows is mirrored for its first row alone.
                int rowIndex = changeSet[0].getRowIndex();
                DynamicObject entryRowEntity = model.getEntryRowEntity("pricedetail", rowIndex);
                // 判断明细单价格分录中的调价是否有价格
                int target = CommonUtil.isInPriceDetailList(entryRowEntity, model.getEntryEntity("pricedetailentity"), true);
                // With no match the whole detail row is appended as a new price row, already
                // carrying the new value; otherwise just the changed property is copied.
                if(target==-1){
                    addNewDetail(entryRowEntity);
                }else{
                    this.setDetailEntry(rowIndex,target,property);
                }
        }
    }

    /**
     * 明细单有过程的某一行新价格明细分录形成新的明细分录
     * @param object
     */
    private void addNewDetail(DynamicObject object){
        // Appends a price row built from a detail row, mapping each detail field to its price
        // counterpart, e.g. "retailvalue" to "retailprice" and "isenable" to "priceisinvalid";
        // this is the reverse of setPriceDetailEntry, and only the "pricedetailentity" grid is
        // redrawn.
        IFormView view = getView();
        IDataModel model = view.getModel();
        DynamicObject itemPrice = model.getDataEntity(true).getDynamicObjectCollection("pricedetailentity").addNew();
        itemPrice.set("item",object.getDynamicObject("itempk"));
        itemPrice.set("barcode",object.getDynamicObject("barcodepk"));
        itemPrice.set("priceunit",object.getDynamicObject("unit"));
        itemPrice.set("stocktype",object.getDynamicObject("stocktypepk"));
        itemPrice.set("pricenum",object.getInt("priceqty"));
        itemPrice.set("retailprice",object.getBigDecimal("retailvalue"));
        itemPrice.set("rpadjustnum",object.getInt("rvadjustnum"));
        itemPrice.set("factoryprice",object.getBigDecimal("factoryvalue"));
        itemPrice.set("fpadjustnum",object.getInt("fvadjustnum"));
        itemPrice.set("memberprice",object.getBigDecimal("membervalue"));
        itemPrice.set("mpadjustnum",object.getInt("mvadjustnum"));
        itemPrice.set("uniqueprice",object.getBigDecimal("uniquevalue"));
        itemPrice.set("upadjustnum",object.getInt("uvadjustnum"));
        itemPrice.set("specialprice",object.getBigDecimal("specialvalue"));
        itemPrice.set("spadjustnum",object.getInt("svadjustnum"));
        itemPrice.set("highprice",object.getBigDecimal("highvalue"));
        itemPrice.set("hpadjustnum",object.getInt("hvadjustnum"));
        itemPrice.set("lowprice",object.getBigDecimal("lowvalue"));
        itemPrice.set("lpadjustnum",object.getInt("lvadjustnum"));
        itemPrice.set("price1",object.getBigDecimal("value1"));
        itemPrice.set("p1adjustnum",object.getInt("v1adjustnum"));
        itemPrice.set("price2",object.getBigDecimal("value2"));
        itemPrice.set("p2adjustnum",object.getInt("v2adjustnum"));
        itemPrice.set("price3",object.getBigDecimal("value3"));
        itemPrice.set("p3adjustnum",object.getInt("v3adjustnum"));
        itemPrice.set("price4",object.getBigDecimal("value4"));
        itemPrice.set("p4adjustnum",object.getInt("v4adjustnum"));
        itemPrice.set("price5",object.getBigDecimal("value5"));
        itemPrice.set("p5adjustnum",object.getInt("v5adjustnum"));
        itemPrice.set("priceeffectdate",object.getDate("efdate"));
        itemPrice.set("priceinvaliddate",object.getDate("inefdate"));
        itemPrice.set("priceisinvalid",object.getBoolean("isenable"));
        itemPrice.set("disabloper",object.getDynamicObject("disoper"));
        itemPrice.set("disableopdate",object.getDate("disopdate"));
        itemPrice.set("pricecomment",object.getString("entrycomment"));
        view.updateView("pricedetailentity");
    }

    /**
     * 设置明细单价格分录的明细分录
     * @param index
     * @param target
     * @param property
     */
    private void setDetailEntry(int index, int target, String property){
        // Copies one value from detail row index to price row target, with PriceTypeUtil naming
        // the price field for the detail field; e.g. "retailvalue" with index 2 and target 5
        // writes row 2's value into row 5's mapped field, then redraws only row 5.
        IFormView view = getView();
        IDataModel model = view.getModel();
        model.beginInit();
        model.setValue(PriceTypeUtil.getPriceTypeByProp(property),
                model.getValue(property,index),target);
        model.endInit();
        view.updateView("pricedetailentity",target);
    }

    /**
     *如果是分销，在加载数据后，添加未选的货品明细
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Runs only when the header "isdistributed" flag is true.
        Boolean isDistributed =(Boolean) this.getView().getModel().getValue("isdistributed");
        if(isDistributed){
            IDataModel model = this.getView().getModel();
            Object sourcebillId = model.getValue("sourcebillid");
            // The source price list is loaded by "sourcebillid" as a "dpm_retailpricelist" bill,
            // and its price rows are the candidates for rows missing from this bill.
            DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(sourcebillId, "dpm_retailpricelist");
            DynamicObjectCollection sourceCol = sourceObj.getDynamicObjectCollection("pricedetailentity");

            DynamicObject branch = (DynamicObject) this.getView().getModel().getValue("channel");
            DynamicObjectCollection mdrItems = RetailItemPriceHelper.getSaleContent(branch);
            // mdrItemIds comes from the channel's sale content and the source bill through
            // getRetain; below it is compared with barcode primary keys.
            Set<Object> mdrItemIds=RetailItemPriceHelper.getRetain(mdrItems,sourceObj);

            DynamicObjectCollection branchCol = model.getEntryEntity("pricedetailentity");
            // Each price row already on this bill gets a detail row first; these appends go to
            // "pricedetail", so branchCol is not changed while it is being read.
            for (DynamicObject obj : branchCol) {
                this.setPriceDetailEntry(obj);
            }
            // Barcode primary keys already on this bill, used to skip source rows for the same
            // barcode.
            Set<Object> branchbarcode= new HashSet<>(branchCol.size());
            branchCol.stream().forEach(p->branchbarcode.add(p.getDynamicObject("barcode").getPkValue()));

            Object barcodePKValue=null;
            // A source row is added only when its barcode is in mdrItemIds and not on this bill;
            // e.g. source barcodes {A, B, C}, mdrItemIds {A, B} and bill barcodes {A} add a row
            // for B alone.
            for(DynamicObject obj:sourceCol){
                barcodePKValue=obj.getDynamicObject("barcode").getPkValue();
                //包含在适用门店内，且不包含在渠道中，则添加
                if(mdrItemIds.contains(barcodePKValue)&&(!branchbarcode.contains(barcodePKValue))){
                    this.setPriceDetailEntry(obj);
                }
            }
        }
    }

    /**
     * 把未添加的货品填入分销明细
     * @param priceDetailItem
     */
    private void setPriceDetailEntry(DynamicObject priceDetailItem) {
        // Appends a detail row built from a price row, either this bill's own or a source list
        // row, using addNewDetail's field mapping the other way round.
        DynamicObject item = null;
        DynamicObject parentObj = null;
        item = this.getModel().getDataEntity(true).getDynamicObjectCollection("pricedetail").addNew();
        // The new row's parent is the bill itself, so "pkid" gets the bill's primary key while
        // "entryid" keeps the primary key of the price row copied from.
        parentObj = (DynamicObject) item.getParent();

        item.set("pkid",parentObj.getPkValue());
        item.set("entryid",priceDetailItem.getPkValue());
        item.set("ischanged",Boolean.FALSE);
        item.set("itempk",priceDetailItem.get("item"));
        item.set("barcodepk",priceDetailItem.get("barcode"));
        item.set("unit",priceDetailItem.get("priceunit"));
        item.set("priceqty",priceDetailItem.get("pricenum"));
        item.set("stocktypepk",priceDetailItem.get("stocktype"));
        item.set("disoper",priceDetailItem.get("disabloper"));
        item.set("disopdate",priceDetailItem.get("disableopdate"));

        // For each price type the value goes into both the editable field and its "old" field,
        // which keeps the value as loaded; "ischanged" starts false.
        item.set("retailvalue",priceDetailItem.get("retailprice"));
        item.set("oldretail",priceDetailItem.get("retailprice"));
        item.set("rvadjustnum",priceDetailItem.get("rpadjustnum"));

        item.set("uniquevalue",priceDetailItem.get("uniqueprice"));
        item.set("oldunique",priceDetailItem.get("uniqueprice"));
        item.set("uvadjustnum",priceDetailItem.get("upadjustnum"));

        item.set("factoryvalue",priceDetailItem.get("factoryprice"));
        item.set("oldfactory",priceDetailItem.get("factoryprice"));
        item.set("fvadjustnum",priceDetailItem.get("fpadjustnum"));

        item.set("membervalue",priceDetailItem.get("memberprice"));
        item.set("oldmember",priceDetailItem.get("memberprice"));
        item.set("mvadjustnum",priceDetailItem.get("mpadjustnum"));

        item.set("specialvalue",priceDetailItem.get("specialprice"));
        item.set("oldspecial",priceDetailItem.get("specialprice"));
        item.set("svadjustnum",priceDetailItem.get("spadjustnum"));

        item.set("highvalue",priceDetailItem.get("highprice"));
        item.set("oldhigh",priceDetailItem.get("highprice"));
        item.set("hvadjustnum",priceDetailItem.get("hpadjustnum"));

        item.set("lowvalue",priceDetailItem.get("lowprice"));
        item.set("oldlow",priceDetailItem.get("lowprice"));
        item.set("lvadjustnum",priceDetailItem.get("lpadjustnum"));

        item.set("value1",priceDetailItem.get("price1"));
        item.set("oldvalue1",priceDetailItem.get("price1"));
        item.set("v1adjustnum",priceDetailItem.get("p1adjustnum"));

        item.set("value2",priceDetailItem.get("price2"));
        item.set("oldvalue2",priceDetailItem.get("price2"));
        item.set("v2adjustnum",priceDetailItem.get("p2adjustnum"));

        item.set("value3",priceDetailItem.get("price3"));
        item.set("oldvalue3",priceDetailItem.get("price3"));
        item.set("v3adjustnum",priceDetailItem.get("p3adjustnum"));

        item.set("value4",priceDetailItem.get("price4"));
        item.set("oldvalue4",priceDetailItem.get("price4"));
        item.set("v4adjustnum",priceDetailItem.get("p4adjustnum"));

        item.set("value5",priceDetailItem.get("price5"));
        item.set("oldvalue5",priceDetailItem.get("price5"));
        item.set("v5adjustnum",priceDetailItem.get("p5adjustnum"));


        item.set("efdate",priceDetailItem.get("priceeffectdate"));
        item.set("inefdate",priceDetailItem.get("priceinvaliddate"));
        item.set("isenable",priceDetailItem.get("priceisinvalid"));
        item.set("disopdate",priceDetailItem.get("disableopdate"));
        item.set("disoper",priceDetailItem.get("disabloper"));
        item.set("entrycomment",priceDetailItem.get("pricecomment"));
        // Building rows during load is not a user edit, so the dirty flag is cleared after each
        // row is added.
        this.getView().getModel().setDataChanged(false);
    }
}
