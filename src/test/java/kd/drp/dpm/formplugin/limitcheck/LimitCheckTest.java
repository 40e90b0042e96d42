/*
 * Sets up a customer, two items A and B with a 12-piece box, and builds policies and quantity
 * limits directly in the store. It then uses the dpm_promotionorder trial form: it enters order
 * rows, finds the promotions and clicks "matchlimit". The assertions read the limit result rows,
 * the present rows and the messages. They check which limits apply, how quantities in other units
 * become base quantities, that a check never lowers the stored left quantity, and what the check
 * needs before it runs.
 */
package kd.drp.dpm.formplugin.limitcheck;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.drp.dpm.TestSupport;

/** J25: the limit check of a trial (PromotionOrderResultEditPlugin), after the engine has run. */
public class LimitCheckTest extends TestSupport {

    private static final long DAY = 86400000L;
    /**
     * This is the failure notice recorded once per failing check, even when several limit rows
     * fail.
     */
    private static final String FAILED = "限量验证结果失败，当前订单中的部分商品超出了限量";

    private DynamicObject box;
    private DynamicObject customer;
    private DynamicObject a;
    private DynamicObject b;

    @Before
    public void data() {
        box = save("bd_measureunits", "number", "box", "name", "box");
        customer = save("mdr_customer", "number", "K1", "name", "Customer", "owner", owner.getPkValue());
        a = addUnit(item("A"), box, 12);
        b = addUnit(item("B"), box, 12);
    }

    /**
     * Each call saves a new range whose single entry is the given customer.
     */
    private DynamicObject range(DynamicObject of) {
        DynamicObject range = save("dpm_customerrange", "owner", owner.getPkValue());
        range.getDynamicObjectCollection("entryentity").addNew().set("customer", of.getPkValue());
        ORM.save(range);
        return range;
    }

    /** An enabled policy for the customer, in force now, giving one B for every A. */
    private DynamicObject giftPolicy(DynamicObject of) {
        DynamicObject gift = save("dpm_result_present", "batchtype", 1201L, "batchitem", a.getPkValue(), "batchqty", 1);
        gift.getDynamicObjectCollection("presententity").addNew().set("presentitem", b.getPkValue());
        gift.getDynamicObjectCollection("presententity").get(0).set("presentunit", pcs.getPkValue());
        gift.getDynamicObjectCollection("presententity").get(0).set("presentqty", 1);
        ORM.save(gift);
        save("dpm_result_relation", "id", gift.getPkValue(), "resulttype", 1101L);
        DynamicObject policy = save("dpm_policy", "name", "P", "owner", owner.getPkValue(), "status", "D", "starttime", new Date(System.currentTimeMillis() - DAY),
                "endtime", new Date(System.currentTimeMillis() + DAY), "customerrange", range(of).getPkValue());
        // The policy's result expression holds the present result's id as a string.
        policy.getDynamicObjectCollection("entryentity").addNew().set("resultexp", String.valueOf(gift.getPkValue()));
        ORM.save(policy);
        return policy;
    }

    /** An audited quantity limit for the customer, in force now: one row of item, unit, limit and left quantities; more header fields. */
    private DynamicObject limit(String number, DynamicObject item, DynamicObject unit, int limit, int left, Object... more) {
        // The rate turns unit quantities into base ones; for example, a 2-box limit stores 24
        // base, and pcs keeps 1 to 1.
        int rate = unit == box ? 12 : 1;
        DynamicObject obj = save("dpm_promotionlimit", "number", number, "owner", owner.getPkValue(), "status", "C", "limittype", "qty",
                "starttime", new Date(System.currentTimeMillis() - DAY), "endtime", new Date(System.currentTimeMillis() + DAY),
                "customerrangeid", range(customer).getPkValue());
        // Extra pairs are applied to the header before the row and the save, so they can override
        // status, owner, dates or the range.
        for (int i = 0; i < more.length; i += 2) {
            obj.set((String) more[i], more[i + 1]);
        }
        DynamicObject row = obj.getDynamicObjectCollection("qtylimititems").addNew();
        Object[] values = {"item", item.getPkValue(), "unit", unit.getPkValue(), "limitqty", limit, "leftlimitqty", left, "limitbaseqty", limit * rate,
                "leftlimitbaseqty", left * rate};
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        ORM.save(obj);
        return obj;
    }

    private FormView trial() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("dpm_promotionorder");
        return portal.openAfterCheck(p);
    }

    /** Enters rows of item, qty and unit, then matches the promotions. */
    private void order(FormView view, Object... rows) {
        view.selectF7("owner", -1, owner.getPkValue());
        view.selectF7("customer", -1, customer.getPkValue());
        // The rows come in triples of item, quantity and unit; i / 3 is the order row index.
        for (int i = 0; i < rows.length; i += 3) {
            view.click("addorderentry");
            view.selectF7("orderitem", i / 3, ((DynamicObject) rows[i]).getPkValue());
            view.getModel().setValue("orderqty", rows[i + 1], i / 3);
            view.getModel().setValue("orderunit", ((DynamicObject) rows[i + 2]).getPkValue(), i / 3);
        }
        // Matching the promotions runs the execution that the limit check requires first.
        view.click("promotionpolicyfind");
    }

    private static String limitRows(FormView view) {
        // Judging by the assertions, each result row joins rule, item, unit, left quantity,
        // counted quantity and result with spaces and ends with "|".
        return rows(view, "limitflex", "limitrule", "limititem", "limitunit", "leftlimitqty", "minuslimitqty", "executeresult");
    }

    /** The trial's order within its limit: the limit row, the success notice, the presents; the store keeps what is left. */
    @Test
    public void limitCheckOfATrial() {
        giftPolicy(customer);
        DynamicObject limit = limit("L1", a, pcs, 10, 5);
        FormView view = trial();
        order(view, a, 3, pcs);
        view.click("matchlimit");
        // An order of 3 against 5 left passes, and the stored left quantity below is still 5.
        assertEquals("L1 A pcs 5 3 true |", limitRows(view));
        assertEquals("B pcs 1 |", rows(view, "present", "presentitem", "presentunit", "presentqty"));
        assertEquals(Arrays.asList("限量验证结果成功"), view.getMessages());
        assertEquals(0, new BigDecimal(5).compareTo(ORM.load("dpm_promotionlimit", limit.getPkValue())
                .getDynamicObjectCollection("qtylimititems").get(0).getBigDecimal("leftlimitqty")));
    }

    /** Owner and customer required, the promotions executed first; no rule matching gives the tip; each click checks again. */
    @Test
    public void checkNeedsChannelsAndAnExecution() {
        FormView view = trial();
        // The first two clicks lack a channel, and the third has both channels but no execution
        // yet.
        view.click("matchlimit");
        view.selectF7("owner", -1, owner.getPkValue());
        view.click("matchlimit");
        view.selectF7("customer", -1, customer.getPkValue());
        view.click("matchlimit");
        order(view, a, 3, pcs);
        // With no limit in force, one click records both the no-rule tip and the success notice.
        view.click("matchlimit");
        assertEquals(Arrays.asList("销售渠道 或 订货渠道 不能为空", "销售渠道 或 订货渠道 不能为空", "请先执行促销政策", "没有符合的限量规则", "限量验证结果成功"),
                view.getMessages());
        limit("L1", a, pcs, 2, 2);
        view.click("matchlimit");
        // With 2 left and 3 ordered, the row fails and adds the sixth message.
        assertEquals("L1 A pcs 2 3 false |", limitRows(view));
        assertEquals(FAILED, view.getMessages().get(5));
    }

    /** Limits in force (owner, audit, dates, customer range, the policies hit); base quantities across units; gifts where limited. */
    @Test
    public void limitsInForceAndQuantities() {
        DynamicObject hit = giftPolicy(customer);
        // This policy's range names another customer, so it is not hit by this order.
        DynamicObject missed = giftPolicy(save("mdr_customer", "name", "K2", "owner", owner.getPkValue()));
        limit("L1", a, box, 2, 2);
        limit("L2", a, pcs, 20, 17);
        limit("L3", b, pcs, 1, 0);
        limit("L4", b, pcs, 1, 0, "limitforpresent", true);
        DynamicObject onPolicy = limit("L5", a, pcs, 99, 99, "isactonpolicy", true);
        onPolicy.getDynamicObjectCollection("policy").addNew().set("promotionpolicy", hit.getPkValue());
        ORM.save(onPolicy);
        DynamicObject offPolicy = limit("L6", a, pcs, 99, 99, "isactonpolicy", true);
        offPolicy.getDynamicObjectCollection("policy").addNew().set("promotionpolicy", missed.getPkValue());
        ORM.save(offPolicy);
        // N1 to N5 are not audited, belong to another owner, have ended, have not started, or
        // cover another customer; none may appear.
        limit("N1", a, pcs, 1, 0, "status", "B");
        limit("N2", a, pcs, 1, 0, "owner", otherOwner.getPkValue());
        limit("N3", a, pcs, 1, 0, "endtime", new Date(System.currentTimeMillis() - DAY / 2));
        limit("N4", a, pcs, 1, 0, "starttime", new Date(System.currentTimeMillis() + DAY / 2));
        limit("N5", a, pcs, 1, 0, "customerrangeid", range(save("mdr_customer", "name", "K3", "owner", owner.getPkValue())).getPkValue());

        FormView view = trial();
        // Worked example: 1 box plus 6 pcs of A is 12 + 6 = 18 base. L1 counts 18 / 12 = 1.5 box
        // against 2 and passes. L2 fails with 18 against 17. L3 is absent because it does not
        // limit presents. L4 counts the present B against 0 and fails. L5 applies through the
        // policy that was hit, while L6 does not.
        order(view, a, 1, box, a, 6, pcs);
        view.click("matchlimit");
        assertEquals("L1 A box 2 1.5 true |L2 A pcs 17 18 false |L4 B pcs 0 1 false |L5 A pcs 99 18 true |", limitRows(view));
        assertEquals(Arrays.asList(FAILED), view.getMessages());
    }
}
