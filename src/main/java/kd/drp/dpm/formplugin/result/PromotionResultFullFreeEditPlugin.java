/*
 * Handles the full-free promotion result form: it filters the F7 lookups for the single-item batch
 * fields, switches between the single-item and item-range panels according to the selected batch
 * type, and validates quantities and batch ranges. Quantity edits raise on-screen warnings only,
 * while the confirm button and beforeConfirmResult run the same checks as exceptions that stop the
 * action. When the full-free flag is switched on, values can be taken from the sales-conditions
 * page, which is found through the parent view's page cache.
 */
package kd.drp.dpm.formplugin.result;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUiUtil;
import kd.drp.mdr.common.util.DynamicObjectUtils;

public class PromotionResultFullFreeEditPlugin extends AbstractPromotionResultEditPlugin implements BeforeF7SelectListener {
	public static final String ISFULLFREE = "isfullfree";

	/**
	 * Builds a new object for this plugin's model name and copies the source's properties into it
	 * through copyPropertiesWithOutId.
	 */
	@Override
	public DynamicObject CopyResultData(DynamicObject resultobj) throws KDBizException {
		DynamicObject toresult = BusinessDataServiceHelper.newDynamicObject(this.getModelName());
		DynamicObjectUtils.copyPropertiesWithOutId(toresult, resultobj);
		return toresult;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Registers this plugin as the before-F7 handler for the three single-item fields and the
		// batch type field.
		this.addF7Listener(this, "batchitem", "batchunit", "batchattr", "batchtype");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Sets the panel visibility for the initial batch type before the superclass does its own
		// new-data setup.
		this.changeBatchType();

		super.afterCreateNewData(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		int index = e.getRow();

		// The owner's primary key limits the item lookup; with no owner, null is passed to the
		// item filter.
		DynamicObject owner = this.getF7Value("owner");
		
		switch (key) {
			case "batchitem":
				PromotionUiUtil.addItemFilter(e, owner == null ? null : owner.getPkValue());
				break;
			case "batchunit":
				// Unit and attribute lookups are filtered by the item already chosen in the same
				// row, so they depend on batchitem being picked first.
				PromotionUiUtil.addUnitFilter(e, this.getView(), "batchitem", index);
				break;
			case "batchattr":
				PromotionUiUtil.addAttrFilter(e, this.getView(), "batchitem", index);
				break;
			default:
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData changedata = e.getChangeSet()[0];
		Object newValue = changedata.getNewValue();
		BigDecimal batchQty;
		BigDecimal freeQty;

		switch (key) {
			case "batchtype":
				/// 批基类型发生了变化，进一步确定折后明细的显示字段
				changeBatchType();
				break;
			case "batchitem":
				///单一商品变化后，处理单据体其他3个商品字段
				if (getModel().getValue("batchitem") != null) {
					PromotionUiUtil.itemChanged(this.getView(),"batchitem", "batchunit", "batchattr");
				}
				break;
			case "batchfullfreeqty":
				batchQty = (BigDecimal) this.getValue("batchqty");
				freeQty = (BigDecimal) this.getValue("batchfullfreeqty");

				// These checks only show notifications and do not block the edit. With batchqty 0
				// and free quantity 0, both messages appear.
				if (batchQty.compareTo(BigDecimal.ZERO) == 0) {
					// 满免：满免匹配值不能为 0。
					this.getView().showErrorNotification(ResManager.loadKDString("满免：满免匹配值不能为 0。", "PromotionResultFullFreeEditPlugin_0",
							"drp-dpm-formplugin", new Object[0]));

				}

				// Requires the free quantity to be strictly below the match value: batchqty 10
				// with free 10 warns, free 9 passes.
				if (batchQty.compareTo(freeQty) <= 0) {
					// 满免：满免数量必须<满免匹配值。
					this.getView().showErrorNotification(ResManager.loadKDString("满免：满免数量必须<满免匹配值。",
							"PromotionResultFullFreeEditPlugin_1", "drp-dpm-formplugin", new Object[0]));
				}
				break;

			case ISFULLFREE:
				// Hiding the content panel leaves its field values as they are; only switching the
				// flag on tries to prefill from sales conditions.
				if ((boolean) newValue) {
					this.setVisible("contentflex");
					
					this.isfullfreeChanged();
				} else {
					this.setDisVisible("contentflex");
				}
				break;
			default:
		}
	}

	/** 满免重新生成时，如果批基范围是单一条件，则可以取销售条件数据 */
	private void isfullfreeChanged() {
		IDataModel model = getModel();
		DynamicObject modelobj = model.getDataEntity(true);
		boolean isfullfree = modelobj.getBoolean(ISFULLFREE);
		if (isfullfree == false)
			return;

		DynamicObject batchtype = modelobj.getDynamicObject("batchtype");
		// An existing batch type is kept, so prefilling happens only when none has been chosen
		// yet.
		if (batchtype != null)
			return;

		// The sales-conditions view is found in two steps: its page id from the parent page cache,
		// then the view for that id.
		String pageid = this.getView().getParentView().getPageCache().get("page_salesconditions");
		IFormView view = this.getView().getView(pageid);
		IDataModel salesconditionmodel = view.getModel();
		DynamicObject salescondition = salesconditionmodel.getDataEntity(true);
		DynamicObject conditiontype = salescondition.getDynamicObject("conditiontype");
		if (conditiontype == null)
			return;

		this.setValue("batchtype", conditiontype);
		// Only the single-item condition copies item, unit and attribute; any other condition type
		// copies just the batch type.
		switch (conditiontype.getString("number")) {
			case "singleitem":
				this.setValue("batchitem", salescondition.getDynamicObject("item"));
				this.setValue("batchunit", salescondition.getDynamicObject("unit"));
				this.setValue("batchattr", salescondition.getDynamicObject("attr"));
				break;
			default:
		}
	}

	/** 基础内容检查，满免匹配值必须>满免赠送数量 */
	private void checkBatchFullFreeQty() {
		// Same rules as the warnings in propertyChanged, but here a failure throws KDBizException
		// and stops the confirm.
		BigDecimal batchQty = (BigDecimal) this.getValue("batchqty");
		BigDecimal freeQty = (BigDecimal) this.getValue("batchfullfreeqty");

		if (batchQty.compareTo(BigDecimal.ZERO) == 0) {
			// 保存异常：满免：满免匹配值不能为 0。
			throw new KDBizException(ResManager.loadKDString("满免：满免匹配值不能为 0。", "PromotionResultFullFreeEditPlugin_0",
					"drp-dpm-formplugin", new Object[0]));
		}

		if (batchQty.compareTo(freeQty) <= 0) {
			// 保存异常：满免：满免数量必须<满免匹配值。
			throw new KDBizException(ResManager.loadKDString("满免：满免数量必须<满免匹配值。",
					"PromotionResultFullFreeEditPlugin_1", "drp-dpm-formplugin", new Object[0]));
		}
	}

	/** 批基范围字段检查 */
	private void checkBatchType() {
		// A batch type is required. Its number then selects which related data must be present.
		DynamicObject batchType = (DynamicObject) this.getValue("batchtype");
		if (batchType == null) {
			throw new KDBizException("满免：请先选择批基范围。");
		}

		switch (batchType.getString("number")) {
			case "singleitem":
				DynamicObject item = (DynamicObject) this.getValue("batchitem");
				if (item == null) {
					throw new KDBizException(ResManager.loadKDString("满免：批基范围选择为单一商品时，批基商品不允许为空。",
							"PromotionResultFullFreeEditPlugin_2", "drp-dpm-formplugin", new Object[0]));
				}
				break;
			case "itemrange":
				// Reaches the item-range grid through two page caches: parent to sales conditions,
				// then sales conditions to item range.
				String pageid = this.getView().getParentView().getPageCache().get("page_salesconditions");
				pageid = this.getView().getView(pageid).getPageCache().get("page_itemrange");
				IFormView itemrangeview = this.getView().getView(pageid);
				IDataModel model = itemrangeview.getModel();
				DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
				// Fails when the grid is missing or empty, or when its first row has no item, item
				// class or brand. Rows after the first are not examined.
				if (entryentity == null || entryentity.size() == 0
						|| (entryentity.get(0).get("item") == null && entryentity.get(0).get("itemclass") == null
								&& entryentity.get(0).get("itembrand") == null)) {
					throw new KDBizException("满免：批基范围选择为范围商品时，批基范围不允许为空。");
				}
				break;
			default:
		}
	}

	/** 批基类型发生了变化，进一步确定折后明细的显示字段 */
	private void changeBatchType() {
		// With no batch type, both panels are hidden and the single-item values are cleared.
		// Numbers other than the two handled below leave visibility unchanged.
		DynamicObject batchType = (DynamicObject) this.getValue("batchtype");
		if (batchType == null)
		{
			this.setItemRangeFlexVisible(false);
			this.setSingleItemFlexVisible(false);
			return;
		}

		
		switch (batchType.getString("number")) {
			case "itemrange":
				this.setItemRangeFlexVisible(true);
				this.setSingleItemFlexVisible(false);
				break;
			case "singleitem":
			{
				this.setItemRangeFlexVisible(false);
				this.setSingleItemFlexVisible(true);
				break;
			}
			default:
		}
	}

	/** 设置单一商品区间中的子元素 */
	private void setSingleItemFlexVisible(boolean visible) {
		// Hiding also clears item, unit and attribute, so switching to item range discards any
		// single-item selection.
		this.getView().setVisible(visible, "batchitem", "batchunit", "batchattr");
		if (visible==false) {
			this.setValue("batchitem", null);
			this.setValue("batchunit", null);
			this.setValue("batchattr", null);
		}
	}

	/** 设置范围商品区间中的子元素 */
	private void setItemRangeFlexVisible(boolean visible) {
		// The panel show and hide helpers come from the superclass and run after the item-range
		// fields are toggled.
		this.getView().setVisible(visible, "israngesplit", "flex_itemrange1");

		if (visible)
			showItemrangePanel();
		else
			hideItemrangePanel();
	}

	@Override
	public void click(EventObject e) {
		Button btn = (Button) e.getSource();
		String btnname = btn.getKey();
		switch (btnname) {
			case "btn_confirm":
				// A failed check throws before super.click, so the confirm button's default
				// handling does not run.
				this.checkBatchFullFreeQty();
				this.checkBatchType();
				break;
			default:
		}

		super.click(e);
	}

	@Override
	public void beforeConfirmResult(DynamicObject resultobj) throws KDBizException {
		this.checkBatchFullFreeQty();
		this.checkBatchType();
	}

}
