/*
 * Checks an order against quantity limits. It first collects the ids of the promotions hit under
 * the cache key, then loads the owner's approved limits in force at the order's create time. It
 * drops limits outside the customer range and those acting on policies none of which were hit. For
 * each item rule it sums the matching rows in base units and compares the sum with the remaining
 * base quantity. Each rule that matches at least one row yields an entry keyed by the rule row's
 * id, and any entry over its limit fails the whole result.
 */
package kd.drp.dpm.common.limit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.cache.DPMAppCache;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;
import kd.drp.mdr.formplugin.UnitFormHandler;

/**
 * 促销限量验证：订单的销售渠道下生效的限量（已审核，订单时间在起止时间内，订货渠道在渠道范围内，对促销政策限量时
 * 所限政策之一在该缓存键下已命中），每个限量商品行比较订单中该商品（限辅助属性时相符；限量赠品时含赠品）的基本单位数量
 * 与剩余的基本单位限量。试算不扣减所存的剩余限量。
 */
public class PromotionLimitUtil {

    public static LimitResult validateLimitRule(String cacheKey, PromotionOrder order, boolean isTrial) {
        Set<String> hits = new HashSet<String>();
        PromotionExecuteContext context = DPMAppCache.getContextFromCache(cacheKey);
        // With no cached context there are no hits, so every limit that acts on policies is
        // skipped.
        for (Promotion promotion : context == null ? new HashSet<Promotion>() : context.getPromotions()) {
            // Ids are kept as text, so they match the text form of the policy ids in actsOn
            // whatever their numeric type.
            hits.add(String.valueOf(promotion.getId()));
        }
        DynamicObject customer = order.getCustomerid() == null ? null : BusinessDataServiceHelper.loadSingle(order.getCustomerid(), "mdr_customer");
        Date time = order.getCreatetime();
        UnitFormHandler units = new UnitFormHandler();
        LimitResult result = new LimitResult();
        // Only limits with status C whose start and end times enclose the order's create time are
        // read; a time equal to either bound counts as in force.
        for (DynamicObject limit : BusinessDataServiceHelper.load("dpm_promotionlimit", "*", new QFilter("owner", "=", order.getOwnerid())
                .and("status", "=", "C").and("starttime", "<=", time).and("endtime", ">=", time).toArray())) {
            // A limit that acts on policies applies only when one of its listed policies was hit;
            // for any other limit, only the customer range decides.
            if (!PromotionUtil.inCustomerRange(customer, limit.getDynamicObject("customerrangeid"))
                    || limit.getBoolean("isactonpolicy") && !actsOn(limit, hits)) {
                continue;
            }
            for (DynamicObject rule : limit.getDynamicObjectCollection("qtylimititems")) {
                DynamicObject item = rule.getDynamicObject("item");
                DynamicObject unit = rule.getDynamicObject("unit");
                DynamicObject attr = rule.getDynamicObject("attr");
                // Stays null until a row matches, so a rule that the order doesn't touch produces
                // no result entry.
                BigDecimal taken = null;
                for (PromotionOrderEntry row : order.getEntries()) {
                    // A row counts when it is the rule's item, has the rule's attribute if the
                    // rule sets one, has a positive quantity, is not a combination child, and is a
                    // present only if the limit also limits presents.
                    if (item != null && PromotionUtil.same(item, row.getItemid()) && (attr == null || PromotionUtil.same(attr, row.getAttrid())) && row.getQty().signum() > 0
                            && row.getType() != SaleOrderEntryType.COMBINATION_SON && (!row.isIspresent() || limit.getBoolean("limitforpresent"))) {
                        // Quantities are converted to base units so that rows in different units
                        // can be summed; for example, 2 boxes at 12 pieces each plus 6 pieces give
                        // 30.
                        BigDecimal base = units.getBaseQty(row.getItemid(), row.getQty(), row.getUnitid());
                        taken = taken == null ? base : taken.add(base);
                    }
                }
                if (taken != null) {
                    // The rate is the base quantity of one limit unit, so dividing the base total
                    // by it gives the usage in that unit: 30 pieces at 12 pieces per box is 2.5
                    // boxes.
                    BigDecimal rate = units.getBaseQty(item.getPkValue(), BigDecimal.ONE, unit == null ? null : unit.getPkValue());
                    // The pass check compares the base total with leftlimitbaseqty directly, so
                    // the DECIMAL64 rounding of the division doesn't affect it.
                    result.addLimitResultEntry(rule.getPkValue(), new LimitResultEntry(limit.getPkValue(), item.getPkValue(), unit == null ? null : unit.getPkValue(),
                            attr == null ? null : attr.getPkValue(), rule.getBigDecimal("leftlimitqty"), taken.divide(rate, MathContext.DECIMAL64),
                            taken.compareTo(rule.getBigDecimal("leftlimitbaseqty")) <= 0));
                }
            }
        }
        return result;
    }

    /**
     * 限量所限的政策之一已命中
     */
    private static boolean actsOn(DynamicObject limit, Set<String> hits) {
        // Returns true on the first policy row whose policy id, as text, is among the hits. Rows
        // with no policy are skipped, and an empty policy list gives false.
        for (DynamicObject row : limit.getDynamicObjectCollection("policy")) {
            DynamicObject policy = row.getDynamicObject("promotionpolicy");
            if (policy != null && hits.contains(String.valueOf(policy.getPkValue()))) {
                return true;
            }
        }
        return false;
    }
}
