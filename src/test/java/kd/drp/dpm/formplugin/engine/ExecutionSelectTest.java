/*
 * Tests the mobile page that lists a policy's execution groups and lets the user pick one. A
 * policy with two unconditioned price-reduction units is run against a one-row order, which leaves
 * the engine context cached under the key "engine". The page is opened with that key and its list
 * rows are checked. Clicking a group row is then checked to move the used mark, return that
 * group's execution id and close the page.
 */
package kd.drp.dpm.formplugin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.drp.dpm.common.PromotionUtil;

/** J24: the mobile choice of a policy's execution (PromotionExecutionSelect). */
public class ExecutionSelectTest extends EngineTestSupport {

    /** The executions listed under their policy; choosing group b marks it used, a not, and returns b's execution id. */
    @Test
    public void chooseAnotherGroup() {
        DynamicObject a = item("A");
        // Two units with empty conditions, reducing the whole order's price by 1 and by 2; they
        // are listed as groups a and b.
        policy(1, "", reducePrice(1), "", reducePrice(2));
        run(order(a, 1, 10));
        // Reads the context that run cached under "engine"; the second execution built from its
        // first entry is group b, whose id the page must return.
        Object groupB = PromotionUtil.loadPromotionContextFromCache("engine").getExecutions().get(0).createExecution().get(1).getPkValue();

        FormShowParameter p = new FormShowParameter();
        p.setFormId("dpm_promotionexecutionselect");
        p.setCustomParam("promotioncachekey", "engine");
        FormView view = portal.open(p);
        StringBuilder rows = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity("executrionlist")) {
            rows.append(row.getDynamicObject("promotionpolicy").getString("name")).append(row.getBoolean("isheader") ? "" : " " + row.get("groupnumber")
                    + " " + row.get("isused") + " " + row.getDynamicObject("resulttype").getString("name") + " " + row.get("resultname")
                    + " " + row.get("type") + " " + row.getBigDecimal("pricediff").stripTrailingZeros()).append('|');
        }
        // The header row prints only the policy name. One unit of A at 10 with reductions of 1 and
        // 2 gives price differences of -1 and -2, and group a starts as used.
        assertEquals("Policy 1|Policy 1 a true 直减 直减 reduceprice -1|Policy 1 b false 直减 直减 reduceprice -2|", rows.toString());

        ((EntryGrid) view.getControl("executrionlist")).rowClick(2);
        // Index 2 is group b because index 0 is the header row.
        assertEquals("false false true", view.getModel().getValue("isused", 0) + " " + view.getModel().getValue("isused", 1) + " "
                + view.getModel().getValue("isused", 2));
        assertEquals(groupB, view.getReturnData());
        assertTrue(view.isClosed());
    }
}
