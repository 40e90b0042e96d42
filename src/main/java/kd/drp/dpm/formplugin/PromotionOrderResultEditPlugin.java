/*
 * When "matchlimit" is clicked, this plugin checks limit rules against the promotion execution
 * cached for the page. Owner and customer must both be set, and the context must already be in
 * DPMAppCache under the page id. Only when the context has no order yet does it build one from the
 * result grid, store it, validate it with PromotionLimitUtil, and fill the limit and present
 * grids.
 */
package kd.drp.dpm.formplugin;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.drp.dpm.common.cache.DPMAppCache;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.limit.PromotionLimitUtil;
import kd.drp.mdr.common.model.dpm.LimitResult;
import kd.drp.mdr.common.model.dpm.LimitResultEntry;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * 描述：查看订单明细的促销结果
 * 适用范围：促销订单明细的按钮 查看促销结果
 */

public class PromotionOrderResultEditPlugin extends AbstractPromotionOrderEditPlugin {
	private static final String BUTTON_MATCH_LIMIT = "matchlimit";
	private static final String BUTTON_ORDER = "order";
	
	@Override
	public void afterBindData(EventObject e) {
		// This value is preset after each data bind.
		setValue("matchlimitmode", "1,2,3,4");
	}
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		
		switch(key) {
			// Only the match-limit button is handled; "order" is registered but reaches no case.
			case BUTTON_MATCH_LIMIT: executeLimitPolicy(); break;
		}
	}
	
	/**
	 * 执行验证限量策略
	 * */
	private void executeLimitPolicy() {
		DynamicObject owner = (DynamicObject) getValue("owner");
		DynamicObject customer = (DynamicObject) getValue("customer");
		// Both channels are checked before the cache is read, and a missing one stops the action
		// with an error.
		if (owner == null || customer == null) 
			throw new KDBizException(ResManager.loadKDString("销售渠道 或 订货渠道 不能为空", 
					"PromotionOrderResultEditPlugin_5", "drp-dpm-formplugin", new Object[0]));
		
		PromotionExecuteContext context = DPMAppCache.getContextFromCache(getView().getPageId());
		// A missing context means no promotion has been executed for this page yet.
		if(context == null) 
			throw new KDBizException(ResManager.loadKDString("请先执行促销政策",
					"PromotionOrderResultEditPlugin_0", "drp-dpm-formplugin", new Object[0]));
		// Once the context holds an order, later clicks do nothing, so validation runs at most
		// once for each cached context.
		if(context.getOrder() == null) {
			PromotionOrder order = createPromotionOrderFromResult();
			context.setOrder(order);
			
			LimitResult res = PromotionLimitUtil.validateLimitRule(context.getCachekey(), order, true);
			showResultInLimitFlex(res);
			showResultInOrder(context.getOrder());
		}
	}
	
	/**
	 * 在界面显示订单
	 * */
	private void showResultInOrder(PromotionOrder order) {
		// Only present entries are copied, one row each, with item, unit, attribute and quantity.
		getModel().deleteEntryData("present");
		for (PromotionOrderEntry entry : order.getEntries()) {
			if(entry.isIspresent()) {
				int index = getModel().createNewEntryRow("present");			
				setValue("presentitem", entry.getItemid(), index);
				setValue("presentunit", entry.getUnitid(), index);
				setValue("presentattr", entry.getAttrid(), index);
				setValue("presentqty", entry.getQty(), index);
			}
		}
	}
	
	/**
	 * 在界面显示限量执行结果
	 * */
	private void showResultInLimitFlex(LimitResult res) {
		// The grid is cleared before the null check, so a null result leaves an empty grid and
		// shows no notification.
		getModel().deleteEntryData("limitflex");
		
		if (res == null) return;
		
		showMatchLimitRule(res);
		
		// This notification is also shown after the "no matching rule" tip when no entries were
		// found.
		if (res.isSuccessExecuteLimit()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("限量验证结果成功", 
					"PromotionOrderResultEditPlugin_2", "drp-dpm-formplugin", new Object[0]));
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("限量验证结果失败，当前订单中的部分商品超出了限量", 
					"PromotionOrderResultEditPlugin_3", "drp-dpm-formplugin", new Object[0]));
		}
	}
	
	/**
	 * 匹配限量的明细
	 * */
	private void showMatchLimitRule(LimitResult res) {
		Map<Object, LimitResultEntry> contextEntries = res.getLimitResultEntries();
		Set<Object> idset = contextEntries.keySet();
		if(idset.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("没有符合的限量规则", 
					"PromotionOrderResultEditPlugin_4", "drp-dpm-formplugin", new Object[0]));
			return;
		}
		
		// The returned row indexes are not used; rows are addressed from 0 upward, which relies on
		// the grid having been cleared just before.
		getModel().batchCreateNewEntryRow("limitflex", contextEntries.size());
		
		int index = 0;
		for(Map.Entry<Object, LimitResultEntry> detail : contextEntries.entrySet()) {
			LimitResultEntry entry = detail.getValue();
			setValue("limitrule", entry.getRuleId(), index);
			setValue("limititem", entry.getItemId(), index);
			setValue("limitunit", entry.getUnitId(), index);
			setValue("limitattr", entry.getAttrId(), index);			
			setValue("leftlimitqty", entry.getLeftLimitQty(), index);
			setValue("minuslimitqty", entry.getMinusQty(), index);
			setValue("executeresult", entry.getExecuteResult(), index);
			index ++;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] {BUTTON_ORDER, BUTTON_MATCH_LIMIT}); //增加按钮监听
	}
}
