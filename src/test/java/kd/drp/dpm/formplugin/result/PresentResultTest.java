/*
 * Exercises the buy-gift child page of a policy, reached with the page_presentinfo key. Its batch
 * fields follow the condition page, and a set of switches (ladder, multistage, gift bag, range
 * split, give-self, beyond-part) show, hide and clear the fields they govern. The present helper
 * opens the page with ispresent already on, so the content area is visible in the tests that use
 * it. One test saves the whole policy and checks the stored gift row. Another drives confirm
 * through the page's refusal messages, one check group at a time.
 */
package kd.drp.dpm.formplugin.result;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

/** J16: the buy-gift page of a policy. */
public class PresentResultTest extends ResultTestSupport {

    /**
     * ispresent is set first because the content area stays hidden until it is on.
     */
    private FormView present() {
        FormView present = page(form, "page_presentinfo");
        present.getModel().setValue("ispresent", true);
        return present;
    }

    @Test
    public void buyGiftIsConfirmedWithThePolicyAndLinkedToItsResultType() {
        FormView present = page(form, "page_presentinfo");
        IDataModel m = present.getModel();
        assertFalse(present.isVisible("contentflex"));
        assertTrue(condition.selectF7("conditiontype", -1, SINGLEITEM));
        assertTrue(condition.selectF7("item", -1, tea.getPkValue()));
        // Once the condition has a judge value of 5, the page holds tea as its batch item. A
        // SINGLEITEM type shows only the single-item field, with no range area or range split.
        condition.getModel().setValue("judgevalue", 5);
        assertEquals(tea.getPkValue(), pk(present, "batchitem"));
        assertTrue(present.isVisible("batchitem") && !present.isVisible("flex_itemrange") && !present.isVisible("israngesplit"));
        m.setValue("ispresent", true);
        assertTrue(present.isVisible("contentflex"));
        m.setValue("batchqty", 10);
        m.createNewEntryRow("presententity");
        assertTrue(present.selectF7("presentitem", 0, cup.getPkValue()));
        m.setValue("presentqty", 2, 0);
        // Saving through the policy form's bar_save, with no confirm on the page, still gives the
        // page its own saved record's id as return data.
        form.itemClick("bar_save");
        Object id = pk(present);
        assertEquals(id, present.getReturnData());
        // The gift row set only cup and a quantity, yet the stored row carries box as its gift
        // unit.
        assertEquals(box.getPkValue(), ORM.load("dpm_result_present", id).getDynamicObjectCollection("presententity").get(0).getDynamicObject("presentunit").getPkValue());
        assertEquals("dpm_result_present", resultForm(id));
    }

    @Test
    public void ladderMultistageAndPresentBagSwitchesHideAndClearWhatTheyGovern() {
        // A WHOLEORDER condition leaves no batch item, range split or range area to show.
        assertTrue(condition.selectF7("conditiontype", -1, WHOLEORDER));
        FormView present = present();
        IDataModel m = present.getModel();
        assertFalse(present.isVisible("batchitem") || present.isVisible("israngesplit") || present.isVisible("flex_itemrange"));
        m.setValue("batchqty", 5);
        m.setValue("iscumulative", true);
        row(present, "presententity", "presentitem", cup.getPkValue(), "presentqty", 1);
        // Turning isladder on zeroes batchqty, clears iscumulative and hides the multistage and
        // gift bag switches.
        m.setValue("isladder", true);
        assertTrue(present.isVisible("startladderqty") && !present.isVisible("ismultistage") && !present.isVisible("ispresentbag"));
        assertTrue(zero(m.getValue("batchqty")) && !(Boolean) m.getValue("iscumulative"));
        m.setValue("startladderqty", 1, 0);
        m.setValue("endladderqty", 9, 0);
        // Turning the ladder off shows multistage again and zeroes the ladder bounds set just
        // above on row 0, here 1 and 9.
        m.setValue("isladder", false);
        assertTrue(!present.isVisible("startladderqty") && present.isVisible("ismultistage"));
        assertTrue(zero(m.getValue("startladderqty", 0)) && zero(m.getValue("endladderqty", 0)));

        m.setValue("ismultistage", true);
        assertTrue(present.isVisible("matchqty") && !present.isVisible("isladder"));
        m.setValue("matchqty", 3, 0);
        m.setValue("ismultistage", false);
        assertTrue(!present.isVisible("matchqty") && zero(m.getValue("matchqty", 0)));
        // presentrules and presentqty exclude each other on a row: writing "1+1" zeroes the
        // quantity, and writing 2 into the quantity empties the rule.
        m.setValue("presentrules", "1+1", 0);
        assertTrue(zero(m.getValue("presentqty", 0)));
        m.setValue("presentqty", 2, 0);
        assertEquals("", m.getValue("presentrules", 0));

        // Gift bag mode replaces the gift rows with bag rows and drops the existing cup row.
        // Turning it off again removes bag row A and restores the gift area and the ladder switch.
        m.setValue("ispresentbag", true);
        assertTrue(present.isVisible("presentbagflex") && !present.isVisible("presentflex") && !present.isVisible("isladder"));
        assertEquals(0, m.getEntryRowCount("presententity"));
        row(present, "presentbagentity", "presentbag", "A");
        m.setValue("ispresentbag", false);
        assertEquals(0, m.getEntryRowCount("presentbagentity"));
        assertTrue(present.isVisible("presentflex") && present.isVisible("isladder") && !present.isVisible("presentbagflex"));
    }

    @Test
    public void rangeSplitGovernsPresentSelfAndBeyondPartCopiesTheCondition() {
        // The condition gets an item range of two rows: tea with the Blue attribute, and brand B,
        // which the new item Mug carries.
        assertTrue(condition.selectF7("conditiontype", -1, ITEMRANGE));
        FormView range = page(condition, "page_itemrange");
        range.itemClick("addentry");
        assertTrue(range.selectF7("item", 0, tea.getPkValue()));
        assertTrue(range.selectF7("attr", 0, attr("Blue")));
        DynamicObject brand = save("mdr_itembrand", "name", "B");
        DynamicObject mug = save("mdr_item_info", "name", "Mug", "owner", owner.getPkValue(), "itembrands", new Object[]{brand.getPkValue()});
        range.itemClick("addentry");
        assertTrue(range.selectF7("itembrand", 1, brand.getPkValue()));
        FormView present = present();
        IDataModel m = present.getModel();
        assertTrue(present.isVisible("flex_itemrange") && present.isVisible("israngesplit") && !present.isVisible("batchitem"));
        // The page's own range page holds the policy's owner.
        assertEquals(owner.getPkValue(), pk(page(present, "page_itemrange"), "owner"));
        m.setValue("israngesplit", true);
        assertTrue(present.isVisible("ispresentself"));
        row(present, "presententity", "presentitem", cup.getPkValue(), "presentqty", 1);
        // Giving the item itself replaces the gift rows with one quantity field, so the cup row is
        // removed.
        m.setValue("ispresentself", true);
        assertTrue(present.isVisible("presentselfqty") && !present.isVisible("presentflex"));
        assertEquals(0, m.getEntryRowCount("presententity"));
        m.setValue("presentselfqty", 3);
        // The ladder overrides give-self: it brings the gift area back, hides presentselfqty and
        // zeroes it.
        m.setValue("isladder", true);
        assertTrue(present.isVisible("presentflex") && !present.isVisible("presentselfqty") && zero(m.getValue("presentselfqty")));
        // Gift items are limited to the condition's range, so tea (by its row) and Mug (by its
        // brand) are offered. Choosing tea then fills the attribute Blue and offers only Blue, the
        // one the range row allows.
        assertEquals(Arrays.asList(tea.getPkValue(), mug.getPkValue()), ids(present.f7("presentitem", row(present, "presententity"))));
        m.setValue("presentitem", tea.getPkValue(), 0);
        assertEquals(attr("Blue"), pk(present, "presentattr"));
        assertEquals(Arrays.asList(attr("Blue")), ids(present.f7("presentattr", 0)));
        m.setValue("isladder", false);
        m.setValue("presentselfqty", 3);
        // Clearing the range split resets give-self and its quantity and hides both.
        m.setValue("israngesplit", false);
        assertFalse((Boolean) m.getValue("ispresentself") || present.isVisible("ispresentself") || present.isVisible("presentselfqty"));
        assertTrue(zero(m.getValue("presentselfqty")));
        m.setValue("israngesplit", true);
        // With WHOLEORDER neither give-self nor beyond-part can be turned on. Each attempt is
        // undone and adds one of the two messages checked below.
        m.setValue("batchtype", WHOLEORDER);
        assertFalse(present.isVisible("flex_itemrange") || present.isVisible("israngesplit"));
        m.setValue("ispresentself", true);
        assertFalse((Boolean) m.getValue("ispresentself"));
        m.setValue("isbeyondpart", true);
        assertFalse((Boolean) m.getValue("isbeyondpart"));
        assertEquals(Arrays.asList("批基范围是商品范围拆分时 或 关联条件拆分时 有效", "只能关联条件才能确定超出部分"), present.getMessages());

        // the condition F7 offers only conditions handed on in "conditionexp", which nothing hands on
        assertTrue(present.f7("condition", -1).isEmpty());
        // The condition is confirmed with a judge value of 5 and its own range split, and the
        // resulting id is written into the page's condition field directly.
        condition.getModel().setValue("judgevalue", 5);
        condition.getModel().setValue("israngesplit", true);
        m.setValue("israngesplit", false);
        m.setValue("condition", condition.invokeOperation("confirm").getSuccessPkIds().get(0));
        // Beyond-part then copies the condition's ITEMRANGE type, its range split and its tea row
        // into the page and hides those fields. Turning it off shows the type and range again.
        m.setValue("isbeyondpart", true);
        assertEquals(ITEMRANGE, pk(present, "batchtype"));
        assertTrue((Boolean) m.getValue("israngesplit"));
        assertEquals(tea.getPkValue(), ((DynamicObject) page(present, "page_itemrange").getModel().getValue("item", 0)).getPkValue());
        assertFalse(present.isVisible("batchtype") || present.isVisible("israngesplit") || present.isVisible("flex_itemrange"));
        m.setValue("isbeyondpart", false);
        assertTrue(present.isVisible("batchtype") && present.isVisible("flex_itemrange"));
    }

    @Test
    public void bagDetailsAreCountedAndTheirF7sFollowTheirOwnRow() {
        // An item of another owner is saved so that the presentitem F7 can show it left out,
        // offering only tea and cup.
        save("mdr_item_info", "name", "Other", "owner", otherOwner.getPkValue());
        FormView present = present();
        IDataModel m = present.getModel();
        assertEquals(Arrays.asList(tea.getPkValue(), cup.getPkValue()), ids(present.f7("presentitem", row(present, "presententity"))));
        m.setValue("ispresentbag", true);
        row(present, "presentbagentity", "presentbag", "A");
        // Each detail row takes the name of its bag row, and the bag's subpresentqty counts its
        // detail rows: 3 here, then 1 after two are deleted.
        row(present, "subentryentity", "item", tea.getPkValue());
        row(present, "subentryentity", "item", cup.getPkValue());
        row(present, "subentryentity");
        assertEquals(3, m.getValue("subpresentqty", 0));
        assertEquals("A", m.getValue("subpresentbag", 2));
        // Renaming the bag to B also renames the bag name held in its detail rows.
        m.setValue("presentbag", "B", 0);
        assertEquals("B", m.getValue("subpresentbag", 0));
        // Tea's detail row gets Red filled in, while cup's row offers only box as unit and no
        // attribute at all.
        assertEquals("Red", ((DynamicObject) m.getValue("attr", 0)).getString("name"));
        assertEquals(Arrays.asList(box.getPkValue()), ids(present.f7("unit", 1)));
        assertTrue(present.f7("attr", 1).isEmpty());
        m.deleteEntryRows("subentryentity", new int[]{1, 2});
        assertEquals(1, m.getValue("subpresentqty", 0));

        // The detail grid follows the selected bag row. With bag C's cup row showing, attr is
        // disabled on row 0; clicking bag row 0 shows tea's row again, where attr is enabled.
        row(present, "presentbagentity", "presentbag", "C");
        row(present, "subentryentity", "item", cup.getPkValue());
        assertFalse(present.isEnabled("attr", 0));
        ((EntryGrid) present.getControl("presentbagentity")).rowClick(0);
        assertTrue(present.isEnabled("attr", 0));
    }

    @Test
    public void confirmShowsTheBuyGiftChecks() {
        // Each step supplies what the previous message asked for and expects the next message in
        // turn.
        FormView present = present();
        IDataModel m = present.getModel();
        assertEquals("买赠：请先选择批基范围", refusal(present));
        assertTrue(condition.selectF7("conditiontype", -1, SINGLEITEM));
        assertEquals("买赠：赠送匹配值应大于0", refusal(present));
        m.setValue("batchqty", 10);
        assertEquals("买赠：批基范围选择为单一商品时，商品不允许为空", refusal(present));
        m.setValue("batchitem", tea.getPkValue());
        assertEquals("买赠：请先维护好赠品信息！", refusal(present));
        // Five rows: an empty one, tea with no attribute, cup with no quantity, and cup and tea
        // with quantity 1. The message names entries 1 to 3 by number and the duplicated Cup.
        row(present, "presententity");
        row(present, "presententity", "presentitem", tea.getPkValue(), "presentattr", null, "presentqty", 1);
        row(present, "presententity", "presentitem", cup.getPkValue());
        row(present, "presententity", "presentitem", cup.getPkValue(), "presentqty", 1);
        row(present, "presententity", "presentitem", tea.getPkValue(), "presentqty", 1);
        assertEquals("买赠：分录1,商品或计量单位为空。分录2辅助属性为空，请重新维护。分录3,赠送数量要填大于0的数据。Cup的商品存在重复数据，请重新维护赠品信息。",
                refusal(present));
        // Deleting rows 0 to 2 leaves cup and tea with quantity 1, and two more cup rows are
        // added. Cup's ranges of 1–10 and 10–20 share 10, so entries 1 and 3 overlap. Entry 2's
        // bounds of 5 and 5 draw the start-above-end message, and entry 4 has no bounds.
        m.setValue("isladder", true);
        m.deleteEntryRows("presententity", new int[]{0, 1, 2});
        m.setValue("startladderqty", 1, 0);
        m.setValue("endladderqty", 10, 0);
        m.setValue("startladderqty", 5, 1);
        m.setValue("endladderqty", 5, 1);
        row(present, "presententity", "presentitem", cup.getPkValue(), "presentqty", 1, "startladderqty", 10, "endladderqty", 20);
        row(present, "presententity", "presentitem", cup.getPkValue(), "presentqty", 1);
        assertEquals("买赠：分录4,阶梯起始量、阶梯结束量跟赠送数量要填大于0的数据。分录2,阶梯起始量不能大于阶梯结束量Cup，分录1,3行，阶梯量有重叠，请调整。", refusal(present));
        m.setValue("isladder", false);
        m.setValue("ismultistage", true);
        // Deleting rows 1 and 3 leaves the two cup rows, whose equal match quantity of 2 counts as
        // an overlap.
        m.deleteEntryRows("presententity", new int[]{1, 3});
        m.setValue("matchqty", 2, 0);
        m.setValue("matchqty", 2, 1);
        assertEquals("买赠：Cup，分录1,2行，匹配数量有重叠，请调整。", refusal(present));

        m.setValue("ismultistage", false);
        m.setValue("ispresentbag", true);
        // batchqty is set again because turning the ladder on earlier zeroed it.
        m.setValue("batchqty", 10);
        assertEquals("买赠：请先维护好赠品包信息！", refusal(present));
        // Bag rows are one without a name, two named a and one named b. The four detail rows land
        // under bag b, the last one added, so the duplicated bag a has none.
        row(present, "presentbagentity", "presentsumqty", 1);
        row(present, "presentbagentity", "presentbag", "a", "presentsumqty", 1);
        row(present, "presentbagentity", "presentbag", "a", "presentsumqty", 1);
        row(present, "presentbagentity", "presentbag", "b", "presentsumqty", 1);
        row(present, "subentryentity");
        row(present, "subentryentity", "item", tea.getPkValue(), "attr", null);
        row(present, "subentryentity", "item", cup.getPkValue());
        row(present, "subentryentity", "item", cup.getPkValue());
        assertEquals("买赠：赠品包分录1,赠品包或赠品总数没有维护。赠品包A存在名称重复，请修改。赠品包A没有维护对应的赠品包明细，请先维护。"
                + "赠品包B的赠品包明细分录1,商品或计量单位为空赠品包B的赠品包明细分录2辅助属性为空，请重新维护。赠品包B的赠品包明细CUP的商品存在重复，请重新维护。", refusal(present));

        m.setValue("ispresentbag", false);
        // Give-self needs ITEMRANGE with range split on. After its quantity is set to 1, the
        // still-empty range is refused.
        assertTrue(condition.selectF7("conditiontype", -1, ITEMRANGE));
        m.setValue("israngesplit", true);
        m.setValue("ispresentself", true);
        assertEquals("买赠：赠本品勾选，赠本品数据要填大于0的数据。", refusal(present));
        m.setValue("presentselfqty", 1);
        assertEquals("买赠：批基范围选择为范围商品时，请先维护好批基范围信息！", refusal(present));
        m.setValue("ismultistage", true);
        // With multistage on, two tea gift rows are refused: one keeps its filled-in attribute and
        // one is set to Blue, and give-self needs one unit and one attribute per gift.
        row(present, "presententity", "presentitem", tea.getPkValue(), "presentqty", 1, "matchqty", 1);
        row(present, "presententity", "presentitem", tea.getPkValue(), "presentattr", attr("Blue"), "presentqty", 1, "matchqty", 2);
        assertEquals("买赠：增本品，同一赠品的计量单位跟辅助属性要一致，请重新维护商品：Tea 的商品属性。", refusal(present));
    }
}
