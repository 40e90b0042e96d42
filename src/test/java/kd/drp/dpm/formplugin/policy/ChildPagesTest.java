/*
 * Tests the customer range and item range child pages opened on their own, the item range page
 * reached through a policy's condition page, and the result type selection dialog. The range pages
 * receive the owner as a custom parameter and, when given an id, load a copy of a stored range.
 * Each range row keeps one kind of criterion: choosing a value of one kind clears the others.
 * Cascading F7s (city under province, area under city) are refused, with a message, until their
 * parent is chosen, and F7 lists are checked against the owner and related records.
 */
package kd.drp.dpm.formplugin.policy;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

/** J11, J12 and J15: the customer range and item range pages, and the result type dialog. */
public class ChildPagesTest extends PolicyTestSupport {

    /** A range page opened on its own, new or (with id) a copy of a stored range. */
    private FormView open(String formId, Object ownerId, Object... id) {
        // Only the first extra argument is used. It is always sent with iscopy "true", so opening
        // a stored range itself needs its own parameter, as the end of the item range test builds.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setCustomParam("ownerid", ownerId);
        if (id.length > 0) {
            p.setCustomParam("id", id[0]);
            p.setCustomParam("iscopy", "true");
        }
        return portal.open(p);
    }

    private static List<Object> ids(List<DynamicObject> objs) {
        // Null stays null so a refused F7 passes through; otherwise the keys keep the list's
        // order.
        return objs == null ? null : objs.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void customerRangeRowKeepsOneKindOfCriterion() {
        // The divisions form two chains, P1 to C1 to A1 and P2 to C2; C2 and the non-sales org
        // Plant are missing from the F7 lists checked below.
        DynamicObject p1 = save("bd_admindivision", "name", "P1"), p2 = save("bd_admindivision", "name", "P2");
        DynamicObject c1 = save("bd_admindivision", "name", "C1", "parent", p1.getPkValue());
        save("bd_admindivision", "name", "C2", "parent", p2.getPkValue());
        DynamicObject a1 = save("bd_admindivision", "name", "A1", "parent", c1.getPkValue());
        DynamicObject sub = save("mdr_customer", "name", "Sub", "owner", owner.getPkValue());
        DynamicObject org = save("bos_org", "name", "Sales", "issale", true);
        save("bos_org", "name", "Plant");
        FormView range = open("dpm_customerrange", owner.getPkValue());
        IDataModel m = range.getModel();
        range.itemClick("addentry");
        assertTrue(range.selectF7("customergroup", 0, save("mdr_customergroup", "name", "G").getPkValue()));
        assertTrue(range.selectF7("customergrade", 0, save("mdr_customergrade", "name", "V").getPkValue()));
        // Group and grade are exclusive: picking the grade cleared the group.
        assertNull(m.getValue("customergroup", 0));
        // Only Sub, the owner's customer, is offered.
        assertEquals(Arrays.asList(sub.getPkValue()), ids(range.f7("customer", 0)));
        assertTrue(range.selectF7("customer", 0, sub.getPkValue()));
        assertNull(m.getValue("customergrade", 0));
        // Each later pick clears the previous kind: province clears customer, customer clears
        // grade or province, and the sales org clears customer.
        assertTrue(range.selectF7("province", 0, p1.getPkValue()));
        assertNull(m.getValue("customer", 0));
        // The city list holds only C1, the child of P1.
        assertEquals(Arrays.asList(c1.getPkValue()), ids(range.f7("city", 0)));
        assertTrue(range.selectF7("city", 0, c1.getPkValue()));
        assertEquals(Arrays.asList(a1.getPkValue()), ids(range.f7("area", 0)));
        assertTrue(range.selectF7("area", 0, a1.getPkValue()));
        // Clearing the city clears the area beneath it, and switching the province to P2 clears
        // the city.
        m.setValue("city", null, 0);
        assertNull(m.getValue("area", 0));
        assertTrue(range.selectF7("city", 0, c1.getPkValue()));
        assertTrue(range.selectF7("province", 0, p2.getPkValue()));
        assertNull(m.getValue("city", 0));
        assertTrue(range.selectF7("customer", 0, sub.getPkValue()));
        assertNull(m.getValue("province", 0));
        // Only orgs with issale set are offered, so Plant is left out.
        assertEquals(Arrays.asList(org.getPkValue()), ids(range.f7("saleorgid", 0)));
        assertTrue(range.selectF7("saleorgid", 0, org.getPkValue()));
        assertNull(m.getValue("customer", 0));

        // After the sales org is chosen no province is left, so the city and area F7s are refused,
        // each adding one message in this order.
        assertNull(range.f7("city", 0));
        assertNull(range.f7("area", 0));
        // Opened with a null owner, even the province F7 is refused, with the owner message.
        FormView noOwner = open("dpm_customerrange", null);
        noOwner.itemClick("addentry");
        assertNull(noOwner.f7("province", 0));
        assertEquals(Arrays.asList("请先选择省", "请先选择省/市"), range.getMessages());
        assertEquals(Arrays.asList("请先选择供货渠道"), noOwner.getMessages());
    }

    @Test
    public void itemRangeRowKeepsAnItemAClassOrABrand() {
        DynamicObject pcs = save("bd_measureunits", "name", "pcs");
        DynamicObject tea = item("Tea", pcs, "Red", "Blue");
        // Other belongs to otherOwner and Elsewhere sits under another standard; neither appears
        // in the lists checked below.
        save("mdr_item_info", "name", "Other", "owner", otherOwner.getPkValue());
        DynamicObject cls = save("mdr_itemclass", "name", "Drinks", "standard", 701L);
        save("mdr_itemclass", "name", "Elsewhere", "standard", save("mdr_itemclassstandard", "name", "S2").getPkValue());
        FormView range = open("dpm_itemrange", owner.getPkValue());
        IDataModel m = range.getModel();
        range.itemClick("addentry");
        // Unit and attribute stay locked until an item is chosen.
        assertFalse(range.isEnabled("unit", 0) || range.isEnabled("attr", 0));
        assertEquals(Arrays.asList(tea.getPkValue()), ids(range.f7("item", 0)));
        assertEquals(Arrays.asList(cls.getPkValue()), ids(range.f7("itemclass", 0)));
        assertTrue(range.selectF7("itemclass", 0, cls.getPkValue()));
        // Choosing the item clears the class, fills unit pcs and attribute Red, and unlocks both;
        // the attribute F7 then offers Red and Blue.
        assertTrue(range.selectF7("item", 0, tea.getPkValue()));
        assertNull(m.getValue("itemclass", 0));
        assertEquals(pcs.getPkValue(), ((DynamicObject) m.getValue("unit", 0)).getPkValue());
        assertEquals("Red", ((DynamicObject) m.getValue("attr", 0)).getString("name"));
        assertTrue(range.isEnabled("unit", 0) && range.isEnabled("attr", 0));
        assertEquals(Arrays.asList(pcs.getPkValue()), ids(range.f7("unit", 0)));
        assertEquals(2, range.f7("attr", 0).size());
        // A brand clears the item and its unit and locks unit and attribute again; choosing a
        // class afterwards clears the brand.
        assertTrue(range.selectF7("itembrand", 0, save("mdr_itembrand", "name", "B").getPkValue()));
        assertNull(m.getValue("item", 0));
        assertNull(m.getValue("unit", 0));
        assertFalse(range.isEnabled("unit", 0) || range.isEnabled("attr", 0));
        assertTrue(range.selectF7("itemclass", 0, cls.getPkValue()));
        assertNull(m.getValue("itembrand", 0));
        range.itemClick("addentry");
        // Row 1 has no item, so its unit F7 is refused with the only message this page records.
        assertNull(range.f7("unit", 1));
        assertEquals(Arrays.asList("请先选择商品。"), range.getMessages());
        // The range is stored directly so it can be opened again by its key.
        ORM.save(m.getDataEntity());
        DynamicObject copy = open("dpm_itemrange", owner.getPkValue(), pk(range)).getModel().getDataEntity();
        // The copy gets key 0 for the header and for its row, yet keeps the row's class.
        assertEquals(0L, copy.getPkValue());
        assertEquals(0L, copy.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        assertEquals(cls.getPkValue(), copy.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("itemclass").getPkValue());
        BaseShowParameter edit = new BaseShowParameter();
        edit.setFormId("dpm_itemrange");
        edit.setCustomParam("id", pk(range));
        // Without iscopy, the same id opens the stored range itself.
        assertEquals(pk(range), pk(portal.open(edit)));
    }

    /** The policy's new owner reaches the item range page even before a condition type is chosen. */
    @Test
    public void itemRangeTakesTheOwnerSwitchedBeforeTheConditionType() {
        // The test user is authorized for West, so West can be chosen as owner; W belongs to West,
        // while E does not appear in West's item list.
        DynamicObject west = save("mdr_customer", "name", "West", "authusers", new Object[]{user.getPkValue()});
        DynamicObject westItem = save("mdr_item_info", "name", "W", "owner", west.getPkValue());
        item("E", save("bd_measureunits", "name", "pcs"));
        FormView form = policy(owner.getPkValue());
        // The owner is switched before any condition type is chosen, and the item range page
        // created afterwards still sees West.
        assertTrue(form.selectF7("owner", -1, west.getPkValue()));
        FormView condition = page(form, "page_salesconditions");
        assertTrue(condition.selectF7("conditiontype", -1, ITEMRANGE));
        FormView range = page(condition, "page_itemrange");
        assertEquals(west.getPkValue(), pk(range, "owner"));
        assertEquals(Arrays.asList(westItem.getPkValue()), ids(range.f7("item", 0)));
    }

    @Test
    public void resultTypeDialogReturnsTheChosenResultForm() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dpm_resulttypeselect");
        FormView dialog = portal.open(p);
        // The labels are the children of the first container inside content, one per result form
        // key, in the order checked.
        List<Control> labels = ((Container) ((Container) dialog.getControl("content")).getItems().get(0)).getItems();
        assertEquals(Arrays.asList("dpm_result_present:买赠", "dpm_result_fullfree:满免", "dpm_result_reductions:直减", "dpm_result_rebate:折扣"),
                labels.stream().map(l -> l.getKey() + ":" + ((Label) l).getText()).collect(Collectors.toList()));
        // Next with nothing chosen shows a message and keeps the dialog open.
        dialog.click("btn_next");
        assertEquals(Arrays.asList("请先选择任一结果类型"), dialog.getMessages());
        assertFalse(dialog.isClosed());
        // Of two clicks, the later one is what Next returns when it closes the dialog.
        dialog.click("dpm_result_present");
        dialog.click("dpm_result_rebate");
        dialog.click("btn_next");
        assertTrue(dialog.isClosed());
        assertEquals("dpm_result_rebate", dialog.getReturnData());
    }
}
