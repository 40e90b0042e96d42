/*
 * Matches the promotion policies in force for an order and applies them in ascending priority
 * order. Each matched policy yields one execution per met condition unit, and only the chosen one
 * changes the order's prices, amounts and gift rows. Because applying changes the order, later
 * policies see the prices, amounts and gift rows left by earlier ones. Result ids in an expression
 * are looked up as result relations, and each result is routed by its type number to the gift,
 * full-free or reduction logic. The finished context, including the chosen group per policy, is
 * cached under the given key so that a later switch can keep earlier choices.
 */
package kd.drp.dpm.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.drp.dpm.common.cache.DPMAppCache;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.PromotionExecutionUnit;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * 促销匹配与执行：订单的销售渠道下生效的促销政策（启用、在有效期、排程的日与时段内，订货渠道在渠道范围内）
 * 按优先级依次执行。政策的条件单元（entryentity 的行，依次为组 a、b、...）满足销售条件的，第一个（或切换选用的）
 * 在用并作用于订单，其余为可替换的执行。上下文按缓存键（页面id）缓存。
 */
public class PromotionUtil {

    /**
     * Customer-range columns, each compared against the order's customer; "customer" compares the
     * customer's own id, the others the customer's field_id value.
     */
    private static final String[] CUSTOMER_FIELDS = {"province", "city", "area", "saleorgid", "customergroup", "customergrade", "customer"};
    /**
     * Discount rates are percentages, so amounts are divided by 100.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * An empty choice map means every policy uses its first met unit.
     */
    public static PromotionExecuteContext matchAndExecute(String cacheKey, PromotionOrder order) {
        return execute(cacheKey, order, new HashMap<String, Character>());
    }

    /**
     * 重新执行，该政策选用所给的组（之前切换过的政策保持其选用）
     */
    public static PromotionExecuteContext switchExecutions(String cacheKey, PromotionOrder order, Object promotionId, char group) {
        PromotionExecuteContext cached = DPMAppCache.getContextFromCache(cacheKey);
        Map<String, Character> groups = new HashMap<String, Character>();
        // Earlier choices are carried over from the cached context, and only this policy's entry,
        // keyed by its id as a string, is replaced.
        if (cached != null) {
            groups.putAll(cached.getGroups());
        }
        groups.put(String.valueOf(promotionId), group);
        return execute(cacheKey, order, groups);
    }

    public static PromotionExecuteContext loadPromotionContextFromCache(String cacheKey) {
        return DPMAppCache.getContextFromCache(cacheKey);
    }

    private static PromotionExecuteContext execute(String cacheKey, PromotionOrder order, Map<String, Character> groups) {
        PromotionExecuteContext context = new PromotionExecuteContext(cacheKey, groups);
        // Policies come sorted by priority, and the order is changed by each applied policy before
        // the next one is matched.
        for (DynamicObject policy : policiesInForce(order)) {
            ReplaceablePromotionExecution execution = new ReplaceablePromotionExecution(policy.getPkValue());
            Character chosen = groups.get(String.valueOf(policy.getPkValue()));
            DynamicObject used = null;
            DynamicObjectCollection units = policy.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < units.size(); i++) {
                // Letters follow the row index, unmet rows included, so they stay stable: if only
                // rows 0 and 2 are met, the groups are a and c.
                char group = (char) ('a' + i);
                if (!meets(order, units.get(i).getString("conditionexp"))) {
                    continue;
                }
                // Every met unit is worked out against the order as it stands now, not only the
                // one that will be used.
                DynamicObject unit = execute(order, units.get(i).getString("resultexp"));
                unit.set("groupnumber", String.valueOf(group));
                // The first met unit is used unless the chosen letter names a later met one; with
                // met a, b, c and chosen b, b is used. A chosen letter that is not met leaves the
                // first.
                if (used == null || chosen != null && chosen == group) {
                    used = unit;
                }
                execution.put(group, new PromotionExecutionUnit(unit));
            }
            // A policy with no met unit is not added to the context and does not change the order.
            if (used != null) {
                used.set("isused", true);
                // Applying here, inside the loop, is what lets lower-priority policies see this
                // policy's changes.
                apply(order, used);
                context.put(new Promotion(policy.getPkValue(), policy.getInt("priority")), execution);
            }
        }
        context.setOrder(order);
        // Caching runs after the whole loop, so the cached context holds the order as changed by
        // every applied policy.
        DPMAppCache.putContextToCache(context);
        return context;
    }

    /**
     * 订单时间下生效的政策，按优先级；排程：week 为周一(1)至周日(7)，month 为日，值在 schedulevalues 中；时段为 [starthour, endhour)
     */
    private static List<DynamicObject> policiesInForce(PromotionOrder order) {
        Date time = order.getCreatetime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        // Calendar counts Sunday as 1 to Saturday as 7; (d + 5) % 7 + 1 turns Monday 2 into 1 and
        // Sunday 1 into 7.
        String weekday = String.valueOf((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
        // Day of month has no leading zero, so schedulevalues must list "5", not "05".
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // With no customer, inCustomerRange is false, so no policy passes the check below.
        DynamicObject customer = order.getCustomerid() == null ? null : BusinessDataServiceHelper.loadSingle(order.getCustomerid(), "mdr_customer");
        List<DynamicObject> policies = new ArrayList<DynamicObject>();
        // Only policies of the order's owner with status "D" whose start and end times include the
        // order time are loaded; both bounds are inclusive.
        for (DynamicObject policy : BusinessDataServiceHelper.load("dpm_policy", "*", new QFilter("owner", "=", order.getOwnerid())
                .and("status", "=", "D").and("starttime", "<=", time).and("endtime", ">=", time).toArray())) {
            String type = policy.getString("scheduletype");
            // Schedule types other than week and month skip the day check.
            List<String> days = Arrays.asList(policy.getString("schedulevalues").split(","));
            // A policy is kept unless its day is not listed, the hour falls outside [starthour,
            // endhour), or the customer is out of range; with 9 to 18, an order at 18:30 is
            // dropped.
            if (!("week".equals(type) && !days.contains(weekday) || "month".equals(type) && !days.contains(day)
                    || hour < policy.getInt("starthour") || hour >= policy.getInt("endhour")
                    || !inCustomerRange(customer, policy.getDynamicObject("customerrange")))) {
                policies.add(policy);
            }
        }
        // Ascending priority, so a smaller number runs first; the sort is stable, so ties keep
        // load order.
        policies.sort(Comparator.comparingInt(policy -> policy.getInt("priority")));
        return policies;
    }

    /**
     * 订货渠道在渠道范围内：某一行所填的条件都与之相符，且不是剔除（isremoved）的行相符
     */
    public static boolean inCustomerRange(DynamicObject customer, DynamicObject range) {
        boolean in = false;
        // A null customer or range gives an empty loop and so false.
        for (DynamicObject row : customer == null || range == null ? new ArrayList<DynamicObject>() : range.getDynamicObjectCollection("entryentity")) {
            boolean fits = true;
            for (String field : CUSTOMER_FIELDS) {
                DynamicObject value = row.getDynamicObject(field);
                // An empty column matches anything, so a row with every column empty fits every
                // customer.
                fits = fits && (value == null || same(value, "customer".equals(field) ? customer.getPkValue() : customer.get(field + "_id")));
            }
            // A fitting removed row excludes the customer at once, whatever other rows fit, before
            // or after it.
            if (fits && row.getBoolean("isremoved")) {
                return false;
            }
            in = in || fits;
        }
        return in;
    }

    /**
     * 条件表达式中的销售条件都满足：范围内各行（区间拆分时每个商品）的数量或金额大于（comparison 0）或不小于判断值
     */
    private static boolean meets(PromotionOrder order, String conditionexp) {
        // AND and OR are split alike, so every condition id listed must be met.
        for (String id : conditionexp.split("AND|OR")) {
            // Empty pieces, as from a trailing operator, are skipped.
            if (id.trim().isEmpty()) {
                continue;
            }
            DynamicObject condition = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.trim()), "dpm_condition");
            List<PromotionOrderEntry> rows = rows(order, covers(condition.getDynamicObject("conditiontype"), condition.getDynamicObject("item"),
                    condition.getDynamicObject("unit"), condition.getDynamicObject("attr"), condition.getDynamicObject("itemrange")));
            boolean met = false;
            // With range split on, each item forms its own group, and one group reaching the value
            // is enough; with no covered rows there is no group and the condition fails.
            for (List<PromotionOrderEntry> group : split(rows, condition.getBoolean("israngesplit"))) {
                int compared = value(group, condition.getString("judgestandard")).compareTo(condition.getBigDecimal("judgevalue"));
                // Comparison "0" needs strictly more. With judge value 10 and a group quantity of
                // 10 it fails, while any other comparison passes.
                met = met || compared > 0 || compared == 0 && !"0".equals(condition.getString("comparison"));
            }
            if (!met) {
                return false;
            }
        }
        return true;
    }

    /**
     * 执行单元的结果（结果表达式中的结果id），得到促销执行
     */
    private static DynamicObject execute(PromotionOrder order, String resultexp) {
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("dpm_promotionexecution");
        // The execution gets an id now, before any save, so the cached context can refer to it.
        execution.set("id", DBServiceHelper.genGlobalLongId());
        execution.set("executetime", order.getCreatetime());
        DynamicObjectCollection entries = execution.getDynamicObjectCollection("entryentity");
        for (String id : resultexp.split("AND|OR")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            // A result shares its id with its relation, and its own entity is named by the result
            // type's metadata number.
            DynamicObject type = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.trim()), "dpm_result_relation").getDynamicObject("resulttype");
            DynamicObject result = BusinessDataServiceHelper.loadSingle(Long.valueOf(id.trim()), type.getDynamicObject("metadata").getString("number"));
            // Remembering the entry count lets only the entries this result added be stamped with
            // its id and name.
            int from = entries.size();
            switch (type.getString("number")) {
                case "present":
                    for (List<PromotionOrderEntry> group : split(batch(order, result), result.getBoolean("israngesplit"))) {
                        present(execution, result, group);
                    }
                    break;
                case "fullfree":
                    for (List<PromotionOrderEntry> group : split(batch(order, result), result.getBoolean("israngesplit"))) {
                        fullfree(execution, result, group);
                    }
                    break;
                // Every result type other than present and fullfree, rebate included, goes to
                // reduce with its type number.
                default:
                    reduce(execution, result, order, type.getString("number"));
                    break;
            }
            for (DynamicObject entry : entries.subList(from, entries.size())) {
                entry.set("resultid", result.getPkValue());
                entry.set("resultname", type.getString("name"));
            }
        }
        return execution;
    }

    /**
     * 买赠：批基值（超出部分时减去关联条件的判断值）按阶梯（起止量内）、多阶梯（达到的最高匹配量）赠送，
     * 否则每满批基数量赠送一次（累计时按倍数）：赠品包、赠本品或赠品
     */
    private static void present(DynamicObject execution, DynamicObject result, List<PromotionOrderEntry> group) {
        BigDecimal value = value(group, result.getString("batchstandard"));
        DynamicObject condition = result.getDynamicObject("condition");
        if (result.getBoolean("isbeyondpart") && condition != null) {
            // With beyond-part on, only the excess counts: a value of 25 against a condition judge
            // value of 10 leaves 15.
            value = value.subtract(condition.getBigDecimal("judgevalue"));
        }
        DynamicObjectCollection presents = result.getDynamicObjectCollection("presententity");
        boolean ladder = result.getBoolean("isladder");
        if (ladder || result.getBoolean("ismultistage")) {
            BigDecimal stage = null;
            for (DynamicObject present : presents) {
                BigDecimal match = present.getBigDecimal("matchqty");
                // Stage ends as the largest match quantity not above the value; with 10, 20, 30
                // and a value of 25 it is 20.
                stage = match.compareTo(value) <= 0 && (stage == null || match.compareTo(stage) > 0) ? match : stage;
            }
            for (DynamicObject present : presents) {
                // Ladder rows match when start ≤ value ≤ end, both inclusive, so overlapping
                // ladders each give a gift; gifts here always use multiple 1.
                if (ladder ? present.getBigDecimal("startladderqty").compareTo(value) <= 0 && value.compareTo(present.getBigDecimal("endladderqty")) <= 0
                        : stage != null && present.getBigDecimal("matchqty").compareTo(stage) == 0) {
                    gift(execution, group, present.get("presentitem"), present.get("presentunit"), present.get("presentattr"), present.getBigDecimal("presentqty"), 1);
                }
            }
            return;
        }
        BigDecimal batchqty = result.getBigDecimal("batchqty");
        // Below batchqty gives 0; otherwise cumulative gives floor(value / batchqty) and
        // non-cumulative gives 1. With batchqty 10 and value 35, that is 3 or 1. A zero batchqty
        // with a value of 0 or more makes the divide throw ArithmeticException.
        int multiple = value.compareTo(batchqty) < 0 ? 0 : result.getBoolean("iscumulative") ? value.divide(batchqty, 0, RoundingMode.DOWN).intValue() : 1;
        if (multiple == 0) {
            return;
        }
        if (result.getBoolean("ispresentbag")) {
            // A gift-bag entry holds only the multiple, with no item, and apply does not turn it
            // into an order row.
            entry(execution, "addpresentbag", group).set("multiple", multiple);
        } else if (result.getBoolean("ispresentself")) {
            PromotionOrderEntry self = group.get(0);
            // The gift is the item, unit and attribute of the group's first row.
            gift(execution, group, self.getItemid(), self.getUnitid(), self.getAttrid(), result.getBigDecimal("presentselfqty"), multiple);
        } else {
            for (DynamicObject present : presents) {
                gift(execution, group, present.get("presentitem"), present.get("presentunit"), present.get("presentattr"), present.getBigDecimal("presentqty"), multiple);
            }
        }
    }

    /**
     * 满免：每满批基数量免满免数量（按金额时为金额，按数量时按这些行的均价折算），按金额分摊到各行
     */
    private static void fullfree(DynamicObject execution, DynamicObject result, List<PromotionOrderEntry> group) {
        String standard = result.getString("batchstandard");
        // Free = floor(value / batchqty) × batchfullfreeqty. For example, an amount of 250 with
        // batchqty 100 and a free amount of 30 gives 60.
        BigDecimal free = value(group, standard).divide(result.getBigDecimal("batchqty"), 0, RoundingMode.DOWN).multiply(result.getBigDecimal("batchfullfreeqty"));
        if (free.signum() > 0) {
            allocate(execution, "fullfree", group, "amount".equals(standard) ? free
                    : free.multiply(value(group, "amount")).divide(value(group, "qty"), 2, RoundingMode.HALF_UP));
        }
    }

    /**
     * 直减与折扣：商品范围时按各规则行的商品，整单时规则为表头（whole...）或阶梯行；阶梯时数量须在起止量内。
     * 折扣按折扣率(%)减价；直减减单价，或减金额（满减时须达起订量/起订金额，整单满减按满减值的倍数）并分摊
     */
    private static void reduce(DynamicObject execution, DynamicObject result, PromotionOrder order, String type) {
        // Anything other than an item-range batch type is treated as the whole order.
        boolean range = "itemrange".equals(result.getDynamicObject("batchtype").getString("number"));
        boolean ladder = result.getBoolean("isladder");
        // Header fields are read with the "whole" prefix only when the rule is the result itself;
        // ladder rows without an item range use unprefixed fields over all rows.
        for (DynamicObject rule : range || ladder ? result.getDynamicObjectCollection("entryentity") : Collections.singletonList(result)) {
            String whole = rule == result ? "whole" : "";
            List<PromotionOrderEntry> group = rows(order, row -> !range || matches(row, rule));
            BigDecimal qty = value(group, "qty");
            // Ladder bounds are inclusive: quantity 10 fits a ladder of 10 to 20, and 21 does not.
            if (group.isEmpty() || ladder && (qty.compareTo(rule.getBigDecimal("startladderqty")) < 0 || qty.compareTo(rule.getBigDecimal("endladderqty")) > 0)) {
                continue;
            }
            if ("rebate".equals(type)) {
                BigDecimal rate = rule.getBigDecimal(whole + "discountrate");
                for (PromotionOrderEntry row : group) {
                    // Price 50 and amount 500 at rate 10 give differences of -5.00 and -50.00,
                    // each rounded half up to 2 decimals.
                    diff(execution, "rebate", row, row.getPrice().multiply(rate).divide(HUNDRED, 2, RoundingMode.HALF_UP).negate(),
                            row.getAmount().multiply(rate).divide(HUNDRED, 2, RoundingMode.HALF_UP).negate());
                }
            } else if ("reduceprice".equals(result.getString("reductiontype"))) {
                BigDecimal price = rule.getBigDecimal(whole + "reductionprice");
                for (PromotionOrderEntry row : group) {
                    diff(execution, "reduceprice", row, price.negate(), price.multiply(row.getQty()).negate());
                }
            } else {
                BigDecimal off = rule.getBigDecimal(whole + "reductionamount");
                // On item-range rules, full reduction also needs both the start quantity and the
                // start amount to be reached.
                if (result.getBoolean("isfullreduction") && range
                        && (qty.compareTo(rule.getBigDecimal("startorderqty")) < 0 || value(group, "amount").compareTo(rule.getBigDecimal("startorderamount")) < 0)) {
                    continue;
                }
                if (result.getBoolean("isfullreduction") && !range) {
                    // Whole-order full reduction repeats per step: 20 off per 100 at an amount of
                    // 350 gives 3 × 20 = 60; a fullreductiontype other than amount counts
                    // quantity.
                    off = off.multiply(value(group, result.getString("fullreductiontype")).divide(result.getBigDecimal("fullimpairment"), 0, RoundingMode.DOWN));
                }
                // On a single entry, each row gets the full amount off on its own; otherwise the
                // amount is shared across the group.
                if (result.getBoolean("isactonsingleentry")) {
                    for (PromotionOrderEntry row : group) {
                        allocate(execution, "reduceamount", Collections.singletonList(row), off);
                    }
                } else {
                    allocate(execution, "reduceamount", group, off);
                }
            }
        }
    }

    private static void gift(DynamicObject execution, List<PromotionOrderEntry> sources, Object item, Object unit, Object attr, BigDecimal qty, int multiple) {
        DynamicObject entry = entry(execution, "addpresent", sources);
        entry.set("item", item);
        entry.set("unit", unit);
        entry.set("attr", attr);
        // Gift quantity is the per-batch quantity times the multiple: 2 per batch × 3 gives 6.
        entry.set("qty", qty.multiply(new BigDecimal(multiple)));
        entry.set("multiple", multiple);
    }

    /**
     * 减少的金额按各行金额分摊（末行取余数）
     */
    private static void allocate(DynamicObject execution, String type, List<PromotionOrderEntry> rows, BigDecimal off) {
        BigDecimal total = value(rows, "amount");
        BigDecimal left = off;
        // A zero total skips the loop, so nothing is allocated.
        for (int i = 0; i < rows.size() && total.signum() > 0; i++) {
            PromotionOrderEntry row = rows.get(i);
            // Shares follow row amounts rounded half up to 2 decimals, and the last row takes what
            // is left, so shares add up exactly to off: 10 over 1, 1, 1 gives 3.33, 3.33 and 3.34.
            BigDecimal share = i == rows.size() - 1 ? left : off.multiply(row.getAmount()).divide(total, 2, RoundingMode.HALF_UP);
            left = left.subtract(share);
            // The price difference is the share per unit, rounded half up to 2 decimals.
            diff(execution, type, row, share.divide(row.getQty(), 2, RoundingMode.HALF_UP).negate(), share.negate());
        }
    }

    private static void diff(DynamicObject execution, String type, PromotionOrderEntry row, BigDecimal pricediff, BigDecimal amountdiff) {
        DynamicObject entry = entry(execution, type, Collections.singletonList(row));
        entry.set("item", row.getItemid());
        entry.set("unit", row.getUnitid());
        entry.set("attr", row.getAttrid());
        entry.set("qty", row.getQty());
        entry.set("pricediff", pricediff);
        entry.set("amountdiff", amountdiff);
    }

    private static DynamicObject entry(DynamicObject execution, String type, List<PromotionOrderEntry> sources) {
        // Source entry ids are joined with commas; apply looks rows up by this whole string, which
        // works because every price-changing entry is built from a single row.
        StringJoiner ids = new StringJoiner(",");
        for (PromotionOrderEntry source : sources) {
            ids.add(String.valueOf(source.getEntryid()));
        }
        DynamicObject entry = execution.getDynamicObjectCollection("entryentity").addNew();
        entry.set("type", type);
        entry.set("sourceentryids", ids.toString());
        return entry;
    }

    /**
     * 在用的执行作用于订单：加赠品行，各行单价与金额加上价差与金额差
     */
    private static void apply(PromotionOrder order, DynamicObject execution) {
        for (DynamicObject entry : execution.getDynamicObjectCollection("entryentity")) {
            String type = entry.getString("type");
            if ("addpresent".equals(type)) {
                DynamicObject item = entry.getDynamicObject("item");
                DynamicObject unit = entry.getDynamicObject("unit");
                DynamicObject attr = entry.getDynamicObject("attr");
                PromotionOrderEntry present = new PromotionOrderEntry();
                present.setItemid(item.getPkValue());
                present.setUnitid(unit == null ? null : unit.getPkValue());
                // A missing attribute becomes 0L rather than null, while a missing unit stays
                // null.
                present.setAttrid(attr == null ? 0L : attr.getPkValue());
                present.setQty(entry.getBigDecimal("qty"));
                present.setIspresent(true);
                present.setIscombination(item.getBoolean("iscombination"));
                present.setType(item.getBoolean("iscombination") ? SaleOrderEntryType.COMBINATION : SaleOrderEntryType.COMMON);
                order.addEntry(present);
            } else if (!"addpresentbag".equals(type)) {
                PromotionOrderEntry row = order.getEntryById(entry.getString("sourceentryids"));
                row.setPrice(row.getPrice().add(entry.getBigDecimal("pricediff")));
                row.setAmount(row.getAmount().add(entry.getBigDecimal("amountdiff")));
            }
        }
    }

    /**
     * 结果的批基范围覆盖的行
     */
    private static List<PromotionOrderEntry> batch(PromotionOrder order, DynamicObject result) {
        return rows(order, covers(result.getDynamicObject("batchtype"), result.getDynamicObject("batchitem"), result.getDynamicObject("batchunit"),
                result.getDynamicObject("batchattr"), result.getDynamicObject("itemrange")));
    }

    /**
     * 范围类型：单品（商品、单位、辅助属性）、商品范围或整单
     */
    private static Predicate<PromotionOrderEntry> covers(DynamicObject type, DynamicObject item, DynamicObject unit, DynamicObject attr, DynamicObject range) {
        // A null type matches no row; a single-item type needs an item, because matches with no
        // item and no class or brand is false.
        String number = type == null ? "" : type.getString("number");
        return row -> "wholeorder".equals(number) || "singleitem".equals(number) && matches(row, item, unit, attr, null, null)
                || "itemrange".equals(number) && range != null && inItemRange(row, range.getDynamicObjectCollection("entryentity"));
    }

    /**
     * 参与促销的订单行（有数量，不是赠品，不是组合品子商品）中范围覆盖的
     */
    private static List<PromotionOrderEntry> rows(PromotionOrder order, Predicate<PromotionOrderEntry> covered) {
        List<PromotionOrderEntry> rows = new ArrayList<PromotionOrderEntry>();
        for (PromotionOrderEntry row : order.getEntries()) {
            // Rows with quantity 0 or less, gift rows and combination child rows never take part,
            // so gifts added by earlier policies do not count.
            if (row.getQty().signum() > 0 && !row.isIspresent() && row.getType() != SaleOrderEntryType.COMBINATION_SON && covered.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * 商品范围：某一行相符，且不是剔除（isremoved）的行相符
     */
    private static boolean inItemRange(PromotionOrderEntry row, List<DynamicObject> range) {
        boolean in = false;
        for (DynamicObject rangeRow : range) {
            // A matching removed row excludes the order row whether it comes before or after a
            // matching included row.
            if (matches(row, rangeRow) && rangeRow.getBoolean("isremoved")) {
                return false;
            }
            in = in || matches(row, rangeRow);
        }
        return in;
    }

    private static boolean matches(PromotionOrderEntry row, DynamicObject rule) {
        return matches(row, rule.getDynamicObject("item"), rule.getDynamicObject("unit"), rule.getDynamicObject("attr"),
                rule.getDynamicObject("itemclass"), rule.getDynamicObject("itembrand"));
    }

    /**
     * 商品（及所填的单位、辅助属性）相同，或商品属于该分类、品牌
     */
    private static boolean matches(PromotionOrderEntry row, DynamicObject item, DynamicObject unit, DynamicObject attr, DynamicObject itemclass, DynamicObject itembrand) {
        if (item != null) {
            // Unit and attribute narrow the match only when they are filled in.
            return same(item, row.getItemid()) && (unit == null || same(unit, row.getUnitid())) && (attr == null || same(attr, row.getAttrid()));
        }
        // Item info is loaded only when a class or brand is set, avoiding a load per row for plain
        // item rules.
        DynamicObject info = itemclass == null && itembrand == null ? null : BusinessDataServiceHelper.loadSingle(row.getItemid(), "mdr_item_info");
        boolean in = false;
        // Either the class or the brand matching is enough.
        for (DynamicObject itemClass : info == null ? new ArrayList<DynamicObject>() : info.getDynamicObjectCollection("itemclassentity")) {
            in = in || same(itemclass, itemClass.get("goodsclasssid_id"));
        }
        for (DynamicObject brand : info == null ? new ArrayList<DynamicObject>() : info.getDynamicObjectCollection("itembrands")) {
            in = in || same(itembrand, brand.get("fbasedataid_id"));
        }
        return in;
    }

    /**
     * 区间拆分时按商品分组，否则为一组
     */
    private static Collection<List<PromotionOrderEntry>> split(List<PromotionOrderEntry> rows, boolean split) {
        Map<String, List<PromotionOrderEntry>> groups = new LinkedHashMap<String, List<PromotionOrderEntry>>();
        for (PromotionOrderEntry row : rows) {
            // Keys are item ids when splitting and "" otherwise; LinkedHashMap keeps groups in
            // first-seen order.
            groups.computeIfAbsent(split ? String.valueOf(row.getItemid()) : "", key -> new ArrayList<PromotionOrderEntry>()).add(row);
        }
        return groups.values();
    }

    /**
     * 各行的金额（amount）或数量之和
     */
    private static BigDecimal value(List<PromotionOrderEntry> rows, String standard) {
        BigDecimal sum = BigDecimal.ZERO;
        for (PromotionOrderEntry row : rows) {
            // Any standard other than "amount", null included, sums quantities.
            sum = sum.add("amount".equals(standard) ? row.getAmount() : row.getQty());
        }
        return sum;
    }

    /**
     * 基础资料是该id的
     */
    public static boolean same(DynamicObject object, Object id) {
        // Ids are compared as strings, so a Long 5 and "5" are equal; a null object is never the
        // same.
        return object != null && String.valueOf(object.getPkValue()).equals(String.valueOf(id));
    }
}
