/*
 * Drives the direct-reduction child page of a policy, reached with page_reductionsinfo. There,
 * isreductions shows the content, reductiontype chooses amount or price, and batchtype chooses
 * whole order or rows. The first test confirms one tea row with an amount of 3, and Red is stored
 * as its attribute. The second test walks the full-reduction, ladder and type switches through
 * each refusal message of confirm.
 */
package kd.drp.dpm.formplugin.result;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

/** J18: the reductions page of a policy. */
public class ReductionsResultTest extends ResultTestSupport {

    @Test
    public void itemReductionIsConfirmed() {
        FormView reductions = page(form, "page_reductionsinfo");
        IDataModel m = reductions.getModel();
        // Before isreductions is on, the content area, the rows and the range area are all hidden.
        assertFalse(reductions.isVisible("contentflex") || reductions.isVisible("reduction_flex") || reductions.isVisible("flex_itemrange"));
        m.setValue("isreductions", true);
        m.setValue("reductiontype", "reduceamount");
        assertTrue(reductions.selectF7("batchtype", -1, ITEMRANGE));
        // reduceamount with ITEMRANGE shows the amount column and hides the price column.
        assertTrue(reductions.isVisible("reduction_flex") && reductions.isVisible("reductionamount") && !reductions.isVisible("reductionprice"));
        row(reductions, "entryentity", "item", tea.getPkValue(), "reductionamount", 3);
        reductions.click("btn_confirm");
        Object id = reductions.getReturnData();
        assertTrue(reductions.isClosed());
        // The row set only tea and an amount, so Red is the attribute filled in from tea.
        assertEquals(attr("Red"), ORM.load("dpm_result_reductions", id).getDynamicObjectCollection("entryentity").get(0).getDynamicObject("attr").getPkValue());
        assertEquals("dpm_result_reductions", resultForm(id));
    }

    @Test
    public void switchesRowsAndConfirmShowTheReductionChecks() {
        // One class is saved with a standard and one without, and the itemclass F7 offers only
        // Drinks.
        Object drinks = save("mdr_itemclass", "name", "Drinks", "standard", 701L).getPkValue();
        save("mdr_itemclass", "name", "Elsewhere");
        FormView reductions = page(form, "page_reductionsinfo");
        IDataModel m = reductions.getModel();
        m.setValue("isreductions", true);
        assertEquals("直减：请先选择直减范围。", refusal(reductions));
        m.setValue("reductiontype", "reduceamount");
        m.setValue("batchtype", ITEMRANGE);
        assertTrue(reductions.isVisible("isfullreduction") && reductions.isVisible("isactonsingleentry") && !reductions.isVisible("fullimpairment"));
        assertEquals("直减：请先维护好对应直减规则。", refusal(reductions));
        row(reductions, "entryentity");
        row(reductions, "entryentity");
        row(reductions, "entryentity");
        assertEquals(Arrays.asList(drinks), ids(reductions.f7("itemclass", 0)));
        assertTrue(reductions.selectF7("itemclass", 0, drinks));
        // After row 0 takes Drinks, row 1's class F7 comes back empty. Picking tea on row 0 clears
        // the class and fills pcs as the unit.
        assertTrue(reductions.f7("itemclass", 1).isEmpty());
        assertTrue(reductions.selectF7("item", 0, tea.getPkValue()));
        assertNull(m.getValue("itemclass", 0));
        assertEquals(pcs.getPkValue(), pk(reductions, "unit"));
        assertTrue(reductions.selectF7("item", 1, tea.getPkValue()));
        m.setValue("reductionamount", 3, 0);
        // Full reduction disables the ladder switch. On row 0, setting an order amount of 50
        // zeroes the order quantity of 2, so the two exclude each other.
        m.setValue("isfullreduction", true);
        assertFalse(reductions.isEnabled("isladder"));
        m.setValue("startorderqty", 2, 0);
        m.setValue("startorderamount", 50, 0);
        assertTrue(zero(m.getValue("startorderqty", 0)));
        // Row 3 is blank, row 2 has tea but no amount and no order values, and both filled rows
        // name tea.
        assertEquals("直减：分录3,商品或计量单位为空。分录2,直减金额要填大于0的数据。分录2,起订金额跟起订数量不能都为0。Tea的商品存在重复数据，请重新直减规则。",
                refusal(reductions));

        m.setValue("isfullreduction", false);
        // The ladder is the mirror of full reduction: it hides the order fields and disables
        // isfullreduction.
        m.setValue("isladder", true);
        assertTrue(reductions.isVisible("startladderqty") && !reductions.isVisible("startorderqty") && !reductions.isEnabled("isfullreduction"));
        m.setValue("startladderqty", 1, 0);
        m.setValue("endladderqty", 10, 0);
        m.setValue("startladderqty", 10, 1);
        m.setValue("endladderqty", 20, 1);
        m.setValue("reductionamount", 3, 1);
        // Row 3 gets cup with bounds from 5 down to 2, which is reported as inverted. Tea's rows
        // of 1–10 and 10–20 overlap at 10.
        m.setValue("item", cup.getPkValue(), 2);
        m.setValue("startladderqty", 5, 2);
        m.setValue("endladderqty", 2, 2);
        assertEquals("直减：分录3,阶梯起始量必须<阶梯结束量。Tea，分录1,2行，阶梯量有重叠，请调整。", refusal(reductions));

        // WHOLEORDER empties the rows. With the ladder on, the rows stay visible without the item
        // column, and turning the ladder off shows the whole-order amount instead.
        m.setValue("batchtype", WHOLEORDER);
        assertEquals(0, m.getEntryRowCount("entryentity"));
        assertTrue(reductions.isVisible("reduction_flex") && !reductions.isVisible("item") && !reductions.isVisible("wholereductionamount"));
        m.setValue("isladder", false);
        assertTrue(reductions.isVisible("wholereductionamount") && !reductions.isVisible("reduction_flex"));
        // Full reduction shows its own fields, and both the whole-order amount and the
        // full-reduction value are still 0, so both halves of the message appear.
        m.setValue("isfullreduction", true);
        assertTrue(reductions.isVisible("fullimpairment") && reductions.isVisible("fullreductiontype"));
        assertEquals("直减：批基范围选择为整单时，整单直减金额不允许为0。满减值不允许为0。", refusal(reductions));
        m.setValue("wholereductionamount", 5);
        // reduceprice swaps the amount for the price, hides and clears full reduction, and zeroes
        // the amount of 5.
        m.setValue("reductiontype", "reduceprice");
        assertTrue(reductions.isVisible("wholereductionprice") && !reductions.isVisible("wholereductionamount") && !reductions.isVisible("isfullreduction"));
        assertFalse((Boolean) m.getValue("isfullreduction"));
        assertTrue(zero(m.getValue("wholereductionamount")));
        assertEquals("直减：批基范围选择为整单时，整单直减单价不允许为0。", refusal(reductions));
    }
}
