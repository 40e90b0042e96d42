/*
 * Limits a bill statistics card to status D records, owned by an ID from UserUtil.getOwnerIDs,
 * whose period contains the current moment.
 */
package kd.drp.dpm.formplugin.filter;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.drp.mdr.common.util.UserUtil;

public class EffectivePromotionPolicyTodayFilter extends BillStatsCardCustomFilter {

	/**
	 * 自定义筛选-今日有效促销政策
	 */
	@Override
	public QFilter getCustomFilter() {
		// Compared against the current time, so a record that ended earlier today fails.
		Date today=new Date();
		return new QFilter("starttime","<=", today).and("endtime",">=", today).and("status","=","D").and("owner","in",UserUtil.getOwnerIDs());
	}
	
	@Override
	public List<QFilter> getCustomFilterList()
	{
		return null;
	}
}
