/*
 * Drives the edit form of a rebate promotion result. It shows or hides the item-range,
 * whole-order, ladder and loop-quantity fields as the batch type, ladder and stacking flags
 * change, clearing dependent values along the way. Item, class, brand, unit and attribute lookups
 * are narrowed before each selection dialog opens. Field handlers share the inherited
 * triggerChangeEvent flag, so resets made in code are not handled as user edits. Before a result
 * is confirmed, checkBatchType gathers every row problem into one message and throws it;
 * CopyResultData builds a fresh result from another, with new entry rows.
 */
package kd.drp.dpm.formplugin.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUiUtil;
import kd.drp.dpm.common.model.PromotionResult;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.DynamicObjectUtils;

/**
 * 返利结果单
 */
public class PromotionResultRebateEditPlugin extends AbstractPromotionResultEditPlugin implements BeforeF7SelectListener {

    /**
     * Property keys of the header flags and the per-row ladder bounds, shared by the visibility
     * handlers and the validation.
     */
    public static final String ISREBATE = "isrebate";
    public static final String ISLADDER = "isladder";
    public static final String STARTLADDERQTY = "startladderqty";
    public static final String ENDLADDERQTY = "endladderqty";

    /**
     * 复制：将参数结果单据的数据复制到此结果单上，适用于不同单页面相同类型的数据复制
     *
     * @param resultobj
     * @throws KDBizException
     */
    @Override
    public DynamicObject CopyResultData(DynamicObject resultobj) throws KDBizException {
        // The copy starts as a new, empty object of this form's model, so only what the copies
        // below set is taken from the source.
        DynamicObject toresult = BusinessDataServiceHelper.newDynamicObject(getModelName());
        // 不处理分录属性
        Set<String> ignoreKeys = new HashSet<>(1);
        ignoreKeys.add("entryentity");
        // Entry rows are skipped here and rebuilt below as new rows of the target's own
        // collection.
        DynamicObjectUtils.copyPropertiesWithOutId(toresult, resultobj, ignoreKeys);
        // 处理分录属性
        DynamicObjectCollection entrys = toresult.getDynamicObjectCollection("entryentity");
        // New rows take the target collection's own row type, so each row fits the collection it
        // is added to; copying without id leaves row ids to be assigned fresh.
        DynamicObjectType entryType = entrys.getDynamicObjectType();
        DynamicObject entry = null;
        for (DynamicObject fromentry : resultobj.getDynamicObjectCollection("entryentity")) {
            entry = new DynamicObject(entryType);
            DynamicObjectUtils.copyPropertiesWithOutId(entry, fromentry);
            entrys.add(entry);
        }
        return toresult;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 隐藏单品范围面板，按折扣范围和是否阶梯数量初始化显示
        hideItemrangePanel();
        // Passing false keeps any existing rows and ladder quantities when the form first opens;
        // only later user changes delete or zero them.
        changeBatchType(false);
        isLadderChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for the five lookup fields; beforeF7Select below narrows each one.
        super.addF7Listener(this, "itemclass", "itembrand", "item", "unit", "attr");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        int index = e.getRow();
        switch (key) {
            case "itemclass":
                // 商品分类
                F7Utils.addF7Filter(e, getItemClassFilter());
                // Reads the class standard from a fixed record of mdr_classstandardapply. The same
                // id is handed to the list as a custom parameter and as a standard filter, so only
                // classes of that standard are offered, and only one can be picked.
                DynamicObject itemClassStandard = BusinessDataServiceHelper.loadSingle(7L, "mdr_classstandardapply");
                long standardId = itemClassStandard.getLong("classstandardid_id");
                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                listShowParameter.setCustomParam("groupStandard", standardId);
                listShowParameter.setMultiSelect(false);
                QFilter standardFilter = new QFilter("standard", "=", standardId);
                listShowParameter.getListFilterParameter().getQFilters().add(standardFilter);
                break;
            case "itembrand":
                // 品牌
                F7Utils.addF7Filter(e, getItemBrandFilter());
                break;
            case "item":
                // 单品
                PromotionUiUtil.addItemFilter(e, getOwnerID());
                break;
            case "unit":
                // 计量单位
                PromotionUiUtil.addUnitFilter(e, getView(), "item", index);
                break;
            case "attr":
                // 辅助属性
                PromotionUiUtil.addAttrFilter(e, getView(), "item", index);
                break;
            default:
                break;
        }
    }

    /**
     * 获取排除已选商品分类
     */
    public QFilter getItemClassFilter() {
        // Every row's chosen class goes into the excluded set, including the row being edited, so
        // a class already used anywhere in the entry cannot be picked again; rows without a class
        // are skipped.
        DynamicObjectCollection rules = this.getModel().getEntryEntity("entryentity");
        Set<Object> idSet = new HashSet<>();
        for (DynamicObject rule : rules) {
            DynamicObject itemClass = rule.getDynamicObject("itemclass");
            if (itemClass != null) {
                idSet.add(itemClass.getPkValue());
            }
        }
        return new QFilter("id", "not in", idSet);
    }

    /**
     * 获取排除已选品牌
     */
    public QFilter getItemBrandFilter() {
        // Works like the class filter: brands already on any row are excluded from the lookup.
        DynamicObjectCollection rules = this.getModel().getEntryEntity("entryentity");
        Set<Object> idSet = new HashSet<>();
        for (DynamicObject rule : rules) {
            DynamicObject itemBrand = rule.getDynamicObject("itembrand");
            if (itemBrand != null) {
                idSet.add(itemBrand.getPkValue());
            }
        }
        return new QFilter("id", "not in", idSet);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        int index = getRowIndex(e);
        String key = e.getProperty().getName();
        // The flag is inherited; while it is false this handler ignores every change, which keeps
        // value resets done in code from re-entering these branches.
        if (triggerChangeEvent) {
            // Only the first change in the set is read, and only the rebate flag branch uses it.
            Object newValue = e.getChangeSet()[0].getNewValue();
            switch (key) {
                case "itemclass":
                case "itembrand":
                case "item":
                    // 重置单品相关控件的值
                    this.clearContextWithOutKey(key, index);
                    // clearContextWithOutKey turns the flag off before its resets; turning it back
                    // on here lets later user edits be handled again.
                    triggerChangeEvent = true;
                    break;
                case "batchtype":
                    // 折扣范围: 如果是整单，隐藏单品范围
                    changeBatchType(true);
                    break;
                case "isactonsingleentry":
                    // 是否叠加折扣
                    changeIsActOnSingle();
                    break;
                case ISREBATE:
                    // 是否为返利
                    if (((Boolean) newValue)) {
                        this.setVisible("contentflex");
                    } else {
                        this.setDisVisible("contentflex");
                    }
                    break;
                // Ladder fields are updated first, then the panels, because
                // setItemRangeFlexVisible and setWholeOrderFlexVisible read the ladder flag and
                // hide the order-start, loop and whole-rate fields when it is on. With true, rows
                // are wiped when the item range part is hidden.
                case ISLADDER:
                    // 是否阶梯数量
                    isLadderChanged(true);
                    // 折扣范围:处理是否阶梯数量 会影响整单按钮设置
                    changeBatchType(true);
                    break;
                case "owner":
                    // 清空明细
                    this.getModel().deleteEntryData("entryentity");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理是否阶梯数量
     *
     * @param isEmpty
     */
    private void isLadderChanged(boolean isEmpty) {
        // The value is turned into a string and parsed, so anything whose text is not true counts
        // as not ladder.
        boolean isLadder = Boolean.parseBoolean(this.getValue(ISLADDER).toString());
        if (isLadder) {
            this.setVisible(STARTLADDERQTY, ENDLADDERQTY);
        } else {
            if (isEmpty) { // 删除明细上对应阶梯字段数据（用于初始化页面,勾选是否阶梯数量为否，不清空记录值）
                // With isEmpty true, each row's start and end ladder quantity is set to zero, so
                // three rows get six writes; with false, the stored values stay and only the
                // columns are hidden.
                DynamicObjectCollection presententity = getView().getModel().getEntryEntity("entryentity");
                if (presententity != null && presententity.size() > 0) {
                    for (int i = 0; i < presententity.size(); i++) {
                        this.setValue(ENDLADDERQTY, BigDecimal.ZERO, i);
                        this.setValue(STARTLADDERQTY, BigDecimal.ZERO, i);
                    }
                }
            }
            this.setDisVisible(STARTLADDERQTY, ENDLADDERQTY);
        }
    }


    private void changeBatchType(boolean isdelete) {
        DynamicObject batchType = (DynamicObject) this.getValue("batchtype");
        // With no batch type, both the item range and whole order parts are hidden, and rows are
        // deleted when isdelete is true.
        if (batchType == null) {
            setItemRangeFlexVisible(false, isdelete);
            setWholeOrderFlexVisible(false);
            return;
        }

        // The type's number picks the layout: itemrange shows the row fields and refreshes loop
        // quantity, and wholeorder shows the whole-order rate; any other number leaves visibility
        // as it was.
        switch (batchType.getString("number")) {
            case "itemrange":
                setItemRangeFlexVisible(true, isdelete);
                setWholeOrderFlexVisible(false);
                changeIsActOnSingle();
                break;
            case "wholeorder":
                setItemRangeFlexVisible(false, isdelete);
                setWholeOrderFlexVisible(true);
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏显示单品范围面板
     *
     * @param b
     */
    private void setItemRangeFlexVisible(boolean b, boolean isdelete) {
        // Rows are removed only when the range is hidden because of a user change, not on form
        // creation.
        if (!b && isdelete) {
            this.getModel().deleteEntryData("entryentity");
        }
        // 阶梯数量时不显示单品范围也保留返利面板，但隐藏单品相关字段
        boolean isladder = this.getBooleanValue(ISLADDER);
        // In ladder mode the rebate panel stays visible even without the item range, but the item
        // columns, order-start fields and loop quantity are hidden. Otherwise the panel follows b
        // and the item columns are shown again, while loop quantity is left to
        // changeIsActOnSingle.
        if (!b && isladder) {
            getView().setVisible(Boolean.TRUE, new String[]{"rebateflex"});
            setDisVisible("itemclass", "itembrand", "item",
                    "unit", "attr", "iscombination", "modelnum", "baseunit", "startorderamount", "startorderqty", "loopqty");
        } else {
            getView().setVisible(b, new String[]{"rebateflex"});
            this.setVisible("itemclass", "itembrand", "item",
                    "unit", "attr", "iscombination", "modelnum", "baseunit", "startorderamount", "startorderqty");
        }
        // Whichever branch ran above, ladder mode always hides order-start amount, order-start
        // quantity and loop quantity.
        if (isladder) {
            this.setDisVisible("startorderamount", "startorderqty", "loopqty");
        }
        // The stacking flag is shown only together with the item range.
        getView().setVisible(b, "isactonsingleentry");
    }

    /**
     * 隐藏显示整单面板
     *
     * @param b
     */
    private void setWholeOrderFlexVisible(boolean b) {
        DecimalEdit decimalEdit = this.getControl("wholediscountrate");
        IDataEntityProperty property = this.getModel().getProperty("wholediscountrate");
        DynamicProperty prop = (DynamicProperty) property;
        boolean isladder = this.getBooleanValue(ISLADDER);
        // Ladder mode never shows the whole-order rate, even when the batch type asks for it.
        if (b && isladder) {
            b = false;
        }
        // 设置整单折扣率
        if (!b) {
            //不显示，清除整单折扣率的值
            this.setValue("wholediscountrate", BigDecimal.ZERO);
            // When hidden, the rate is zeroed and made optional, so a hidden field cannot block
            // confirmation; the required flag is set on both the edit control and the model
            // property so the two agree.
            decimalEdit.setMustInput(false);
            ((DecimalProp) prop).setMustInput(false);
        } else {
            decimalEdit.setMustInput(true);
            ((DecimalProp) prop).setMustInput(true);
        }
        getView().setVisible(b, "wholediscountrate");
    }

    private void clearContextWithOutKey(String key, int index) {
        // The flag is left false on return and the caller turns it back on, so the setValue calls
        // below are not handled as new edits.
        this.triggerChangeEvent = false;
        this.setValue("unit", null, index);
        this.setValue("attr", null, index);
        // Class, brand and item exclude one another on a row: choosing one clears the other two.
        // Unit and attribute are always cleared first.
        if (!"itemclass".equals(key)) {
            this.setValue("itemclass", null, index);
        }

        if (!"itembrand".equals(key)) {
            this.setValue("itembrand", null, index);
        }

        // Without an item, unit and attribute are locked on that row; when the item itself
        // changed, the helper sets them up for the new item.
        if (!"item".equals(key)) {
            this.setValue("item", null, index);
            this.getView().setEnable(false, index, "unit", "attr");
        } else {
            PromotionUiUtil.itemChanged(getView(), "item", "unit", "attr", index);
        }
    }

    /**
     * 结果通用验证
     *
     * @param resultobj
     * @throws KDBizException
     */
    @Override
    public void beforeConfirmResult(DynamicObject resultobj) throws KDBizException {
        // 验证结果明细数据是否合理，不合理时抛出异常提示
        this.checkBatchType();
    }


    /**
     * 验证折扣单品范围相应数据
     */
    private void checkBatchType() {
        // A missing batch type stops validation at once; every other problem is collected and
        // reported together at the end.
        DynamicObject batchType = (DynamicObject) this.getValue("batchtype");
        if (batchType == null) {
            throw new KDBizException("折扣：请先选择折扣范围。");
        }

        // 是否阶梯数量
        boolean isladder = this.getBooleanValue(ISLADDER);

        // Each builder collects row numbers, each followed by a comma, such as "2,5,", which is
        // trimmed to "2,5" before the message is built.
        StringBuilder emptyseq = new StringBuilder();
        StringBuilder zeroseq = new StringBuilder();
        StringBuilder sizeerrorseq = new StringBuilder();
        StringBuilder errorinfo = new StringBuilder();
        Map<String, List<String>> repeatseq = new HashMap<>();
        List<String> attremptySeq = new ArrayList<>();
        List<String> seq = null;
        BigDecimal startladderqty = BigDecimal.ZERO;
        BigDecimal endladderqty = BigDecimal.ZERO;
        Map<String, List<PromotionResult>> presentinfo = null;
        List<PromotionResult> promotionresults = null;
        PromotionResult promotionresult = null;
        String key = "";
        String repeatkey = "";

        // 折扣范围：itemrange 按单品；wholeorder 按整单
        String number = batchType.getString("number");
        DynamicObject item = null;
        DynamicObject unit = null;
        DynamicObject attr = null;

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        int size = entryentity.size();
        Map<String, String> mapItems = new HashMap<>(size);
        Set<String> itemkeys = new HashSet<>(size);
        long itemid = 0;
        boolean iscombination = false;

        // Ladder mode is checked first, for either batch type. Only in itemrange do rows also need
        // an item, a unit unless the item is a combination, and an attribute when hasAssistAttr
        // reports one; rows failing these checks skip the ladder checks.
        if (isladder) {
            if (size == 0) {
                throw new KDBizException("折扣：请先维护好对应折扣内容。");
            }
            presentinfo = new HashMap<>(size);
            for (DynamicObject dynamicObject : entryentity) {
                item = dynamicObject.getDynamicObject("item");
                unit = dynamicObject.getDynamicObject("unit");
                if (number.compareTo("itemrange") == 0) {
                    // 是否组合商品
                    if (item == null) {
                        emptyseq.append(dynamicObject.getString("Seq"));
                        emptyseq.append(',');
                        continue;
                    }
                    iscombination = item.getBoolean("iscombination");
                    if (!iscombination) {
                        // 商品、计量单位判断是否为空
                        if (unit == null) {
                            emptyseq.append(dynamicObject.getString("Seq"));
                            emptyseq.append(',');
                            continue;
                        }
                    }

                    // 辅助属性验证
                    attr = dynamicObject.getDynamicObject("attr");
                    if (!iscombination && attr == null) {
                        if (PromotionUiUtil.hasAssistAttr(item.getPkValue())) {
                            attremptySeq.add(dynamicObject.getString("Seq"));
                            continue;
                        }
                    }
                }
                // Rows are grouped by item, unit and attribute ids, with 0 for a missing part,
                // such as "101_3_0". Ladder ranges are compared only within a group, and rows with
                // no item, unit or attribute all fall into "0_0_0".
                key = String.format("%s_%s_%s",
                        item == null ? 0 : item.getPkValue(),
                        unit == null ? 0 : unit.getPkValue(),
                        attr == null ? 0 : attr.getPkValue());

                promotionresults = presentinfo.get(key);
                if (promotionresults == null) {
                    promotionresults = new ArrayList(size);
                }

                promotionresult = new PromotionResult();
                promotionresult.setSeq(dynamicObject.getInt("Seq"));
                // A row with a zero start, end or rate is reported as zero; otherwise a row whose
                // start is not below its end is reported as out of order. Such rows never join
                // their group, so later rows are not compared with them.
                startladderqty = dynamicObject.getBigDecimal("startladderqty");
                endladderqty = dynamicObject.getBigDecimal("endladderqty");
                // 阶梯起始量、阶梯结束量、折扣率都不能为0
                if (startladderqty.compareTo(BigDecimal.ZERO) == 0 || endladderqty.compareTo(BigDecimal.ZERO) == 0 || dynamicObject.getBigDecimal("discountrate").compareTo(BigDecimal.ZERO) == 0) {
                    zeroseq.append(dynamicObject.getString("Seq"));
                    zeroseq.append(',');
                } else if (startladderqty.compareTo(endladderqty) >= 0) {
                    sizeerrorseq.append(dynamicObject.getString("Seq"));
                    sizeerrorseq.append(',');
                } else {
                    // 判断起始量、结束量是否有重叠
                    promotionresult.setStartLadderQty(startladderqty);
                    promotionresult.setEndLadderQty(endladderqty);
                    // Gets the seq of the first earlier row in the group that overlaps, or an
                    // empty string when none does.
                    String repeatSeq = this.checkRepeat(promotionresult, promotionresults);
                    if (!repeatSeq.isEmpty()) {
                        // 提示重复的信息
                        repeatkey = String.format("%s,%s",
                                item == null ? 0 : item.getPkValue(),
                                item == null ? 0 : item.getString("Name"));
                        // Overlaps are gathered per item under the key "id,name", which the
                        // message later splits to show the name; rows without an item use "0,0".
                        seq = repeatseq.get(repeatkey);
                        if (seq == null) {
                            seq = new ArrayList<>(size);
                        }
                        // 没有添加过此seq
                        if (!seq.contains(repeatSeq)) {
                            seq.add(repeatSeq);
                        }

                        // The earlier row's seq is added once, then the current row's: rows 2 and
                        // 5 overlapping give [2,5], and a third row 7 overlapping row 2 then gives
                        // [2,5,7].
                        seq.add(dynamicObject.getString("Seq"));
                        repeatseq.put(repeatkey, seq);
                    }

                    // Every row with valid bounds joins its group, whether or not it overlapped.
                    promotionresults.add(promotionresult);
                    presentinfo.put(key, promotionresults);
                }
            }
        } else if (number.compareTo("itemrange") == 0) {
            // 检查单品范围数据:不能为空、单品不允许重复、折扣率不能为0%,商品组合不用维护计量单位
            if (size == 0) {
                throw new KDBizException("折扣：请先维护好对应折扣内容。");
            }
            // Without ladder, each row needs an item, a unit unless it is a combination, and an
            // attribute when the item has assist attributes; a row failing one of these skips the
            // remaining checks.
            for (DynamicObject entry : entryentity) {
                item = entry.getDynamicObject("item");
                unit = entry.getDynamicObject("unit");
                // 是否组合商品
                if (item == null) {
                    emptyseq.append(entry.getString("Seq"));
                    emptyseq.append(',');
                    continue;
                }
                iscombination = item.getBoolean("iscombination");
                // 商品和计量单位不能为空
                if (!iscombination) {
                    if (unit == null) {
                        emptyseq.append(entry.getString("Seq"));
                        emptyseq.append(',');
                        continue;
                    }
                }
                itemid = item.getLong("id");

                // 辅助属性验证
                attr = entry.getDynamicObject("attr");
                if (!iscombination && attr == null) {
                    // 商品是否有要维护辅助属性
                    if (PromotionUiUtil.hasAssistAttr(itemid)) {
                        attremptySeq.add(entry.getString("Seq"));
                        continue;
                    }
                }
                key = String.format("%s_%s_%s",
                        itemid,
                        unit == null ? 0 : unit.getPkValue(),
                        attr == null ? 0 : attr.getPkValue()
                );

                // Each item, unit and attr key is kept. A later row with the same key adds the
                // item name once to the duplicate list. The same item with a different unit or
                // attr is accepted.
                repeatkey = mapItems.get(key);
                if (repeatkey == null) {
                    mapItems.put(key, key);
                } else {
                    if (repeatkey.compareTo(key) == 0 && !itemkeys.contains(item.getString("Name"))) {
                        itemkeys.add(item.getString("Name"));
                    }
                }

                // A zero rate is reported even for a row whose key was already seen.
                if (entry.getBigDecimal("discountrate").compareTo(BigDecimal.ZERO) == 0) {
                    zeroseq.append(entry.getString("Seq"));
                    zeroseq.append(',');
                }
            }
        } else {
            // For any batch type number other than itemrange without ladder, only the header rate
            // is checked, and rows are not required.
            if (((BigDecimal) this.getValue("wholediscountrate")).compareTo(BigDecimal.ZERO) == 0) {
                errorinfo.append("折扣范围为整单时，整单折扣率不允许为0。");
            }
        }

        int length = emptyseq.length();
        if (length > 0) {
            // Drops the trailing comma left by the loops.
            emptyseq.delete(length - 1, length);
            errorinfo.append(String.format("分录%s,商品或计量单位为空。",
                    emptyseq));
        }

        if (attremptySeq.size() > 0) {
            errorinfo.append(String.format("分录%s辅助属性为空，请重新维护。",
                    String.join(",", attremptySeq)));
        }

        length = zeroseq.length();
        if (length > 0) {
            zeroseq.delete(length - 1, length);
            // 阶梯头选择否的话，不需要判断这个提示
            if (isladder) {
                errorinfo.append(String.format("分录%s,阶梯起始量、阶梯结束量跟折扣率要填大于0的数据。",
                        zeroseq));
            } else {
                errorinfo.append(String.format("分录%s,折扣率要填大于0的数据。",
                        zeroseq));
            }
        }

        length = sizeerrorseq.length();
        if (length > 0) {
            sizeerrorseq.delete(length - 1, length);
            errorinfo.append(String.format("分录%s,阶梯起始量必须<阶梯结束量。",
                    sizeerrorseq));
        }

        // With itemrange, the message names the item taken from the stored key; otherwise only the
        // rows are listed.
        if (repeatseq.size() > 0) {
            // 重复提示信息
            for (Map.Entry<String, List<String>> entry : repeatseq.entrySet()) {
                if (number.compareTo("itemrange") == 0) {
                    errorinfo.append(String.format("%s，分录%s行，阶梯量有重叠，请调整。",
                            entry.getKey().split(",")[1],
                            String.join(",", entry.getValue())));
                } else {
                    //整单
                    errorinfo.append(String.format("分录%s行，阶梯量有重叠，请调整。",
                            String.join(",", entry.getValue())));
                }
            }
        }

        // 提示重复的商品信息
        if (itemkeys.size() > 0) {
            errorinfo.append(String.format("%s的商品存在重复数据，请重新折扣内容。",
                    String.join(",", itemkeys)));
        }

        // All collected messages go out in one exception with a discount prefix; when nothing was
        // collected, the check passes silently.
        if (errorinfo.length() > 0) {
            throw new KDBizException(String.format("折扣：%s", errorinfo));
        }
    }

    private void changeIsActOnSingle() {
        // 是否阶梯数量
        boolean isladder = this.getBooleanValue(ISLADDER);
        // Loop quantity shows only when stacking is on and ladder is off; with stacking on and
        // ladder on, it stays hidden.
        if (this.getModel().getDataEntity().getBoolean("isactonsingleentry") && !isladder) {
            this.setVisible("loopqty");
        } else {
            this.setDisVisible("loopqty");
        }
    }

    /**
     * 验证结果明细数据是否合理,返回与之重叠的seq，不重叠时返回空字符串
     */
    private String checkRepeat(PromotionResult promotionresult, List<PromotionResult> promotionresults) {
        //检查在同一个商品下，起始量和结束量不能重叠,如果start,A--->end,A 之间有overlap:相交
        String repeatSeq = "";
        // An empty group cannot overlap, so the first valid row of each group always passes.
        if (promotionresults.size() == 0) {
            return repeatSeq;
        }

        boolean overlap;
        // Ranges are closed, so touching ends count: an earlier row 1 to 10 and a new row 10 to 20
        // overlap, because 1 ≤ 20 and 10 ≤ 10.
        for (PromotionResult result : promotionresults) {
            //( A.startDate <= B.endDate and B.startDate <=A.endDate)
            overlap = (result.getStartLadderQty().compareTo(promotionresult.getEndLadderQty()) <= 0
                    && promotionresult.getStartLadderQty().compareTo(result.getEndLadderQty()) <= 0);
            if (overlap) {
                repeatSeq = String.valueOf(result.getSeq());
                break;
            }
        }
        return repeatSeq;
    }
}
