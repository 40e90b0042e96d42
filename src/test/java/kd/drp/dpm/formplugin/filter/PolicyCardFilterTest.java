/*
 * Builds policies for the user's own owner and for another owner, with different statuses and time
 * spans, and runs each dashboard card's custom filter as the only condition of a dpm_policy query.
 * Policies with status "D" whose span covers now must pass the today, week and month filters.
 * Policies that end exactly at the first day of the week or month must pass only the matching
 * wider filter. The common filter must return every own policy whatever its status or dates, and
 * no foreign one.
 */
package kd.drp.dpm.formplugin.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.TestSupport;
import kd.drp.mdr.common.util.DateUtil;

/** J2: the dashboard card filters select the login user's policies in force today, this week, this month. */
public class PolicyCardFilterTest extends TestSupport {

    private static final long DAY = 24L * 3600 * 1000;

    private Object policy(DynamicObject policyOwner, String status, Date start, Date end) {
        return save("dpm_policy", "owner", policyOwner, "status", status, "starttime", start, "endtime", end).getPkValue();
    }

    /**
     * Only ids are read, and the card filter is the sole condition, so the set is exactly what
     * that filter admits.
     */
    private static Set<Object> selected(BillStatsCardCustomFilter card) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("dpm_policy", "id", new QFilter[]{card.getCustomFilter()})) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    @Test
    public void cardFiltersSelectOwnEffectivePolicies() {
        long now = System.currentTimeMillis();
        Object current = policy(owner, "D", new Date(now - DAY), new Date(now + DAY));
        Object notEnabled = policy(owner, "A", new Date(now - DAY), new Date(now + DAY));
        Object foreign = policy(otherOwner, "D", new Date(now - DAY), new Date(now + DAY));
        // This policy ended 380 days ago, so it lies outside even the month period.
        Object expired = policy(owner, "D", new Date(now - 400 * DAY), new Date(now - 380 * DAY));
        Date weekStart = DateUtil.getFirstDayOfWeek();
        // The span ends exactly at the week's first day, so it reaches the week period but, by the
        // assertions below, not today's.
        Object endedAtWeekStart = policy(owner, "D", new Date(weekStart.getTime() - DAY), weekStart);
        Date monthStart = DateUtil.getFirstDayOfMonth();
        Object endedAtMonthStart = policy(owner, "D", new Date(monthStart.getTime() - DAY), monthStart);

        Set<Object> today = selected(new EffectivePromotionPolicyTodayFilter());
        Set<Object> week = selected(new EffectivePromotionPolicyWeekFilter());
        Set<Object> month = selected(new EffectivePromotionPolicyMonthFilter());
        Set<Object> common = selected(new PromotionCommonFilter());

        assertTrue(today.contains(current) && week.contains(current) && month.contains(current));
        assertFalse(today.contains(endedAtWeekStart) || today.contains(endedAtMonthStart));
        assertTrue(week.contains(endedAtWeekStart));
        assertTrue(month.contains(endedAtMonthStart));
        // Each period filter must also drop status "A", the other owner's policy and the expired
        // one.
        for (Set<Object> effective : new Set[]{today, week, month}) {
            assertFalse(effective.contains(notEnabled) || effective.contains(foreign) || effective.contains(expired));
        }
        // Every own policy is expected from the common filter, whether enabled or expired; only
        // the foreign one is left out.
        Set<Object> own = new HashSet<>();
        for (Object id : new Object[]{current, notEnabled, expired, endedAtWeekStart, endedAtMonthStart}) {
            own.add(id);
        }
        assertEquals(own, common);
    }
}
