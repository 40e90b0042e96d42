/*
 * Drives a policy form through its sales condition page and four result pages, using the fields
 * and helpers from ResultTestSupport. The first test checks that copying a saved policy carries
 * every result page with zero ids. The second checks that a confirmed owner change empties the
 * item rows and narrows the item lookups to the new owner's items. fillResults sets the four page
 * views that both tests read afterwards, so it needs the form and condition page that the
 * inherited @Before creates.
 */
package kd.drp.dpm.formplugin.result;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;

/** J16 to J19 together: the four result pages copied with their policy, and an owner change. */
public class ResultPagesTest extends ResultTestSupport {

    /**
     * Set only by fillResults; the assertions of both tests read the page models through these
     * views.
     */
    private FormView present, fullfree, reductions, rebate;

    /** Each result page switched on with one item row (the buy-gift page a bag of Cup). */
    private void fillResults() {
        // Each page is switched on before its rows are added; batchqty and similar batch fields go
        // on the page header, not on a row.
        present = page(form, "page_presentinfo");
        present.getModel().setValue("ispresent", true);
        present.getModel().setValue("batchqty", 10);
        present.getModel().setValue("ispresentbag", true);
        // The bag row must exist first because row adds a sub-entry row under its parent's current
        // row, so the next line puts Cup inside bag A.
        row(present, "presentbagentity", "presentbag", "A", "presentsumqty", 1);
        row(present, "subentryentity", "item", cup.getPkValue());
        fullfree = page(form, "page_fullfreeinfo");
        fullfree.getModel().setValue("isfullfree", true);
        fullfree.getModel().setValue("batchqty", 10);
        fullfree.getModel().setValue("batchfullfreeqty", 1);
        reductions = page(form, "page_reductionsinfo");
        reductions.getModel().setValue("isreductions", true);
        reductions.getModel().setValue("reductiontype", "reduceamount");
        // Both the reductions and rebate pages use the item-range batch type, so their single
        // entry row names Tea.
        reductions.getModel().setValue("batchtype", ITEMRANGE);
        row(reductions, "entryentity", "item", tea.getPkValue(), "reductionamount", 3);
        rebate = page(form, "page_rebateinfo");
        rebate.getModel().setValue("isrebate", true);
        rebate.getModel().setValue("batchtype", ITEMRANGE);
        row(rebate, "entryentity", "item", tea.getPkValue(), "discountrate", new BigDecimal("0.9"));
    }

    @Test
    public void aCopiedPolicyCopiesEachResultWithoutIds() {
        // The condition names Tea as a single item with a judge value of 5; the copy check later
        // expects the full-free page's batchitem to be this same Tea.
        assertTrue(condition.selectF7("conditiontype", -1, SINGLEITEM));
        assertTrue(condition.selectF7("item", -1, tea.getPkValue()));
        condition.getModel().setValue("judgevalue", 5);
        fillResults();
        form.itemClick("bar_save");
        // After save the result expression joins the four result page keys with AND in the order
        // present, full-free, reductions, rebate; keys 11, 12, 13 and 14 would give
        // 11AND12AND13AND14.
        assertEquals(pk(present) + "AND" + pk(fullfree) + "AND" + pk(reductions) + "AND" + pk(rebate),
                form.getModel().getValue("resultexp", 0));
        form.itemClick("bar_copy");
        // The copy is the page shown last, so the last show parameter holds its page id.
        FormView copy = (FormView) form.getView(form.getShownParameters().get(form.getShownParameters().size() - 1).getPageId());
        DynamicObject bag = page(copy, "page_presentinfo").getModel().getDataEntity().getDynamicObjectCollection("presentbagentity").get(0);
        // The copied bag and its sub-entry row keep their content (bag A, item Cup) but have key
        // 0, so they are new rows rather than the saved ones.
        assertEquals(Arrays.asList(0L, "A", 0L, cup.getPkValue()), Arrays.asList(bag.getPkValue(), bag.getString("presentbag"),
                bag.getDynamicObjectCollection("subentryentity").get(0).getPkValue(), bag.getDynamicObjectCollection("subentryentity").get(0).getDynamicObject("item").getPkValue()));
        // The bag option is carried over: the bag panel shows and the plain present panel stays
        // hidden.
        assertTrue(page(copy, "page_presentinfo").isVisible("presentbagflex") && !page(copy, "page_presentinfo").isVisible("presentflex"));
        assertEquals(0L, pk(page(copy, "page_fullfreeinfo")));
        assertEquals(tea.getPkValue(), pk(page(copy, "page_fullfreeinfo"), "batchitem"));
        // Reductions and rebate share the entryentity layout, so one loop checks both for zero
        // header and row keys and the Tea item.
        for (String key : new String[]{"page_reductionsinfo", "page_rebateinfo"}) {
            DynamicObject data = page(copy, key).getModel().getDataEntity();
            assertEquals(0L, data.getPkValue());
            assertEquals(0L, data.getDynamicObjectCollection("entryentity").get(0).getPkValue());
            assertEquals(tea.getPkValue(), data.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("item").getPkValue());
        }
    }

    @Test
    public void anOwnerChangeClearsTheItemRowsOfTheResultPages() {
        // The new customer authorises the test user, and one item owned by it is saved, so after
        // the change each item lookup should list exactly that item.
        DynamicObject other = save("mdr_customer", "name", "A", "authusers", new Object[]{user.getPkValue()});
        DynamicObject otherItem = save("mdr_item_info", "name", "Other", "owner", other.getPkValue());
        fillResults();
        // Switching off bag mode lets the plain presententity row be filled, giving the owner
        // change a row to clear on the present page.
        present.getModel().setValue("ispresentbag", false);
        row(present, "presententity", "presentitem", cup.getPkValue(), "presentqty", 1);
        assertTrue(form.selectF7("owner", -1, other.getPkValue()));
        // The emptied rows below are checked only after Yes is given to the prompt that the owner
        // change raises.
        form.answer(MessageBoxResult.Yes);
        assertEquals(0, present.getModel().getEntryRowCount("presententity"));
        assertEquals(0, reductions.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, rebate.getModel().getEntryRowCount("entryentity"));
        // row(present, "presententity") adds a fresh row and returns its index, so the lookup is
        // tried on a new row after the clear.
        assertEquals(Arrays.asList(otherItem.getPkValue()), ids(present.f7("presentitem", row(present, "presententity"))));
        assertEquals(Arrays.asList(otherItem.getPkValue()), ids(reductions.f7("item", row(reductions, "entryentity"))));
    }
}
