/*
 * Opens the price detail form for a branch bill distributed from a headquarters bill that holds
 * both barcodes. It checks that disable and enable on detail rows write priceisinvalid, the
 * operator and the bill's enable state, and that price edits reach the bill row with the same
 * barcode. It also checks that reopening builds no extra rows and that both buttons need a
 * selection. openDetail stores both bills and sets distributed, which reopen reads, so reopen
 * works only after openDetail.
 */
package kd.drp.dpm.formplugin.retailprice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J27: the price detail form (PriceDetailFormPlugin) of a bill distributed to branch B2. */
public class PriceDetailFormTest extends RetailPriceTestBase {

    /**
     * The branch bill under test; openDetail sets it, and reopen and the stored-bill loads read
     * it.
     */
    private DynamicObject distributed;

    /** The source bill has both barcodes, B2's bill the given ones; B2 sells both items. */
    private FormView openDetail(DynamicObject... barcodes) {
        // The source bill always holds both barcodes, so the detail grid lists two rows even when
        // the branch bill holds fewer.
        DynamicObject source = storeBill(HQ, bc1, bc2);
        distributed = storeBill(BRANCH, barcodes);
        distributed.set("isdistributed", true);
        distributed.set("sourcebillid", source.getPkValue());
        distributed.set("channel", b2.getPkValue());
        // The distribution fields are set after storeBill returned, so the bill is saved again to
        // store them before the form opens.
        SaveServiceHelper.save(new DynamicObject[]{distributed});
        return reopen();
    }

    private FormView reopen() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("dpm_retailpricedetail");
        parameter.setPkId(distributed.getPkValue());
        return portal.open(parameter);
    }

    @Test
    public void detailDisableAndEnableKeepTheBillRowsInStep() {
        FormView detail = openDetail(bc1);
        IDataModel model = detail.getModel();
        // Detail rows follow the source bill, bc1 then bc2, though the branch bill holds only bc1.
        assertEquals(2, model.getEntryRowCount("pricedetail"));
        assertEquals(bc1.getPkValue(), pk(model.getValue("barcodepk", 0)));
        assertEquals(bc2.getPkValue(), pk(model.getValue("barcodepk", 1)));
        ((EntryGrid) detail.getControl("pricedetail")).rowClick(1);
        assertArrayEquals(new int[]{1}, ((EntryGrid) detail.getControl("pricedetailentity")).getSelectRows());

        detail.selectRows("pricedetail", 0);
        detail.itemClick("detaildisable");
        // Disabling one of two detail rows marks that row and its operator but leaves the header
        // at A.
        assertEquals(Boolean.TRUE, model.getValue("priceisinvalid", 0));
        assertEquals(user.getPkValue(), pk(model.getValue("disabloper", 0)));
        assertEquals("A", model.getValue("enable"));

        detail.selectRows("pricedetail", 1);
        detail.itemClick("detaildisable");
        // Disabling detail row 1 (bc2, absent from the branch bill) adds a bill row at index 1.
        // With both rows now invalid, the stored header turns B and the user is its disabler.
        DynamicObject stored = ORM.load("dpm_retailpricelist", distributed.getPkValue());
        DynamicObjectCollection rows = stored.getDynamicObjectCollection("pricedetailentity");
        assertEquals(2, rows.size());
        assertEquals(bc2.getPkValue(), pk(rows.get(1).get("barcode")));
        assertTrue(rows.get(0).getBoolean("priceisinvalid") && rows.get(1).getBoolean("priceisinvalid"));
        assertEquals("B", stored.getString("enable"));
        assertEquals(user.getPkValue(), pk(stored.get("disabler")));

        detail.selectRows("pricedetail", 0);
        detail.itemClick("detailenable");
        stored = ORM.load("dpm_retailpricelist", distributed.getPkValue());
        rows = stored.getDynamicObjectCollection("pricedetailentity");
        // Re-enabling row 0 clears its flag and operator and returns the header to A with no
        // disabler, while row 1 stays disabled.
        assertFalse(rows.get(0).getBoolean("priceisinvalid"));
        assertNull(rows.get(0).get("disabloper"));
        assertTrue(rows.get(1).getBoolean("priceisinvalid"));
        assertEquals("A", stored.getString("enable"));
        assertNull(stored.get("disabler"));

        // The retailvalue of detail row 0 (bc1) reaches retailprice of bill row 0, which holds
        // bc1, as 8.50.
        model.setValue("retailvalue", new BigDecimal("8.50"), 0);
        assertEquals(0, new BigDecimal("8.50").compareTo((BigDecimal) model.getValue("retailprice", 0)));
    }

    @Test
    public void enableAndPriceEditReachTheMatchedBillRow() {
        // The branch bill starts with no rows, so each disable appends a bill row in the order of
        // the clicks.
        FormView detail = openDetail();
        IDataModel model = detail.getModel();
        detail.selectRows("pricedetail", 1);
        detail.itemClick("detaildisable");
        detail.selectRows("pricedetail", 0);
        detail.itemClick("detaildisable");
        // appended in the order disabled: bill row 0 holds barcode 2, row 1 barcode 1
        assertEquals(bc1.getPkValue(), pk(model.getValue("barcode", 1)));
        // Detail row 0 (bc1) is still selected, so enable must find bill row 1 by barcode, not by
        // index: row 1 turns valid and row 0 stays disabled.
        detail.itemClick("detailenable");
        assertEquals(Boolean.FALSE, model.getValue("priceisinvalid", 1));
        assertEquals(Boolean.TRUE, model.getValue("priceisinvalid", 0));
        model.setValue("retailvalue", new BigDecimal("8.50"), 0);
        // The edit on detail row 0 lands in bill row 1, the row matched by barcode.
        assertEquals(0, new BigDecimal("8.50").compareTo((BigDecimal) model.getValue("retailprice", 1)));
    }

    @Test
    public void reopeningTheFormBuildsItsRowsOnce() {
        FormView detail = openDetail(bc1);
        detail.selectRows("pricedetail", 1);
        detail.itemClick("detaildisable");
        // A disable has added a bill row, yet a second open of the same bill still shows two
        // detail rows, one per source barcode.
        assertEquals(2, reopen().getModel().getEntryRowCount("pricedetail"));
    }

    @Test
    public void detailButtonsNeedASelectedRow() {
        FormView detail = openDetail(bc1);
        // With no row selected, each button posts the same selection prompt and the first detail
        // row's isenable stays false.
        detail.itemClick("detaildisable");
        detail.itemClick("detailenable");
        assertEquals(Arrays.asList("请至少选择一条价格明细。", "请至少选择一条价格明细。"), detail.getMessages());
        assertFalse(detail.getModel().getEntryEntity("pricedetail").get(0).getBoolean("isenable"));
    }
}
