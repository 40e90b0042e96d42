/*
 * Drives the edit form for a direct-reduction promotion result. It shows, hides, enables and
 * resets fields according to the batch type ("itemrange" or "wholeorder"), the reduction type
 * ("reduceamount" or "reduceprice"), the ladder flag and the full-reduction flag. It narrows the
 * F7 pickers on the rule entry rows and checks those rows before the result is confirmed. The load
 * hooks call the layout helpers with false, so only visibility changes, while propertyChanged
 * passes true, which also resets dependent values or deletes entry rows. The inherited
 * triggerChangeEvent flag is switched off while sibling fields are cleared, so those cascaded
 * changes are ignored.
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUiUtil;
import kd.drp.dpm.common.model.PromotionResult;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.formplugin.MdrFormPlugin;

/**
 * 直减档次编辑插件
 *
 */
public class PromotionResultReductionsEditPlugin extends AbstractPromotionResultEditPlugin implements BeforeF7SelectListener {

    /** 其他字段 **/
    public static final String ISREDUCTIONS = "isreductions";
    /**
     * Field keys shared by the layout helpers and the validation below.
     */
    public static final String ISLADDER = "isladder";
    public static final String ISFULLREDUCTION = "isfullreduction";
    public static final String STARTLADDERQTY = "startladderqty";
    public static final String ENDLADDERQTY = "endladderqty";

    @Override
    public DynamicObject CopyResultData(DynamicObject resultobj) throws KDBizException {
        DynamicObject toresult = BusinessDataServiceHelper.newDynamicObject(getModelName());

        // Leaving the entry collection out of the header copy means the rows are added only once,
        // by the loop below, as objects of the target's row type.
        Set<String> ignoreKeys = new HashSet<>(1);
        ignoreKeys.add("entryentity");

        DynamicObjectUtils.copyPropertiesWithOutId(toresult,resultobj,ignoreKeys);

        DynamicObjectCollection entrys = toresult.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = entrys.getDynamicObjectType();
        DynamicObject entry = null;

        for (DynamicObject fromentry : resultobj.getDynamicObjectCollection("entryentity")) {
            entry = new DynamicObject(entryType);
            DynamicObjectUtils.copyPropertiesWithOutId(entry,fromentry);
            entrys.add(entry);
        }

        return toresult;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        hideItemrangePanel();
        changeBatchType(false);
        isLadderChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        changIsFullReduction(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key listed here is routed to beforeF7Select below, which has a case for each of
        // them.
        super.addF7Listener(this, new String[] { "itemclass", "itembrand", "item", "unit", "attr" });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();

        int index = e.getRow();

        switch (key) {
            case "item":
                // Items are limited by the current owner, which is why an owner change deletes the
                // rule rows.
                PromotionUiUtil.addItemFilter(e, getOwnerID());
                break;
            case "unit":
                PromotionUiUtil.addUnitFilter(e, getView(), "item", index);
                break;
            case "attr":
                PromotionUiUtil.addAttrFilter(e, getView(), "item", index);
                break;
            case "itemclass":
                // Classes already used on any row are excluded, then the list is limited to the
                // classification standard held by a fixed record of mdr_classstandardapply. That
                // standard id is passed as "groupStandard" and added as a filter on "standard",
                // and only one class can be picked.
                F7Utils.addF7Filter(e, getItemClassFilter());

                // 取出档案分类适用标准的值
                DynamicObject itemClassStandard = BusinessDataServiceHelper.loadSingle(Long.valueOf(7),
                        "mdr_classstandardapply");
                long standardId = itemClassStandard.getLong("classstandardid_id");

                ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
                listShowParameter.setCustomParam("groupStandard", standardId);
                listShowParameter.setMultiSelect(false);

                // 添加适用标准过滤条件
                QFilter standardFilter = new QFilter("standard", "=", standardId);
                listShowParameter.getListFilterParameter().getQFilters().add(standardFilter);

                break;
            case "itembrand":
                // Brands already used on any row are excluded the same way as classes.
                F7Utils.addF7Filter(e, getItemBrandFilter());
                break;
        }
    }

    /**
     * Collects the primary key of the class on every entry row, skipping rows without one, and
     * builds an "id not in" filter. Rows with classes 11 and 12 plus an empty row give id not in
     * {11, 12}, and the current row's own class is part of that set.
     */
    private QFilter getItemClassFilter(){
        DynamicObjectCollection rules = getModel().getEntryEntity("entryentity");
        Set<Object> idSet = new HashSet<>();
        for(DynamicObject rule:rules){
            DynamicObject itemClass = rule.getDynamicObject("itemclass");
            if(itemClass != null){
                idSet.add(itemClass.getPkValue());
            }
        }
        return new QFilter("id","not in",idSet);
    }

    /**
     * Same as the class filter, but over the "itembrand" field of each entry row.
     */
    private QFilter getItemBrandFilter(){
        DynamicObjectCollection rules = getModel().getEntryEntity("entryentity");
        Set<Object> idSet = new HashSet<>();
        for(DynamicObject rule:rules){
            DynamicObject itemBrand = rule.getDynamicObject("itembrand");
            if(itemBrand != null){
                idSet.add(itemBrand.getPkValue());
            }
        }
        return new QFilter("id","not in",idSet);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Boolean triggerChangeEventLocal = MdrFormPlugin.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal.booleanValue()) {
            MdrFormPlugin.triggerChangeEventLocal.remove();
            return;
        }
        int index = getRowIndex(e);
        String key = e.getProperty().getName();

        if (!triggerChangeEvent) {
            return;
        }

        // Only the first change in the change set is used as the new value.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (key) {
            case "itembrand":
            case "itemclass":
            case "item":
                // Brand, class and item are exclusive on a row, so setting one clears the other
                // two along with unit and attribute. The flag is turned back on here because the
                // helper left it off while it cleared those fields.
                clearContextWithOutKey(key, index);
                triggerChangeEvent = true;
                break;
            case "batchtype":
                // A new batch type changes which panel is shown and whether the full-reduction
                // fields apply, so both layouts are reapplied with reset enabled.
                changeBatchType(true);
                changIsFullReduction(true);
                break;
            case "reductiontype":
                // The batch type field is shown once a reduction type exists, and the layouts are
                // reapplied because both depend on the type.
                setVisible(new String[] { "batchtype" });
                changeBatchType(true);
                changIsFullReduction(true);
                break;
            case "isfullreduction":
                changIsFullReduction(true);
                break;
            case "startorderqty":
                // Under full reduction, the starting quantity and starting amount of a row exclude
                // each other. Entering quantity 5 clears that row's starting amount, and a zero or
                // negative value leaves it alone.
                boolean isfullreduction = (boolean) getValue(ISFULLREDUCTION);
                if (isfullreduction && ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) > 0) {
                    setValue("startorderamount", null, index, false);
                }
                break;
            case "startorderamount":
                isfullreduction = (boolean) getValue(ISFULLREDUCTION);
                if (isfullreduction && ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) > 0) {
                    setValue("startorderqty", null, index, false);
                }
                break;
            case "isreductions":
                // The content area is shown only while direct reduction is switched on.
                if ((boolean) newValue) {
                    setVisible(new String[] { "contentflex" });
                } else {
                    setDisVisible(new String[] { "contentflex" });
                }
                break;
            case "isladder": {
                // The ladder layout runs before the batch-type layout because
                // setItemRangeFlexVisible and setWholeOrderFlexVisible both read the ladder flag.
                isLadderChanged(true);
                changeBatchType(true);
                break;
            }
            case "owner":
                //当货主发生变化时，清空直减规则分录
                getModel().deleteEntryData("entryentity");
                break;
        }
    }

    /**
     * 是否阶梯等级活动时变动
     */
    private void isLadderChanged(boolean isEmpty) {
        // With ladder on, the start and end quantity columns are shown and full reduction is
        // disabled. With ladder off and reset requested, both quantities are first zeroed on every
        // row, so hidden bounds keep no values.
        boolean isLadder = Boolean.parseBoolean(getValue(ISLADDER).toString());
        if (isLadder) {
            setVisible(new String[] { STARTLADDERQTY, ENDLADDERQTY });
            setUnEnable(new String[] { ISFULLREDUCTION });
        } else {
            if (isEmpty) {
                DynamicObjectCollection presententity = getView().getModel().getEntryEntity("entryentity");
                if (presententity != null && presententity.size() > 0) {
                    for (int i = 0; i < presententity.size(); i++) {
                        setValue(ENDLADDERQTY, BigDecimal.ZERO, i);
                        setValue(STARTLADDERQTY, BigDecimal.ZERO, i);
                    }
                }
            }
            setDisVisible(new String[] { STARTLADDERQTY, ENDLADDERQTY });
            setEnable(new String[] { ISFULLREDUCTION });
        }
    }

    /**
     * 是否满减变更时
     */
    private void changIsFullReduction(boolean isEmpty) {
        // Full-reduction fields apply only when a batch type is set and the reduction type is
        // "reduceamount". Otherwise they are hidden and, on reset, set back to false, "amount" and
        // zero.
        DynamicObject batchType = (DynamicObject) getValue("batchtype");
        String type = (String) getValue("reductiontype");

        if (batchType == null || type == null || type.compareTo("reduceamount") != 0) {
            setDisVisible(new String[] { ISFULLREDUCTION, "fullimpairment", "fullreductiontype" });
            if (isEmpty) {
                setValue(ISFULLREDUCTION, false);
                setValue("fullreductiontype", "amount");
                setValue("fullimpairment", BigDecimal.ZERO);
            }
            return;
        }

        // Full reduction and ladder exclude each other: here ladder is disabled while full
        // reduction is on, and isLadderChanged disables full reduction while ladder is on.
        boolean isfullreduction = getBooleanValue(ISFULLREDUCTION);

        if (isfullreduction) {
            setUnEnable(new String[] { ISLADDER });
        } else {
            setEnable(new String[] { ISLADDER });
        }

        // For "itemrange" the header impairment fields never show. On reset they are defaulted,
        // and with full reduction on, every row's starting quantity and amount are zeroed. For
        // "wholeorder" those fields show only with full reduction. Any other number leaves
        // visibility as it was.
        switch (batchType.getString("number")) {
            case "itemrange":
                setVisible(new String[] { ISFULLREDUCTION });
                setDisVisible(new String[] { "fullimpairment", "fullreductiontype" });
                if (isEmpty) {
                    setValue("fullreductiontype", "amount");
                    setValue("fullimpairment", BigDecimal.ZERO);

                    if (isfullreduction) {
                        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
                        for (int i = 0; i < entryentity.size(); i++) {
                            setValue("startorderqty", BigDecimal.ZERO, i);
                            setValue("startorderamount", BigDecimal.ZERO, i);
                        }
                    }
                }
                break;
            case "wholeorder":
                setVisible(new String[] { ISFULLREDUCTION });
                if (isfullreduction) {
                    setVisible(new String[] { "fullimpairment", "fullreductiontype" });
                } else {
                    setDisVisible(new String[] { "fullimpairment", "fullreductiontype" });
                    if (isEmpty) {
                        setValue("fullreductiontype", "amount");
                        setValue("fullimpairment", BigDecimal.ZERO);
                    }
                }
                break;
        }
    }

    /**
     * 清空受影响不可见不可用字段
     */
    private void clearContextWithOutKey(String key, int index) {
        // The flag is cleared before any setValue, so the resets below are ignored by
        // propertyChanged, and the caller turns it back on. Unit and attribute are always cleared
        // because they depend on the item.
        triggerChangeEvent = false;
        setValue("unit", null, index);
        setValue("attr", null, index);

        if (!"itemclass".equals(key)) {
            setValue("itemclass", null, index);
        }

        if (!"itembrand".equals(key)) {
            setValue("itembrand", null, index);
        }

        // When the item was not the changed field, it is cleared and unit and attribute are
        // disabled, since there is no item to pick them for. When the item changed,
        // PromotionUiUtil.itemChanged prepares them for the new item.
        if (!"item".equals(key)) {
            setValue("item", null, index);
            getView().setEnable(Boolean.FALSE, index, new String[] { "unit", "attr" });
        } else {
            PromotionUiUtil.itemChanged(getView(), "item", "unit", "attr", index);
        }
    }

    /**
     * 批次范围改变
     *
     * @param isdelete
     *            由字段变更触发时为true，商品范围不可见时清空分录
     */
    private void changeBatchType(boolean isdelete) {
        // When the batch type or reduction type is missing, both panels are hidden. A batch number
        // other than the two known ones changes neither panel.
        DynamicObject batchType = (DynamicObject) getValue("batchtype");

        if (batchType == null || getValue("reductiontype") == null) {
            setItemRangeFlexVisible(false, isdelete);
            setWholeOrderFlexVisible(false);
        } else {
            switch (batchType.getString("number")) {
                case "itemrange":
                    setItemRangeFlexVisible(true, isdelete);
                    setWholeOrderFlexVisible(false);
                    break;
                case "wholeorder":
                    setItemRangeFlexVisible(false, isdelete);
                    setWholeOrderFlexVisible(true);
                    break;
            }
        }
    }

    /**
     * 控制直减商品范围区Flex是否可见
     *
     * @param isdelete
     *            需要清空商品数据时为true
     */
    private void setItemRangeFlexVisible(boolean visible, boolean isdelete) {
        // The row price column or amount column is shown to match the reduction type, and both are
        // hidden while no type is chosen.
        String type = (String) getValue("reductiontype");

        if (type == null) {
            setDisVisible(new String[] { "reductionprice", "reductionamount" });
        } else {
            switch (type) {
                case "reduceamount":
                    setDisVisible(new String[] { "reductionprice" });
                    setVisible(new String[] { "reductionamount" });
                    break;
                case "reduceprice":
                    setVisible(new String[] { "reductionprice" });
                    setDisVisible(new String[] { "reductionamount" });
                    break;
            }
        }

        boolean isladder = getBooleanValue(ISLADDER);

        // Rows are deleted only when the item panel is being hidden and the call came from a field
        // change, never during form load.
        if (!visible && isdelete) {
            getModel().deleteEntryData("entryentity");
        }

        // With ladder on, the rule area stays visible even outside item range, because ladder rows
        // are also checked for whole orders, but the item columns are hidden. Otherwise the area
        // follows the visible flag and the item columns are shown.
        if (!visible && isladder) {
            getView().setVisible(Boolean.TRUE, new String[] { "reduction_flex" });
            setDisVisible(new String[] { "itemclass", "itembrand", "item", "unit", "attr", "iscombination", "modelnum",
                    "baseunit" });
        } else {
            getView().setVisible(visible, new String[] { "reduction_flex" });
            setVisible(new String[] { "itemclass", "itembrand", "item", "unit", "attr", "iscombination", "modelnum",
                    "baseunit", "startorderamount", "startorderqty" });
        }

        // This runs after the columns above are shown, so ladder mode always ends with the
        // starting amount and quantity hidden.
        if (isladder) {
            setDisVisible(new String[] { "startorderamount", "startorderqty" });
        }

        // The single-entry option is shown only with the item range panel.
        getView().setVisible(visible, new String[] { "isactonsingleentry" });
    }

    /**
     * 控制整单直减范围区Flex是否可见
     */
    private void setWholeOrderFlexVisible(boolean visible) {
        // When visible, the header field matching the reduction type is shown unless ladder is on,
        // and the other field is hidden and zeroed. A visible call needs a non-null reduction
        // type, which changeBatchType ensures before passing true.
        boolean isladder = getBooleanValue(ISLADDER);

        if (visible) {
            String type = (String) getValue("reductiontype");
            switch (type) {
                case "reduceamount":
                    if (isladder) {
                        setDisVisible(new String[] { "wholereductionamount" });
                    } else {
                        setVisible(new String[] { "wholereductionamount" });
                    }

                    setDisVisible(new String[] { "wholereductionprice" });
                    setValue("wholereductionprice", BigDecimal.ZERO);
                    break;
                case "reduceprice":
                    setDisVisible(new String[] { "wholereductionamount" });
                    if (isladder) {
                        setDisVisible(new String[] { "wholereductionprice" });
                    } else {
                        setVisible(new String[] { "wholereductionprice" });
                    }

                    setValue("wholereductionamount", BigDecimal.ZERO);
                    break;
            }
        } else {
            // When hidden, both header values are zeroed before hiding, so no stale whole-order
            // reduction stays saved.
            setValue("wholereductionamount", BigDecimal.ZERO);
            setValue("wholereductionprice", BigDecimal.ZERO);

            getView().setVisible(visible, new String[] { "wholereductionamount" });
            getView().setVisible(visible, new String[] { "wholereductionprice" });
        }
    }

    /**
     * 确认前的数据校验
     *
     * @see kd.drp.dpm.formplugin.result.AbstractPromotionResultEditPlugin#beforeConfirmResult(kd.bos.dataentity.entity.
     *      DynamicObject)
     */
    @Override
    public void beforeConfirmResult(DynamicObject resultobj) throws KDBizException {
        // Validation reads the current form model through checkBatchType, and any problem stops
        // confirmation with a KDBizException.
        checkBatchType();
    }

    /**
     * 校验批次范围
     */
    private void checkBatchType() {
        // Batch type and reduction type fail at once. After that, row problems are sorted into
        // buckets (empty item or unit, missing attribute, zero values, bad bounds, overlaps,
        // duplicate items), and all of them are reported together in one exception at the end.
        DynamicObject batchType = (DynamicObject) getValue("batchtype");
        if (batchType == null) {
            throw new KDBizException("直减：请先选择直减范围。");
        }

        String type = (String) getValue("reductiontype");
        if (type == null) {
            throw new KDBizException("直减：请先选择直减类型。");
        }

        boolean isladder = getBooleanValue(ISLADDER);
        boolean isfullreduction = (boolean) getValue(ISFULLREDUCTION);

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

        String number = batchType.getString("number");

        DynamicObject item = null;
        DynamicObject unit = null;
        DynamicObject attr = null;

        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        int size = entryentity.size();

        // mapItems keeps, for each item id, the key of its first valid row, and itemkeys collects
        // the names of items whose key repeats.
        Map<Long,String> mapItems = new HashMap<>(size);//当商品计量单位辅助属性都相同时提示
        Set<String> itemkeys = new HashSet<>(size);

        long itemid = 0l;
        boolean iscombination = false;

        // The ladder branch needs at least one row for both batch types. Item, unit and attribute
        // are checked only for "itemrange", and rows are grouped by their item, unit and attribute
        // key for the overlap check.
        if (isladder) {
            if (size == 0) {
                throw new KDBizException("直减：请先维护好对应直减规则。");
            }

            presentinfo = new HashMap<>(size);

            for (DynamicObject dynamicObject : entryentity) {
                item = dynamicObject.getDynamicObject("item");
                unit = dynamicObject.getDynamicObject("unit");

                if (number.compareTo("itemrange") == 0) {
                    if (item == null) {
                        // The row's Seq is used as its number in messages, and the trailing comma
                        // is trimmed when the message is built.
                        emptyseq.append(dynamicObject.getString("Seq"));
                        emptyseq.append(',');
                        continue;
                    }

                    iscombination = item.getBoolean("iscombination");

                    // Combination items need neither a unit nor an attribute.
                    if (!iscombination && unit == null) {
                        emptyseq.append(dynamicObject.getString("Seq"));
                        emptyseq.append(',');
                        continue;
                    }

                    attr = dynamicObject.getDynamicObject("attr");
                    if (!iscombination && attr == null && PromotionUiUtil.hasAssistAttr(item.getPkValue())) {
                        attremptySeq.add(dynamicObject.getString("Seq"));
                        continue;
                    }
                }

                // A missing part becomes 0: item 100, unit 5 and no attribute give the key
                // "100_5_0".
                key = String.format("%s_%s_%s", item == null ? 0 : item.getPkValue(),
                        unit == null ? 0 : unit.getPkValue(), attr == null ? 0 : attr.getPkValue());

                promotionresults = presentinfo.get(key);
                if (promotionresults == null) {
                    promotionresults = new ArrayList<>(size);
                }

                promotionresult = new PromotionResult();
                promotionresult.setSeq(dynamicObject.getInt("Seq"));
                startladderqty = dynamicObject.getBigDecimal(STARTLADDERQTY);
                endladderqty = dynamicObject.getBigDecimal(ENDLADDERQTY);

                // Zero bounds go to zeroseq and bounds with start not below end go to
                // sizeerrorseq. Either way the row skips the overlap check, so start 10 and end 10
                // is reported only as a bounds error.
                if (startladderqty.compareTo(BigDecimal.ZERO) == 0 || endladderqty.compareTo(BigDecimal.ZERO) == 0) {
                    zeroseq.append(dynamicObject.getString("Seq"));
                    zeroseq.append(',');
                    continue;
                }

                if (startladderqty.compareTo(endladderqty) >= 0) {
                    sizeerrorseq.append(dynamicObject.getString("Seq"));
                    sizeerrorseq.append(',');
                    continue;
                }

                // A zero reduction value is flagged, but the row still goes on to the overlap
                // check.
                if (type.compareTo("reduceamount") == 0) {
                    if (dynamicObject.getBigDecimal("reductionamount").compareTo(BigDecimal.ZERO) == 0) {
                        zeroseq.append(dynamicObject.getString("Seq"));
                        zeroseq.append(',');
                    }
                } else {
                    if (dynamicObject.getBigDecimal("reductionprice").compareTo(BigDecimal.ZERO) == 0) {
                        zeroseq.append(dynamicObject.getString("Seq"));
                        zeroseq.append(',');
                    }
                }

                promotionresult.setStartLadderQty(startladderqty);
                promotionresult.setEndLadderQty(endladderqty);
                // Compares the row with earlier rows of the same key and returns the Seq of the
                // first one that overlaps, or an empty string.
                String repeatSeq = checkRepeat(promotionresult, promotionresults);

                if (!repeatSeq.isEmpty()) {
                    // Overlaps are grouped by "id,name" of the item. The earlier row is listed
                    // once and then the current row: rows 1 with [1,10] and 2 with [5,20] give
                    // ["1","2"].
                    repeatkey = String.format("%s,%s", item == null ? 0 : item.getPkValue(),
                            item == null ? 0 : item.getString("Name"));
                    seq = repeatseq.get(repeatkey);
                    if (seq == null) {
                        seq = new ArrayList<>(size);
                    }
                    if (!seq.contains(repeatSeq)) {
                        seq.add(repeatSeq);
                    }
                    seq.add(dynamicObject.getString("Seq"));
                    repeatseq.put(repeatkey, seq);
                }

                // The row is kept in its group even when it overlaps, so later rows are checked
                // against it as well.
                promotionresults.add(promotionresult);
                presentinfo.put(key, promotionresults);
            }
        } else {
            // For item range without ladder, at least one row is required and the same item, unit
            // and attribute rules apply.
            if (number.compareTo("itemrange") == 0) {
                if (size == 0) {
                    throw new KDBizException("直减：请先维护好对应直减规则。");
                }

                for (DynamicObject entry : entryentity) {
                    item = entry.getDynamicObject("item");
                    unit = entry.getDynamicObject("unit");

                    if (item == null) {
                        emptyseq.append(entry.getString("Seq"));
                        emptyseq.append(',');
                        continue;
                    }

                    iscombination = item.getBoolean("iscombination");

                    if (!iscombination && unit == null) {
                        emptyseq.append(entry.getString("Seq"));
                        emptyseq.append(',');
                        continue;
                    }

                    itemid = item.getLong("id");

                    attr = entry.getDynamicObject("attr");
                    if (!iscombination && attr == null) {
                        // An attribute is required only when the item has assist attributes.
                        if (PromotionUiUtil.hasAssistAttr(itemid)) {//商品有辅助属性时必须维护
                            attremptySeq.add(entry.getString("Seq"));
                            continue;
                        }
                    }

                    key = String.format("%s_%s_%s", itemid, unit == null ? 0 : unit.getPkValue(),
                            attr == null ? 0 : attr.getPkValue());

                    // Each key is compared only with the key stored for the item's first valid
                    // row. A second row with item 100 and unit 5 matches "100_5_0", so the item
                    // name is added to itemkeys.
                    repeatkey = mapItems.get(itemid);
                    if (repeatkey == null) {
                        mapItems.put(itemid, key);
                    } else {
                        if (repeatkey.compareTo(key) == 0) {
                            if (!itemkeys.contains(item.getString("Name"))) {
                                itemkeys.add(item.getString("Name"));
                            }
                        }
                    }

                    // Under full reduction, a row whose starting quantity and starting amount are
                    // both zero goes to sizeerrorseq, which reads as that error outside ladder
                    // mode.
                    if (isfullreduction) {
                        if (entry.getBigDecimal("startorderqty").compareTo(BigDecimal.ZERO) == 0
                                && entry.getBigDecimal("startorderamount").compareTo(BigDecimal.ZERO) == 0) {
                            sizeerrorseq.append(entry.getString("Seq"));
                            sizeerrorseq.append(',');
                        }
                    }

                    if (type.compareTo("reduceamount") == 0) {
                        if (entry.getBigDecimal("reductionamount").compareTo(BigDecimal.ZERO) == 0) {
                            zeroseq.append(entry.getString("Seq"));
                            zeroseq.append(',');
                        }
                    } else {
                        if (entry.getBigDecimal("reductionprice").compareTo(BigDecimal.ZERO) == 0) {
                            zeroseq.append(entry.getString("Seq"));
                            zeroseq.append(',');
                        }
                    }
                }
            } else {
                // For whole-order batches without ladder, only the header values are checked, and
                // the impairment value is checked only for "reduceamount" with full reduction.
                if (type.compareTo("reduceamount") == 0) {
                    if (((BigDecimal) getValue("wholereductionamount")).compareTo(BigDecimal.ZERO) == 0) {
                        errorinfo.append("批基范围选择为整单时，整单直减金额不允许为0。");
                    }

                    if (isfullreduction) {
                        if (((BigDecimal) getValue("fullimpairment")).compareTo(BigDecimal.ZERO) == 0) {
                            errorinfo.append("满减值不允许为0。");
                        }
                    }

                } else {
                    if (((BigDecimal) getValue("wholereductionprice")).compareTo(BigDecimal.ZERO) == 0) {
                        errorinfo.append("批基范围选择为整单时，整单直减单价不允许为0。");
                    }
                }
            }
        }

        // Each bucket drops its trailing comma before use, so "1,3," becomes "1,3".
        int length = emptyseq.length();
        if (length > 0) {
            emptyseq.delete(length - 1, length);
            errorinfo.append(String.format("分录%s,商品或计量单位为空。", emptyseq));
        }

        if(attremptySeq.size() > 0){
            errorinfo.append(String.format("分录%s辅助属性为空，请重新维护。", String.join(",", attremptySeq)));
        }

        length = zeroseq.length();
        if (length > 0) {
            zeroseq.delete(length - 1, length);

            // The wording of the zero-value message depends on the reduction type and on whether
            // the ladder quantities are included.
            if (type.compareTo("reduceamount") == 0) {
                if (isladder) {
                    errorinfo.append(String.format("分录%s,阶梯起始量、阶梯结束量跟直减金额要填大于0的数据。", zeroseq));
                } else {
                    errorinfo.append(String.format("分录%s,直减金额要填大于0的数据。", zeroseq));
                }
            } else {
                if (isladder) {
                    errorinfo.append(String.format("分录%s,阶梯起始量、阶梯结束量跟直减价格要填大于0的数据。", zeroseq));
                } else {
                    errorinfo.append(String.format("分录%s,直减价格要填大于0的数据。", zeroseq));
                }
            }
        }

        // sizeerrorseq means start not below end in ladder mode, and both starting values zero
        // otherwise.
        length = sizeerrorseq.length();
        if (length > 0) {
            sizeerrorseq.delete(length - 1, length);
            if (isladder) {
                errorinfo.append(String.format("分录%s,阶梯起始量必须<阶梯结束量。", sizeerrorseq));
            } else {
                errorinfo.append(String.format("分录%s,起订金额跟起订数量不能都为0。", sizeerrorseq));
            }
        }

        if (repeatseq.size() > 0) {
            for (Map.Entry<String, List<String>> entry : repeatseq.entrySet()) {
                // For item range, the item name is taken from the part of the group key after the
                // comma.
                if (number.compareTo("itemrange") == 0) {
                    errorinfo.append(String.format("%s，分录%s行，阶梯量有重叠，请调整。", entry.getKey().split(",")[1],
                            String.join(",", entry.getValue())));
                } else {
                    errorinfo.append(String.format("分录%s行，阶梯量有重叠，请调整。", String.join(",", entry.getValue())));
                }
            }
        }

        if(itemkeys.size() > 0) {
            errorinfo.append(String.format("%s的商品存在重复数据，请重新直减规则。", String.join(",", itemkeys)));
        }

        // All messages are joined behind one prefix and thrown together. With no problems found,
        // the method returns normally.
        if (errorinfo.length() > 0) {
            throw new KDBizException(String.format("直减：%s", errorinfo));
        }
    }

    /**
     * Treats ranges as closed: two ranges overlap when each start is at most the other's end, so
     * [1,10] and [10,20] overlap because 10 ≤ 10. An empty list or no overlap returns an empty
     * string.
     */
    private String checkRepeat(PromotionResult promotionresult, List<PromotionResult> promotionresults) {
        String repeatSeq = "";
        if (promotionresults.size() == 0) {
            return repeatSeq;
        }

        for (PromotionResult result : promotionresults) {
            if (result.getStartLadderQty().compareTo(promotionresult.getEndLadderQty()) <= 0
                    && promotionresult.getStartLadderQty().compareTo(result.getEndLadderQty()) <= 0) {
                repeatSeq = String.valueOf(result.getSeq());
                break;
            }
        }

        return repeatSeq;
    }
}
