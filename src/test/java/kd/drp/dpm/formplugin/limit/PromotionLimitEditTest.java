/*
 * Drives the dpm_promotionlimit bill form through the licence check as a user would, by setting
 * fields, clicking toolbar items and picking F7 values. It then checks the panels shown, the
 * derived quantities, the messages and what is stored. The form owns a customer-range child page
 * whose id it caches. Its owner, its rows and its locked or unlocked state follow the parent's
 * owner and bill status. Several checks rely on call order: a policy can be chosen only after
 * "isactonpolicy" is on, and submit and audit follow a save.
 */
package kd.drp.dpm.formplugin.limit;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.drp.dpm.TestSupport;

/** J20: the promotion limit form (PromotionLimitEditPlugin), behind the licence check. */
public class PromotionLimitEditTest extends TestSupport {

    private static final long DAY = 86400000L;

    /**
     * A null pk opens a new bill; any other pk reloads that limit in edit status.
     */
    private FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dpm_promotionlimit");
        if (pk != null) {
            p.setPkId(pk);
            p.setStatus(OperationStatus.EDIT);
        }
        return portal.openAfterCheck(p);
    }

    /**
     * The offsets are milliseconds from now, so -DAY to DAY gives a policy in force now.
     */
    private DynamicObject policy(Object owner, String status, long from, long to) {
        long now = System.currentTimeMillis();
        return save("dpm_policy", "owner", owner, "policystatus", status, "starttime", new Date(now + from), "endtime", new Date(now + to));
    }

    private static List<Object> ids(List<DynamicObject> objs) {
        return objs.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static void assertQty(int expected, Object actual) {
        // compareTo ignores scale, so 36 and 36.00 both pass, where BigDecimal.equals would fail.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /**
     * The child page is found through the id the parent caches under "page_customerrange", so the
     * parent must already be open.
     */
    private static FormView child(FormView form) {
        return (FormView) form.getView(form.getPageCache().get("page_customerrange"));
    }

    @Test
    public void limitIsEnteredSavedAndSubmitted() {
        DynamicObject box = save("bd_measureunits", "number", "box");
        // The item's sale unit is box, registered by addUnit at 12 base units per box; this makes
        // the unit default and the base quantities below.
        DynamicObject item = addUnit(item("I", "saleunit", box.getPkValue()), box, 12);
        DynamicObject policy = policy(owner.getPkValue(), "D", -DAY, DAY);
        FormView form = open(null);
        IDataModel m = form.getModel();
        // A new bill defaults to the user's owner and passes the same owner to the range page.
        assertEquals(owner.getPkValue(), ((DynamicObject) m.getValue("owner")).getPkValue());
        assertEquals(owner.getPkValue(), child(form).getModel().getDataEntity().getDynamicObject("owner").getPkValue());
        assertTrue(form.isVisible("qtylimitflex") && form.isVisible("limitforpresent"));
        assertFalse(form.isVisible("promotionpolicyflex"));
        m.setValue("isactonpolicy", true);
        assertTrue(form.isVisible("promotionpolicyflex"));
        assertTrue(form.selectF7("promotionpolicy", 0, policy.getPkValue()));
        form.itemClick("addlimititem");
        assertTrue(form.selectF7("item", 0, item.getPkValue()));
        assertEquals(box.getPkValue(), ((DynamicObject) m.getValue("unit", 0)).getPkValue());
        // Worked example: 3 box leaves 3 still open, and gives 3 × 12 = 36 as base limit and 36 as
        // base left.
        m.setValue("limitqty", new BigDecimal(3), 0);
        assertQty(3, m.getValue("leftlimitqty", 0));
        assertQty(36, m.getValue("limitbaseqty", 0));
        assertQty(36, m.getValue("leftlimitbaseqty", 0));
        form.itemClick("bar_save");
        // Saving stores the chosen policy row and a separate dpm_customerrange record that the
        // limit references through customerrangeid.
        DynamicObject stored = ORM.load("dpm_promotionlimit", m.getDataEntity().getPkValue());
        assertEquals(policy.getPkValue(), stored.getDynamicObjectCollection("policy").get(0).getDynamicObject("promotionpolicy").getPkValue());
        assertNotNull(ORM.load("dpm_customerrange", stored.getDynamicObject("customerrangeid").getPkValue()));
        assertTrue(form.isVisible("limitruletoolbar"));
        // Submit sets status "B" and locks the bill: both toolbars are hidden and the range entry
        // is disabled.
        form.itemClick("bar_submit");
        assertEquals("B", ORM.load("dpm_promotionlimit", stored.getPkValue()).getString("status"));
        assertFalse(form.isVisible("limitruletoolbar") || form.isVisible("promotionpolicytoolbar"));
        assertFalse(child(form).isVisible("advcontoolbarap") || child(form).isEnabled("entryentity"));
        assertTrue(form.getMessages().isEmpty());
    }

    @Test
    public void policyF7OffersTheOwnersEnabledPoliciesValidNowNotChosenElsewhere() {
        // Of these six policies only ok and ok2 qualify; the others belong to another owner, have
        // status "C", ended yesterday or start tomorrow.
        DynamicObject ok = policy(owner.getPkValue(), "D", -DAY, DAY);
        DynamicObject ok2 = policy(owner.getPkValue(), "D", -2 * DAY, 2 * DAY);
        policy(otherOwner.getPkValue(), "D", -DAY, DAY);
        policy(owner.getPkValue(), "C", -DAY, DAY);
        policy(owner.getPkValue(), "D", -2 * DAY, -DAY);
        policy(owner.getPkValue(), "D", DAY, 2 * DAY);
        FormView form = open(null);
        form.getModel().setValue("isactonpolicy", true);
        assertEquals(Arrays.asList(ok.getPkValue(), ok2.getPkValue()), ids(form.f7("promotionpolicy", 0)));
        form.selectF7("promotionpolicy", 0, ok.getPkValue());
        form.itemClick("addpolicy");
        // A policy picked on row 0 is withheld from row 1, while row 0 still offers its own
        // current choice.
        assertEquals(Arrays.asList(ok2.getPkValue()), ids(form.f7("promotionpolicy", 1)));
        assertEquals(Arrays.asList(ok.getPkValue(), ok2.getPkValue()), ids(form.f7("promotionpolicy", 0)));
        // The owner F7 on the header (row -1) lists only the owner this user may act for.
        assertEquals(Arrays.asList(owner.getPkValue()), ids(form.f7("owner", -1)));
        // With no owner set, the policy and item F7s open nothing, and each refusal records the
        // same prompt once.
        form.getModel().setValue("owner", null);
        assertNull(form.f7("promotionpolicy", 0));
        assertNull(form.f7("item", 0));
        assertEquals(Arrays.asList("请输入 销售渠道", "请输入 销售渠道"), form.getMessages());
    }

    @Test
    public void limitTypeAndActOnPolicySwitchPanelsAndRows() {
        DynamicObject policy = policy(owner.getPkValue(), "D", -DAY, DAY);
        FormView form = open(null);
        IDataModel m = form.getModel();
        // An amount limit is refused while "isactonpolicy" is off; the type falls back to "qty"
        // with a message.
        m.setValue("limittype", "amt");
        assertEquals("qty", m.getValue("limittype"));
        assertEquals("限量类型为 金额 时，需要开启 对促销政策限量", form.getMessages().get(0));
        m.setValue("isactonpolicy", true);
        form.itemClick("addlimititem");
        // Once acting on policy, "amt" is accepted: the amount panel replaces the quantity panels,
        // and the quantity row added above is dropped.
        m.setValue("limittype", "amt");
        assertTrue(form.isVisible("amountflex"));
        assertFalse(form.isVisible("qtylimitflex") || form.isVisible("limitforpresent"));
        assertEquals(0, m.getEntryRowCount("qtylimititems"));
        // Switching back to "qty" restores the quantity panel and one quantity row.
        m.setValue("limittype", "qty");
        assertTrue(form.isVisible("qtylimitflex") && !form.isVisible("amountflex"));
        assertEquals(1, m.getEntryRowCount("qtylimititems"));
        form.selectF7("promotionpolicy", 0, policy.getPkValue());
        // Turning the switch off with a policy chosen asks for confirmation. "No" keeps the switch
        // on and the policy row.
        m.setValue("isactonpolicy", false);
        assertEquals("关闭后，已选的促销政策将被清空，请确认是否关闭。", form.getConfirmMessage());
        form.answer(MessageBoxResult.No);
        assertEquals(Boolean.TRUE, m.getValue("isactonpolicy"));
        assertNotNull(m.getValue("promotionpolicy", 0));
        // "Yes" turns the switch off, hides the policy panel and removes every policy row.
        m.setValue("isactonpolicy", false);
        form.answer(MessageBoxResult.Yes);
        assertEquals(Boolean.FALSE, m.getValue("isactonpolicy"));
        assertFalse(form.isVisible("promotionpolicyflex"));
        assertEquals(0, m.getEntryRowCount("policy"));
        // With no policy chosen, turning the switch off asks nothing.
        m.setValue("isactonpolicy", true);
        m.setValue("isactonpolicy", false);
        assertNull(form.getConfirmMessage());
        assertFalse(form.isVisible("promotionpolicyflex"));
    }

    /** A refused amount type leaves the quantity rows and panels as they were. */
    @Test
    public void refusedAmountTypeKeepsTheQuantityRows() {
        DynamicObject juice = item("JUICE");
        FormView form = open(null);
        IDataModel m = form.getModel();
        // A filled row exists before the refusal, so any clearing of rows would show in the item
        // check.
        form.itemClick("addlimititem");
        assertTrue(form.selectF7("item", 0, juice.getPkValue()));
        m.setValue("limittype", "amt");
        assertEquals("qty", m.getValue("limittype"));
        assertEquals(juice.getPkValue(), ((DynamicObject) m.getValue("item", 0)).getPkValue());
        assertTrue(form.isVisible("qtylimitflex") && !form.isVisible("amountflex"));
    }

    @Test
    public void limitQuantitiesFollowUnitAndCombination() {
        DynamicObject box = save("bd_measureunits", "number", "box");
        DynamicObject item = addUnit(item("I", "saleunit", box.getPkValue()), box, 12);
        DynamicObject combo = save("mdr_item_info", "owner", owner.getPkValue(), "iscombination", true);
        FormView form = open(null);
        IDataModel m = form.getModel();
        form.itemClick("addlimititem");
        form.itemClick("addlimititem");
        m.setValue("item", item.getPkValue(), 0);
        m.setValue("limitqty", new BigDecimal(2), 0);
        // pcs gives 2 base for 2 entered, so it converts at one to one.
        m.setValue("unit", pcs.getPkValue(), 0);
        assertQty(2, m.getValue("limitbaseqty", 0));
        // A combination item gets no unit, and its limit is used as the base quantity unchanged: 5
        // gives 5.
        m.setValue("item", combo.getPkValue(), 1);
        assertNull(m.getValue("unit", 1));
        m.setValue("limitqty", new BigDecimal(5), 1);
        assertQty(5, m.getValue("leftlimitbaseqty", 1));
        form.itemClick("addlimititem");
        // Row 2 has no item, so the limit leaves 0 open and records the one message asserted
        // below.
        m.setValue("limitqty", new BigDecimal(5), 2);
        assertQty(0, m.getValue("leftlimitqty", 2));
        assertEquals(Arrays.asList("商品或计量单位为空，请先维护商品跟计量单位。"), form.getMessages());
    }

    @Test
    public void saveChecksStopTheSave() {
        DynamicObject item = item("I", "hasattr", true);
        DynamicObject attr = save("mdr_item_attr", "item", item.getPkValue(), "isdefault", true);
        DynamicObject group = save("mdr_customergroup", "number", "G");
        FormView form = open(null);
        IDataModel m = form.getModel();
        // Saving with acting on policy but no policy gives the first message; submitting with no
        // limit rows gives the second.
        m.setValue("isactonpolicy", true);
        form.itemClick("bar_save");
        m.setValue("isactonpolicy", false);
        form.itemClick("bar_submit");
        form.itemClick("addlimititem");
        form.itemClick("addlimititem");
        form.itemClick("addlimititem");
        m.setValue("item", item.getPkValue(), 0);
        // Picking an item that has attributes fills in its default attribute.
        assertEquals(attr.getPkValue(), ((DynamicObject) m.getValue("attr", 0)).getPkValue());
        // Row 1 has no item and row 2 has its attribute cleared, so the save reports rows 2 and 3.
        m.setValue("item", item.getPkValue(), 2);
        m.setValue("attr", null, 2);
        form.itemClick("bar_save");
        // Deleting row 1 moves the attribute-less row up to index 1, where it gets an attribute,
        // so only the range check remains.
        m.deleteEntryRow("qtylimititems", 1);
        m.setValue("attr", attr.getPkValue(), 1);
        IDataModel range = child(form).getModel();
        for (int i = 0; i < 3; i++) {
            range.createNewEntryRow("entryentity");
        }
        // Groups on range rows 1 and 3 and none on row 2 give the duplicate and empty report.
        range.setValue("customergroup", group.getPkValue(), 0);
        range.setValue("customergroup", group.getPkValue(), 2);
        form.itemClick("bar_save");
        assertEquals(Arrays.asList("限量促销政策 不能为空", "限量内容   不能为空", "限量内容中,第2,3行数据缺少商品或计量单位、辅助属性。",
                "渠道范围：分录3存在重复数据，请重新维护。分录2为空，请重新维护。"), form.getMessages());
        // Every failed attempt above stops the save, so neither entity holds a record.
        assertTrue(ORM.load("dpm_promotionlimit", new kd.bos.orm.query.QFilter[0]).isEmpty());
        assertTrue(ORM.load("dpm_customerrange", new kd.bos.orm.query.QFilter[0]).isEmpty());
    }

    @Test
    public void ownerChangeResetsRangeAndEntries() {
        // Adding the user to the other owner's authusers makes that owner selectable in the owner
        // F7.
        otherOwner.getDynamicObjectCollection("authusers").addNew().set("fbasedataid", user.getPkValue());
        ORM.save(otherOwner);
        FormView form = open(null);
        IDataModel m = form.getModel();
        form.itemClick("addlimititem");
        form.itemClick("addlimititem");
        child(form).getModel().createNewEntryRow("entryentity");
        // Changing owner passes it to the range page, clears the range rows and cuts both the
        // quantity rows (2) and the policy rows to one each.
        assertTrue(form.selectF7("owner", -1, otherOwner.getPkValue()));
        assertEquals(otherOwner.getPkValue(), child(form).getModel().getDataEntity().getDynamicObject("owner").getPkValue());
        assertEquals(0, child(form).getModel().getEntryRowCount("entryentity"));
        assertEquals(1, m.getEntryRowCount("qtylimititems"));
        assertEquals(1, m.getEntryRowCount("policy"));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dpm_promotionlimit");
        // A form opened with "ownerid4cache", as the list hands it on, gives the range page that
        // owner.
        p.setCustomParam("ownerid4cache", otherOwner.getPkValue());
        FormView fromList = portal.openAfterCheck(p);
        assertEquals(otherOwner.getPkValue(), child(fromList).getModel().getDataEntity().getDynamicObject("owner").getPkValue());
    }

    @Test
    public void reopenedLimitShowsItsRangeAndStatus() {
        DynamicObject group = save("mdr_customergroup", "number", "G");
        FormView form = open(null);
        form.getModel().setValue("limittype", "");
        child(form).getModel().createNewEntryRow("entryentity");
        child(form).getModel().setValue("customergroup", group.getPkValue(), 0);
        // Save, submit and audit run in the order the status changes need.
        form.itemClick("bar_save");
        form.itemClick("bar_submit");
        form.itemClick("bar_audit");
        Object pk = form.getModel().getDataEntity().getPkValue();
        FormView again = open(pk);
        // The reopened audited bill has status "C", and all editing controls on it and its range
        // page are locked.
        assertEquals("C", again.getModel().getValue("status"));
        assertFalse(again.isVisible("promotionpolicytoolbar") || again.isVisible("limitruletoolbar"));
        assertFalse(child(again).isVisible("advcontoolbarap") || child(again).isEnabled("entryentity"));
        assertEquals(group.getPkValue(), ((DynamicObject) child(again).getModel().getValue("customergroup", 0)).getPkValue());
        // Unaudit returns the stored status to "A" and unlocks both toolbars and the range entry.
        again.itemClick("bar_unaudit");
        assertEquals("A", ORM.load("dpm_promotionlimit", pk).getString("status"));
        assertTrue(again.isVisible("promotionpolicytoolbar") && again.isVisible("limitruletoolbar"));
        assertTrue(child(again).isVisible("advcontoolbarap") && child(again).isEnabled("entryentity"));
    }
}
