package kd.drp.dpm.formplugin.engine;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.TestSupport;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/** Items, conditions, results and policies stored as the policy and result pages store them; orders. */
abstract class EngineTestSupport extends TestSupport {

    static final long SINGLEITEM = 1201L, ITEMRANGE = 1202L, WHOLEORDER = 1203L, DAY = 86400000L;
    private static final Map<String, Long> TYPES = new HashMap<>();

    static {
        TYPES.put("dpm_result_present", 1101L);
        TYPES.put("dpm_result_fullfree", 1102L);
        TYPES.put("dpm_result_reductions", 1103L);
        TYPES.put("dpm_result_rebate", 1104L);
    }

    protected DynamicObject customer;

    @Before
    public void engineData() {
        customer = save("mdr_customer", "number", "K1", "name", "Customer", "owner", owner.getPkValue());
    }

    /** A new object with the field/value pairs, not stored. */
    static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        return set(obj, fieldValues);
    }

    static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    /** Adds a row to the entry and gives the parent back. */
    static DynamicObject row(DynamicObject parent, String entry, Object... fieldValues) {
        set(parent.getDynamicObjectCollection(entry).addNew(), fieldValues);
        return parent;
    }

    static DynamicObject store(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A sales condition: type, item (or null), standard, comparison (0 greater, 1 not less), judge value, more fields. */
    Object condition(long type, DynamicObject item, String standard, String comparison, int value, Object... more) {
        return store(set(obj("dpm_condition", "conditiontype", type, "item", item, "judgestandard", standard, "comparison", comparison,
                "judgevalue", value), more)).getPkValue();
    }

    /** Stores a result with its dpm_result_relation, as the result pages do; gives its id as text. */
    static String result(DynamicObject result) {
        store(result);
        save("dpm_result_relation", "id", result.getPkValue(), "resulttype", TYPES.get(result.getDataEntityType().getName()));
        return String.valueOf(result.getPkValue());
    }

    /** An enabled policy in force now for the customer; units are pairs of conditionexp and resultexp. */
    DynamicObject policy(int priority, String... units) {
        DynamicObject range = store(row(obj("dpm_customerrange", "owner", owner.getPkValue()), "entryentity", "customer", customer.getPkValue()));
        DynamicObject policy = obj("dpm_policy", "number", "P" + priority, "name", "Policy " + priority, "owner", owner.getPkValue(), "status", "D",
                "starttime", new Date(System.currentTimeMillis() - DAY), "endtime", new Date(System.currentTimeMillis() + DAY),
                "customerrange", range.getPkValue(), "priority", priority);
        for (int i = 0; i < units.length; i += 2) {
            row(policy, "entryentity", "conditionexp", units[i], "resultexp", units[i + 1]);
        }
        return store(policy);
    }

    /** A reduction of the whole order's price, the plainest result. */
    static String reducePrice(int price) {
        return result(obj("dpm_result_reductions", "batchtype", WHOLEORDER, "reductiontype", "reduceprice", "wholereductionprice", price));
    }

    /** An order of the customer now: rows of item, qty and price. */
    PromotionOrder order(Object... rows) {
        PromotionOrder order = new PromotionOrder();
        order.setOwnerid(owner.getPkValue());
        order.setCustomerid(customer.getPkValue());
        order.setCreatetime(new Date());
        for (int i = 0; i < rows.length; i += 3) {
            PromotionOrderEntry entry = new PromotionOrderEntry();
            entry.setEntryid(DBServiceHelper.genGlobalLongId());
            entry.setItemid(((DynamicObject) rows[i]).getPkValue());
            entry.setUnitid(pcs.getPkValue());
            entry.setAttrid(0L);
            entry.setQty(new BigDecimal(rows[i + 1].toString()));
            entry.setPrice(new BigDecimal(rows[i + 2].toString()));
            entry.setAmount(entry.getQty().multiply(entry.getPrice()));
            entry.setType(SaleOrderEntryType.COMMON);
            order.addEntry(entry);
        }
        return order;
    }

    static PromotionExecuteContext run(PromotionOrder order) {
        return PromotionUtil.matchAndExecute("engine", order);
    }

    /** The numbers of the policies hit, in order. */
    static String hits(PromotionExecuteContext context) {
        StringJoiner numbers = new StringJoiner(",");
        for (Promotion promotion : context.getPromotions()) {
            numbers.add(BusinessDataServiceHelper.loadSingle(promotion.getId(), "dpm_policy").getString("number"));
        }
        return numbers.toString();
    }

    /** The promoted order: each row's amount, a gift as item name x qty. */
    static String rows(PromotionOrder order) {
        StringJoiner rows = new StringJoiner(",");
        for (PromotionOrderEntry entry : order.getEntries()) {
            rows.add(entry.isIspresent() ? BusinessDataServiceHelper.loadSingle(entry.getItemid(), "mdr_item_info").getString("name") + "x"
                    + entry.getQty().stripTrailingZeros().toPlainString() : entry.getAmount().stripTrailingZeros().toPlainString());
        }
        return rows.toString();
    }
}
