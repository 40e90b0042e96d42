/*
 * Exercises the promotion engine end to end through the helpers of EngineTestSupport: each test
 * stores items, item ranges and policies, builds an order, runs the engine, and compares the
 * policies that hit, the rows the results add to the order, or the differences each result records
 * per row. Results are read from the returned PromotionExecuteContext and from
 * PromotionServiceHelper under the cache key engine, the same key switchExecutions is given.
 */
package kd.drp.dpm.formplugin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;
import java.util.StringJoiner;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/** The engine's rules: the policies in force, the condition types, each result type, groups and switching. */
public class EngineRulesTest extends EngineTestSupport {

    /**
     * Tests change a policy's customer range by editing this linked record and storing it, as
     * policies 5, 13 and 14 do.
     */
    private static DynamicObject range(DynamicObject policy) {
        return policy.getDynamicObject("customerrange");
    }

    /** Owner, status, dates, week and month days, hours and the customer range decide; the hits go by priority. */
    @Test
    public void policiesInForce() {
        DynamicObject a = item("A");
        // the time is read once: the order is placed at it, so no window closes during the run
        Calendar now = Calendar.getInstance();
        // Hour and days come from the same Calendar that later becomes the order's create time, so
        // the schedules are set against the instant the engine sees.
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Maps Calendar's Sunday-first numbering to Monday = 1 through Sunday = 7: Monday is 2, (2
        // + 5) % 7 + 1 = 1; Sunday is 1, (1 + 5) % 7 + 1 = 7.
        String weekday = String.valueOf((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
        // Any day other than today, for week schedules that must miss.
        String otherday = "1".equals(weekday) ? "2" : "1";
        DynamicObject group = save("mdr_customergroup", "name", "G");
        // Puts the test customer in group G so policy 5's group-based range matches it.
        store(set(customer, "customergroup", group.getPkValue()));
        // Policies 1 to 5 should each be in force: 3 has no schedule, 1 lists today among its
        // weekdays, 2 names today's day of month, 4 opens at the current hour, and 5 reaches the
        // customer through its group.
        policy(3, "", "");
        store(set(policy(1, "", ""), "scheduletype", "week", "schedulevalues", otherday + "," + weekday));
        store(set(policy(2, "", ""), "scheduletype", "month", "schedulevalues", String.valueOf(now.get(Calendar.DAY_OF_MONTH))));
        // An end of hour + 1 includes the current hour; policy 11, ending at the current hour,
        // misses, so the end hour is exclusive.
        store(set(policy(4, "", ""), "starthour", hour, "endhour", hour + 1));
        // The range's first row is rewritten to name group G instead of a customer.
        DynamicObject byGroup = range(policy(5, "", ""));
        set(byGroup.getDynamicObjectCollection("entryentity").get(0), "customer", null, "customergroup", group.getPkValue());
        store(byGroup);

        // Policies 6 to 14 each break one rule: status C, a start one day ahead, an end one second
        // ago, a week schedule without today, month day 32 which no month has, an end hour equal
        // to now, another owner, a range row removing group G, and a range naming only another
        // customer K2.
        store(set(policy(6, "", ""), "status", "C"));
        store(set(policy(7, "", ""), "starttime", new Date(now.getTimeInMillis() + DAY)));
        store(set(policy(8, "", ""), "endtime", new Date(now.getTimeInMillis() - 1000)));
        store(set(policy(9, "", ""), "scheduletype", "week", "schedulevalues", otherday));
        store(set(policy(10, "", ""), "scheduletype", "month", "schedulevalues", "32"));
        store(set(policy(11, "", ""), "endhour", hour));
        store(set(policy(12, "", ""), "owner", otherOwner.getPkValue()));
        // A removed group row takes the customer out of the range although the customer belongs to
        // G.
        store(row(range(policy(13, "", "")), "entryentity", "customergroup", group.getPkValue(), "isremoved", true));
        DynamicObject elsewhere = range(policy(14, "", ""));
        set(elsewhere.getDynamicObjectCollection("entryentity").get(0), "customer", save("mdr_customer", "name", "K2", "owner", owner.getPkValue()));
        store(elsewhere);

        PromotionOrder order = order(a, 1, 10);
        // The create time is the same instant the schedules were built from.
        order.setCreatetime(now.getTime());
        // Only policies 1 to 5 hit, listed by number although policy 3 was stored first.
        assertEquals("P1,P2,P3,P4,P5", hits(run(order)));
    }

    /** Single item (with unit and attribute), item range (brand, removed rows), whole order; qty or amount; > or >=; split per item. */
    @Test
    public void conditionTypes() {
        DynamicObject brand = save("mdr_itembrand", "name", "X");
        DynamicObject a = item("A", "hasattr", true);
        DynamicObject red = save("mdr_item_attr", "name", "red", "item", a.getPkValue());
        DynamicObject blue = save("mdr_item_attr", "name", "blue", "item", a.getPkValue());
        DynamicObject b = item("B", "itembrands", new Object[]{brand.getPkValue()});
        DynamicObject c = item("C");
        Object byBrand = store(row(obj("dpm_itemrange"), "entryentity", "itembrand", brand.getPkValue())).getPkValue();
        Object brandButB = store(row(row(obj("dpm_itemrange"), "entryentity", "itembrand", brand.getPkValue()), "entryentity", "item", b.getPkValue(),
                "isremoved", true)).getPkValue();
        Object aAndC = store(row(row(obj("dpm_itemrange"), "entryentity", "item", a.getPkValue()), "entryentity", "item", c.getPkValue())).getPkValue();
        // The fourth argument chooses the comparison: with "1" A's qty 3 meets 3, so it acts as
        // >=; with "0" policy 3's qty 3 fails against 3, so it acts as >.
        policy(1, condition(SINGLEITEM, a, "qty", "1", 3, "unit", pcs.getPkValue(), "attr", red.getPkValue()).toString(), "");
        // Policy 2 names attribute blue, so A's red row does not count for it.
        policy(2, condition(SINGLEITEM, a, "qty", "1", 1, "attr", blue.getPkValue()).toString(), "");
        policy(3, condition(SINGLEITEM, a, "qty", "0", 3).toString(), "");
        // Policy 4's brand range holds only B, amount 10 >= 10; policy 5 removes B from that
        // brand, leaving nothing to reach 1.
        policy(4, condition(ITEMRANGE, null, "amount", "1", 10, "itemrange", byBrand).toString(), "");
        policy(5, condition(ITEMRANGE, null, "amount", "1", 1, "itemrange", brandButB).toString(), "");
        // Whole order: amount 44 > 43 hits, but policy 7's qty 9 > 9 does not.
        policy(6, condition(WHOLEORDER, null, "amount", "0", 43).toString(), "");
        policy(7, condition(WHOLEORDER, null, "qty", "0", 9).toString(), "");
        // With israngesplit each item is measured alone: C's 4 meets policy 8's 4, but neither A's
        // 3 nor C's 4 reaches policy 9's 5, though together they hold 7.
        policy(8, condition(ITEMRANGE, null, "qty", "1", 4, "itemrange", aAndC, "israngesplit", true).toString(), "");
        policy(9, condition(ITEMRANGE, null, "qty", "1", 5, "itemrange", aAndC, "israngesplit", true).toString(), "");
        // Rows: A 3 × 10 = 30, B 2 × 5 = 10 with brand X, C 4 × 1 = 4; totals qty 9, amount 44.
        PromotionOrder order = order(a, 3, 10, b, 2, 5, c, 4, 1);
        // Red is set on A's row before the run, which policy 1 requires and policy 2 rejects.
        order.getEntries().get(0).setAttrid(red.getPkValue());
        assertEquals("P1,P4,P6,P8", hits(run(order)));
    }

    /** Buy-gift: once, cumulative, ladder, multistage, beyond the condition, the item itself, a gift bag, not reached. */
    @Test
    public void presents() {
        DynamicObject a = item("A");
        DynamicObject g = item("G");
        DynamicObject h = item("H");
        // Gift fields for G, extended per row with plus.
        Object[] giftG = {"presentitem", g.getPkValue(), "presentunit", pcs.getPkValue()};
        // Without iscumulative the gift is given once however many batches the qty holds.
        policy(1, "", result(row(obj("dpm_result_present", "batchtype", WHOLEORDER, "batchqty", 5), "presententity", plus(giftG, "presentqty", 1))));
        policy(2, "", result(row(obj("dpm_result_present", "batchtype", SINGLEITEM, "batchitem", a.getPkValue(), "batchqty", 5, "iscumulative", true),
                "presententity", plus(giftG, "presentqty", 2))));
        DynamicObject ladder = obj("dpm_result_present", "batchtype", WHOLEORDER, "isladder", true);
        row(ladder, "presententity", plus(giftG, "presentqty", 1, "startladderqty", 1, "endladderqty", 10));
        policy(3, "", result(row(ladder, "presententity", "presentitem", h.getPkValue(), "presentqty", 3, "startladderqty", 11, "endladderqty", 20)));
        // Stages at 5, 10 and 15; the highest stage reached applies with every row it has.
        DynamicObject stages = obj("dpm_result_present", "batchtype", WHOLEORDER, "ismultistage", true);
        row(stages, "presententity", plus(giftG, "presentqty", 1, "matchqty", 5));
        row(stages, "presententity", plus(giftG, "presentqty", 2, "matchqty", 10));
        row(stages, "presententity", "presentitem", h.getPkValue(), "presentqty", 1, "matchqty", 10);
        policy(4, "", result(row(stages, "presententity", plus(giftG, "presentqty", 5, "matchqty", 15))));
        Object condition = condition(WHOLEORDER, null, "qty", "1", 10);
        // isbeyondpart counts only the qty above the condition's 10.
        policy(5, condition.toString(), result(row(obj("dpm_result_present", "batchtype", WHOLEORDER, "batchqty", 1, "iscumulative", true,
                "isbeyondpart", true, "condition", condition), "presententity", plus(giftG, "presentqty", 1))));
        Object onlyA = store(row(obj("dpm_itemrange"), "entryentity", "item", a.getPkValue())).getPkValue();
        policy(6, "", result(obj("dpm_result_present", "batchtype", ITEMRANGE, "itemrange", onlyA, "israngesplit", true, "ispresentself", true,
                "presentselfqty", 1, "batchqty", 6, "iscumulative", true)));
        // The bag is recorded on the execution, not added as order rows.
        policy(7, "", result(obj("dpm_result_present", "batchtype", WHOLEORDER, "batchqty", 6, "iscumulative", true, "ispresentbag", true)));
        policy(8, "", result(row(obj("dpm_result_present", "batchtype", WHOLEORDER, "batchqty", 13), "presententity", plus(giftG, "presentqty", 1))));
        PromotionOrder order = order(a, 12, 10);
        run(order);
        // One row of A, qty 12 at 10, amount 120. Gifts: P1 once, Gx1; P2 12 / 5 = 2 batches × 2 =
        // Gx4; P3's ladder 11 to 20 gives Hx3; P4 reaches stage 10 but not 15, Gx2 and Hx1; P5
        // counts the 2 beyond 10, Gx2; P6 gives the item itself, 12 / 6 = 2, Ax2; P7's bag adds no
        // row; P8 needs 13 and gives nothing.
        assertEquals("120,Gx1,Gx4,Hx3,Gx2,Hx1,Gx2,Ax2", rows(order));
        // With P1 to P7 applying in order, index 6 is P7's in-use unit.
        DynamicObject bag = PromotionServiceHelper.getPromotionResult("engine").getExecutions().get(6).getDynamicObjectCollection("entryentity").get(0);
        // 12 / 6 gives multiple 2, and sourceentryids names A's order row.
        assertEquals("addpresentbag 2 " + order.getEntries().get(0).getEntryid(), bag.get("type") + " " + bag.get("multiple") + " " + bag.get("sourceentryids"));
    }

    /**
     * Concatenates field/value arrays, e.g. giftG's four entries plus two more make six.
     */
    private static Object[] plus(Object[] pairs, Object... more) {
        Object[] all = java.util.Arrays.copyOf(pairs, pairs.length + more.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return all;
    }

    /** The differences a result gave the rows: type item amount/price. */
    private static String diffs(PromotionExecuteContext context, String resultId) {
        StringJoiner diffs = new StringJoiner(" ");
        // Only the first execution's first unit is read, so the results under test must all sit in
        // one policy.
        for (DynamicObject entry : context.getExecutions().get(0).createExecution().get(0).getDynamicObjectCollection("entryentity")) {
            if (resultId.equals(entry.getString("resultid"))) {
                diffs.add(entry.get("type") + ":" + entry.getDynamicObject("item").getString("name") + entry.getBigDecimal("amountdiff").toPlainString()
                        + "/" + entry.getBigDecimal("pricediff").toPlainString());
            }
        }
        return diffs.toString();
    }

    /** Full-free by qty, amount and split; reductions of price and amount, full reduction, ladder, per entry; rebate. */
    @Test
    public void fullFreeReductionsRebate() {
        DynamicObject brand = save("mdr_itembrand", "name", "X");
        DynamicObject a = item("A", "itembrands", new Object[]{brand.getPkValue()});
        DynamicObject b = item("B", "itembrands", new Object[]{brand.getPkValue()});
        DynamicObject c = item("C");
        // The brand range holds A and B.
        Object aAndB = store(row(obj("dpm_itemrange"), "entryentity", "itembrand", brand.getPkValue())).getPkValue();
        String ff1 = result(obj("dpm_result_fullfree", "batchtype", SINGLEITEM, "batchitem", a.getPkValue(), "batchqty", 3, "batchfullfreeqty", 1));
        String ff2 = result(obj("dpm_result_fullfree", "batchtype", WHOLEORDER, "batchstandard", "amount", "batchqty", 100, "batchfullfreeqty", 10));
        String ff3 = result(obj("dpm_result_fullfree", "batchtype", ITEMRANGE, "itemrange", aAndB, "israngesplit", true, "batchqty", 4, "batchfullfreeqty", 1));
        String r1 = result(row(obj("dpm_result_reductions", "batchtype", ITEMRANGE, "reductiontype", "reduceprice"), "entryentity", "item", b.getPkValue(),
                "reductionprice", 5));
        String r2 = result(obj("dpm_result_reductions", "batchtype", WHOLEORDER, "reductiontype", "reduceamount", "wholereductionamount", 21));
        DynamicObject full = obj("dpm_result_reductions", "batchtype", ITEMRANGE, "reductiontype", "reduceamount", "isfullreduction", true);
        row(full, "entryentity", "item", a.getPkValue(), "startorderqty", 10, "reductionamount", 7);
        String r3 = result(row(full, "entryentity", "item", c.getPkValue(), "startorderamount", 11, "reductionamount", 3));
        String r4 = result(obj("dpm_result_reductions", "batchtype", WHOLEORDER, "reductiontype", "reduceamount", "isfullreduction", true,
                "fullreductiontype", "amount", "fullimpairment", 100, "wholereductionamount", 6));
        DynamicObject ladder = obj("dpm_result_reductions", "batchtype", WHOLEORDER, "reductiontype", "reduceprice", "isladder", true);
        row(ladder, "entryentity", "startladderqty", 1, "endladderqty", 18, "reductionprice", 1);
        String r5 = result(row(ladder, "entryentity", "startladderqty", 19, "endladderqty", 30, "reductionprice", 2));
        String r6 = result(row(obj("dpm_result_reductions", "batchtype", ITEMRANGE, "reductiontype", "reduceamount", "isactonsingleentry", true),
                "entryentity", "itembrand", brand.getPkValue(), "reductionamount", 4));
        String rb1 = result(row(obj("dpm_result_rebate", "batchtype", ITEMRANGE), "entryentity", "item", c.getPkValue(), "discountrate", 50));
        String rb2 = result(obj("dpm_result_rebate", "batchtype", WHOLEORDER, "wholediscountrate", 10));
        // All results go into policy 1 so diffs can find each by its id.
        policy(1, "", String.join("AND", ff1, ff2, ff3, r1, r2, r3, r4, r5, r6, rb1, rb2));

        // Order: A 10 × 10 = 100, B 4 × 25 = 100, C 5 × 2 = 10; total 210, qty 19. Each figure
        // below is worked from these original amounts, so the results do not compound.
        PromotionExecuteContext context = run(order(a, 10, 10, b, 4, 25, c, 5, 2));
        // A's 10 holds three batches of 3, so 3 free: 30, or 3 per unit.
        assertEquals("fullfree:A-30.00/-3.00", diffs(context, ff1));
        // 210 holds two 100s, so 20 is shared by amount: A and B get 20 × 100 / 210 = 9.52 each
        // and C takes the rest, 0.96; price diffs divide by qty, e.g. 9.52 / 4 = 2.38.
        assertEquals("fullfree:A-9.52/-0.95 fullfree:B-9.52/-2.38 fullfree:C-0.96/-0.19", diffs(context, ff2));
        // Split per item: A 10 / 4 = 2 free (20), B 4 / 4 = 1 free (25, or 6.25 per unit).
        assertEquals("fullfree:A-20.00/-2.00 fullfree:B-25.00/-6.25", diffs(context, ff3));
        // 5 off B's price times qty 4 is 20.
        assertEquals("reduceprice:B-20/-5", diffs(context, r1));
        // 21 shared by amount gives 10, 10 and 1.
        assertEquals("reduceamount:A-10.00/-1.00 reduceamount:B-10.00/-2.50 reduceamount:C-1.00/-0.20", diffs(context, r2));
        // A's qty 10 meets its start of 10; C's amount 10 misses its start of 11.
        assertEquals("reduceamount:A-7/-0.70", diffs(context, r3));
        // 6 per full 100 of 210 gives 12, shared as 5.71, 5.71 and the remainder 0.58.
        assertEquals("reduceamount:A-5.71/-0.57 reduceamount:B-5.71/-1.43 reduceamount:C-0.58/-0.12", diffs(context, r4));
        // Total qty 19 falls in the 19 to 30 ladder, 2 off per unit: 20, 8 and 10.
        assertEquals("reduceprice:A-20/-2 reduceprice:B-8/-2 reduceprice:C-10/-2", diffs(context, r5));
        // Each branded row gets the full 4 on its own rather than a share.
        assertEquals("reduceamount:A-4/-0.40 reduceamount:B-4/-1.00", diffs(context, r6));
        // Rate 50 halves C's 10.
        assertEquals("rebate:C-5.00/-1.00", diffs(context, rb1));
        // Rate 10 takes a tenth of each row: 10, 10 and 1.
        assertEquals("rebate:A-10.00/-1.00 rebate:B-10.00/-2.50 rebate:C-1.00/-0.20", diffs(context, rb2));
    }

    /** The first applying unit is used (groups by row); a switch uses the group, keeps earlier switches, falls back when it does not apply. */
    @Test
    public void groupsAndSwitching() {
        DynamicObject a = item("A");
        // Policy 1's condition needs A's qty to reach 5 while the order holds 2; its groups are
        // later switched as a, b and c.
        DynamicObject first = policy(1, condition(SINGLEITEM, a, "qty", "1", 5).toString(), reducePrice(1), "", reducePrice(2), "", reducePrice(3));
        DynamicObject second = policy(2, "", reducePrice(4), "", reducePrice(5));
        PromotionOrder order = order(a, 2, 10);
        PromotionExecuteContext context = run(order);
        // Group a has no unit, and the in-use result reports group b.
        assertNull(context.getExecutions().get(0).get('a'));
        assertEquals("b", PromotionServiceHelper.getPromotionResult("engine").getExecutions().get(0).getString("groupnumber"));
        assertEquals("8", rows(order));
        order = order(a, 2, 10);
        // Each switch works on the context cached under engine and a fresh order of the same qty
        // and price, so only the chosen groups differ.
        PromotionUtil.switchExecutions("engine", order, first.getPkValue(), 'c');
        assertEquals("6", rows(order));
        order = order(a, 2, 10);
        PromotionUtil.switchExecutions("engine", order, second.getPkValue(), 'b');
        assertEquals("4", rows(order));
        order = order(a, 2, 10);
        // Asking for group a, which does not apply, leaves the order at 6, as after the earlier
        // switch to c.
        PromotionUtil.switchExecutions("engine", order, first.getPkValue(), 'a');
        assertEquals("6", rows(order));
    }
}
