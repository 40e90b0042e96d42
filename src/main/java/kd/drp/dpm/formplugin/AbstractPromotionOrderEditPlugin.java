/*
 * Base form logic for promotion query and trial-calculation pages: it blocks opening unless the
 * promotion feature group is licensed, and it turns the form's header and one of two order grids
 * into a PromotionOrder. createPromotionOrder reads the order list grid and
 * createPromotionOrderFromResult reads the result order grid. Both first make sure the ORDER_ID
 * field holds an id, then copy customer, owner and every row, rejecting a row through
 * validateOrderEntry. Lookup helpers map a combination F7 record to the item or combination that
 * has the same number. Subclasses share state with these methods only through the form model.
 */
package kd.drp.dpm.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;
import kd.drp.mdr.common.util.ItemAttrUtil;
import kd.drp.mdr.formplugin.MdrBillPlugin;

/**
 * 促销查询、促销试算抽象插件
 *
 */
public abstract class AbstractPromotionOrderEditPlugin extends MdrBillPlugin {

     /*表体-订货单分录信息*/
    public final static String DATE = "orderdate";//日期
    /**
     * Header field that both builders fill with a generated global long id when one is needed; the
     * id is written to the form only and is not set on the PromotionOrder in the shown code.
     */
    public final static String ORDER_ID = "orderid";//订货单内码
    public final static String ORDER_LIST_ENTRY = "orderlist";//订货单分录
    /**
     * Row key whose value becomes the entry id of the matching PromotionOrderEntry.
     */
    public final static String ENTRY_ORDER_ID = "orderentryid";
    public final static String ENTRY_ORDER_ITEM = "orderitem";//商品
    public final static String ENTRY_ORDER_UNIT = "orderunit";//计量单位
    public final static String ENTRY_ORDER_ATTR = "orderattr";//辅助属性
    public final static String ENTRY_ORDER_QTY = "orderqty";//订货量
    public final static String ENTRY_ORDER_PRICE = "orderprice";//单价
    public final static String ENTRY_ORDER_AMOUNT = "orderamount";//金额
    public final static String ENTRY_ORDER_TYPE = "ordertype";//订货类型
    public final static String ENTRY_ORDER_IS_PRESENT = "orderispresent";//是否赠品
    public final static String ENTRY_ORDER_IS_COMBINATION = "orderiscombination";//是否组合行
    public final static String ENTRY_ORDER_COMBINATION_ID = "ordercombinationid";//组合标识
    /**
     * Copied into each PromotionOrderEntry as its source entry id, and matched by
     * getCombinationIndexByCombinationMark to find a combination row.
     */
    public final static String ENTRY_ORDER_COMBINATION_MARK = "ordercombinationmark";//组合商品标识

     /*表体-促销策略命中明细信息*/
    public final static String PROMOTION_POLICY_LIST_ENTRY = "promotionpolicylist";
    public final static String ENTRY_PROMOTION = "promotion";//促销赠送
    public final static String BUTTON_PROMOTION_POLICY_FIND = "promotionpolicyfind";//命中明细按钮

     /*表体-促销策略结果信息*/
    public final static String PROMOTION_RESULT_LIST_ENTRY = "resultlist";
    public final static String ENTRY_PROMOTION_RESULT_PRIORITY = "resultpriority";//排序
    public final static String ENTRY_PROMOTION_RESULT_POLICY = "resultpolicy";//策略名称
    public final static String ENTRY_PROMOTION_RESULT_RESULT_ID = "resultresultid";//促销结果
    public final static String ENTRY_PROMOTION_RESULT_IS_USED = "resultisused";//是否选用
    public final static String ENTRY_PROMOTION_RESULT_GROUP = "resultgroup";//类型+序号
    public final static String ENTRY_PROMOTION_RESULT_TYPE = "resulttype";//组合类型
    public final static String ENTRY_PROMOTION_RESULT_ITEM = "resultitem";//商品
    public final static String ENTRY_PROMOTION_RESULT_COMBINATION = "resultcombination";//组合
    public final static String ENTRY_PROMOTION_RESULT_ITEM_COMBINATION = "resultitem_combination";//商品/组合
    public final static String ENTRY_PROMOTION_RESULT_ITEM_UNIT = "resultitemunit";//计量单位
    public final static String ENTRY_PROMOTION_RESULT_ITEM_ATTR = "resultitemattr";//辅助属性
    public final static String ENTRY_PROMOTION_RESULT_ITEM_QTY = "resultitemqty";//数量
    public final static String ENTRY_PROMOTION_RESULT_ITEM_PRICE_DIFF = "resultitempricediff";//单价差
    public final static String ENTRY_PROMOTION_RESULT_ITEM_AMOUNT_DIFF = "resultitemamountdiff";//金额差

    public final static String BUTTON_PROMOTION_RESULT_SWITCH = "promotionresultswitch";//切换

    /**
     * Result order grid read by createPromotionOrderFromResult; its field keys below play the same
     * roles as the order list keys above.
     */
    public final static String RESULT_ORDER_LIST_ENTRY = "resultorderlist";
    public final static String ENTRY_RESULT_ORDER_ID = "resultorderentryid";
    public final static String ENTRY_RESULT_ORDER_ITEM = "resultorderitem";//商品
    public final static String ENTRY_RESULT_ORDER_UNIT = "resultorderunit";//计量单位
    public final static String ENTRY_RESULT_ORDER_ATTR = "resultorderattr";//辅助属性
    public final static String ENTRY_RESULT_ORDER_QTY = "resultorderqty";//订货量
    public final static String ENTRY_RESULT_ORDER_PRICE = "resultorderprice";//单价
    public final static String ENTRY_RESULT_ORDER_AMOUNT = "resultorderamount";//金额
    public final static String ENTRY_RESULT_ORDER_TYPE = "resultordertype";//订货类型
    public final static String ENTRY_RESULT_ORDER_IS_PRESENT = "resultorderispresent";//是否赠品
    public final static String ENTRY_RESULT_ORDER_IS_COMBINATION = "resultorderiscombination";//是否组合行
    public final static String ENTRY_RESULT_ORDER_COMBINATION_ID = "resultordercombinationid";//组合标识
    /**
     * Used as the source entry id of each entry built from the result grid.
     */
    public final static String ENTRY_RESULT_ORDER_COMBINATION_MARK = "resultordercombmark";//组合标识

    public final static String TOTAL_AMOUNT = "totalamount";//全部承担金额
    public final static String FULL_FREE_TOTAL_AMOUNT = "freetotalamount";//全赠承担金额
    public final static String PROMOTION_TOTAL_AMOUNT = "promotionamount";//促销分摊金额

    /**
     * Feature group code whose license preOpenForm checks.
     */
    private final static String PRO_SPM = "PRO_SPM";

    /**
     * Cancels opening with a localized message when the license check reports no license; when
     * licensed, the form opens with no further checks here.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(PRO_SPM);
        if (!checkResult.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请购买促销管理特性分组","AbstractPromotionOrderEditPlugin_5","drp-dpm-formplugin",new Object[0]));
        }
    }

    /**
     * 元素是否在数组中
     *
     * @param array 数组
     * @param obj int类型元素
     */
    public boolean isInArray(int[] array, int obj) {
        // Linear scan that returns on the first match; an empty array gives false, and a null
        // array throws NullPointerException.
        for (int i = 0; i < array.length; i++) {
            if (array[i] == obj) {
                return true;
            }
        }
        return false;
    }

    /**
     * 排序
     *
     * @param set 待排序set
     */
    public List<String> sortSet(Set<String> set) {
        // Copies the set into a new list and sorts it in natural String order, so {"b","a"}
        // becomes [a, b]; a null element makes the sort throw.
        List<String> list = new ArrayList<>(set);
        Collections.sort(list);
        return list;
    }

    /***
     * 根据商品组合id转换为商品id
     * @param id 内码
     * @return 商品id
     */
    public long convertCombinationF7IdToItemId(long id) {
        // Returns 0 when no item is found, so callers cannot tell a missing item from an id of 0.
        DynamicObject object = getItemByCombinationF7Id(id);
        return object != null ? object.getLong("id") : 0;
    }

    /**
     *
     * 根据商品组合id转换为商品id
     * @param id 内码
     * @return 商品id
     */
    public DynamicObject getItemByCombinationF7Id(long id) {
        // An id of 0 counts as no selection and skips both queries. Otherwise the F7 record is
        // read by id, and its number is used to find the item record with the same number; either
        // lookup coming back empty gives null.
        if (id != 0) {
            DynamicObject combinationF7 = QueryServiceHelper.queryOne("dpm_itemcombination_f7", "id,number", new QFilter("id", "=", id).toArray());
            if (combinationF7 != null) {
                return QueryServiceHelper.queryOne("mdr_item_info", "id", new QFilter("number", "=", combinationF7.getString("number")).toArray());
            }
        }
        return null;
    }

    /***
     * 根据商品组合id转换为组合id
     * @param id 内码
     * @return 组合id
     */
    public long convertCombinationF7IdToCombinationId(long id) {
        // Returns 0 when no combination is found, the same convention as
        // convertCombinationF7IdToItemId.
        DynamicObject object = getCombinationByCombinationF7Id(id);
        return object != null ? object.getLong("id") : 0;
    }

    /**
     *
     * 根据商品组合id转换为组合id
     * @param id 内码
     * @return 组合id
     */
    public DynamicObject getCombinationByCombinationF7Id(long id) {
        // Same two-step lookup as getItemByCombinationF7Id, but the number is matched against the
        // combination entity instead of item info.
        if (id != 0) {
            DynamicObject combinationF7 = QueryServiceHelper.queryOne("dpm_itemcombination_f7", "id,number", new QFilter("id", "=", id).toArray());
            if (combinationF7 != null) {
                return QueryServiceHelper.queryOne("dpm_item_combination", "id", new QFilter("number", "=", combinationF7.getString("number")).toArray());
            }
        }
        return null;
    }

    /**
     * 获取订货单分录
     *
     * @return 订货单分录
     */
    public DynamicObjectCollection getOrderList() {
        // Returns the model's live entry collection for the order list grid.
        return this.getModel().getEntryEntity(AbstractPromotionOrderEditPlugin.ORDER_LIST_ENTRY);
    }

    /**
     * 获取促销策略计算结果分录
     *
     * @return 促销策略计算结果分录
     */
    public DynamicObjectCollection getPromotionResultList() {
        return this.getModel().getEntryEntity(AbstractPromotionOrderEditPlugin.PROMOTION_RESULT_LIST_ENTRY);
    }

    /**
     * 获取与商品组合相同的第一行的行号
     *
     * @param combinationMark 组合标识
     * @return 行号
     */
    protected int getCombinationIndexByCombinationMark(String combinationMark, String entryName) {
        // Reads the order list field keys whatever entryName is, so the grid named must carry
        // fields with those keys. Returns the index of the first row whose mark equals
        // combinationMark and whose combination flag is set, or -1 when no row matches; a null
        // combinationMark throws.
        DynamicObjectCollection orderList = this.getModel().getEntryEntity(entryName);
        for (int i = 0; i < orderList.size(); i++) {
            DynamicObject entry = orderList.get(i);
            String mark = entry.getString(ENTRY_ORDER_COMBINATION_MARK);
            if (combinationMark.equals(mark) && entry.getBoolean(ENTRY_ORDER_IS_COMBINATION)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 创建促销单对象
     *
     * @return 促销单对象
     */
    protected PromotionOrder createPromotionOrder() {
        // Always asks for a fresh order id.
        return createPromotionOrder(true);
    }

    /**
     * 创建促销单对象
     *
     * @param isCreateNewId 是否新建
     * @return 促销单对象
     */
    protected PromotionOrder createPromotionOrder(boolean isCreateNewId) {
        // With true a new id is always generated and written to ORDER_ID. With false the existing
        // value is kept and a new one is made only when the field is null or blank.
        Object orderId = null;
        if (isCreateNewId) {
            orderId = DBServiceHelper.genGlobalLongId();
            this.setValue(AbstractPromotionOrderEditPlugin.ORDER_ID, orderId);
        } else {
            orderId = this.getValue(AbstractPromotionOrderEditPlugin.ORDER_ID);
            if (orderId == null || "".equals(orderId.toString().trim())) {
                orderId = DBServiceHelper.genGlobalLongId();
                this.setValue(AbstractPromotionOrderEditPlugin.ORDER_ID, orderId);
            }
        }
        DynamicObject order = this.getModel().getDataEntity();
        PromotionOrder porder = new PromotionOrder();
        // A missing customer or owner leaves the matching id null on the PromotionOrder instead of
        // failing.
        DynamicObject customer = order.getDynamicObject("customer");
        porder.setCustomerid(customer != null ? customer.getPkValue() : null);
        DynamicObject owner = order.getDynamicObject("owner");
        porder.setOwnerid(owner != null ? owner.getPkValue() : null);
        // The creation time is taken anew on each call.
        porder.setCreatetime(new Date());
        DynamicObjectCollection orderList = this.getModel().getEntryEntity(AbstractPromotionOrderEditPlugin.ORDER_LIST_ENTRY);
        // An empty grid yields an order with no entries.
        if (orderList.size() != 0) {
            for (DynamicObject entry : orderList) {
                DynamicObject item = entry.getDynamicObject(ENTRY_ORDER_ITEM);
                DynamicObject unit = entry.getDynamicObject(ENTRY_ORDER_UNIT);
                DynamicObject attr = entry.getDynamicObject(ENTRY_ORDER_ATTR);
                // Validation must run before the pk reads below: a missing item or unit would
                // otherwise throw NullPointerException. A failing row throws KDBizException
                // carrying its seq, and the whole build stops.
                validateOrderEntry(item, unit, attr, entry.get("seq"));
                PromotionOrderEntry pentry = new PromotionOrderEntry();
                pentry.setEntryid(entry.get(AbstractPromotionOrderEditPlugin.ENTRY_ORDER_ID));
                pentry.setItemid(item.getPkValue());
                pentry.setUnitid(unit.getPkValue());
                // The attribute is optional here and falls back to 0L when the row has none.
                pentry.setAttrid(attr != null ? attr.getPkValue() : 0L);
                pentry.setPrice(entry.getBigDecimal(AbstractPromotionOrderEditPlugin.ENTRY_ORDER_PRICE));
                pentry.setQty(entry.getBigDecimal(AbstractPromotionOrderEditPlugin.ENTRY_ORDER_QTY));
                pentry.setAmount(entry.getBigDecimal(AbstractPromotionOrderEditPlugin.ENTRY_ORDER_AMOUNT));
                pentry.setIspresent(entry.getBoolean(ENTRY_ORDER_IS_PRESENT));
                pentry.setIscombination(entry.getBoolean(ENTRY_ORDER_IS_COMBINATION));
                // The stored order type flag string is mapped to the SaleOrderEntryType constant.
                pentry.setType(SaleOrderEntryType.getByFlag(entry.getString(AbstractPromotionOrderEditPlugin.ENTRY_ORDER_TYPE)));
                pentry.setSourceentryid(entry.getString(ENTRY_ORDER_COMBINATION_MARK));
                porder.addEntry(pentry);
            }
        }
        return porder;
    }

    /**
     * 创建促销单对象
     *
     * @return 促销单对象
     */
    protected PromotionOrder createPromotionOrderFromResult() {
        // Unlike createPromotionOrder, this always keeps an existing id and generates one only
        // when the field is null or blank.
        Object orderId = this.getValue(AbstractPromotionOrderEditPlugin.ORDER_ID);
        if (orderId == null || "".equals(orderId.toString().trim())) {
            orderId = DBServiceHelper.genGlobalLongId();
            this.setValue(AbstractPromotionOrderEditPlugin.ORDER_ID, orderId);
        }
        DynamicObject order = this.getModel().getDataEntity();
        PromotionOrder porder = new PromotionOrder();
        DynamicObject customer = order.getDynamicObject("customer");
        porder.setCustomerid(customer != null ? customer.getPkValue() : null);
        DynamicObject owner = order.getDynamicObject("owner");
        porder.setOwnerid(owner != null ? owner.getPkValue() : null);
        porder.setCreatetime(new Date());
        // Rows come from the result order grid, so this builds the order as it stands after
        // promotion results, while createPromotionOrder builds it from the original order list.
        DynamicObjectCollection orderList = this.getModel().getEntryEntity(AbstractPromotionOrderEditPlugin.RESULT_ORDER_LIST_ENTRY);
        if (orderList.size() != 0) {
            for (DynamicObject entry : orderList) {
                DynamicObject item = entry.getDynamicObject(ENTRY_RESULT_ORDER_ITEM);
                DynamicObject unit = entry.getDynamicObject(ENTRY_RESULT_ORDER_UNIT);
                DynamicObject attr = entry.getDynamicObject(ENTRY_RESULT_ORDER_ATTR);
                validateOrderEntry(item, unit, attr, entry.get("seq"));
                PromotionOrderEntry pentry = new PromotionOrderEntry();
                pentry.setEntryid(entry.get(AbstractPromotionOrderEditPlugin.ENTRY_RESULT_ORDER_ID));
                pentry.setItemid(item.getPkValue());
                pentry.setUnitid(unit.getPkValue());
                pentry.setAttrid(attr != null ? attr.getPkValue() : 0L);
                pentry.setPrice(entry.getBigDecimal(AbstractPromotionOrderEditPlugin.ENTRY_RESULT_ORDER_PRICE));
                pentry.setQty(entry.getBigDecimal(AbstractPromotionOrderEditPlugin.ENTRY_RESULT_ORDER_QTY));
                pentry.setAmount(entry.getBigDecimal(AbstractPromotionOrderEditPlugin.ENTRY_RESULT_ORDER_AMOUNT));
                pentry.setIspresent(entry.getBoolean(ENTRY_RESULT_ORDER_IS_PRESENT));
                pentry.setIscombination(entry.getBoolean(ENTRY_RESULT_ORDER_IS_COMBINATION));
                pentry.setType(SaleOrderEntryType.getByFlag(entry.getString(AbstractPromotionOrderEditPlugin.ENTRY_RESULT_ORDER_TYPE)));
                pentry.setSourceentryid(entry.getString(ENTRY_RESULT_ORDER_COMBINATION_MARK));
                porder.addEntry(pentry);
            }
        }
        return porder;
    }

    /**
     * 创建订货分录校验
     */
    private void validateOrderEntry(DynamicObject item,DynamicObject unit,DynamicObject attr,Object seq){
        // Item and unit are required on every row. An attribute is required only when ItemAttrUtil
        // reports that the item has assist attributes. The row's seq fills the {0} placeholder, so
        // a row with seq 3 produces a message naming row 3.
        if(item == null || unit == null){
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行 未输入商品或计量单位","AbstractPromotionOrderEditPlugin_6","drp-dpm-formplugin",new Object[0]),seq));
        }
        if(ItemAttrUtil.hasAssistAttr(item.getPkValue()) && attr == null){
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("第{0}行 商品具有辅助属性，请输入辅助属性","AbstractPromotionOrderEditPlugin_7","drp-dpm-formplugin",new Object[0]),seq));
        }
    }

}
