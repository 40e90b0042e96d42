/*
 * Drives the promotion order form through a test portal: data() stores two customers with
 * different owners, plain items B and C, and a combination item SET whose detail lists 2 B at 10
 * and 1 C at 12 with a stored total of 30. Each test opens the form either bare or with the owner
 * already chosen. It then clicks buttons, picks F7 values and sets entry fields, and checks row
 * counts, amounts, locks, messages and the close prompt. Amounts are compared numerically, so
 * scale does not matter.
 */
package kd.drp.dpm.formplugin.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.TestSupport;

/** J21: the promotion trial's order entry, through PromotionOrderEditPlugin. */
public class PromotionOrderEntryTest extends TestSupport {

    private DynamicObject customer;
    private DynamicObject b;
    private DynamicObject combination;

    @Before
    public void data() {
        // K1 belongs to the test owner and K2 to otherOwner, so the customer F7 can be checked to
        // offer only the owner's customer.
        customer = save("mdr_customer", "number", "K1", "name", "Customer", "owner", owner.getPkValue());
        save("mdr_customer", "number", "K2", "name", "Other's customer", "owner", otherOwner.getPkValue());
        b = item("B");
        DynamicObject c = item("C");
        // The item flagged iscombination and the dpm_item_combination record built below share the
        // number SET.
        combination = item("SET", "iscombination", true);
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("dpm_item_combination");
        set.set("number", "SET");
        set.set("totalamount", 30);
        detail(set, b, 2, 10);
        detail(set, c, 1, 12);
        // Both detail rows are added to the record before this single save, so header and details
        // are stored together.
        SaveServiceHelper.save(new DynamicObject[]{set});
    }

    /**
     * Appends one itemdetail row; the unit is the item's baseunit_id, so each detail row carries
     * its item's base unit.
     */
    private static void detail(DynamicObject set, DynamicObject item, int qty, int price) {
        DynamicObject row = set.getDynamicObjectCollection("itemdetail").addNew();
        row.set("item", item.getPkValue());
        row.set("unit", item.get("baseunit_id"));
        row.set("qty", qty);
        row.set("price", price);
    }

    private FormView openBare() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dpm_promotionorder");
        return portal.openAfterCheck(p);
    }

    /**
     * Choosing the owner first is what the customer F7 needs; it also counts as a change, so a
     * later close asks for confirmation.
     */
    private FormView open() {
        FormView view = openBare();
        view.selectF7("owner", -1, owner.getPkValue());
        return view;
    }

    private static DynamicObject row(FormView view, int row) {
        return view.getModel().getEntryRowEntity("orderlist", row);
    }

    private static void assertAmount(int expected, Object actual) {
        // compareTo ignores scale, so 50 matches 50.00; the actual value must be a BigDecimal or
        // the cast throws.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /** Owner, customer, an item row priced, a combination expanded and scaled, a delete and a close. */
    @Test
    public void orderEntry() {
        DynamicObject a = item("A", "hasattr", true);
        DynamicObject red = save("mdr_item_attr", "number", "red", "item", a.getPkValue(), "isdefault", true);
        FormView view = open();
        assertTrue(view.selectF7("customer", -1, customer.getPkValue()));
        view.click("addorderentry");
        assertTrue(view.selectF7("orderitem", 0, a.getPkValue()));
        // Selecting the item gives the row a nonzero orderentryid, fills the unit with pcs and
        // sets the attribute to the item's default, red.
        assertNotEquals(0L, row(view, 0).getLong("orderentryid"));
        assertEquals(pcs.getPkValue(), row(view, 0).getDynamicObject("orderunit").getPkValue());
        assertEquals(red.getPkValue(), row(view, 0).getDynamicObject("orderattr").getPkValue());
        view.getModel().setValue("orderqty", 4, 0);
        view.getModel().setValue("orderprice", new BigDecimal("12.5"), 0);
        // 4 × 12.5 = 50, and with a single row the header total equals it.
        assertAmount(50, row(view, 0).get("orderamount"));
        assertAmount(50, view.getModel().getValue("totalamount"));

        view.click("addorderentry");
        view.selectF7("orderitem", 1, combination.getPkValue());
        // Four rows: A, the set, and its two children.
        assertEquals(4, view.getModel().getEntryRowCount("orderlist"));
        view.getModel().setValue("orderqty", 3, 1);
        // a set (30) holds 2 B at 10 and 1 C at 12; each child is inserted right below the set
        assertEquals(b.getPkValue(), row(view, 3).getDynamicObject("orderitem").getPkValue());
        // B: 2 per set × 3 = 6, amount 6 × 10 = 60; C: 1 × 3 = 3, amount 3 × 12 = 36; set: 3 × 30
        // = 90. C sits at row 2 above B because it was inserted last. The total 140 is A's 50 plus
        // the set's 90, so child amounts are not added again.
        assertAmount(6, row(view, 3).get("orderqty"));
        assertAmount(60, row(view, 3).get("orderamount"));
        assertAmount(3, row(view, 2).get("orderqty"));
        assertAmount(36, row(view, 2).get("orderamount"));
        assertAmount(90, row(view, 1).get("orderamount"));
        assertAmount(140, view.getModel().getValue("totalamount"));

        // Selecting only the set row deletes it together with both children, leaving A and
        // bringing the total back to 50.
        view.selectRows("orderlist", 1);
        view.click("deleteorderentry");
        assertEquals(1, view.getModel().getEntryRowCount("orderlist"));
        assertAmount(50, view.getModel().getValue("totalamount"));
        // the deleted rows' locks go with them
        view.click("addorderentry");
        // The new row takes index 1, where a locked child used to be, and its unit is editable.
        assertTrue(view.isEnabled("orderunit", 1));

        view.close();
        // The prompt appears because rows were edited.
        assertEquals("内容有修改，是否确定退出?", view.getConfirmMessage());
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    private static List<Object> ids(List<DynamicObject> offered) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : offered) {
            ids.add(obj.getPkValue());
        }
        return ids;
    }

    /** The customer F7 needs an owner; owner, customer, item and unit F7s offer only what belongs. */
    @Test
    public void f7Filters() {
        // X is stored under otherOwner, so it is not one of the items offered to this owner below.
        item("X", "owner", otherOwner.getPkValue());
        FormView view = openBare();
        // Without an owner the customer F7 is refused, returning null and recording a message.
        assertNull(view.f7("customer", -1));
        assertEquals("请先选择销售渠道", view.getMessages().get(0));
        assertEquals(Arrays.asList(owner.getPkValue()), ids(view.f7("owner", -1)));
        view.selectF7("owner", -1, owner.getPkValue());
        assertEquals(Arrays.asList(customer.getPkValue()), ids(view.f7("customer", -1)));
        view.click("addorderentry");
        // The owner's item list holds three entries.
        assertEquals(3, view.f7("orderitem", 0).size());
        view.selectF7("orderitem", 0, b.getPkValue());
        // The unit F7 offers only B's unit, pcs.
        assertEquals(Arrays.asList(pcs.getPkValue()), ids(view.f7("orderunit", 0)));
    }

    /** Children are locked and leave the total; another item in the combination's place drops them. */
    @Test
    public void itemRowsAndCombinationChildren() {
        DynamicObject a = item("A");
        FormView view = open();
        view.click("addorderentry");
        view.selectF7("orderitem", 0, combination.getPkValue());
        // Quantity 2 on the set row locks the set's unit and the children's quantity and price.
        view.getModel().setValue("orderqty", 2, 0);
        assertFalse(view.isEnabled("orderunit", 0));
        assertFalse(view.isEnabled("orderqty", 1));
        assertFalse(view.isEnabled("orderprice", 2));

        // Replacing the set with A removes both child rows and sets price and total to 0. A has no
        // hasattr flag, so its attribute is cleared and locked, while the unit unlocks.
        view.selectF7("orderitem", 0, a.getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("orderlist"));
        assertAmount(0, row(view, 0).get("orderprice"));
        assertAmount(0, view.getModel().getValue("totalamount"));
        assertNull(row(view, 0).get("orderattr"));
        assertFalse(view.isEnabled("orderattr", 0));
        assertTrue(view.isEnabled("orderunit", 0));
    }

    /** Nothing selected, or a child without its parent, is refused; a child with its parent goes. */
    @Test
    public void deleteRules() {
        FormView view = open();
        view.click("addorderentry");
        view.selectF7("orderitem", 0, combination.getPkValue());
        // With no row selected the delete is refused with the first message.
        view.click("deleteorderentry");
        assertEquals("请选中一行再进行操作", view.getMessages().get(0));
        // Row 2 is a child; deleting it without its set row is refused, and all three rows stay.
        view.selectRows("orderlist", 2);
        view.click("deleteorderentry");
        assertEquals("不允许单独删除组合品的商品分录", view.getMessages().get(1));
        assertEquals(3, view.getModel().getEntryRowCount("orderlist"));
        // Selecting set row 0 with child row 1 removes all three rows, because the unselected
        // child goes with its set.
        view.selectRows("orderlist", 0, 1);
        view.click("deleteorderentry");
        assertEquals(0, view.getModel().getEntryRowCount("orderlist"));
    }

    /** A plain row selected with a lone child: the refused delete removes neither. */
    @Test
    public void refusedDeleteKeepsEveryRow() {
        FormView view = open();
        view.click("addorderentry");
        view.selectF7("orderitem", 0, b.getPkValue());
        view.click("addorderentry");
        view.selectF7("orderitem", 1, combination.getPkValue());
        // Row 0 is plain B and row 3 is a child of the set at row 1. The refusal is
        // all-or-nothing, so B is kept as well.
        view.selectRows("orderlist", 0, 3);
        view.click("deleteorderentry");
        assertEquals("不允许单独删除组合品的商品分录", view.getMessages().get(0));
        assertEquals(4, view.getModel().getEntryRowCount("orderlist"));
    }

    /** An unchanged form closes at once; a changed one asks, and No keeps it open. */
    @Test
    public void closeAsksOnlyWhenChanged() {
        // openBare sets nothing, so close needs no answer.
        FormView clean = openBare();
        clean.close();
        assertTrue(clean.isClosed());
        FormView view = open();
        // open() has already set the owner, so close asks, and No cancels the close.
        view.close();
        view.answer(MessageBoxResult.No);
        assertFalse(view.isClosed());
    }
}
