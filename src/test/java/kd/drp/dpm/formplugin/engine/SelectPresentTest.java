/*
 * Tests the dialog for choosing gift bags after the engine has run a buy-gift result that uses
 * bags. Each test stores a present result on item A with bags of type A, where only one gift row
 * may carry a quantity, or type B, which must stay ticked. It puts that result in a single-unit
 * policy, runs a one-row order so the context is cached under "engine", and opens the dialog with
 * that key through chooser. The tests then drive ticks and quantities on the bag entry and the
 * gift sub-entry, and check the listed rows, the refusal messages and the AddPresentExecution
 * gifts returned on confirm.
 */
package kd.drp.dpm.formplugin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;

/** J23: choosing the gift bags of the executed buy-gift results (PromotionSelectPresentEditPlugin). */
public class SelectPresentTest extends EngineTestSupport {

    /** The bags listed with their totals times the multiple, the required one ticked; ticking lists items; checks; confirm. */
    @Test
    public void chooseBags() {
        DynamicObject a = item("A");
        DynamicObject x = item("X");
        DynamicObject z = item("Z");
        // Cumulative with a batch of 5, so an order of 10 units of A gives a multiple of 2.
        DynamicObject result = obj("dpm_result_present", "batchtype", SINGLEITEM, "batchitem", a.getPkValue(), "batchqty", 5,
                "iscumulative", true, "ispresentbag", true);
        DynamicObject pick = set(result.getDynamicObjectCollection("presentbagentity").addNew(), "presentbag", "Pick", "presentsumqty", 1, "presentbagtype", "A");
        row(pick, "subentryentity", "item", x.getPkValue(), "unit", pcs.getPkValue(), "presenttype", "A");
        row(pick, "subentryentity", "item", item("Y").getPkValue(), "unit", pcs.getPkValue(), "presenttype", "A");
        DynamicObject must = set(result.getDynamicObjectCollection("presentbagentity").addNew(), "presentbag", "Must", "presentsumqty", 1, "presentbagtype", "B");
        row(must, "subentryentity", "item", z.getPkValue(), "unit", pcs.getPkValue(), "presenttype", "B");
        String resultId = result(result);
        DynamicObject policy = policy(1, "", resultId);
        PromotionOrder order = order(a, 10, 10);
        run(order);

        FormView view = chooser();
        // Each bag total of 1 is shown times the multiple, 1 x 2 = 2; the mandatory bag starts
        // ticked, the other does not.
        assertEquals("false Policy 1 Pick 2 2 A |true Policy 1 Must 2 2 B |",
                rows(view, "entryentity", "isselect", "policyid", "presentbag", "multiple", "presentsumqty", "presentbagtype"));
        // The tick of the mandatory bag is locked.
        assertFalse(view.isEnabled("isselect", 1));
        // Only ticked bags list their gifts; fromindex is the row of the bag the gift comes from,
        // here Must at row 1.
        assertEquals("Z 1 |", rows(view, "subentryentity", "item", "fromindex"));
        view.getModel().setValue("isselect", true, 0);
        // Ticking Pick adds X and Y with fromindex 0 and keeps Z.
        assertEquals("X 0 |Y 0 |Z 1 |", rows(view, "subentryentity", "item", "fromindex"));

        view.click("btconfirm");
        // With no quantities entered, the gift counts do not reach the bag totals, so confirming
        // is refused.
        assertEquals("分录1,2,赠品包维护的赠品数量不等于赠送总数，请重新维护。", view.getMessages().get(0));
        // X 1 and Y 1 make Pick's total 2 and Z 2 meets Must's, but Pick is type A, so filling two
        // of its rows is refused next.
        view.getModel().setValue("presentqty", 1, 0);
        view.getModel().setValue("presentqty", 1, 1);
        view.getModel().setValue("presentqty", 2, 2);
        view.click("btconfirm");
        assertEquals("促销政策Policy 1的赠品包Pick,赠品类型为“多选一”的赠品只能填写一条分录的赠送数量，请修改。", view.getMessages().get(1));
        // Clearing Y and giving X all 2 leaves one filled row per type A bag, so this confirm
        // succeeds.
        view.getModel().setValue("presentqty", 0, 1);
        view.getModel().setValue("presentqty", 2, 0);
        view.click("btconfirm");
        assertTrue(view.isClosed());
        Set<String> chosen = new TreeSet<>();
        // The return data is a set of AddPresentExecution gifts.
        for (Object one : (Set<?>) view.getReturnData()) {
            AddPresentExecution gift = (AddPresentExecution) one;
            chosen.add(gift.getItemid() + "x" + gift.getQty() + " " + gift.getPolicyid() + " " + gift.getResultid() + " " + gift.getSourceentryids());
        }
        // Every gift carries the policy id, the result id and the id of the order row that earned
        // it.
        String from = " " + policy.getPkValue() + " " + resultId + " " + order.getEntries().get(0).getEntryid();
        // Y is absent because its quantity was set to 0.
        assertEquals(new TreeSet<>(Arrays.asList(x.getPkValue() + "x2" + from, z.getPkValue() + "x2" + from)), chosen);
    }

    /** Unticking a mandatory bag is refused; it stays ticked with its items listed once. */
    @Test
    public void mandatoryBagKeepsItsItemsOnce() {
        DynamicObject a = item("A");
        DynamicObject result = obj("dpm_result_present", "batchtype", SINGLEITEM, "batchitem", a.getPkValue(), "batchqty", 5, "ispresentbag", true);
        DynamicObject must = set(result.getDynamicObjectCollection("presentbagentity").addNew(), "presentbag", "Must", "presentsumqty", 1, "presentbagtype", "B");
        row(must, "subentryentity", "item", item("Tin").getPkValue(), "unit", pcs.getPkValue(), "presenttype", "B");
        policy(1, "", result(result));
        run(order(a, 10, 10));
        FormView view = chooser();
        // Trying to untick the mandatory bag at row 0.
        view.getModel().setValue("isselect", false, 0);
        assertEquals("赠品包类型为必选，请勾选。", view.getMessages().get(0));
        assertEquals("true |", rows(view, "entryentity", "isselect"));
        // Tin is listed once after the refused untick, still pointing to bag row 0.
        assertEquals("Tin 0 |", rows(view, "subentryentity", "item", "fromindex"));
    }

    /** Switching from one one-of-many bag to the other and back starts the first bag's total from zero again. */
    @Test
    public void switchingBackToABagStartsItAgain() {
        DynamicObject tea = item("Green Tea");
        DynamicObject mug = item("Mug");
        // Both bags are type A, so ticking one unticks the other.
        DynamicObject result = obj("dpm_result_present", "batchtype", SINGLEITEM, "batchitem", tea.getPkValue(), "batchqty", 5,
                "iscumulative", true, "ispresentbag", true);
        DynamicObject pick = set(result.getDynamicObjectCollection("presentbagentity").addNew(), "presentbag", "Pick one", "presentsumqty", 1, "presentbagtype", "A");
        row(pick, "subentryentity", "item", mug.getPkValue(), "unit", pcs.getPkValue(), "presenttype", "A");
        DynamicObject other = set(result.getDynamicObjectCollection("presentbagentity").addNew(), "presentbag", "Or this", "presentsumqty", 1, "presentbagtype", "A");
        row(other, "subentryentity", "item", item("Spoon").getPkValue(), "unit", pcs.getPkValue(), "presenttype", "A");
        policy(1, "", result(result));
        // 12 units in cumulative batches of 5 make two whole batches, so each bag's total is 2,
        // which the later entry of 2 meets.
        run(order(tea, 12, 10));
        FormView view = chooser();
        view.getModel().setValue("isselect", true, 0);
        view.getModel().setValue("presentqty", 2, 0);
        // sumpresentqty follows the quantities entered for the bag's gifts.
        assertEquals("Pick one 2 |Or this 0 |", rows(view, "entryentity", "presentbag", "sumpresentqty"));
        view.getModel().setValue("isselect", true, 1);
        // Switching to Or this unticks Pick one and resets its sum to 0.
        assertEquals("false Pick one 0 |true Or this 0 |", rows(view, "entryentity", "isselect", "presentbag", "sumpresentqty"));
        view.getModel().setValue("isselect", true, 0);
        // Ticking Pick one again lists only Mug, at 0, so its earlier 2 is not kept.
        assertEquals("Mug 0 |", rows(view, "subentryentity", "item", "fromindex"));
        view.getModel().setValue("presentqty", 2, 0);
        view.click("btconfirm");
        // The messages serve as the failure text if the dialog stays open.
        assertTrue(view.getMessages().toString(), view.isClosed());
        AddPresentExecution gift = (AddPresentExecution) ((Set<?>) view.getReturnData()).iterator().next();
        assertEquals(mug.getPkValue() + "x2", gift.getItemid() + "x" + gift.getQty());
        // Only the Mug gift is returned; the unticked bag contributes nothing.
        assertEquals(1, ((Set<?>) view.getReturnData()).size());
    }

    /**
     * Opens the dialog with the same cache key under which run stores the context.
     */
    private FormView chooser() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dpm_promotionselectpresent");
        p.setCustomParam("key", "engine");
        return portal.open(p);
    }
}
