/*
 * Drives the promotion order edit form, whose "orderlist" entry holds plain item rows and
 * combination rows. Choosing a combination item inserts one child row per component directly below
 * the parent. Parent and children share a generated id in ordercombinationmark; each child carries
 * ordertype COMBINATION_SON and the combination number in ordercombinationid. Quantity and price
 * edits recompute the row amount and the header totalamount, and a parent quantity change rescales
 * its children. Deleting rows is checked so children cannot go without their parent, then done by
 * hand together with linked children. Closing with unsaved changes asks for confirmation first.
 */
package kd.drp.dpm.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.dpm.common.PromotionUiUtil;
import kd.drp.mdr.common.constants.SaleOrderEntryType;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.status.EnumUtil;
import kd.drp.mdr.common.util.CustomerUtil;
import kd.drp.mdr.common.util.UserUtil;

public class PromotionOrderEditPlugin extends AbstractPromotionOrderEditPlugin implements BeforeF7SelectListener {

	/**
	 * The two cache constants are not read anywhere in this class.
	 */
	private static final String CACHE_COMBINATION_SIZE = "cacheCombinationSize";
	private static final String CACHE_COMBINATION_PREFIX = "cacheCombination-";
	private static final String BUTTON_ORDER_DELETE_ENTRY = "deleteorderentry";

	@Override
	public void afterCreateNewData(EventObject evt) {
		initDefaultOwner();
	}

	private void initDefaultOwner() {
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control)evt.getSource();
		String key = source.getKey();

		// The delete-row button only recalculates the header total; the rows themselves are
		// removed through the deleteentry operation in beforeDoOperation.
		switch(key) {
		case BUTTON_ORDER_DELETE_ENTRY:
			BigDecimal all = this.sumAllAmount();
			this.setValue("totalamount", all);
			break;
		default:
			break;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addF7Listener(this, "owner", "customer", "orderitem", "orderunit", "orderattr");
		// 注册操作
		this.addClickListeners(BUTTON_ORDER_DELETE_ENTRY);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String f7name = e.getProperty().getName();
		int rowIndex = e.getRow();
		// The owner is read once because only the item filter depends on it; null is passed on
		// when no owner has been chosen yet.
		DynamicObject owner = this.getF7Value("owner");
		switch (f7name) {
		case "owner":
			F7Utils.addF7Filter(e, getOwnerFilter());
			break;
		case "customer":
			F7Utils.addF7Filter(e, getCustomerFilter());
			break;
		case "orderitem":
			// Items are limited by the selected owner's primary key, or by null when no owner is
			// set.
			PromotionUiUtil.addItemFilter(e, owner == null ? null : owner.getPkValue());
			break;
		case "orderunit":
			PromotionUiUtil.addUnitFilter(e, this.getView(), "orderitem", rowIndex);
			break;
		case "orderattr":
			PromotionUiUtil.addAttrFilter(e, this.getView(), "orderitem", rowIndex);
		default:
			break;
		}
	}

	private QFilter getOwnerFilter() {
		List<Object> ownerids = UserUtil.getOwnerIDs();
		return new QFilter("id", "in", ownerids);
	}

	private QFilter getCustomerFilter() {
		Object ownerId = this.getOwnerF7PKValue();
		if (ownerId == null) {
			// Customers depend on the owner, so opening the customer F7 before an owner is picked
			// is aborted with a business exception instead of showing an unfiltered list.
			throw new KDBizException(ResManager.loadKDString("请先选择销售渠道", "PromotionOrderEditPlugin_2", "drp-dpm-formplugin", new Object[0]));
		}
		return CustomerUtil.getAuthSubsIdsQFilter(ownerId);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change-set entry is used, so the handler assumes a single-row edit.
		int index = e.getChangeSet()[0].getRowIndex();
		switch (key) {
		case "orderitem":
			// Children of the previous combination are removed first. This works because ordertype
			// still holds the old value here; handleCombiantion and handleItem overwrite it only
			// afterwards.
			this.handleOldValue(index);
			if (isCombination((DynamicObject) e.getChangeSet()[0].getNewValue())) {
				this.handleCombiantion(index);
			} else {
				// 生成标识id，作为主键id
				this.setValue("orderentryid", DBServiceHelper.genGlobalLongId(), index);
				this.handleItem(index);
				PromotionUiUtil.itemChanged(this.getView(), "orderitem", "orderunit", "orderattr", index);
			}
			break;
		case "orderqty":
			if (isCombination(index)) {
				// Children are rescaled before sumAmount so their quantities match the new parent
				// quantity. The total skips child rows anyway.
				changeCombinationItemQty(index);
			}
			this.sumAmount(index);
			break;
		case "orderprice":
			this.sumAmount(index);
			break;
		default:
			break;
		}
	}

	@Override
	public void setValue(String key, Object value, int i) {
		// Every three-argument setValue call in this class goes through this override, which
		// passes false as the fourth argument of the base four-argument form.
		this.setValue(key, value, i, false);
	}

	private void handleOldValue(int index) {
		// For a row that is not a COMBINATION, getCombItemSonEntrys returns an empty set, so
		// nothing is deleted.
		deleteEntry(this.getCombItemSonEntrys(index));
	}

	private void changeCombinationItemQty(int index) {
		DynamicObject orderEntry = this.getOrderList().get(index);
		if (orderEntry.getBoolean("orderiscombination")) {
			// 当前分录为组合品
			DynamicObject combination = orderEntry.getDynamicObject("orderitem");
			String mark = orderEntry.getString("ordercombinationmark");
			Iterator<DynamicObject> it;
			// Children are found by matching both the parent's mark and the combination number.
			// Their row index is seq - 1, because seq counts from 1.
			List<Integer> combinationEntryList = new ArrayList<Integer>();
			// 1.获取组合品子商品分录index，改变其数量。
			// 2.计算
			for (it = getOrderList().iterator(); it.hasNext();) {
				DynamicObject entry = it.next();
				if (mark.equals(entry.getString("ordercombinationmark"))
						&& entry.getString("ordercombinationid").equals(combination.get("number"))) {
					combinationEntryList.add(entry.getInt("seq") - 1);
				}
			}
			// 组合品数量
			BigDecimal combinationQty = orderEntry.getBigDecimal("orderqty");
			// 组合品详细信息
			DynamicObjectCollection combinationItems = getCombinationInfo(combination.getString("number"));
			for (DynamicObject combinationItem : combinationItems) {
				Long item = combinationItem.getLong("itemdetail.item");
				for (Integer itemIndex : combinationEntryList) {
					DynamicObject combinationEntry = getOrderList().get(itemIndex);
					// Child rows hold an F7 id of the combination view, so it is converted back to
					// a plain item id before comparing with the component's item.
					if (item.equals(convertCombinationF7IdToItemId(combinationEntry.getDynamicObject("orderitem").getLong("id")))) {
						// A child's quantity is the component's per-combination quantity times the
						// parent quantity; for example, a component qty of 2 with a parent qty of
						// 3 sets the child to 6.
						BigDecimal newItemQty = combinationItem.getBigDecimal("itemdetail.qty").multiply(combinationQty);
						setValue("orderqty", newItemQty, combinationEntry.getInt("seq") - 1);
					}
				}
			}
		}
	}

	private void handleCombiantion(int index) {
		// One generated id serves both as the parent's orderentryid and as the
		// ordercombinationmark shared by the parent and every child it inserts.
		Long entryId = DBServiceHelper.genGlobalLongId();
		this.setUnEnable(index, "orderattr", "orderunit");
		DynamicObject entry = this.getModel().getEntryRowEntity("orderlist", index);
		DynamicObject combinationInfo = entry.getDynamicObject("orderitem");
		// 取得组合品的组成信息
		DynamicObjectCollection items = QueryServiceHelper.query("dpm_item_combination",
				"id,totalamount,itemdetail.item,itemdetail.unit,itemdetail.attr,itemdetail.qty,itemdetail.price",
				new QFilter("number", "=", combinationInfo.getString("number")).toArray());
		// 主键id，作为父商品的关联id
		this.setValue("orderentryid", entryId, index);
		// The query returns one row per component, each carrying the header totalamount, so the
		// first row's value is taken as the parent's price.
		this.setValue("orderprice", items.get(0).getBigDecimal("totalamount"), index);
		this.setValue("ordercombinationmark", entryId, index);
		for (Iterator<DynamicObject> it = items.iterator(); it.hasNext();) {
			DynamicObject singleItem = it.next();
			// 插入分录
			int newIndex = this.getModel().insertEntryRow("orderlist", index + 1);
			this.getView().sendFormAction(this.getView());
			Long itemID = singleItem.getLong("itemdetail.item");
			Long unitID = singleItem.getLong("itemdetail.unit");
			Long attrID = singleItem.getLong("itemdetail.attr");
			// Children store the combination F7 id of the component item, the form that
			// convertCombinationF7IdToItemId turns back into an item id.
			this.getModel().setValue("orderitem", convertItemIdToCombinationId(itemID), newIndex);
			this.getModel().setValue("orderunit", unitID, newIndex);
			this.getModel().setValue("orderattr", attrID, newIndex);
			this.getModel().setValue("orderprice", singleItem.getBigDecimal("itemdetail.price"), newIndex);
			// Children are written through the model directly rather than the overridden setValue.
			this.getModel().setValue("ordertype", SaleOrderEntryType.COMBINATION_SON.getFlagStr(), newIndex);
			this.getModel().setValue("ordercombinationid", combinationInfo.getString("number"), newIndex);
			this.getModel().setValue("ordercombinationmark", entryId, newIndex);
		}
		// 设置非可编辑
		for (int i = 1; i < items.size() + 1; i++) {
			this.setUnEnable(index + i, "orderqty", "orderattr", "orderitem", "orderunit", "orderprice");
		}
		// 标记为组合品
		this.setValue("ordertype", SaleOrderEntryType.COMBINATION.getFlagStr(), index);
		this.setValue("orderiscombination", true, index);
	}

	private void handleItem(int index) {
		// Resets a row that was a combination parent: unit and attribute become editable again,
		// and unit, attribute, combination id and price are cleared. The blank ordercombinationid
		// is what lets sumAllAmount count the row.
		this.setEnable(index, "orderattr", "orderunit");
		this.setValue("ordertype", SaleOrderEntryType.COMMON.getFlagStr(), index);
		this.setValue("orderiscombination", false, index);
		this.setValue("orderunit", 0L, index);
		this.setValue("orderattr", 0L, index);
		this.setValue("ordercombinationid", "", index);
		this.setValue("orderprice", BigDecimal.ZERO, index);
	}

	private DynamicObjectCollection getCombinationInfo(String number) {
		return QueryServiceHelper.query("dpm_item_combination",
				"id,itemdetail.item,itemdetail.unit,itemdetail.qty,itemdetail.price",
				new QFilter("number", "=", number).toArray());
	}

	/**
	 * Maps an item id to the matching combination F7 id by going through the item number. It
	 * returns 0 when the id is 0, the item is not found, or no F7 record has that number.
	 */
	private long convertItemIdToCombinationId(long id) {
		if (id == 0) {
			return id;
		}
		DynamicObject obj = QueryServiceHelper.queryOne("mdr_item_info", "id,number",
				new QFilter("id", "=", id).toArray());
		if (obj == null) {
			return 0;
		}
		DynamicObject combination = QueryServiceHelper.queryOne("dpm_itemcombination_f7", "id",
				new QFilter("number", "=", obj.getString("number")).toArray());
		if (combination == null) {
			return 0;
		}
		return combination.getLong("id");
	}

	private BigDecimal sumAmount(int index) {
		DynamicObjectCollection orderList = this.getOrderList();
		// An index past the end of the list yields zero without touching any field.
		if(index >= orderList.size()) {
			return BigDecimal.ZERO;
		}
		DynamicObject orderEntry = orderList.get(index);
		BigDecimal price = orderEntry.getBigDecimal("orderprice");
		BigDecimal qty = orderEntry.getBigDecimal("orderqty");
		// Amount is price times quantity; for example, 12.50 × 4 gives 50.00. The header total is
		// then rebuilt from all rows.
		BigDecimal amount = price.multiply(qty);
		this.setValue("orderamount", amount, index);
		BigDecimal all = sumAllAmount();
		this.setValue("totalamount", all);
		return amount;
	}

	private BigDecimal sumAllAmount() {
		int rowCount = this.getModel().getEntryRowCount("orderlist");
		BigDecimal totalAmount = BigDecimal.ZERO;
		for (int i = 0; i < rowCount; i ++) {
			DynamicObject entry = this.getModel().getEntryRowEntity("orderlist", i);
			// 过滤组合品子商品分录
			if (SaleOrderEntryType.COMBINATION_SON.getFlagStr().equals(entry.getString("ordertype"))) {
				continue;
			}
			// Only rows whose ordercombinationid is non-null and blank are summed; a row with a
			// null value adds nothing.
			if (entry.getString("ordercombinationid") != null
					&& entry.getString("ordercombinationid").trim().equals("")) {
				BigDecimal entryAmount = entry.getBigDecimal("orderamount");
				totalAmount = totalAmount.add(entryAmount);
			}
		}
		return totalAmount;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		// The label lets the inner switch over the entry key leave both switches at once.
		in:switch (key) {
		case "deleteentry":
			DeleteEntry entry = (DeleteEntry) e.getSource();
			String entryKey = (String) entry.getParameter().get("entryId");
			switch (entryKey) {
			case "orderlist":
				// 校验商品分录是否组合品分录完整
				checkDeleteCombinationEntry(e);
				// deleteEntry always cancels the built-in operation, because it removes the rows
				// itself. A delete the check has cancelled removes nothing.
				if (!e.isCancel()) {
					deleteEntry(e);
				}
				break in;
			default:
				break in;
			}
		default:
			break;
		}
	}

	private void checkDeleteCombinationEntry(BeforeDoOperationEventArgs e) {
		DeleteEntry entry = (DeleteEntry) e.getSource();
		String entryKey = (String) entry.getParameter().get("entryId");
		IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		int[] selectedRow = proxy.getEntryState(entryKey).getSelectedRows();
		if (selectedRow.length != 0) {
			// Selected rows are scanned from last to first. The scan stops at the first child row
			// whose parent cannot be found or is not also selected.
			for (int index = selectedRow.length; index > 0; index--) {
				int deleteRowIndex = selectedRow[index - 1];
				// 判断是否是组合品子分录
				if (isCombinationItem(deleteRowIndex)) {
					// 当前分录信息
					DynamicObject orderListEntry = this.getModel().getEntryEntity(entryKey).get(deleteRowIndex);
					// 当前组合品父分录的标识
					String combinationMark = orderListEntry.getString("ordercombinationmark");
					// 当前组合品父分录的index
					int combinationIndex = -1;
					// 如果是组合品多条分录，检查组合品父分录是否在选中行中
					if ((combinationIndex = this.getCombinationIndexByCombinationMark(combinationMark, entryKey)) == -1
							|| !this.isInArray(selectedRow, combinationIndex)) {
						e.setCancel(true);
						this.getView().showErrorNotification(ResManager.loadKDString("不允许单独删除组合品的商品分录", "PromotionOrderEditPlugin_1", "drp-dpm-formplugin", new Object[0]));
						break;
					}
				}
			}
		} else {
			//提示选中一行再进行删除操作
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "PromotionOrderEditPlugin_3", "drp-dpm-formplugin", new Object[0]));
		}
	}

	/**
	 * 根据index判断当前分录是否为组合品
	 */
	private boolean isCombination(int index) {
		// Used for quantity changes; rows beyond the list, or rows without an item, count as not a
		// combination.
		DynamicObjectCollection list = this.getOrderList();
		if(index >= list.size()) {
			return false;
		}
		DynamicObject orderListEntry = this.getOrderList().get(index);
		DynamicObject item = orderListEntry.getDynamicObject("orderitem");
		return this.isCombination(item);
	}

	private boolean isCombination(DynamicObject item) {
		return item == null ? false : item.getBoolean("iscombination");
	}

	/**
	 * A row counts as a combination child when its ordercombinationid is non-blank; delete
	 * validation relies on this test.
	 */
	private boolean isCombinationItem(int index) {
		DynamicObjectCollection list = this.getOrderList();
		if(index >= list.size()) {
			return false;
		}
		DynamicObject orderListEntry = list.get(index);
		String combinationId = orderListEntry.getString("ordercombinationid");
		return combinationId != null && !combinationId.trim().equals("");
	}

	protected void deleteEntry(BeforeDoOperationEventArgs e) {
		EntryGrid itemEntry = this.getControl("orderlist");
		int[] selectRows = itemEntry.getSelectRows();
		Set<Integer> rows = new HashSet<Integer>();
		for (int i :selectRows) {
			String entrytype = (String) this.getValue("ordertype", i);
			// Child rows are skipped here because they are added through their parent's
			// getCombItemSonEntrys. The set removes duplicates when both are selected.
			if (SaleOrderEntryType.COMBINATION_SON.getFlagStr().equals(entrytype)) {
				continue;
			}
			// 获取list中需要删除的行号
			rows.add(i);
			// 获取需要联动删除的子商品分录
			rows.addAll(this.getCombItemSonEntrys(i));
		}
		if (rows != null && rows.size() > 0) {
			deleteEntry(rows);
		}
		// The built-in delete is always cancelled because the rows have already been removed
		// above, or none needed removing.
		e.setCancel(true);
	}

	protected SaleOrderEntryType getEntryType(int i) {
		String entrytype = (String) this.getValue("ordertype", i);
		return EnumUtil.toSaleOrderEntryType(entrytype);
	}

	/**
	 * Returns the indices of every COMBINATION_SON row whose ordercombinationmark equals that of
	 * row i. The set is empty unless row i is a COMBINATION parent.
	 */
	protected Set<Integer> getCombItemSonEntrys(int i) {
		Set<Integer> rows = new HashSet<Integer>();
		DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("orderlist", i);
		String parentId = entryRowEntity.getString("ordercombinationmark");
		String entrytype = (String) this.getValue("ordertype", i);
		if (!SaleOrderEntryType.COMBINATION.getFlagStr().equals(entrytype)) {
			return rows;
		}

		for (int j = 0; j < this.getModel().getEntryRowCount("orderlist"); j++) {
			if (i == j) {
				continue;
			}
			entrytype = (String) this.getValue("ordertype", j);
			if (!SaleOrderEntryType.COMBINATION_SON.getFlagStr().equals(entrytype)) {
				continue;
			}
			String parententryid = (String) this.getValue("ordercombinationmark", j);
			if (parentId.equals(parententryid)) {
				rows.add(j);
			} else {
				continue;
			}
		}
		return rows;
	}

	private void deleteEntry(Set<Integer> rows) {
		// 在后台删除组合品及其子商品
		int j = 0;
		// The set is copied into an array in iteration order, so the row numbers reach
		// deleteEntryRows in no set order.
		int[] rowindex = new int[rows.size()];
		for(Iterator<Integer> itt = rows.iterator();itt.hasNext();) {
			Integer rowIndex = itt.next();
			rowindex[j ++] = rowIndex;
		}
		this.getModel().deleteEntryRows("orderlist", rowindex);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// 判断数据是否改变
		if (this.getModel().getDataChanged()) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCallBack", this);
			this.getView().showConfirm(ResManager.loadKDString("内容有修改，是否确定退出?", "PromotionOrderEditPlugin_4", "drp-dpm-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, ConfirmTypes.Save, confirmCallBacks);
			// The close is cancelled while the confirm dialog is open; confirmCallBack closes the
			// form again if the user agrees.
			e.setCancel(true);
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if ("closeCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
			if (!messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				return;
			}
			// 关闭表单
			this.getModel().setDataChanged(false);
			this.getView().close();
		}
	}
}
