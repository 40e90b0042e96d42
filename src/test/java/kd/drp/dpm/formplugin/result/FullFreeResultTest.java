/*
 * Drives the full-free child page of a policy form, reached with the page_fullfreeinfo key,
 * through the choices made on the condition page and the page's own switches. The first test shows
 * the page copying the condition's item, unit, attribute and judging standard into its batch
 * fields. It then confirms, which saves a dpm_result_fullfree record. The second test walks
 * batchtype and isfullfree through each refusal message that confirm gives.
 */
package kd.drp.dpm.formplugin.result;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

/** J17: the full-free page of a policy. */
public class FullFreeResultTest extends ResultTestSupport {

    @Test
    public void fullFreeTakesTheConditionsItemAndIsConfirmed() {
        // Before any condition is chosen, the content area, the batch item and the item range area
        // all start hidden.
        FormView fullfree = page(form, "page_fullfreeinfo");
        assertFalse(fullfree.isVisible("contentflex") || fullfree.isVisible("batchitem") || fullfree.isVisible("flex_itemrange"));
        assertTrue(condition.selectF7("conditiontype", -1, SINGLEITEM));
        assertTrue(condition.selectF7("item", -1, tea.getPkValue()));
        condition.getModel().setValue("judgestandard", "amount");
        assertTrue(fullfree.isVisible("batchitem") && !fullfree.isVisible("flex_itemrange"));
        // A SINGLEITEM condition on tea fills the batch item, the unit pcs, the attribute Red and
        // the amount standard. The expected list follows the same order as the four lookups after
        // it.
        assertEquals(Arrays.asList(tea.getPkValue(), pcs.getPkValue(), attr("Red"), "amount"), Arrays.asList(pk(fullfree, "batchitem"),
                pk(fullfree, "batchunit"), pk(fullfree, "batchattr"), fullfree.getModel().getValue("batchstandard")));
        fullfree.getModel().setValue("isfullfree", true);
        assertTrue(fullfree.isVisible("contentflex"));
        fullfree.getModel().setValue("batchqty", 10);
        fullfree.getModel().setValue("batchfullfreeqty", 1);
        // With a match quantity of 10 and a free quantity of 1, confirm passes its checks, closes
        // the page and returns the id of the saved record.
        fullfree.click("btn_confirm");
        assertTrue(fullfree.isClosed());
        Object id = fullfree.getReturnData();
        assertEquals(tea.getPkValue(), ORM.load("dpm_result_fullfree", id).getDynamicObject("batchitem").getPkValue());
        assertEquals("dpm_result_fullfree", resultForm(id));
    }

    @Test
    public void batchTypeGovernsTheBatchFieldsAndConfirmShowsTheFullFreeChecks() {
        // An item of another owner is saved so that the batchitem F7 further down can show it left
        // out: only tea and cup come back.
        save("mdr_item_info", "name", "Other", "owner", otherOwner.getPkValue());
        assertTrue(condition.selectF7("conditiontype", -1, SINGLEITEM));
        assertTrue(condition.selectF7("item", -1, tea.getPkValue()));
        FormView fullfree = page(form, "page_fullfreeinfo");
        IDataModel m = fullfree.getModel();
        m.setValue("batchtype", null);
        assertFalse(fullfree.isVisible("batchitem"));
        assertNull(m.getValue("batchitem"));
        // Turning isfullfree on brings back the condition's SINGLEITEM type and tea item, which
        // clearing batchtype had emptied.
        m.setValue("isfullfree", true);
        assertEquals(SINGLEITEM, pk(fullfree, "batchtype"));
        assertEquals(tea.getPkValue(), pk(fullfree, "batchitem"));
        assertEquals("满免：满免匹配值不能为 0。", refusal(fullfree));
        m.setValue("batchqty", 3);
        // Equal values of 3 and 3 break the rule that the free quantity stays below the match
        // value. The message shows as soon as the field changes, and again on confirm.
        m.setValue("batchfullfreeqty", 3);
        assertEquals("满免：满免数量必须<满免匹配值。", fullfree.getMessages().get(1));
        assertEquals("满免：满免数量必须<满免匹配值。", refusal(fullfree));
        m.setValue("batchfullfreeqty", 1);
        m.setValue("batchitem", null);
        assertEquals("满免：批基范围选择为单一商品时，批基商品不允许为空。", refusal(fullfree));
        assertEquals(Arrays.asList(tea.getPkValue(), cup.getPkValue()), ids(fullfree.f7("batchitem", -1)));
        assertTrue(fullfree.selectF7("batchitem", -1, tea.getPkValue()));
        assertEquals(Arrays.asList(pcs.getPkValue()), ids(fullfree.f7("batchunit", -1)));
        // Switching to ITEMRANGE swaps the single item for the range area and range split, and
        // clears the batch item.
        m.setValue("batchtype", ITEMRANGE);
        assertTrue(fullfree.isVisible("flex_itemrange") && fullfree.isVisible("israngesplit") && !fullfree.isVisible("batchitem"));
        assertNull(m.getValue("batchitem"));
        assertEquals("满免：批基范围选择为范围商品时，批基范围不允许为空。", refusal(fullfree));
        m.setValue("batchtype", null);
        assertFalse(fullfree.isVisible("flex_itemrange"));
        assertEquals("满免：请先选择批基范围。", refusal(fullfree));
        // Clearing isfullfree hides the content area again.
        m.setValue("isfullfree", false);
        assertFalse(fullfree.isVisible("contentflex"));
    }
}
