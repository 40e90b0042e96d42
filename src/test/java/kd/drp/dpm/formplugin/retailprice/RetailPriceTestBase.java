/*
 * Saves a small retail master data set before each test and gives helpers that open the retail
 * price list, create a new bill from it, find the page a view opened last and store bills
 * directly. retailData saves in dependency order (currency, orgs, unit, items, barcodes,
 * branches), because each later row is given the keys of rows saved before it. The fields cny to
 * b3 keep the saved objects so tests can refer to them. newBill chains openList and shown: it
 * selects org on the list, clicks new and returns the page that click opened.
 */
package kd.drp.dpm.formplugin.retailprice;

import java.util.List;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.TestSupport;

/** Retail master data: an org with branches B1 (sells item 1) and B2 (sells items 1 and 2), another org with B3. */
public abstract class RetailPriceTestBase extends TestSupport {

    static final String HQ = "920045548189278208";
    static final String BRANCH = "920289759207803904";

    protected DynamicObject cny, org, org2, unit, item1, item2, bc1, bc2, b1, b2, b3;

    @Before
    public void retailData() {
        cny = save("bd_currency", "name", "CNY");
        org = save("bos_org", "name", "Org 1", "currency", cny.getPkValue());
        org2 = save("bos_org", "name", "Org 2", "currency", cny.getPkValue());
        unit = save("bd_measureunits", "name", "pcs");
        item1 = save("mdr_item_info", "name", "Item 1", "retailunit", unit.getPkValue());
        item2 = save("mdr_item_info", "name", "Item 2", "retailunit", unit.getPkValue());
        bc1 = save("mdr_item_barcode", "barcode", "6901", "item", item1.getPkValue(), "currency", cny.getPkValue(), "retailprice", "9.90", "status", "C");
        bc2 = save("mdr_item_barcode", "barcode", "6902", "item", item2.getPkValue(), "currency", cny.getPkValue(), "retailprice", "5.00", "status", "C");
        // saleitems takes an array of item keys, and a multi-basedata field gets one row per key,
        // so B1 sells only item 1.
        b1 = save("dbd_branch", "name", "B1", "org", org.getPkValue(), "currency", cny.getPkValue(), "saleitems", new Object[]{item1.getPkValue()});
        b2 = save("dbd_branch", "name", "B2", "org", org.getPkValue(), "currency", cny.getPkValue(), "saleitems", new Object[]{item1.getPkValue(), item2.getPkValue()});
        // B3 belongs to org2 and is given no sale items.
        b3 = save("dbd_branch", "name", "B3", "org", org2.getPkValue(), "currency", cny.getPkValue());
    }

    /** The price list of a bill type, opened the platform's way. */
    protected ListView openList(String billType) {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("dpm_retailpricelist");
        list.setCustomParam("billtype", billType);
        return (ListView) portal.open(list);
    }

    /** A new bill of the bill type, opened by "new" on its list with the org chosen. */
    protected FormView newBill(String billType) {
        ListView list = openList(billType);
        // Only org, never org2, is added to the list's selected main orgs before new is clicked.
        list.getSelectedMainOrgIds().add(org.getPkValue());
        list.itemClick("new");
        return shown(list);
    }

    /** The page the view opened last. */
    protected static FormView shown(FormView view) {
        List<FormShowParameter> shown = view.getShownParameters();
        // Takes the last shown parameter; if the view has shown nothing, get(-1) throws.
        return (FormView) view.getView(shown.get(shown.size() - 1).getPageId());
    }

    /** A stored bill of the org with one detail row per barcode. */
    protected DynamicObject storeBill(String billType, DynamicObject... barcodes) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("dpm_retailpricelist");
        bill.set("billtype", billType);
        bill.set("org", org.getPkValue());
        bill.set("currency", cny.getPkValue());
        for (DynamicObject barcode : barcodes) {
            // One detail row per barcode, so passing no barcodes stores a bill with no rows; each
            // row copies the barcode's item and retail price.
            DynamicObject row = bill.getDynamicObjectCollection("pricedetailentity").addNew();
            row.set("item", barcode.get("item"));
            row.set("barcode", barcode);
            row.set("retailprice", barcode.get("retailprice"));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    protected static Object pk(Object basedata) {
        // Returns null for null; anything other than a DynamicObject fails the cast.
        return basedata == null ? null : ((DynamicObject) basedata).getPkValue();
    }
}
