/*
 * Drives the discount child page of a policy, reached with page_rebateinfo. There, isrebate shows
 * the content and batchtype chooses between a whole-order rate and discount rows. The first test
 * confirms one cup row at a rate of 0.8, and the stored row carries box as its unit. The second
 * test walks the switches and the rows through each refusal message of confirm.
 */
package kd.drp.dpm.formplugin.result;

import static org.junit.Assert.*;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.DecimalEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

/** J19: the rebate (discount) page of a policy. */
public class RebateResultTest extends ResultTestSupport {

    @Test
    public void itemDiscountIsConfirmed() {
        FormView rebate = page(form, "page_rebateinfo");
        // Before isrebate is on, the content area, the rows and the whole-order rate are all
        // hidden.
        assertFalse(rebate.isVisible("contentflex") || rebate.isVisible("rebateflex") || rebate.isVisible("wholediscountrate"));
        rebate.getModel().setValue("isrebate", true);
        assertTrue(rebate.selectF7("batchtype", -1, ITEMRANGE));
        // ITEMRANGE shows the discount rows but not a range area.
        assertTrue(rebate.isVisible("contentflex") && rebate.isVisible("rebateflex") && !rebate.isVisible("flex_itemrange"));
        row(rebate, "entryentity", "item", cup.getPkValue(), "discountrate", new BigDecimal("0.8"));
        rebate.click("btn_confirm");
        Object id = rebate.getReturnData();
        assertTrue(rebate.isClosed());
        assertEquals(box.getPkValue(), ORM.load("dpm_result_rebate", id).getDynamicObjectCollection("entryentity").get(0).getDynamicObject("unit").getPkValue());
        assertEquals("dpm_result_rebate", resultForm(id));
    }

    @Test
    public void switchesRowsAndConfirmShowTheDiscountChecks() {
        Object brand = save("mdr_itembrand", "name", "B").getPkValue();
        FormView rebate = page(form, "page_rebateinfo");
        IDataModel m = rebate.getModel();
        m.setValue("isrebate", true);
        assertEquals("折扣：请先选择折扣范围。", refusal(rebate));
        m.setValue("batchtype", WHOLEORDER);
        // WHOLEORDER shows the whole-order rate and makes it required. Switching to ITEMRANGE
        // hides it, drops the requirement and zeroes the 0.9 set in between.
        assertTrue(rebate.isVisible("wholediscountrate") && ((DecimalEdit) rebate.getControl("wholediscountrate")).isMustInput() && !rebate.isVisible("rebateflex"));
        assertEquals("折扣：折扣范围为整单时，整单折扣率不允许为0。", refusal(rebate));
        m.setValue("wholediscountrate", new BigDecimal("0.9"));
        m.setValue("batchtype", ITEMRANGE);
        assertTrue(rebate.isVisible("rebateflex") && rebate.isVisible("isactonsingleentry") && !rebate.isVisible("loopqty"));
        assertFalse(rebate.isVisible("wholediscountrate") || ((DecimalEdit) rebate.getControl("wholediscountrate")).isMustInput());
        assertTrue(zero(m.getValue("wholediscountrate")));
        // loopqty shows only when the discount acts on a single entry, and turning the ladder on
        // hides it again.
        m.setValue("isactonsingleentry", true);
        assertTrue(rebate.isVisible("loopqty"));
        assertEquals("折扣：请先维护好对应折扣内容。", refusal(rebate));
        row(rebate, "entryentity");
        row(rebate, "entryentity");
        // After row 0 takes brand B, row 1's brand F7 comes back empty. Choosing an item on row 0
        // then clears its brand.
        assertTrue(rebate.selectF7("itembrand", 0, brand));
        assertTrue(rebate.f7("itembrand", 1).isEmpty());
        assertTrue(rebate.selectF7("item", 0, tea.getPkValue()));
        assertNull(m.getValue("itembrand", 0));
        assertTrue(rebate.selectF7("item", 1, tea.getPkValue()));
        m.setValue("discountrate", new BigDecimal("0.9"), 0);
        // Row 2 has no rate and both rows name tea, which gives the two parts of the message.
        assertEquals("折扣：分录2,折扣率要填大于0的数据。Tea的商品存在重复数据，请重新折扣内容。", refusal(rebate));

        m.setValue("isladder", true);
        assertTrue(rebate.isVisible("startladderqty") && !rebate.isVisible("loopqty"));
        m.setValue("startladderqty", 1, 0);
        m.setValue("endladderqty", 10, 0);
        // Tea's rows run 1–10 and 10–20 and share 10, so they overlap.
        m.setValue("startladderqty", 10, 1);
        m.setValue("endladderqty", 20, 1);
        m.setValue("discountrate", new BigDecimal("0.8"), 1);
        assertEquals("折扣：Tea，分录1,2行，阶梯量有重叠，请调整。", refusal(rebate));
        // Switching back to WHOLEORDER with the ladder on empties the rows. The rows stay visible
        // without the item column, and the single whole-order rate stays hidden.
        m.setValue("batchtype", WHOLEORDER);
        assertEquals(0, m.getEntryRowCount("entryentity"));
        assertTrue(rebate.isVisible("rebateflex") && !rebate.isVisible("item") && !rebate.isVisible("wholediscountrate"));
        // Entry 1 runs from 5 down to 2 and entry 2 is blank, so the message reports the blank row
        // first and the inverted bounds after.
        row(rebate, "entryentity", "startladderqty", 5, "endladderqty", 2, "discountrate", new BigDecimal("0.9"));
        row(rebate, "entryentity");
        assertEquals("折扣：分录2,阶梯起始量、阶梯结束量跟折扣率要填大于0的数据。分录1,阶梯起始量必须<阶梯结束量。", refusal(rebate));
    }
}
