/*
 * Checks the retail price bill form for the headquarters and branch bill types. It covers new-bill
 * defaults, header values copied down to price rows, and item, barcode and unit filling one
 * another. It also covers row and header enable state, how control type and org or branch ranges
 * build the use range, branch channel rules, and the price type boxes and columns. rangeBranches
 * and pks turn use range rows or lookup results into id lists for comparison.
 */
package kd.drp.dpm.formplugin.retailprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J26: the retail price bill (RetailPriceBasePlugin, RetailItemPricePlugin). */
public class RetailPriceBillTest extends RetailPriceTestBase {

    @Test
    public void newBillTakesDefaultsPassesHeaderToRowsAndFillsItemBarcodeUnit() {
        FormView bill = newBill(HQ);
        IDataModel model = bill.getModel();
        assertEquals(org.getPkValue(), pk(model.getValue("org")));
        assertEquals(Long.valueOf(HQ), pk(model.getValue("billtype")));
        assertEquals(cny.getPkValue(), pk(model.getValue("currency")));
        // A headquarters bill takes the org, the HQ bill type and CNY currency, keeps the bill
        // type locked and shows the use range panel.
        assertFalse(bill.isEnabled("billtype"));
        assertTrue(bill.isVisible("userangepanel"));

        Timestamp day = Timestamp.valueOf("2024-05-01 00:00:00");
        model.setValue("effectdate", day);
        // A row added after effectdate is set takes that value as its priceeffectdate.
        model.createNewEntryRow("pricedetailentity");
        assertEquals(day, model.getValue("priceeffectdate", 0));
        // Choosing item1 fills its unit, barcode bc1 and a retail price of 9.90.
        assertTrue(bill.selectF7("item", 0, item1.getPkValue()));
        assertEquals(unit.getPkValue(), pk(model.getValue("priceunit", 0)));
        assertEquals(bc1.getPkValue(), pk(model.getValue("barcode", 0)));
        assertEquals(0, new BigDecimal("9.90").compareTo((BigDecimal) model.getValue("retailprice", 0)));

        model.createNewEntryRow("pricedetailentity");
        // Choosing barcode bc2 works the other way: it fills item2, the unit and a retail price of
        // 5.
        assertTrue(bill.selectF7("barcode", 1, bc2.getPkValue()));
        assertEquals(item2.getPkValue(), pk(model.getValue("item", 1)));
        assertEquals(bc2.getPkValue(), pk(model.getValue("barcode", 1)));
        assertEquals(unit.getPkValue(), pk(model.getValue("priceunit", 1)));
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) model.getValue("retailprice", 1)));

        Timestamp end = Timestamp.valueOf("2024-12-31 00:00:00");
        model.setValue("invaliddate", end);
        // Setting invaliddate and then header enable B copies the date to both existing rows and
        // marks each invalid with the user as operator.
        model.setValue("enable", "B");
        for (int row = 0; row < 2; row++) {
            assertEquals(end, model.getValue("priceinvaliddate", row));
            assertEquals(Boolean.TRUE, model.getValue("priceisinvalid", row));
            assertEquals(user.getPkValue(), pk(model.getValue("disabloper", row)));
        }
        model.createNewEntryRow("pricedetailentity");
        // A row added while the header is B starts invalid; setting A again clears row 0's flag
        // and operator.
        assertEquals(Boolean.TRUE, model.getValue("priceisinvalid", 2));
        model.setValue("enable", "A");
        assertEquals(Boolean.FALSE, model.getValue("priceisinvalid", 0));
        assertNull(model.getValue("disabloper", 0));
    }

    @Test
    public void rowDisableAndEnableKeepTheHeaderState() {
        FormView bill = newBill(HQ);
        IDataModel model = bill.getModel();
        model.createNewEntryRow("pricedetailentity");
        model.createNewEntryRow("pricedetailentity");
        // With no selection, both buttons post the selection prompt.
        bill.itemClick("rowdisable");
        bill.itemClick("rowenable");
        assertEquals(Arrays.asList("请至少选择一条价格明细。", "请至少选择一条价格明细。"), bill.getMessages());

        bill.selectRows("pricedetailentity", 0);
        // Disabling one of two rows keeps the header at A and leaves getDataChanged false.
        bill.itemClick("rowdisable");
        assertEquals(Boolean.TRUE, model.getValue("priceisinvalid", 0));
        assertEquals(user.getPkValue(), pk(model.getValue("disabloper", 0)));
        assertEquals("A", model.getValue("enable"));
        assertFalse(model.getDataChanged());

        // Once both rows are disabled, the stored bill already has header B and a disabler, so the
        // row action reaches the database without an explicit save.
        bill.selectRows("pricedetailentity", 0, 1);
        bill.itemClick("rowdisable");
        DynamicObject stored = ORM.load("dpm_retailpricelist", model.getValue("id"));
        assertEquals("B", stored.getString("enable"));
        assertEquals(user.getPkValue(), pk(stored.get("disabler")));
        assertTrue(stored.getDynamicObjectCollection("pricedetailentity").get(1).getBoolean("priceisinvalid"));

        bill.selectRows("pricedetailentity", 1);
        // Enabling row 1 alone returns the stored header to A with no disabler and clears row 1's
        // flag and operator, while row 0 stays disabled.
        bill.itemClick("rowenable");
        stored = ORM.load("dpm_retailpricelist", model.getValue("id"));
        assertEquals("A", stored.getString("enable"));
        assertNull(stored.get("disabler"));
        assertTrue(stored.getDynamicObjectCollection("pricedetailentity").get(0).getBoolean("priceisinvalid"));
        assertFalse(stored.getDynamicObjectCollection("pricedetailentity").get(1).getBoolean("priceisinvalid"));
        assertNull(stored.getDynamicObjectCollection("pricedetailentity").get(1).get("disabloper"));
    }

    @Test
    public void controlTypeAndOrgOrBranchRangesBuildTheUseRange() {
        IDataModel model = newBill(HQ).getModel();
        // Control type A fills the use range with B1 and B2 and sets the org as priceorg;
        // switching to B empties it.
        model.setValue("controltype", "A");
        assertEquals(Arrays.asList(b1.getPkValue(), b2.getPkValue()), rangeBranches(model));
        assertEquals(org.getPkValue(), pk(model.getValue("priceorg", 0)));
        model.setValue("controltype", "B");
        assertEquals(0, rangeBranches(model).size());

        // Under B, orgrange lists the branches of the chosen org (org2 gives b3). Setting
        // branchrange replaces that with the chosen branch and empties orgrange, and setting
        // orgrange again empties branchrange, so only one range is kept at a time.
        model.setValue("orgrange", new Object[]{org2.getPkValue()});
        assertEquals(Arrays.asList(b3.getPkValue()), rangeBranches(model));
        model.setValue("branchrange", new Object[]{b1.getPkValue()});
        assertEquals(Arrays.asList(b1.getPkValue()), rangeBranches(model));
        assertEquals(0, model.getEntryEntity("orgrange").size());
        model.setValue("orgrange", new Object[]{org.getPkValue()});
        assertEquals(Arrays.asList(b1.getPkValue(), b2.getPkValue()), rangeBranches(model));
        assertEquals(0, model.getEntryEntity("branchrange").size());
    }

    /**
     * Branch ids of the use range rows, in row order.
     */
    private static List<Object> rangeBranches(IDataModel model) {
        List<Object> branches = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("userangeentity")) {
            branches.add(pk(row.get("pricebranch")));
        }
        return branches;
    }

    @Test
    public void branchBillNeedsItsChannelWhichGivesCurrencyItemsAndUseRange() {
        FormView bill = newBill(BRANCH);
        IDataModel model = bill.getModel();
        assertEquals("门店商品零售价目表", bill.getFormShowParameter().getCaption());
        // A branch bill hides the use range panel, locks currency and requires a channel.
        assertFalse(bill.isVisible("userangepanel"));
        assertFalse(bill.isEnabled("currency"));
        assertTrue(((FieldEdit) bill.getControl("channel")).isMustInput());
        model.createNewEntryRow("pricedetailentity");
        // With no channel, the item and barcode lookups return null and each posts the prompt to
        // choose a channel first.
        assertNull(bill.f7("item", 0));
        assertNull(bill.f7("barcode", 0));
        assertEquals(Arrays.asList("请先选择渠道。", "请先选择渠道。"), bill.getMessages());

        // Channel b1 sets currency CNY and limits the lookups to item1 and bc1.
        model.setValue("channel", b1.getPkValue());
        assertEquals(cny.getPkValue(), pk(model.getValue("currency")));
        assertEquals(Arrays.asList(item1.getPkValue()), pks(bill.f7("item", 0)));
        assertEquals(Arrays.asList(bc1.getPkValue()), pks(bill.f7("barcode", 0)));
        assertTrue(bill.selectF7("barcode", 0, bc1.getPkValue()));
        assertEquals(item1.getPkValue(), pk(model.getValue("item", 0)));

        // On save, a branch bill gets one use range row for its channel and org, not marked
        // distributed.
        bill.itemClick("save");
        DynamicObject range = ORM.load("dpm_retailpricelist", model.getValue("id")).getDynamicObjectCollection("userangeentity").get(0);
        assertEquals(b1.getPkValue(), pk(range.get("pricebranch")));
        assertEquals(org.getPkValue(), pk(range.get("priceorg")));
        assertFalse(range.getBoolean("hasdistributed"));

        // Clearing the channel is refused with a third message, and the currency stays CNY.
        model.setValue("channel", null);
        assertEquals("渠道不允许清空", bill.getMessages().get(2));
        assertEquals(cny.getPkValue(), pk(model.getValue("currency")));
    }

    @Test
    public void branchBillWithoutChannelDoesNotSave() {
        FormView bill = newBill(BRANCH);
        // Without a channel the save posts the required-field message and id stays 0, so nothing
        // is stored.
        bill.itemClick("save");
        assertEquals(Arrays.asList("请填写“channel”。"), bill.getMessages());
        assertEquals(0L, bill.getModel().getValue("id"));
    }

    private static List<Object> pks(List<DynamicObject> objects) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objects) {
            pks.add(obj.getPkValue());
        }
        return pks;
    }

    @Test
    public void priceTypeBoxesAndPriceColumnsFollowTheEnabledTypes() {
        // The price type loaded as price1 is enabled and the one loaded as factory loses
        // adjustment, both saved before the bill opens.
        DynamicObject price1 = ORM.load("dpm_retailpricetype", 1306L);
        price1.set("enable", true);
        DynamicObject factory = ORM.load("dpm_retailpricetype", 1302L);
        factory.set("isallowadjust", false);
        SaveServiceHelper.save(new DynamicObject[]{price1, factory});

        FormView bill = newBill(BRANCH);
        // rpcheckbox and p1checkbox show while p2checkbox stays hidden.
        assertTrue(bill.isVisible("rpcheckbox"));
        assertTrue(bill.isVisible("p1checkbox"));
        assertFalse(bill.isVisible("p2checkbox"));
        bill.getModel().createNewEntryRow("pricedetailentity");
        // retailprice stays editable and factoryprice is locked per row, including rows made by
        // batchCreateNewEntryRow.
        assertTrue(bill.isEnabled("retailprice", 0));
        assertFalse(bill.isEnabled("factoryprice", 0));
        bill.getModel().batchCreateNewEntryRow("pricedetailentity", 2);
        assertFalse(bill.isEnabled("factoryprice", 1));
        assertFalse(bill.isEnabled("factoryprice", 2));
    }
}
