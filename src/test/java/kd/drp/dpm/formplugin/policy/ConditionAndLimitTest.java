/*
 * Tests the sales condition and limit content pages of a policy form. Values chosen on the
 * condition page are pushed to the present, full-free and limit pages. Confirm validates a page,
 * stores its record under a generated name and returns the key, and a refusal is read from the
 * newest message. Tier conditions stored with a parent are loaded through a policy in edit or view
 * mode to check locking and the judge value rule.
 */
package kd.drp.dpm.formplugin.policy;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

/** J13 and J14: the sales condition and limit content pages of a policy. */
public class ConditionAndLimitTest extends PolicyTestSupport {

    private static String last(FormView view) {
        // Reads the newest message; this throws if the page has recorded none.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static boolean confirmed(FormView page) {
        // Runs the confirm operation and reports only whether it succeeded; the reason is then
        // read with last.
        return page.invokeOperation("confirm").isSuccess();
    }

    @Test
    public void conditionIsPassedToTheResultPagesAndConfirmedWithItsName() {
        DynamicObject pcs = save("bd_measureunits", "name", "pcs");
        DynamicObject tea = item("Tea", pcs, "Red");
        save("dpm_conditiontype", "number", "old", "enable", false);
        FormView form = policy(owner.getPkValue());
        FormView c = page(form, "page_salesconditions"), present = page(form, "page_presentinfo"), fullfree = page(form, "page_fullfreeinfo");
        // Three condition types are offered, even with a disabled type also stored.
        assertEquals(3, c.f7("conditiontype", -1).size());
        // Checks run in this order: first the type, then the item, then the attribute.
        assertFalse(confirmed(c));
        assertEquals("请选择促销条件匹配范围。", last(c));
        assertTrue(c.selectF7("conditiontype", -1, SINGLEITEM));
        assertFalse(confirmed(c));
        assertEquals("请维护促销条件有效的商品信息。", last(c));
        assertTrue(c.selectF7("item", -1, tea.getPkValue()));
        // From here on, the present and full-free pages mirror the condition's type, item, unit,
        // attribute and judge standard.
        c.getModel().setValue("judgestandard", "amount");
        for (FormView result : new FormView[]{present, fullfree}) {
            assertEquals(SINGLEITEM, pk(result, "batchtype"));
            assertEquals(tea.getPkValue(), pk(result, "batchitem"));
            assertEquals(pcs.getPkValue(), pk(result, "batchunit"));
            assertEquals(pk(c, "attr"), pk(result, "batchattr"));
            assertEquals("amount", result.getModel().getValue("batchstandard"));
        }
        assertFalse(c.isEnabled("unit"));
        Object red = pk(c, "attr");
        // Clearing the attribute also clears the mirrored batchattr and makes confirm fail.
        c.getModel().setValue("attr", null);
        assertNull(present.getModel().getValue("batchattr"));
        assertFalse(confirmed(c));
        assertEquals("请维护促销条件有效的商品辅助属性信息。", last(c));
        c.getModel().setValue("judgevalue", 100);
        assertTrue(c.selectF7("attr", -1, red));
        assertTrue(confirmed(c));
        assertEquals(pk(c), c.getReturnData());
        // The stored name is built from type, standard and judge value: single item, amount,
        // greater than 100.
        assertEquals("单品金额>100", ORM.load("dpm_condition", pk(c)).getString("name"));

        // Switching to the range type clears the item and is mirrored, as is the split flag.
        assertTrue(c.selectF7("conditiontype", -1, ITEMRANGE));
        assertNull(c.getModel().getValue("item"));
        assertEquals(ITEMRANGE, pk(present, "batchtype"));
        c.getModel().setValue("israngesplit", true);
        assertTrue((Boolean) present.getModel().getValue("israngesplit"));
        FormView range = page(c, "page_itemrange");
        IDataModel rm = range.getModel();
        // The item range page starts with one row; after two adds it has three.
        assertEquals(1, rm.getEntryRowCount("entryentity"));
        range.itemClick("addentry");
        range.itemClick("addentry");
        rm.setValue("item", tea.getPkValue(), 0);
        rm.setValue("attr", null, 0);
        rm.setValue("item", tea.getPkValue(), 1);
        rm.setValue("attr", null, 1);
        assertFalse(confirmed(c));
        // Rows are numbered from 1 in a single message: row 2 repeats row 1's item, row 3 is
        // empty, and rows 1 and 2 lack an attribute.
        assertEquals("促销条件：分录2存在重复数据，请重新维护。分录3为空，请重新维护。分录1,2辅助属性为空，请重新维护。", last(c));
        // Deleting zero-based rows 1 and 2 leaves one row, which only needs its attribute.
        range.selectRows("entryentity", 1, 2);
        range.itemClick("deleteentry");
        rm.setValue("attr", red, 0);
        assertTrue(confirmed(c));
        DynamicObject stored = ORM.load("dpm_condition", pk(c));
        // The split flag adds a marker to the stored name, and the range row is saved with the
        // condition.
        assertEquals("商品范围(拆分)金额>100", stored.getString("name"));
        assertEquals(tea.getPkValue(), stored.getDynamicObject("itemrange").getDynamicObjectCollection("entryentity").get(0).getDynamicObject("item").getPkValue());
    }

    /** A tier condition is locked to its parent's scope, must go above its judge value, and view mode locks the page. */
    @Test
    public void tierConditionMustGoAboveItsParentAndViewModeLocksThePage() {
        DynamicObject tea = item("Tea", save("bd_measureunits", "name", "pcs"));
        // The parent has judge value 10, and the tier stores that same 10 both as parentjudgevalue
        // and as its own judgevalue.
        DynamicObject parent = save("dpm_condition", "conditiontype", SINGLEITEM, "judgevalue", 10);
        DynamicObject tier = save("dpm_condition", "owner", owner.getPkValue(), "conditiontype", SINGLEITEM, "item", tea.getPkValue(),
                "parentcondition", parent.getPkValue(), "parentjudgevalue", 10, "judgevalue", 10);
        DynamicObject policy = save("dpm_policy", "owner", owner.getPkValue());
        // The policy row refers to the tier by its key, as a string in conditionexp.
        policy.getDynamicObjectCollection("entryentity").addNew().set("conditionexp", tier.getPkValue().toString());
        ORM.save(policy);
        FormView c = page(policy(null, policy.getPkValue(), OperationStatus.EDIT), "page_salesconditions");
        assertEquals(tier.getPkValue(), pk(c));
        // Type, item and standard are locked on a tier.
        assertFalse(c.isEnabled("conditiontype") || c.isEnabled("item") || c.isEnabled("judgestandard"));
        assertFalse(confirmed(c));
        // 10 is not greater than the parent's 10, so confirm fails; 11 passes.
        assertEquals("促销条件当前条件单元的比较值必须大于上级比较值", last(c));
        c.getModel().setValue("judgevalue", 11);
        assertTrue(confirmed(c));
        c = page(policy(null, policy.getPkValue(), OperationStatus.VIEW), "page_salesconditions");
        // In view mode the content is locked, the flex button is hidden, and the item range entry
        // is locked.
        assertFalse(c.isEnabled("content_flex") || c.isVisible("btn_flex") || page(c, "page_itemrange").isEnabled("rangeentry"));
    }

    @Test
    public void limitContentListsItemsAndIsConfirmed() {
        DynamicObject pcs = save("bd_measureunits", "name", "pcs");
        DynamicObject tea = item("Tea", pcs, "Red"), cup = item("Cup", pcs);
        save("mdr_item_info", "name", "Other", "owner", otherOwner.getPkValue());
        FormView form = policy(owner.getPkValue());
        FormView c = page(form, "page_salesconditions"), limit = page(form, "page_limitcontent");
        IDataModel m = limit.getModel();
        // The limit details stay hidden until islimit is set.
        assertFalse(limit.isVisible("advconap"));
        assertTrue(c.selectF7("conditiontype", -1, SINGLEITEM));
        assertTrue(c.selectF7("item", -1, tea.getPkValue()));
        m.setValue("islimit", true);
        assertTrue(limit.isVisible("advconap"));
        // The first limit row copies the condition's item, unit, base unit and attribute.
        assertEquals(tea.getPkValue(), pk(limit, "item"));
        assertEquals(pcs.getPkValue(), pk(limit, "unit"));
        assertEquals(pcs.getPkValue(), pk(limit, "baseunit"));
        assertEquals("Red", ((DynamicObject) m.getValue("attr", 0)).getString("name"));
        m.setValue("limitqty", 5, 0);
        // Entering a limit of 5 also sets the remaining limit to 5.
        assertEquals(0, dec(5).compareTo(dec(m.getValue("leftlimitqty", 0))));
        limit.itemClick("addentry");
        // Tea and Cup are offered; Other, owned by otherOwner, is not.
        assertEquals(2, limit.f7("item", 1).size());
        assertTrue(limit.selectF7("item", 1, tea.getPkValue()));
        limit.itemClick("addentry");
        assertNull(limit.f7("unit", 2));
        assertEquals("请先选择商品。", last(limit));
        assertTrue(limit.selectF7("item", 2, cup.getPkValue()));
        m.setValue("unit", null, 2);
        assertFalse(confirmed(limit));
        // One message lists all three faults: Tea with Red repeated, row 3 missing its unit, and
        // row 2 without a limit above 0.
        assertEquals("限量内容：限量内容商品Tea辅助属性Red出现重复 \n第3行数据缺少商品或计量单位、辅助属性。第2行限量数要填>0的数据。", last(limit));
        limit.selectRows("entryentity", 1, 2);
        limit.itemClick("deleteentry");
        // With rows 1 and 2 removed, confirm stores one row and returns the key.
        assertTrue(confirmed(limit));
        assertEquals(pk(limit), limit.getReturnData());
        assertEquals(1, ORM.load("dpm_limit_content", pk(limit)).getDynamicObjectCollection("entryentity").size());
        limit.selectRows("entryentity", 0);
        limit.itemClick("deleteentry");
        assertFalse(confirmed(limit));
        // An empty limit list is refused.
        assertEquals("限量内容不能为空 。", last(limit));
    }
}
