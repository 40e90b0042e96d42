/*
 * Tests the trial order page, which finds the policies that an entered order hits, lists their
 * results by group with the promoted order and totals, and switches a policy to another group.
 * Policy 1 has a gift unit and a 10% rebate unit on item A. Policy 2 reduces any order with a
 * positive amount by 5. The test enters one row of 10 units of A at 10 and checks each list, then
 * chooses group b of policy 1 and checks that the lists and totals are recomputed.
 */
package kd.drp.dpm.formplugin.engine;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** J22: the trial page's hit details (PromotionOrderPolicyEditPlugin) and the switch to another group. */
public class TrialPolicyTest extends EngineTestSupport {

    /**
     * Strips trailing zeros so that, for example, 100.00 prints as "100".
     */
    private static String dec(FormView view, String field) {
        return ((BigDecimal) view.getModel().getValue(field)).stripTrailingZeros().toPlainString();
    }

    /** A row without an item is refused; the hits, results by group and promoted order; switching to group b. */
    @Test
    public void hitsResultsAndSwitch() {
        DynamicObject a = item("A");
        DynamicObject b = item("B");
        // One B is given per 5 units of A, cumulatively, so 10 units of A give 2 B.
        String gift = result(row(obj("dpm_result_present", "batchtype", SINGLEITEM, "batchitem", a.getPkValue(), "batchqty", 5, "iscumulative", true),
                "presententity", "presentitem", b.getPkValue(), "presentunit", pcs.getPkValue(), "presentqty", 1));
        String rebate = result(obj("dpm_result_rebate", "batchtype", WHOLEORDER, "wholediscountrate", 10));
        // Comparison "1" means not less than and "0" means greater than, so 10 units of A meet
        // both qty >= 5 for the gift and qty > 2 for the rebate.
        policy(1, condition(SINGLEITEM, a, "qty", "1", 5).toString(), gift, condition(SINGLEITEM, a, "qty", "0", 2).toString(), rebate);
        String reduce = result(obj("dpm_result_reductions", "batchtype", WHOLEORDER, "reductiontype", "reduceamount", "wholereductionamount", 5));
        policy(2, condition(WHOLEORDER, null, "amount", "0", 0).toString(), reduce);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("dpm_promotionorder");
        FormView view = portal.openAfterCheck(p);
        view.selectF7("owner", -1, owner.getPkValue());
        view.selectF7("customer", -1, customer.getPkValue());
        view.click("addorderentry");
        view.click("promotionpolicyfind");
        // Searching with a row that has no item is refused.
        assertEquals("第1行 未输入商品或计量单位", view.getMessages().get(0));
        view.selectF7("orderitem", 0, a.getPkValue());
        view.getModel().setValue("orderqty", 10, 0);
        view.getModel().setValue("orderprice", 10, 0);

        view.click("promotionpolicyfind");
        assertEquals("Policy 1 |Policy 2 |", rows(view, "promotionpolicylist", "promotion"));
        String fields[] = {"resultpriority", "resultpolicy", "resultgroup", "resultisused", "resulttype", "resultitem_combination", "resultitemqty",
                "resultitempricediff", "resultitemamountdiff"};
        // Group a of policy 1, the gift, is used and group b is not. The rebate would take 10% of
        // 100, that is -10 in amount and -1 per unit. Policy 2's reduction of 5 over 10 units
        // gives -0.5 per unit.
        assertEquals("1 Policy 1 a true addpresent B 2 0 0 |1 Policy 1 b false rebate A 10 -1 -10 |2 Policy 2 a true reduceamount A 10 -0.5 -5 |",
                rows(view, "resultlist", fields));
        String order[] = {"resultorderitem", "resultorderqty", "resultorderprice", "resultorderamount", "promotionprice", "orderpromotonamount",
                "freeprice", "freeamount", "resultorderispresent"};
        // Only the reduction of 5 lowers A, giving 9.5 x 10 = 95; the gift row of B is priced at
        // 0.
        assertEquals("A 10 10 100 9.5 95 -0.5 -5 false |B 2 0 0 0 0 0 0 true |", rows(view, "resultorderlist", order));
        assertEquals("100 5 95", dec(view, "totalamount1") + " " + dec(view, "freetotalamount") + " " + dec(view, "promotionamount"));

        view.selectRows("resultlist", 1);
        view.click("promotionresultswitch");
        // Row 1 is policy 1's group b, which becomes used in place of a.
        assertEquals("1 Policy 1 a false addpresent B 2 0 0 |1 Policy 1 b true rebate A 10 -1 -10 |2 Policy 2 a true reduceamount A 10 -0.5 -5 |",
                rows(view, "resultlist", fields));
        // The gift row is gone. Rebate 10 plus reduction 5 takes 15 from A, giving 85, or 8.5 per
        // unit.
        assertEquals("A 10 10 100 8.5 85 -1.5 -15 false |", rows(view, "resultorderlist", order));
        assertEquals("100 15 85", dec(view, "totalamount1") + " " + dec(view, "freetotalamount") + " " + dec(view, "promotionamount"));
    }
}
