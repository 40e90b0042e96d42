/*
 * Checks the retail price list opened for the headquarters bill type. The list shows only bills of
 * that type and disables or enables the selected bills together with their price rows. It opens
 * new or stored bills with the caption of their type and hides the channel column. Each test
 * stores its bills with storeBill before openList, so the list loads them.
 */
package kd.drp.dpm.formplugin.retailprice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

/** J28: the retail price list (RetailItemPriceListPlugin). */
public class RetailItemPriceListTest extends RetailPriceTestBase {

    @Test
    public void listShowsItsBillTypeOpensNewBillsAndEnablesOrDisablesBillsWithDetails() {
        DynamicObject headquarters = storeBill(HQ, bc1);
        // The branch bill is stored only to show that the headquarters list leaves it out.
        storeBill(BRANCH, bc1);
        ListView list = openList(HQ);
        assertEquals(1, list.getRows().size());
        assertEquals(headquarters.getPkValue(), list.getRows().get(0).getPkValue());

        list.selectRows(0);
        // List disable marks the header (enable B and disabler) and also its price row
        // (priceisinvalid and disabloper).
        list.itemClick("disable");
        DynamicObject stored = ORM.load("dpm_retailpricelist", headquarters.getPkValue());
        DynamicObject row = stored.getDynamicObjectCollection("pricedetailentity").get(0);
        assertEquals("B", stored.getString("enable"));
        assertEquals(user.getPkValue(), pk(stored.get("disabler")));
        assertTrue(row.getBoolean("priceisinvalid"));
        assertEquals(user.getPkValue(), pk(row.get("disabloper")));

        // Enable returns the header to A and clears disabler but leaves the price row invalid.
        list.itemClick("enable");
        stored = ORM.load("dpm_retailpricelist", headquarters.getPkValue());
        assertEquals("A", stored.getString("enable"));
        assertNull(stored.get("disabler"));
        assertTrue(stored.getDynamicObjectCollection("pricedetailentity").get(0).getBoolean("priceisinvalid"));

        // A main org is selected before new, which then opens a bill with the headquarters caption
        // and bill type.
        list.getSelectedMainOrgIds().add(org.getPkValue());
        list.itemClick("new");
        FormView bill = shown(list);
        assertEquals("总部商品零售价目表", bill.getFormShowParameter().getCaption());
        assertEquals(Long.valueOf(HQ), pk(bill.getModel().getValue("billtype")));
        // A branch bill is opened through newBill to compare its caption and bill type with the
        // headquarters one.
        bill = newBill(BRANCH);
        assertEquals("门店商品零售价目表", bill.getFormShowParameter().getCaption());
        assertEquals(Long.valueOf(BRANCH), pk(bill.getModel().getValue("billtype")));
    }

    @Test
    public void openingAStoredBillGivesItsCaptionAndHidesTheHeadquartersChannel() {
        DynamicObject headquarters = storeBill(HQ, bc1);
        ListView list = openList(HQ);
        list.hyperLinkClick("billtype", 0);
        FormView bill = shown(list);
        assertEquals(headquarters.getPkValue(), bill.getModel().getDataEntity().getPkValue());
        assertEquals("总部商品零售价目表", bill.getFormShowParameter().getCaption());
        assertFalse(list.isVisible("channel"));
    }

    @Test
    public void disablingShowsTheRowsAsStored() {
        storeBill(HQ, bc1);
        storeBill(HQ, bc2);
        ListView list = openList(HQ);
        list.selectRows(0, 1);
        list.itemClick("disable");
        // After disable, the list rows show the stored value B without reopening the list.
        assertEquals("B", list.getRows().get(0).getString("enable"));
        assertEquals("B", list.getRows().get(1).getString("enable"));
    }
}
