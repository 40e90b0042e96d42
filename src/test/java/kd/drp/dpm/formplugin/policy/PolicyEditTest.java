/*
 * Tests the policy form and its seven child pages, which open as embedded views looked up by page
 * key and receive the policy's owner. filledPolicy fills a customer range row, a single-item
 * quantity condition, a limit, and full-free and rebate results. Tests then save, reopen, submit,
 * audit, enable, copy and close policies, reading stored records through ORM. A saved policy links
 * the condition key in its row's conditionexp, the chosen result keys joined by AND in resultexp,
 * and the range and limit as references. A bad customer range stops the save before any condition
 * is stored. A missing owner, however, fails only after child content was stored, and closing the
 * unsaved policy deletes that content.
 */
package kd.drp.dpm.formplugin.policy;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** J7 to J10: the policy form with its seven child pages. */
public class PolicyEditTest extends PolicyTestSupport {

    /** A new policy (with the list's owner, if any) with a customer range row, a single-item condition, a limit, full-free and rebate results. */
    private FormView filledPolicy(DynamicObject item, Object ownerId) {
        // ownerId may be null, as the unsaved-policy test passes, leaving the owner empty.
        FormView form = policy(ownerId);
        FormView range = page(form, "page_customerrange");
        range.itemClick("addentry");
        assertTrue(range.selectF7("customergroup", 0, save("mdr_customergroup", "name", "G").getPkValue()));
        FormView condition = page(form, "page_salesconditions");
        assertTrue(condition.selectF7("conditiontype", -1, SINGLEITEM));
        assertTrue(condition.selectF7("item", -1, item.getPkValue()));
        // Judge value 5 with the default standard gives the condition name checked in the save
        // test.
        condition.getModel().setValue("judgevalue", 5);
        FormView limit = page(form, "page_limitcontent");
        limit.getModel().setValue("islimit", true);
        limit.getModel().setValue("limitqty", 8, 0);
        FormView fullfree = page(form, "page_fullfreeinfo");
        // Full-free and rebate are ticked while present and reductions stay off, so only two
        // results get linked.
        fullfree.getModel().setValue("isfullfree", true);
        fullfree.getModel().setValue("batchqty", 10);
        fullfree.getModel().setValue("batchfullfreeqty", 1);
        FormView rebate = page(form, "page_rebateinfo");
        rebate.getModel().setValue("isrebate", true);
        rebate.getModel().setValue("batchtype", WHOLEORDER);
        rebate.getModel().setValue("wholediscountrate", new BigDecimal("0.9"));
        return form;
    }

    @Test
    public void newPolicyShowsItsSevenChildPagesWithTheOwner() {
        DynamicObject authorized = save("mdr_customer", "name", "A", "authusers", new Object[]{user.getPkValue()});
        FormView form = policy(owner.getPkValue());
        assertEquals(owner.getPkValue(), pk(form, "owner"));
        // Each pair is a child form id and the flex key it opens into, in the order the form shows
        // them.
        String[][] pages = {{"dpm_customerrange", "customerrange_flex"}, {"dpm_condition", "salesconditions_flex"}, {"dpm_limit_content", "limitcontent_flex"},
                {"dpm_result_present", "presentinfo_flex"}, {"dpm_result_reductions", "reductionsinfo_flex"}, {"dpm_result_fullfree", "fullfreeinfo_flex"},
                {"dpm_result_rebate", "rebateinfo_flex"}};
        for (int i = 0; i < pages.length; i++) {
            FormShowParameter p = form.getShownParameters().get(i);
            assertEquals(pages[i][0], p.getFormId());
            assertEquals(pages[i][1], p.getOpenStyle().getTargetKey());
            // Every child page receives the policy's owner.
            assertEquals(owner.getPkValue(), pk((FormView) form.getView(p.getPageId()), "owner"));
        }
        assertFalse(page(form, "page_customerrange").isVisible("owner"));
        assertFalse(form.isVisible("weektype") || form.isVisible("monthtype"));
        // The schedule type decides the visible day panel: week shows weektype, month shows
        // monthtype, and day shows neither.
        form.getModel().setValue("scheduletype", "week");
        assertTrue(form.isVisible("weektype") && !form.isVisible("monthtype"));
        form.getModel().setValue("scheduletype", "month");
        assertTrue(!form.isVisible("weektype") && form.isVisible("monthtype"));
        form.getModel().setValue("scheduletype", "day");
        assertFalse(form.isVisible("weektype") || form.isVisible("monthtype"));
        // The owner F7 lists the owner first, then the customer the user is authorized for.
        assertEquals(Arrays.asList(owner.getPkValue(), authorized.getPkValue()), form.f7("owner", -1).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertTrue(form.isEnabled("owner") && form.isEnabled("bar_enable") && !form.isEnabled("bar_disable"));
    }

    @Test
    public void policyIsSavedWithItsChildContentAndReopenedFromIt() {
        DynamicObject item = item("Tea", save("bd_measureunits", "name", "pcs"));
        FormView form = filledPolicy(item, owner.getPkValue());
        form.itemClick("bar_save");
        // The save records no message.
        assertEquals("[]", form.getMessages().toString());
        DynamicObject stored = ORM.load("dpm_policy", pk(form));
        DynamicObject row = stored.getDynamicObjectCollection("entryentity").get(0);
        Object conditionId = pk(page(form, "page_salesconditions"));
        // The policy row holds the condition key as a string.
        assertEquals(conditionId.toString(), row.getString("conditionexp"));
        assertEquals("单品数量>5", ORM.load("dpm_condition", conditionId).getString("name"));
        Object fullfreeId = pk(page(form, "page_fullfreeinfo")), rebateId = pk(page(form, "page_rebateinfo"));
        // The result expression joins the full-free and rebate keys with AND, in that order;
        // present and reductions, never ticked, are absent.
        assertEquals(fullfreeId + "AND" + rebateId, row.getString("resultexp"));
        assertEquals("dpm_result_rebate", ORM.load("dpm_result_relation", rebateId).getDynamicObject("resulttype").getDynamicObject("metadata").getString("number"));
        Object limitId = pk(page(form, "page_limitcontent"));
        assertEquals(limitId, stored.getDynamicObject("limitcontent").getPkValue());
        assertEquals(1, ORM.load("dpm_customerrange", stored.getDynamicObject("customerrange").getPkValue()).getDynamicObjectCollection("entryentity").size());

        // Reopened in edit mode, each page loads its stored key; the present page, never filled,
        // gets key 0.
        FormView reopened = policy(null, stored.getPkValue(), OperationStatus.EDIT);
        assertEquals(conditionId, pk(page(reopened, "page_salesconditions")));
        assertEquals(fullfreeId, pk(page(reopened, "page_fullfreeinfo")));
        assertEquals(rebateId, pk(page(reopened, "page_rebateinfo")));
        assertEquals(limitId, pk(page(reopened, "page_limitcontent")));
        assertEquals(stored.getDynamicObject("customerrange").getPkValue(), pk(page(reopened, "page_customerrange")));
        assertEquals(0L, ((Number) pk(page(reopened, "page_presentinfo"))).longValue());
        // The owner is locked once the policy is stored.
        assertFalse(reopened.isEnabled("owner"));
        assertTrue(page(reopened, "page_salesconditions").isEnabled("condition"));

        // Submit stores status B and locks every child page's content.
        reopened.itemClick("bar_submit");
        assertEquals("B", ORM.load("dpm_policy", stored.getPkValue()).getString("policystatus"));
        assertFalse(page(reopened, "page_customerrange").isEnabled("entryentity"));
        assertFalse(page(reopened, "page_customerrange").isVisible("addentry"));
        for (String[] p : new String[][]{{"page_salesconditions", "condition"}, {"page_limitcontent", "contentflex"}, {"page_presentinfo", "present"},
                {"page_fullfreeinfo", "fullfree"}, {"page_reductionsinfo", "reductions"}, {"page_rebateinfo", "rebate"}}) {
            assertFalse(p[0], page(reopened, p[0]).isEnabled(p[1]));
        }
        // After audit and unaudit the limit page's container is enabled, but its fields and add
        // button stay locked.
        reopened.itemClick("bar_audit");
        reopened.itemClick("bar_unaudit");
        FormView limit = page(reopened, "page_limitcontent");
        assertTrue(limit.isEnabled("contentflex"));
        assertFalse(limit.isEnabled("limitqty", 0) || limit.isEnabled("item", 0) || limit.isEnabled("islimit") || limit.isEnabled("addentry"));
        assertTrue(reopened.isEnabled("bar_enable") && !reopened.isEnabled("bar_disable"));
        // Enabling swaps which of the two buttons is enabled and stores status D.
        reopened.itemClick("bar_enable");
        assertTrue(!reopened.isEnabled("bar_enable") && reopened.isEnabled("bar_disable"));
        assertEquals("D", ORM.load("dpm_policy", stored.getPkValue()).getString("policystatus"));
    }

    /** Reopening restores the schedule days. */
    @Test
    public void reopenedPolicyRestoresItsScheduleDays() {
        // The trailing comma in "1,15," still yields only day1 and day15.
        DynamicObject month = save("dpm_policy", "owner", owner.getPkValue(), "scheduletype", "month", "schedulevalues", "1,15,");
        FormView form = policy(null, month.getPkValue(), OperationStatus.VIEW);
        IDataModel m = form.getModel();
        assertTrue((Boolean) m.getValue("day1") && (Boolean) m.getValue("day15") && !(Boolean) m.getValue("day2"));
        assertTrue(!form.isVisible("weektype") && form.isVisible("monthtype"));
        // Setting the ticks while loading does not mark the model changed.
        assertFalse(m.getDataChanged());
        // A week schedule of "2" ticks week2 only.
        DynamicObject week = save("dpm_policy", "owner", owner.getPkValue(), "scheduletype", "week", "schedulevalues", "2");
        form = policy(null, week.getPkValue(), OperationStatus.EDIT);
        assertTrue((Boolean) form.getModel().getValue("week2") && !(Boolean) form.getModel().getValue("week1"));
        assertTrue(form.isVisible("weektype") && !form.isVisible("monthtype"));
    }

    /** Saving writes the ticked days of the schedule type into schedulevalues. */
    @Test
    public void savedPolicyStoresItsTickedScheduleDays() {
        FormView form = filledPolicy(item("Tea", save("bd_measureunits", "name", "pcs")), owner.getPkValue());
        // A day tick is set too, but with the week type only week ticks are stored, giving "2,6"
        // in order with no trailing comma.
        for (String field : new String[]{"week2", "week6", "day3"}) {
            form.getModel().setValue(field, true);
        }
        form.getModel().setValue("scheduletype", "week");
        form.itemClick("bar_save");
        assertEquals("2,6", ORM.load("dpm_policy", pk(form)).getString("schedulevalues"));
    }

    @Test
    public void ownerChangeIsConfirmedOnceChildPagesHaveContent() {
        DynamicObject other = save("mdr_customer", "name", "A", "authusers", new Object[]{user.getPkValue()});
        FormView form = policy(owner.getPkValue());
        FormView range = page(form, "page_customerrange"), condition = page(form, "page_salesconditions");
        // Clearing the owner is refused; the old value stays.
        form.getModel().setValue("owner", null);
        assertEquals(owner.getPkValue(), pk(form, "owner"));
        // With no child content yet, switching owner needs no confirmation and reaches all seven
        // pages; the range keeps its empty row.
        assertTrue(form.selectF7("owner", -1, other.getPkValue()));
        assertNull(form.getConfirmMessage());
        for (String key : new String[]{"page_customerrange", "page_salesconditions", "page_limitcontent", "page_presentinfo", "page_fullfreeinfo", "page_reductionsinfo", "page_rebateinfo"}) {
            assertEquals(key, other.getPkValue(), pk(page(form, key), "owner"));
        }
        assertEquals(1, range.getModel().getEntryRowCount("entryentity"));

        // A chosen condition type counts as content, so the next switch asks first.
        assertTrue(condition.selectF7("conditiontype", -1, ITEMRANGE));
        assertTrue(form.selectF7("owner", -1, owner.getPkValue()));
        assertEquals("切换销售渠道将清空渠道范围、促销条件和促销内容，请确认。", form.getConfirmMessage());
        // No keeps the previous owner on the form and on its pages.
        form.answer(MessageBoxResult.No);
        assertEquals(other.getPkValue(), pk(form, "owner"));
        assertEquals(other.getPkValue(), pk(condition, "owner"));

        range.getModel().setValue("customergroup", save("mdr_customergroup", "name", "G").getPkValue(), 0);
        assertTrue(form.selectF7("owner", -1, owner.getPkValue()));
        // Yes applies the owner to the pages and clears the range row's group; the item range page
        // under the condition gets the owner with one row.
        form.answer(MessageBoxResult.Yes);
        assertEquals(owner.getPkValue(), pk(form, "owner"));
        assertEquals(owner.getPkValue(), pk(page(form, "page_rebateinfo"), "owner"));
        assertNull(range.getModel().getValue("customergroup", 0));
        FormView itemrange = page(condition, "page_itemrange");
        assertEquals(owner.getPkValue(), pk(itemrange, "owner"));
        assertEquals(1, itemrange.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void badCustomerRangeRowsOrConditionStopTheSaveAndAnUncheckedLimitIsUnlinked() {
        FormView form = filledPolicy(item("Tea", save("bd_measureunits", "name", "pcs")), owner.getPkValue());
        FormView range = page(form, "page_customerrange");
        range.itemClick("addentry");
        range.itemClick("addentry");
        // Row 1 copies row 0's group and row 2 stays empty, producing the duplicate and empty
        // messages.
        range.getModel().setValue("customergroup", range.getModel().getValue("customergroup", 0), 1);
        form.itemClick("bar_save");
        assertEquals("渠道范围：分录2存在重复数据，请重新维护。分录3为空，请重新维护。", form.getMessages().get(0));
        // The failed save stored no condition and left the policy unsaved, with key 0.
        assertTrue(ORM.load("dpm_condition", new QFilter[0]).isEmpty());
        assertEquals(0L, pk(form));
        range.selectRows("entryentity", 1, 2);
        range.itemClick("deleteentry");
        // Unticking islimit leaves the saved policy with no limit link.
        page(form, "page_limitcontent").getModel().setValue("islimit", false);
        form.itemClick("bar_save");
        DynamicObject stored = ORM.load("dpm_policy", pk(form));
        assertNull(stored.get("limitcontent"));
        assertEquals(pk(page(form, "page_salesconditions")).toString(), stored.getDynamicObjectCollection("entryentity").get(0).getString("conditionexp"));
        // Clearing the condition's item fails the next save with the item message, and the stored
        // row keeps the earlier condition key.
        page(form, "page_salesconditions").getModel().setValue("item", null);
        form.itemClick("bar_save");
        assertEquals("请维护促销条件有效的商品信息。", form.getMessages().get(form.getMessages().size() - 1));
        assertEquals(pk(page(form, "page_salesconditions")).toString(),
                ORM.load("dpm_policy", pk(form)).getDynamicObjectCollection("entryentity").get(0).getString("conditionexp"));
    }

    /** J10: a copy takes the content but no links and starts as a new policy; a policy never saved takes its confirmed content along when closed. */
    @Test
    public void copyKeepsNoLinksAndClosingAnUnsavedPolicyDeletesItsContent() {
        DynamicObject item = item("Tea", save("bd_measureunits", "name", "pcs"));
        FormView form = filledPolicy(item, owner.getPkValue());
        form.itemClick("bar_save");
        form.itemClick("bar_enable");
        // The copy opens as the last shown page.
        form.itemClick("bar_copy");
        FormView copy = (FormView) form.getView(form.getShownParameters().get(form.getShownParameters().size() - 1).getPageId());
        DynamicObject data = copy.getModel().getDataEntity();
        assertEquals(0L, data.getPkValue());
        // The copy starts with status A in both status fields, with no rows and no range or limit
        // links.
        assertEquals("AA", data.getString("status") + data.getString("policystatus"));
        assertTrue(data.getDynamicObjectCollection("entryentity").isEmpty());
        assertNull(data.get("customerrange"));
        assertNull(data.get("limitcontent"));
        // The copied range is new, with key 0, but keeps the group; the condition keeps its type,
        // also with key 0.
        DynamicObject copiedRange = page(copy, "page_customerrange").getModel().getDataEntity();
        assertEquals(0L, copiedRange.getPkValue());
        assertNotNull(copiedRange.getDynamicObjectCollection("entryentity").get(0).get("customergroup"));
        assertEquals(0L, pk(page(copy, "page_salesconditions")));
        assertEquals(SINGLEITEM, pk(page(copy, "page_salesconditions"), "conditiontype"));

        // With a null owner the save is refused with the required-owner message, yet the condition
        // and the full-free relation were already stored.
        FormView unsaved = filledPolicy(item, null);
        unsaved.itemClick("bar_save");
        assertEquals("请填写“owner”。", unsaved.getMessages().get(0));
        Object conditionId = pk(page(unsaved, "page_salesconditions")), fullfreeId = pk(page(unsaved, "page_fullfreeinfo"));
        assertNotNull(ORM.load("dpm_condition", conditionId));
        assertNotNull(ORM.load("dpm_result_relation", fullfreeId));
        // Closing the unsaved policy deletes its condition, full-free result and relation, and
        // rebate result; the saved policy's condition remains.
        unsaved.close();
        assertNull(ORM.load("dpm_condition", conditionId));
        assertNull(ORM.load("dpm_result_fullfree", fullfreeId));
        assertNull(ORM.load("dpm_result_relation", fullfreeId));
        assertNull(ORM.load("dpm_result_rebate", pk(page(unsaved, "page_rebateinfo"))));
        assertNotNull(ORM.load("dpm_condition", pk(page(form, "page_salesconditions"))));
    }
}
