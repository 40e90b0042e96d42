/*
 * Limits a bill statistics card to status D records, owned by an ID from UserUtil.getOwnerIDs,
 * whose start-to-end period overlaps the current month.
 */
package kd.drp.dpm.formplugin.filter;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.drp.mdr.common.util.DateUtil;
import kd.drp.mdr.common.util.UserUtil;

public class EffectivePromotionPolicyMonthFilter extends BillStatsCardCustomFilter {

	/**
	 * 自定义筛选-本月有效促销政策
	 */
	@Override
	public QFilter getCustomFilter() {
		Date firstOfMonth=DateUtil.getFirstDayOfMonth();
		Date lastOfMonth=DateUtil.getLastDayOfMonth();
		// This is an overlap test: a record running from the 25th of last month to the 3rd of this
		// month passes.
		return new QFilter("starttime","<=", lastOfMonth).and("endtime",">=", firstOfMonth).and("status","=","D").and("owner","in",UserUtil.getOwnerIDs());
	}
	
	@Override
	public List<QFilter> getCustomFilterList()
	{
		return null;
	}
}
