/*
 * This list plugin for promotion policies adds a default filter to the channels the user is
 * authorized for, limits the owner F7 in the filter panel, and refreshes the list after enable or
 * disable.
 */
package kd.drp.dpm.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.template.BeForeF7Template;

public class PromotionPolicyListPlugin extends PromotionBaseList{

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// In lookup mode no default owner filter is added.
		if (!isLookup()) { //如果不是列表界面的F7选择按钮
			List<QFilter> fs = e.getQFilters(); //本插件追加的过滤器
			Map<String, QFilter> fsMap = filter2Map(fs); //本插件追加过滤器的Map映射
			String ownerPropName = "owner.id";
			// An owner filter already keyed "owner.id" takes precedence; the authorized-channel
			// filter is added only when none exists.
			if (!fsMap.containsKey(ownerPropName)) { //当本过滤器没有过人为的销售渠道过滤条件时加入默认过滤条件
				fs.add(new QFilter(ownerPropName, "in", 
						UserUtil.getAuthorizedOwnerIDs())); //增加默认的销售渠道过滤条件过滤
			}
		}
	}

	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
		String fieldName = e.getFieldName();
		switch (fieldName) {
		case "owner.id": 
			BeForeF7Template.beforeListAuthorizedOwnerF7(e, this); 
			break;
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		super.filterContainerInit(e);
		initAuthoriedOwnerFilterComboItem(e, "owner.number");
	}
	
	protected boolean isNeedCahceOwner() {
		return true;	//需要经过缓存的销售渠道范围
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();
			if ("enable".equals(key) || "disable".equals(key)) {
				// A refresh is needed so the list shows the changed status.
				this.getView().invokeOperation("refresh");
		}
	}
}
