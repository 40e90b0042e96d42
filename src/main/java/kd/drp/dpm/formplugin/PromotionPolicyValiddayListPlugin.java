/*
 * This list plugin for policy valid-day records keeps only rows whose policy belongs to the user's
 * owners and is active now. A hyperlink click opens the linked policy read-only in a new tab, and
 * the data provider replaces each row's policy description with the policy owner's name.
 */
package kd.drp.dpm.formplugin;

import java.util.Date;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.common.util.UserUtil;

public class PromotionPolicyValiddayListPlugin extends PromotionBaseList {
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filterlist = e.getQFilters();
		// Unlike the policy list, this filter is always added, also in lookup mode, and uses
		// UserUtil.getOwnerIDs rather than the authorized owner IDs.
		QFilter filter = new QFilter("policy.owner", "in", UserUtil.getOwnerIDs());
		// The current time is taken when the filter is built, so only rows with start <= now <=
		// end are kept.
		Date date = new Date();
		filter.and(new QFilter("policy.starttime", "<=", date));
		filter.and(new QFilter("policy.endtime", ">=", date));
		filterlist.add(filter);
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		super.filterContainerInit(e);
		initOwnerFilterComboItem(e, "owner.number");
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if(this.isLookup()) return;
		// Cancelling the default open is what stops the valid-day record itself from opening;
		// lookup mode keeps the default behavior.
		args.setCancel(true);
		
		//获取主键值
		Object pk = this.getListView().getFocusRowPkId();
		// The focused row's record is read only to get its policy id, which becomes the key of the
		// policy form opened in view mode.
		DynamicObject validday = QueryServiceHelper.queryOne("dpm_policyvaliddays", "id,policy", new QFilter("id", "=", pk).toArray());
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId("dpm_policy");
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setPkId(validday.get("policy"));
		this.getView().showForm(parameter);
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int count) {
				// Each row on the page costs one extra query by policy number, so a page of 20
				// rows runs 20 queries.
				DynamicObjectCollection rows = super.getData(start, count);
				if (rows.isEmpty()) return rows;
				
				for(int i = 0; i < rows.size(); i++) {
					DynamicObject row =	rows.get(i);
					DynamicObject policy = QueryServiceHelper.queryOne("dpm_policy",
							"id,owner.name", new QFilter("number", "=", row.get("policy.number")).toArray());
					// Only the returned rows change: the description column shows the owner name
					// of the policy with the matching number.
					row.set("policy.description", policy.get("owner.name"));
				}
				
				return rows;
			}
		});
	}
}
