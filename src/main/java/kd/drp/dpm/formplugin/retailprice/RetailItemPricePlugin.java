/*
 * Edits a retail item price bill whose bill type decides how items and barcodes are looked up.
 * Branch bills filter by channel and currency through GoodsInfoUtil, while headquarters bills
 * filter by currency and barcode status. Choosing an item presets its retail unit and, when
 * exactly one matching barcode exists, that barcode and its price. Choosing a barcode sets its
 * item and price, and the fromBarcode flag stops the resulting item change from replacing the
 * barcode. Saving or submitting a branch bill rebuilds its usage range from the channel, and after
 * binding only enabled price type checkboxes are shown.
 */
package kd.drp.dpm.formplugin.retailprice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dbd.common.util.DynamicObjectUtils;
import kd.drp.dpm.common.util.GoodsInfoUtil;
import kd.drp.dpm.common.util.PriceTypeUtil;

/**
 * 商品零售价目表插件类
 *
 */
public class RetailItemPricePlugin extends RetailPriceBasePlugin {

    /**
     * Barcode entity queried both when filling a row and when building lookup filters.
     */
    private static final String KEY_MDR_ITEM_BARCODE = "mdr_item_barcode";

    /**
     * Set when an item is written from a chosen barcode and cleared by the next
     * setBarcodeByGoodsId call, so that call skips refilling the barcode.
     */
    private boolean fromBarcode = false;

    private static boolean setTrue = true;

    private static boolean setFalse = false;

    private static Boolean PRICE_TYPE_VISIBLE = true;

    /**
     * Every price type checkbox key; those not mapped from an enabled price type are hidden.
     */
    private static String[] PRICE_TYPES = new String[]{"rpcheckbox", "fpcheckbox", "upcheckbox", "mpcheckbox", "spcheckbox",
            "p1checkbox", "p2checkbox", "p3checkbox", "p4checkbox", "p5checkbox"};

    /**
     * Fields read from barcode rows when building headquarters lookup filters; of these,
     * setIdsFilter reads id or item.id.
     */
    private static String SELECT_FIELDS = "id, currency.id, item.id, barcode";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String billTypeId = getBillTypeId();
        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取操作标识
        String opKey = formOperate.getOperateKey();
        // 门店商品价格执行保存或提交时，以当前渠道设置使用范围
        if (("save".equals(opKey) || "submit".equals(opKey))
                && "920289759207803904".equalsIgnoreCase(billTypeId)) {
            // Runs before the operation itself, so the rebuilt range is saved together with the
            // bill.
            setBranchRangeList();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        setVisiblePriceType();
    }

    /**
     * 控制相关的价格类型显隐
     */
    private void setVisiblePriceType() {
        List<DynamicObject> enablePriceTypes = PriceTypeUtil.getEnableRetailPriceTypeList();
        String checkBox = null;
        String enumType = null;
        List<String> visibleBox = new ArrayList<>(PRICE_TYPES.length);
        // Each enabled type's pricefield value is mapped to its checkbox key.
        for (DynamicObject dyObj : enablePriceTypes) {
            enumType = dyObj.getString("pricefield");
            checkBox = PriceTypeUtil.getCheckBoxByEnum(enumType);
            visibleBox.add(checkBox);
        }
        // Example: if only the types mapped to rpcheckbox and fpcheckbox are enabled, those two
        // are shown and the other eight keys are hidden by the second setVisible call.
        getView().setVisible(PRICE_TYPE_VISIBLE, visibleBox.toArray(new String[visibleBox.size()]));

        List<String> unVisibles = new ArrayList<>(PRICE_TYPES.length);
        for (String unVisvible : PRICE_TYPES) {
            if (!visibleBox.contains(unVisvible)) {
                unVisibles.add(unVisvible);
            }
        }
        getView().setVisible(!PRICE_TYPE_VISIBLE, unVisibles.toArray(new String[unVisibles.size()]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        if (null == changeSet || changeSet.length <= 0) {
            return;
        }

        IDataModel model = getView().getModel();
        String propertyName = e.getProperty().getName();
        // Only the first change is read, so its row index and new value drive the updates below.
        int rowIndex = changeSet[0].getRowIndex();
        switch (propertyName) {
            case "item":
                DynamicObject goods = (DynamicObject) changeSet[0].getNewValue();
                setDefaultUnit(goods, rowIndex);
                setBarcodeByGoodsId(goods, rowIndex);
                break;
            case "barcode":
                DynamicObject barCode = (DynamicObject) changeSet[0].getNewValue();
                setGoodsIdByBarCode(barCode, rowIndex);
                break;
            case "channel":
                // The channel's currency is copied to the header; clearing the channel only shows
                // a tip and leaves the currency as it was.
                DynamicObject channel = (DynamicObject) getView().getModel().getValue("channel");
                if (channel != null) {
                    getView().getModel().setValue("currency",
                            channel.getDynamicObject("currency"));
                } else {
                    getView().showTipNotification("渠道不允许清空");
                }
                break;
        }
    }

    private void setGoodsIdByBarCode(DynamicObject barCode, int index) {
        IDataModel model = getView().getModel();
        // A barcode with no item, whose key reads as 0, is treated like an empty barcode and
        // clears both item and price.
        if (barCode != null && DynamicObjectUtils.getPkValue(DynamicObjectUtils.getDynamicObject(barCode, "item")) != 0) {
            // Must be set before item is written, because the item change handled by
            // setBarcodeByGoodsId then resets the flag instead of replacing the chosen barcode.
            fromBarcode = true;
            model.setValue("item", DynamicObjectUtils.getPkValue(DynamicObjectUtils.getDynamicObject(barCode, "item")), index);
            model.setValue("retailprice", barCode.getBigDecimal("retailprice"), index);
        } else {
            model.setValue("item", null, index);
            model.setValue("retailprice", null, index);
        }
    }

    /**
     * 更新视图值，并刷新视图
     */
    private void updateValue(String key, Object value, int index) {
        // Writing inside an init block keeps the change from firing propertyChanged again, and
        // updateView then redraws just that cell.
        getView().getModel().beginInit();
        getView().getModel().setValue(key, value, index);
        getView().updateView(key, index);
        getView().getModel().endInit();
    }

    /**
     * 根据商品渠道币别，获取商品条码
     */
    private DynamicObjectCollection getBarCodeByGoodsId(DynamicObject goods) {
        DynamicObject branch = (DynamicObject) getView().getModel().getValue("channel");
        DynamicObject currency = (DynamicObject) getView().getModel().getValue("currency");
        long goodsId = DynamicObjectUtils.getPkValue(goods);
        long branchId = DynamicObjectUtils.getPkValue(branch);
        long currencyId = DynamicObjectUtils.getPkValue(currency);
        QFilter filter = null;

        DynamicObject billType = (DynamicObject) getView().getModel().getValue("billtype");

        // 总部零售查询
        if ("920045548189278208".equals(billType.getPkValue().toString())) {
            filter = GoodsInfoUtil.getBarCodeIdGoodsCur(goodsId, currencyId);
        } else {
            filter = GoodsInfoUtil.getBarCodeIdFilter(branchId, goodsId, currencyId);
        }
        // The result can hold zero, one or many barcodes; the caller acts only when there is
        // exactly one.
        return QueryServiceHelper.query(KEY_MDR_ITEM_BARCODE, "id,retailprice", filter.toArray());
    }

    /**
     * 根据商品id，获取商品条码
     * 条码改变会带出商品，商品改变又会带出条码，由条码带出商品时不再回填条码
     */
    private void setBarcodeByGoodsId(DynamicObject goods, int index) {
        // Clearing the item clears barcode and price through updateValue, so no further barcode
        // change is triggered.
        if (goods == null) {
            updateValue("barcode", null, index);
            updateValue("retailprice", null, index);
            return;
        }
        DynamicObjectCollection data = getBarCodeByGoodsId(goods);
        if (!fromBarcode) {
            // A single barcode is unambiguous and is filled in with its price; with none or
            // several, barcode and price are cleared for the user to pick.
            if (data.size() == 1) {
                long barCodeId = data.get(0).getLong("id");
                updateValue("barcode", barCodeId, index);
                getView().getModel().setValue("retailprice", data.get(0).get("retailprice"), index);
                fromBarcode = false;
            } else {
                updateValue("barcode", null, index);
                getView().getModel().setValue("retailprice", null, index);
            }
        } else {
            // The item came from a barcode, so the barcode already chosen is kept and the flag is
            // reset for the next change.
            fromBarcode = false;
        }
    }

    /**
     * 门店商品零售价格执行保存时，以当前渠道重建使用范围
     */
    private void setBranchRangeList() {
        DynamicObject branch = (DynamicObject) getView().getModel().getValue("channel");
        if (branch != null) {
            // Rows are read before they are deleted so that their type is still available to build
            // the new row.
            DynamicObjectCollection rangeList = getView().getModel().getEntryEntity("userangeentity");
            getView().getModel().deleteEntryData("userangeentity");
            // The single new row links the channel and its org, enabled and not yet distributed; a
            // null channel leaves the range unchanged.
            DynamicObject rangeObject = new DynamicObject(rangeList.getDynamicObjectType());
            rangeObject.set("priceorg", branch.getDynamicObject("org"));
            rangeObject.set("pricebranch", branch);
            rangeObject.set("priceenable", setTrue);
            rangeObject.set("hasdistributed", setFalse);
            getView().getModel().createNewEntryRow("userangeentity", rangeObject);
        }
    }

    /**
     * 商品基础资料添加过滤项
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        QFilter qFilter = null;
        DynamicObject saleBranch = null;

        String billType = ((DynamicObject) getView().getModel().getValue("billtype")).getPkValue().toString();
        switch (propertyName) {
            case "item":
                // 取到销售渠道
                saleBranch = (DynamicObject) getView().getModel().getValue("channel");
                // Branch bills need a channel before the lookup opens; without one a tip is shown
                // and the dialog is cancelled.
                if (StringUtils.equals(billType, "920289759207803904")) {
                    if (checkBranchIsBlank(saleBranch)) {
                        event.setCancel(Boolean.TRUE);
                        return;
                    }
                }
                qFilter = getGoodsInfoFilter(saleBranch, setTrue, billType, "item");
                break;
            case "barcode":
                // 取到销售渠道
                saleBranch = (DynamicObject) getView().getModel().getValue("channel");
                if (StringUtils.equals(billType, "920289759207803904")) {
                    if (checkBranchIsBlank(saleBranch)) {
                        event.setCancel(setTrue);
                        return;
                    }
                }

                // With an item on the row, the barcode lookup is narrowed to that item's barcodes;
                // otherwise it covers all barcodes the bill type allows.
                DynamicObject goods = (DynamicObject) getView().getModel().getValue("item", event.getRow());
                if (goods == null) {
                    qFilter = getGoodsInfoFilter(saleBranch, setFalse, billType, "barcode");
                } else {
                    long goodsId = DynamicObjectUtils.getPkValue(goods);
                    qFilter = getGoodsInfoFilter(saleBranch, goodsId, billType);
                }
        }

        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Only the branch item lookup switches to the bos_listf7 list form; other lookups keep
        // their configured form.
        if (StringUtils.equals(propertyName, "item") && StringUtils.equals(billType, "920289759207803904")) {
            showParameter.setFormId("bos_listf7");
            showParameter.setCustomParam("isFromPos", "1");
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 获取 商品信息的 qFilter
     *
     * @param saleBranch 门店
     * @param flag       true 是赛选商品，false 是赛选 商品条码
     */
    private QFilter getGoodsInfoFilter(DynamicObject saleBranch, boolean flag, String billType, String property) {
        // Branch bills delegate to GoodsInfoUtil with the header channel and currency, and the
        // property argument is not used.
        if ("920289759207803904".equals(billType)) {
            DynamicObject currency = (DynamicObject) getView().getModel().getValue("currency");
            long branchId = DynamicObjectUtils.getPkValue(saleBranch);
            long currencyId = DynamicObjectUtils.getPkValue(currency);
            if (flag) {
                return GoodsInfoUtil.getGoodsIdFilter(branchId, currencyId);
            } else {
                return GoodsInfoUtil.getBarCodeIdFilter(branchId, currencyId);
            }
        } else {
            // Headquarters bills read barcodes with status C in the header currency and turn their
            // ids into an in filter.
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("currency.id", "=", ((DynamicObject) getView().getModel().getValue("currency")).getPkValue());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(KEY_MDR_ITEM_BARCODE, SELECT_FIELDS, new QFilter[]{filter});
            // Example: barcode rows (11, item 5), (12, item 5) and (13, item 7) give the item
            // filter id in {5, 7}, and the barcode filter id in {11, 12, 13} added to the status
            // and currency filter.
            if ("item".equals(property)) {
                Set<Object> objects = setIdsFilter(dynamicObjects, "item.id");
                return new QFilter("id", "in", objects);
            } else {
                Set<Object> objects = setIdsFilter(dynamicObjects, "id");
                return filter.and(new QFilter("id", "in", objects));
            }
        }
    }

    /**
     * 赛选对象Id集合
     */
    private Set<Object> setIdsFilter(DynamicObjectCollection col, String key) {
        // A set drops duplicates, such as one item reached through several barcodes.
        Set<Object> ids = new HashSet<>();
        for (DynamicObject obj : col) {
            ids.add(obj.get(key));
        }
        return ids;
    }

    /**
     * 检查门店抬头是否有值
     */
    private boolean checkBranchIsBlank(DynamicObject saleBranch) {
        // Also shows the tip, so callers only need to cancel.
        if (saleBranch == null) {
            getView().showTipNotification("请先选择渠道。");
            return true;
        }
        return false;
    }

    /**
     * 获取指定商品的条码 qFilter
     */
    private QFilter getGoodsInfoFilter(DynamicObject saleBranch, long goodsId, String billType) {
        if ("920289759207803904".equals(billType)) {
            DynamicObject currency = (DynamicObject) getView().getModel().getValue("currency");
            long branchId = DynamicObjectUtils.getPkValue(saleBranch);
            long currencyId = DynamicObjectUtils.getPkValue(currency);
            return GoodsInfoUtil.getBarCodeIdFilter(branchId, goodsId, currencyId);
        } else {
            // For headquarters bills, the barcode lookup for a chosen item checks only status and
            // item, not currency.
            QFilter filter = new QFilter("status", "=", "C");
            filter.and("item.id", "=", goodsId);
            return filter;
        }
    }

    /**
     * 设置基本计价单位
     */
    private void setDefaultUnit(DynamicObject goods, int index) {
        long retailUnitId = DynamicObjectUtils.getPkValue(goods, "retailunit");
        // A missing retail unit reads as 0, and priceunit is cleared rather than set to key 0.
        getView().getModel().setValue("priceunit", retailUnitId == 0 ? null : retailUnitId, index);
    }
}
