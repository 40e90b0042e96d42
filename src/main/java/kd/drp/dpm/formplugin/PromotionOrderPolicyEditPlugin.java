/*
 * When the "promotionpolicyfind" button is clicked, this plugin builds a promotion order from the
 * form and matches and executes promotions for it through PromotionUtil. It then fills three entry
 * grids: the matched policies, each policy's result lines, and the executed order shown beside the
 * amounts of the source order. When "promotionresultswitch" is clicked, it re-executes a single
 * selected result row that is not in use, through PromotionUtil.switchExecutions, and rebuilds the
 * result and order grids from the returned context. Both paths are keyed by the view's page id.
 */
package kd.drp.dpm.formplugin;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.Promotion;
import kd.drp.dpm.common.model.execution.PromotionExecutionUnit;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.common.model.dpm.PromotionOrder;
import kd.drp.mdr.common.model.dpm.PromotionOrderEntry;

/**
 * 描述：查看订单明细所选中的促销政策
 * 适用范围：促销订单明细界面的按钮 查看促销政策
 */

public class PromotionOrderPolicyEditPlugin extends AbstractPromotionOrderEditPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both button keys must be registered here or click never receives them; any other key
		// falls through the switch and does nothing.
		addClickListeners(new String[] {"promotionpolicyfind",  "promotionresultswitch"});
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		switch(control.getKey()) {
			case "promotionpolicyfind": loadPromotionPolicy(); break;
			case "promotionresultswitch": switchUsed(); break;
		}
	}
	
	/**
	 * 查询订单中满足的促销规则
	 * */
	private void loadPromotionPolicy() {
		PromotionOrder order = createPromotionOrder(); //匹配促销
		// The returned context carries the matched promotions, each promotion's execution and the
		// executed order that the three grids below are built from.
		PromotionExecuteContext context = PromotionUtil.matchAndExecute(getView().getPageId(), order);
		
		//填充促销政策明细
		fillPromotionPolicyList(context.getPromotions());
		
		//填充促销结果明细
		fillPromotionResultList(context);
		
		//显示促销订单
		showPromotionOrderInResultView(context.getOrder());
	}
	
	/**
	 * 填充促销政策明细列表
	 * */
	private void fillPromotionPolicyList(Set<Promotion> promotionset) {
		// The grid is cleared before the empty check, so an empty set leaves an empty grid rather
		// than stale rows.
		getModel().deleteEntryData("promotionpolicylist");
		if (promotionset.isEmpty()) return;
		
		// Rows are created in one batch, and index[i] is the row for the i-th promotion, so the
		// grid order follows the set's iteration order.
		int[] index = getModel().batchCreateNewEntryRow("promotionpolicylist", promotionset.size());
		int i = 0;
		for(Promotion promotion : promotionset) {
			setValue("promotion", promotion.getId(), index[i]);
			i++;
		}
	}
	
	/**
	 * 填充促销结果明细列表
	 * */
	private void fillPromotionResultList(PromotionExecuteContext ctx) {
		getModel().deleteEntryData("resultlist");
		for (Promotion promotion : ctx.getPromotions()) {
			// The execution may be null for a promotion; showResultOnList then adds no rows for
			// it.
			ReplaceablePromotionExecution execution = ctx.get(promotion);
			// The priority becomes the text written to resultpriority on every row of this
			// promotion.
			showResultOnList(String.valueOf(promotion.getPriority()), execution, ctx.getOrder());
		}
	}
	
	/**
	 * 切换（禁用/启用）某个促销结果
	 * */
	private void switchUsed() {
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		int[] selectedRow = proxy.getEntryState("resultlist").getSelectedRows();
		DynamicObjectCollection results = getModel().getEntryEntity("resultlist");
		// The action runs only when exactly one row is selected; zero or several selected rows do
		// nothing.
		if(1 == selectedRow.length) {
			int selectedIndex = selectedRow[0];
			DynamicObject selectedEntry = results.get(selectedIndex);
			
			//当促销结果为禁用状态，才能进行重新启用动作
			Boolean isUsed = selectedEntry.getBoolean("resultisused");
			// Only a row whose resultisused is false can be switched; clicking a row that is
			// already in use returns without change.
			if(isUsed) return;
			
			//根据选中结果就行重新执行
			Object selectedPromotionId = selectedEntry.getDynamicObject("resultpolicy").getPkValue();
			String selectedGroup = selectedEntry.getString("resultgroup");
			Integer selectedPriority = selectedEntry.getInt("resultpriority");
			
			executeNewPromotionResult(selectedPromotionId, selectedGroup, selectedPriority);
		}
	}
	
	/**
	 * 执行新的促销结果
	 * */
	private void executeNewPromotionResult(Object selectedPromotionId, String selectedGroup, Integer selectedPriority) {
		//清空界面促销结果
		getModel().deleteEntryData("resultlist");
		// Only the first character of the stored group is passed as the group key, and the call is
		// keyed by the same page id as the first match.
		PromotionExecuteContext context = PromotionUtil.switchExecutions(getView().getPageId(),
				createPromotionOrder(false), selectedPromotionId, selectedGroup.charAt(0));
		
		//清空界面订单
		getModel().deleteEntryData("resultorderlist");
		
		// Every policy's result rows are regenerated from the new context, not only the rows of
		// the switched policy.
		fillPromotionResultList(context);
		showPromotionOrderInResultView(context.getOrder());
	}
	
	/**
	 * 显示促销结果
	 * */
	@SuppressWarnings("unused")
	private void showResultOnList(String priorityKey, ReplaceablePromotionExecution promotionsExecution, PromotionOrder order) {
		// A missing execution yields no rows.
		if (promotionsExecution == null) return;
		
		List<DynamicObject> list = new LinkedList<>();
		int lines = 0;
		Object promotionId = promotionsExecution.getPromotionid();
		// Units are looked up by the ten keys 'a' to 'j'; a key without a unit returns null and is
		// skipped.
		char[] charset = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j'};
		for(char c : charset) {
			PromotionExecutionUnit unit = promotionsExecution.get(c);
			if (unit != null) {
				DynamicObject object = unit.createExecution(promotionId);
				DynamicObjectCollection entries = object.getDynamicObjectCollection("entryentity");
				// This first pass only counts lines so that all rows can be created in one batch.
				// For example, unit a with 2 lines and unit c with 3 lines give lines = 5.
				if(null != entries) lines += entries.size();
				list.add(object);
			}
		}
		// If no unit has any line, no rows are created.
		if (lines == 0) return;//没有赠品
		
		int[] rowIndexes = getModel().batchCreateNewEntryRow("resultlist", lines);
		getView().sendFormAction(getView());
		
		// initIndex walks rowIndexes across all units, so in the example above unit a fills the
		// first two rows and unit c fills the next three.
		int initIndex = 0;
		for(int i = 0; i < list.size(); i++) {
			DynamicObject obj = list.get(i);
			DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
			
			// A unit with no lines, or whose first line is null, is skipped and uses up no rows.
			if(entries.size() > 0 && entries.get(0) != null) {
				for(DynamicObject dynamicObject : entries) {
					int index = rowIndexes[initIndex];
					setValue("resultpriority", priorityKey, index);
					setValue("resultpolicy", promotionId, index);
					// isused and groupnumber come from the unit's execution object and are the
					// same on all of its lines; type, resultid, quantity and the differences come
					// from each line.
					setValue("resultisused", obj.get("isused"), index);
					setValue("resultgroup", obj.get("groupnumber"), index);
					setValue("resulttype", dynamicObject.get("type"), index);
					setValue("resultresultid", dynamicObject.get("resultid"), index);
					
					DynamicObject item = dynamicObject.getDynamicObject("item");
					DynamicObject combination = dynamicObject.getDynamicObject("combination");
					
					// An item line fills the item, unit and attribute columns; a line without an
					// item fills only the combination column, if one is present.
					if(item != null) {
						setValue("resultitem_combination", item.getPkValue(), index);
						
						DynamicObject unit = dynamicObject.getDynamicObject("unit");
						if(unit != null) setValue("resultitemunit", unit.getPkValue(), index);
						
						DynamicObject attr = dynamicObject.getDynamicObject("attr");
						if(attr != null) setValue("resultitemattr", attr.getPkValue(), index);
					} else {
						if(combination != null) setValue("resultcombination", combination.getPkValue(), index);			
					}
					
					setValue("resultitemqty", dynamicObject.get("qty"), index);
					setValue("resultitempricediff", dynamicObject.get("pricediff"), index);
					setValue("resultitemamountdiff", dynamicObject.get("amountdiff"), index);
					
					initIndex ++;
				}
			}
		}
	}
	
	/**
	 * 显示促销订单
	 * */
	private void showPromotionOrderInResultView(PromotionOrder order) {
		// The order is rebuilt from the form so that the original amounts and prices can be set
		// against the executed ones.
		PromotionOrder sourceOrder = createPromotionOrder();
		List<PromotionOrderEntry> entries = order.getEntries();
		int size = order.getEntries().size();
		// An executed order with no entries leaves the grid and the totals untouched.
		if(size == 0) return;
		
		getModel().deleteEntryData("resultorderlist");

		int[] indexes = getModel().batchCreateNewEntryRow("resultorderlist", size);
		for(int i = 0; i < indexes.length; i++) {
			int index = indexes[i];
			// Entry i is paired with the i-th created row, so the rows keep the order of the
			// executed entries.
			PromotionOrderEntry entry = entries.get(i);
			setValue("resultorderentryid", entry.getEntryid(), index);
			setValue("resultorderitem", entry.getItemid(), index);
			setValue("resultorderunit", entry.getUnitid(), index);
			setValue("resultorderattr", entry.getAttrid(), index);
			setValue("promotionprice", entry.getPrice(), index);
			setValue("resultorderqty", entry.getQty(), index);
			setValue("orderpromotonamount", entry.getAmount(), index);
			setValue("resultordertype", entry.getType(), index);
			setValue("resultorderispresent", entry.isIspresent(), index);
			setValue("resultorderiscombination", entry.isIscombination(), index);
			setValue("resultordercombmark", entry.getSourceentryid(), index);
			
			// Original values and differences are filled only for entries that have an id found in
			// the source order. For example, an executed amount of 80 against a source amount of
			// 100 gives freeamount -20.
			if(null != entry.getEntryid()) {
				PromotionOrderEntry sourceEntry = sourceOrder.getEntryById(entry.getEntryid());
				if(null != sourceEntry) {
					setValue("resultorderamount", sourceEntry.getAmount(), index);
					setValue("freeamount", entry.getAmount().subtract(sourceEntry.getAmount()), index);
					setValue("resultorderprice", sourceEntry.getPrice(), index);
					setValue("freeprice", entry.getPrice().subtract(sourceEntry.getPrice()), index);
				}
			}
		}
		
		//填充订单总额/促销金额/赠品总额
		setValue("totalamount1", sourceOrder.getTotalamount());
		// The sign here is the reverse of the per-line difference: a source total of 100 and an
		// executed total of 80 give 20.
		setValue("freetotalamount", sourceOrder.getTotalamount().subtract(order.getTotalamount()));
		setValue("promotionamount", order.getTotalamount());
	}
}
