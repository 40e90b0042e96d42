/*
 * Opens the promotion lists for policies, limits, policy valid days and executions, and checks
 * which rows each shows. The default lists narrow rows to the owners the user is authorised for,
 * and their owner filter columns and filter F7 offer only those owners. A user's own owner filter
 * replaces that default. Lookup lists skip it. The parameters the lists pass to the bills they
 * open are read back from the recorded shown parameters.
 */
package kd.drp.dpm.formplugin.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.drp.dpm.TestSupport;

/** J3 to J6: the promotion lists, their owner filters, filter panels and what they hand on. */
public class PromotionListTest extends TestSupport {

    /**
     * This message is expected among the list messages when a list opens a policy bill by "new" or
     * by hyperlink; the bill's parameters are still recorded.
     */
    private static final String REFUSED = "请购买促销管理特性分组";
    private static final long DAY = 86400000L;
    private DynamicObject authOwner;

    @Before
    public void authorizedOwner() {
        // authusers names the login user, so this owner joins the user's own owner in the default
        // lists, while otherOwner stays out.
        authOwner = save("mdr_customer", "number", "C3", "name", "Owner 3", "authusers", new Object[]{user.getPkValue()});
    }

    /**
     * lookUp opens the list as an F7; afterCheck chooses between the licence-checked open and the
     * plain one.
     */
    private ListView list(String entity, boolean lookUp, boolean afterCheck) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setLookUp(lookUp);
        return (ListView) (afterCheck ? portal.openAfterCheck(p) : portal.open(p));
    }

    private static List<Object> column(List<DynamicObject> rows, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.get(field));
        }
        return values;
    }

    private static List<String> combo(ListView list, String field) {
        List<String> values = new ArrayList<>();
        list.getFilterColumns().stream().filter(c -> c.getFieldName().equals(field))
                .forEach(c -> c.getComboItems().forEach((ComboItem i) -> values.add(i.getValue())));
        return values;
    }

    private FormShowParameter lastShown(ListView list) {
        return list.getShownParameters().get(list.getShownParameters().size() - 1);
    }

    /**
     * from and to are day offsets from now, and every policy starts with status "A".
     */
    private DynamicObject policy(String number, DynamicObject owner, long from, long to) {
        long now = System.currentTimeMillis();
        return save("dpm_policy", "number", number, "owner", owner.getPkValue(), "status", "A",
                "starttime", new Date(now + from * DAY), "endtime", new Date(now + to * DAY));
    }

    @Test
    public void policyListShowsAuthorizedOwnersAndRefreshesAfterEnableAndDisable() {
        policy("P1", owner, -1, 1);
        policy("P2", otherOwner, -1, 1);
        policy("P3", authOwner, -1, 1);
        ListView list = list("dpm_policy", false, true);
        assertEquals(Arrays.asList("P1", "P3"), column(list.getRows(), "number"));
        assertEquals(Arrays.asList("C1", "C3"), combo(list, "owner.number"));
        assertEquals(Arrays.asList("C1", "C3"), column(list.filterF7("owner.id"), "number"));
        // Row index 1 is P3; enable moves it to "D" and disable then to "E", and the list is read
        // again after each.
        list.selectRows(1);
        list.invokeOperation("enable");
        assertEquals(Arrays.asList("A", "D"), column(list.getRows(), "status"));
        list.invokeOperation("disable");
        assertEquals(Arrays.asList("A", "E"), column(list.getRows(), "status"));
    }

    @Test
    public void policyListKeepsTheUsersOwnerFilterAndHandsTheSingleOwnerToNewPolicies() {
        policy("P1", owner, -1, 1);
        policy("P2", otherOwner, -1, 1);
        ListView list = list("dpm_policy", false, true);
        // A user filter on another owner replaces the default authorised-owner filter.
        list.setUserFilters(new QFilter("owner.id", "=", otherOwner.getPkValue()));
        assertEquals(Arrays.asList("P2"), column(list.getRows(), "number"));
        list.invokeOperation("new");
        FormShowParameter bill = lastShown(list);
        assertEquals("dpm_policy", bill.getFormId());
        assertEquals(OperationStatus.ADDNEW, bill.getStatus());
        // With exactly one owner in the filter, "new" hands that owner's id as a string; with two
        // owners it hands none.
        assertEquals(otherOwner.getPkValue().toString(), bill.getCustomParam("ownerid4cache"));
        assertEquals(REFUSED, list.getMessages().get(0));

        list.setUserFilters(new QFilter("owner.id", "in", Arrays.asList(owner.getPkValue())));
        list.invokeOperation("new");
        assertEquals(owner.getPkValue().toString(), lastShown(list).getCustomParam("ownerid4cache"));
        list.setUserFilters(new QFilter("owner.id", "in", Arrays.asList(owner.getPkValue(), otherOwner.getPkValue())));
        list.invokeOperation("new");
        assertNull(lastShown(list).getCustomParam("ownerid4cache"));

        // an F7 (lookup) list gets no default owner filter
        assertEquals(Arrays.asList("P1", "P2"), column(list("dpm_policy", true, true).getRows(), "number"));
    }

    @Test
    public void limitListFollowsTheSameOwnerRules() {
        save("dpm_promotionlimit", "number", "L1", "owner", owner.getPkValue());
        save("dpm_promotionlimit", "number", "L2", "owner", otherOwner.getPkValue());
        save("dpm_promotionlimit", "number", "L3", "owner", authOwner.getPkValue());
        ListView list = list("dpm_promotionlimit", false, true);
        assertEquals(Arrays.asList("L1", "L3"), column(list.getRows(), "number"));
        // Here the owner combo lists names rather than numbers.
        assertEquals(Arrays.asList("Owner 1", "Owner 3"), combo(list, "owner.name"));
        assertEquals(Arrays.asList("C1", "C3"), column(list.filterF7("owner.id"), "number"));
        list.setUserFilters(new QFilter("owner.id", "=", otherOwner.getPkValue()));
        assertEquals(Arrays.asList("L2"), column(list.getRows(), "number"));
        assertEquals(Arrays.asList("L1", "L2", "L3"), column(list("dpm_promotionlimit", true, true).getRows(), "number"));
    }

    @Test
    public void validDaysListShowsValidPoliciesOfTheUsersOwnersAndOpensThePolicyInViewMode() {
        DynamicObject p1 = policy("P1", owner, -1, 1);
        // The rows cover a past policy, a current one, one from the authorised owner, one from
        // another owner and a future one; the list keeps only P1.
        for (DynamicObject p : Arrays.asList(policy("P2", owner, -3, -1), p1, policy("P3", authOwner, -1, 1),
                policy("P4", otherOwner, -1, 1), policy("P5", owner, 1, 3))) {
            save("dpm_policyvaliddays", "policy", p.getPkValue(), "owner", p.getDynamicObject("owner").getPkValue());
        }
        ListView list = list("dpm_policyvaliddays", false, true);
        assertEquals(Arrays.asList("P1"), column(list.getRows(), "policy.number"));
        assertEquals(Arrays.asList("Owner 1"), column(list.getRows(), "policy.description"));
        assertEquals(Arrays.asList("C1"), combo(list, "owner.number"));

        // In the default list the policy number opens that policy in view mode, in a new main tab,
        // with its pk.
        list.hyperLinkClick("policy.number", 0);
        BaseShowParameter shown = (BaseShowParameter) lastShown(list);
        assertEquals("dpm_policy", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(p1.getPkValue(), shown.getPkId());
        assertEquals(Arrays.asList(REFUSED), list.getMessages());

        // an F7 (lookup) list keeps the platform's own hyperlink: the valid-days row opens
        ListView lookup = list("dpm_policyvaliddays", true, true);
        lookup.hyperLinkClick("policy.number", 0);
        assertEquals("dpm_policyvaliddays", lastShown(lookup).getFormId());
    }

    @Test
    public void executionListListsStoredExecutionsAsTheBaseList() {
        DynamicObject p1 = policy("P1", owner, -1, 1);
        DynamicObject e1 = save("dpm_promotionexecution", "number", "E1", "policy", p1.getPkValue(), "orderid", 7L);
        save("dpm_promotionexecution", "number", "E2", "policy", p1.getPkValue(), "orderid", 8L);
        // The execution list is opened without the licence check and shows both stored executions
        // with their policy numbers.
        ListView list = list("dpm_promotionexecution", false, false);
        assertEquals(Arrays.asList("E1", "E2"), column(list.getRows(), "number"));
        assertEquals(Arrays.asList("P1", "P1"), column(list.getRows(), "policy.number"));
        list.hyperLinkClick("number", 0);
        assertEquals(e1.getPkValue(), ((BillShowParameter) lastShown(list)).getPkId());
    }
}
