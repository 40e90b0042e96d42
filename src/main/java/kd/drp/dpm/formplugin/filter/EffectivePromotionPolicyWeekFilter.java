/*
 * Limits a bill statistics card to status D records, owned by an ID from UserUtil.getOwnerIDs,
 * whose period overlaps the current week.
 */
package kd.drp.dpm.formplugin.filter;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.drp.mdr.common.util.DateUtil;
import kd.drp.mdr.common.util.UserUtil;

public class EffectivePromotionPolicyWeekFilter extends BillStatsCardCustomFilter {

	/**
	 * 自定义筛选-本周有效促销政策
	 */
	@Override
	public QFilter getCustomFilter() {
		Date firstOfWeek=DateUtil.getFirstDayOfWeek();
		Date lastOfWeek=DateUtil.getLastDayOfWeek();
		// Both bounds are inclusive, so a record ending exactly at firstOfWeek still matches.
		return new QFilter("starttime","<=", lastOfWeek).and("endtime",">=", firstOfWeek).and("status","=","D").and("owner","in",UserUtil.getOwnerIDs());
	}
	
	@Override
	public List<QFilter> getCustomFilterList()
	{
		return null;
	}
}
