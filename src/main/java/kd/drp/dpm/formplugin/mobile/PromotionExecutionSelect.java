/*
 * Mobile list for choosing a promotion execution. afterCreateNewData reads the promotioncachekey
 * parameter, and initPromotionExecution loads the cached context and fills the executrionlist
 * entry with one header row per policy, followed by that policy's deduplicated result entries. A
 * tap on a row, or on the unuse icon, goes to executionListRowClick. That method marks the row
 * used and, through chooseExecutionResult, marks the other groups of the same policy unused. It
 * then returns the execution ID to the parent and closes the view.
 */
package kd.drp.dpm.formplugin.mobile;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUtil;
import kd.drp.dpm.common.execute.PromotionExecuteContext;
import kd.drp.dpm.common.model.execution.ReplaceablePromotionExecution;
import kd.drp.mdr.formplugin.MdrFormMobPlugin;

/**
 * 执行明细选择
 */
public class PromotionExecutionSelect extends MdrFormMobPlugin implements RowClickEventListener {
	/**
	 * Entry key as spelled in the form. The same literal is also used directly when clearing and
	 * sizing the entry.
	 */
	public static final String EXECUTION_LIST = "executrionlist";
	public static final String UNUSE_ICON = "unuseicon";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addRowClickListener(this, EXECUTION_LIST);
		addClickListeners(UNUSE_ICON);

	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// Without the key there is no context to read, so the list stays empty.
		Object promotionKey = this.getParameter("promotioncachekey");
		// 如果促销上下文缓存的key为空则不需要执行进行选择
		if (promotionKey == null)
			return;
		this.setValue("promotioncachekey", promotionKey);
		initPromotionExecution(promotionKey.toString());
	}

	/**
	 * 初始化促销执行列表
	 * 
	 * @param promotionKey
	 */
	protected void initPromotionExecution(String promotionKey) {

		PromotionExecuteContext ctx = PromotionUtil.loadPromotionContextFromCache(promotionKey);
		// A missing or empty context leaves the entry untouched, including any rows it already
		// had.
		if (ctx == null || ctx.getExecutions().isEmpty())
			return;
		List<ExecutionLine> executionLines = new LinkedList<>();
		List<Object> resultIds = new LinkedList<>();
		// 用于执行结果去重
		Set<String> showResult = new HashSet<>();
		for (ReplaceablePromotionExecution rpe : ctx.getExecutions()) {
			if (rpe == null)
				continue;
			Object policyid = rpe.getPromotionid();

			// 添加行头行
			executionLines.add(new ExecutionLine(policyid));
			// Each policy gets its header line before its entries, even when all of them are
			// skipped as duplicates.
			List<DynamicObject> list = rpe.createExecution();
			// 添加执行明细
			for (DynamicObject execution : list) {
				Object executionid = execution.getPkValue();
				Boolean isUsed = execution.getBoolean("isused");
				String groupnumber = execution.getString("groupnumber");
				for (DynamicObject entry : execution.getDynamicObjectCollection("entryentity")) {
					Object resultId = entry.get("resultid");
					StringBuilder keyStr = new StringBuilder();
					keyStr.append(resultId).append('-').append(policyid);
					String key = keyStr.toString();
					if (showResult.contains(key))
						continue;
					showResult.add(key);
					executionLines.add(new ExecutionLine(executionid, isUsed, groupnumber, entry, policyid));
					// Collected so that the relations are fetched in a single batch load keyed by
					// result ID.
					resultIds.add(resultId);

				}
			}

		}
		// 批量加载结果关键字映射
		Map<Object, DynamicObject> relations = BusinessDataServiceHelper.loadFromCache(resultIds.toArray(new Object[resultIds.size()]),
				"dpm_result_relation");
		// 促销政策明细
		int size = executionLines.size();
		// The entry is cleared and then sized to exactly the line count, so row i matches
		// executionLines[i].
		this.getModel().deleteEntryData("executrionlist");
		getModel().batchCreateNewEntryRow("executrionlist", size);
		ExecutionLine executionLine = null;
		for (int i = 0; i < size; i++) {
			executionLine = executionLines.get(i);
			this.setValue("promotionpolicy", executionLine.getPromotionId(), i);

			// Header rows carry only the policy and the isheader flag, and row clicks ignore them.
			if (executionLine.isHeader()) {
				// 行头部
				this.setValue("isheader", Boolean.TRUE, i);
			} else {
				Object executionid = executionLine.getExecutionid();
				Boolean isUsed = executionLine.isUsed();
				String groupnumber = executionLine.getGroupnumber();
				DynamicObject entry = executionLine.getExecutionEntry();
				Object resultname = entry.get("resultname");
				Object resultid = entry.get("resultid");
				String type = entry.getString("type");
				DynamicObject item = entry.getDynamicObject("item");
				DynamicObject combination = entry.getDynamicObject("combination");
				DynamicObject unit = entry.getDynamicObject("unit");
				DynamicObject attr = entry.getDynamicObject("attr");
				BigDecimal qty = entry.getBigDecimal("qty");
				BigDecimal amountdiff = entry.getBigDecimal("amountdiff");
				BigDecimal pricediff = entry.getBigDecimal("pricediff");
				// A result with no relation record leaves resulttype unset.
				DynamicObject relation = relations.get(resultid);
				// 结果类型 复制关键字至执行行
				if (relation != null) {
					this.setValue("resulttype", relation.get("resulttype"), i);
				}
				this.setValue("resultname", resultname, i);
				if (isUsed)
					;
				this.setValue("isused", isUsed, i);
				this.setValue("executionid", executionid, i);
				this.setValue("groupnumber", groupnumber, i);
				if (combination != null)
					this.setValue("combinationitem", combination.getPkValue(), i);
				// 单品
				if (item != null) {
					// Unit and assist attribute are copied only when the entry has an item.
					this.setValue("item", item.getPkValue(), i);
					if (unit != null)
						this.setValue("unit", unit.getPkValue(), i);
					if (attr != null)
						this.setValue("assistattr", attr.getPkValue(), i);

				}
				this.setValue("amountdiff", amountdiff, i);
				this.setValue("pricediff", pricediff, i);

				this.setValue("qty", qty, i);
				this.setValue("type", type, i);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = this.getKeyFromEvent(evt);
		switch (key) {
		case UNUSE_ICON:
			// Uses the entry's current row, so the icon acts on whichever row is focused.
			int rowIndex = getCurrentRowIndex(EXECUTION_LIST);
			executionListRowClick(rowIndex);
			break;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		String key = this.getKeyFromEvent(evt);
		int rowIndex = evt.getRow();
		switch (key) {
		case EXECUTION_LIST:
			executionListRowClick(rowIndex);
			break;
		}
	}

	/**
	 * 执行列表点击事件 选择或者取消使用执行
	 * 
	 * @param rowIndex
	 */
	protected void executionListRowClick(int rowIndex) {
		IDataModel model = getModel();
		DynamicObject row = model.getEntryRowEntity(EXECUTION_LIST, rowIndex);
		// Header rows and rows already in use are ignored, so tapping them neither returns a value
		// nor closes the view.
		if (row.getBoolean("isheader"))
			return;
		if (row.getBoolean("isused"))
			return;
		setValue("isused", Boolean.TRUE, rowIndex);
		DynamicObject promotionpolicy = row.getDynamicObject("promotionpolicy");
		String groupnumber = row.getString("groupnumber");
		// 加载需要使用的执行并替换原有执行
		chooseExecutionResult(promotionpolicy.getPkValue(), groupnumber);
		// The parent receives the execution ID of the tapped row.
		this.getView().returnDataToParent(row.get("executionid"));
		this.getView().close();

	}

	/**
	 * 选择执行，将原有执行替换为当前执行
	 * 
	 * @param promotionpolicy
	 * @param groupnumber
	 */
	private void chooseExecutionResult(Object promotionpolicy, String groupnumber) {
		DynamicObjectCollection executionlist = getModel().getEntryEntity(EXECUTION_LIST);
		DynamicObject execution = null;
		for (int i = 0; i < executionlist.size(); i++) {
			execution = executionlist.get(i);

			// 查找对应的执行政策
			Object currentPromotionpolicy = execution.getDynamicObject("promotionpolicy").getPkValue();
			// For example, choosing group 2 of policy P, which has groups 1 and 2, sets group 2
			// rows to used and group 1 rows to unused.
			if (promotionpolicy.equals(currentPromotionpolicy)) {
				String currentGroupNumber = execution.getString("groupnumber");
				// 替换该执行为当前用户所选执行
				if (currentGroupNumber.equals(groupnumber))
					setValue("isused", Boolean.TRUE, i);
				else
					setValue("isused", Boolean.FALSE, i);
			}
		}
	}

	/**
	 * 执行行
	 */
	static class ExecutionLine {
		/**
		 * A line is either a header holding only the policy ID or a body line carrying the
		 * execution ID, used flag, group number and result entry; the constructor chosen sets
		 * header.
		 */
		private boolean header = false;
		private Object policyid;
		private Object executionid = null;
		private boolean used = false;
		private String groupnumber = null;
		private DynamicObject executionEntry;

		public ExecutionLine(Object policyid) {
			header = true;
			this.policyid = policyid;
		}

		public ExecutionLine(Object executionid, boolean used, String groupnumber, DynamicObject executionEntry,
				Object policyid) {
			header = false;
			this.executionid = executionid;
			this.used = used;
			this.groupnumber = groupnumber;
			this.executionEntry = executionEntry;
			this.policyid = policyid;
		}

		public boolean isHeader() {
			return header;
		}

		public Object getPromotionId() {
			return policyid;
		}

		public DynamicObject getExecutionEntry() {
			return executionEntry;
		}

		public Object getPolicyid() {
			return policyid;
		}

		public Object getExecutionid() {
			return executionid;
		}

		public boolean isUsed() {
			return used;
		}

		public String getGroupnumber() {
			return groupnumber;
		}

		@Override
		public String toString() {

			String s = "";
			if (header) {
				s = "header:" + policyid;
			} else {
				s = "body:" + executionEntry;

			}
			return s;
		}
	}
}
