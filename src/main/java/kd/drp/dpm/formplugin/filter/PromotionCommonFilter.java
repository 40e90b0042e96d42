/*
 * Limits a bill statistics card to records whose owner is in UserUtil.getOwnerIDs, with no date or
 * status condition.
 */
package kd.drp.dpm.formplugin.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.drp.mdr.common.util.UserUtil;

public class PromotionCommonFilter extends BillStatsCardCustomFilter {

	/**
	 * 自定义筛选-平台权限控制
	 */
	@Override
	public QFilter getCustomFilter() {
		return new QFilter("owner","in",UserUtil.getOwnerIDs());
	}
	
	@Override
	public List<QFilter> getCustomFilterList()
	{
		return null;
	}
}
