/*
 * Edit form for limit content (dpm_limit_content): a header with an islimit switch and an entry
 * grid of item, unit, attribute, limit quantity and remaining quantity. It loads or copies the
 * record from the show parameters. It filters the item, unit and attribute pickers by owner and by
 * the row's item. It reacts to field changes by clearing rows, toggling the content panel or
 * copying quantities. For an existing record it fills each row's remaining quantity from the
 * linked limit record; the confirm operation validates every row, saves, and hands the saved id
 * back to the parent.
 */
package kd.drp.dpm.formplugin.result;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.dpm.common.PromotionUiUtil;
import kd.drp.dpm.formplugin.PromotionBaseEdit;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.DynamicObjectUtils;
import kd.drp.mdr.common.util.ItemAttrUtil;
import kd.drp.mdr.common.util.ItemUtil;
import kd.drp.mdr.common.util.OperationUtil;

/**
 * 维护限量信息编辑界面
 */
public class LimitContentEditPlugin extends PromotionBaseEdit implements BeforeF7SelectListener {

	public static final String ITEM = "item";
    public static final String UNIT = "unit";
    public static final String ATTR = "attr";
    public static final String ISLIMIT = "islimit";

	/**
	 * Content panel: hidden for a new record and while islimit is off, shown when islimit turns
	 * on.
	 */
	public static final String CONTENTFLEX = "advconap";
	public static final String ENTRYENTITY = "entryentity";
	

	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		Object id = getIdInShowParam();
		if (id != null) {
			DynamicObject limitcontent = BusinessDataServiceHelper.loadSingle(id, "dpm_limit_content");
			//是否拷贝
			if (this.getView().getFormShowParameter().getCustomParam("iscopy") != null
					&& Boolean
							.parseBoolean(this.getView().getFormShowParameter().getCustomParam("iscopy").toString())) {
				//新建一个对象把limitcontent复制过来
				DynamicObject tolimitcontent = BusinessDataServiceHelper.newDynamicObject("dpm_limit_content");
				// The copy takes the header fields except the entry and the limit link, so it is
				// not tied to the source's limit record; entry rows are then copied one by one,
				// without their ids, into new rows of the target's entry type.
				Set<String> ignoreKeys = new HashSet<String>(1);
				ignoreKeys.add(ENTRYENTITY);
				ignoreKeys.add("limit");
				DynamicObjectUtils.copyPropertiesWithOutId(tolimitcontent, limitcontent, ignoreKeys);
				//copy分录
				DynamicObjectCollection entrys = tolimitcontent.getDynamicObjectCollection(ENTRYENTITY);
				DynamicObjectType entryType = entrys.getDynamicObjectType();
				DynamicObject entry = null;
				for (DynamicObject fromentry : limitcontent.getDynamicObjectCollection(ENTRYENTITY)) {
					entry = new DynamicObject(entryType);
					DynamicObjectUtils.copyPropertiesWithOutId(entry, fromentry);
					entrys.add(entry);
				}
				e.setDataEntity(tolimitcontent);
			} else {
				e.setDataEntity(limitcontent);
			}

		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new record gets its owner from the ownerid parameter and starts with the content panel
		// hidden; an existing one has its rows' remaining quantities set by initEntryView.
		if (this.getIdInShowParam() == null) {
			Object ownerid = this.getParamValue("ownerid");
			setValue("owner", ownerid);
			setDisVisible(new String[] { CONTENTFLEX });
		} else {
			// 初始化分录
			initEntryView();
		}
		// 界面状态为查看时，就让界面为全部禁用
		if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
			setUnEnable(new String[] { ISLIMIT, CONTENTFLEX });
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// F7控件注册
		super.addF7Listener(this, new String[] { ITEM, UNIT, ATTR });
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// /
	// / F7设置数据过滤条件
	// /
	// ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String f7name = e.getProperty().getName();
		int index = e.getRow();
		switch (f7name) {
		case ITEM:
			DynamicObject owner = this.getF7Value("owner");
			// With no owner, the filter helper gets null instead of an owner id.
			PromotionUiUtil.addItemFilter(e, owner == null ? null : owner.getPkValue()); // 依据货主过滤商品
			break;
		case UNIT:
			this.addUnitFilter(e, index);
			break;
		case ATTR:
			this.addAttrFilter(e, index);
			break;
		}
	}

	// 计量单位
	public void addUnitFilter(BeforeF7SelectEvent e, int index) {
		// Unit choices depend on the item in the same row, so opening the picker before an item is
		// chosen throws a message asking for the item first.
		Object item = this.getEntryF7PKValue(ENTRYENTITY, ITEM, index);
		if (item == null) {
			throw new KDBizException("请先选择商品。");
		}
		// Allowed units are the ids that the unit handler lists for this item.
		F7Utils.addF7Filter(e, new QFilter("id", "in", getUnitFormHandler().getUnitIdList(item)));
	}

	// 属性控件
	public void addAttrFilter(BeforeF7SelectEvent e, int index) {
		// Same precondition as addUnitFilter: the row must already have an item.
		Object item = this.getEntryF7PKValue(ENTRYENTITY, ITEM, index);
		if (item == null) {
			throw new KDBizException("请先选择商品。");
		}
		F7Utils.addF7Filter(e, ItemAttrUtil.getAttrFilter(item));
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// /
	// / 属性值改变
	// /
	// ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Row index of the changed field, used by the item and limitqty cases.
		int index = getRowIndex(e);
		Object newValue;
		String key = e.getProperty().getName();
		switch (key) {
		case "owner":
			// Changing the owner empties the grid, since item choices are filtered by owner.
			ownerChanged();
			break;
		case ISLIMIT:			
			newValue = e.getChangeSet()[0].getNewValue();
			// Turning islimit on runs the one-time prefill and shows the panel; turning it off
			// only hides the panel and keeps the rows.
			if ((boolean) newValue) {
				// 设置界面
				isLimitChange();
				setVisible(new String[] { CONTENTFLEX });
			} else {
				setDisVisible(new String[] { CONTENTFLEX });
			}
			break;
		case ITEM:
			// 商品信息改变
			itemChanged(index);
			break;
		case "limitqty":
			// For example, entering 50 as limitqty on a row also sets that row's leftlimitqty to
			// 50, so the remaining quantity starts equal to the limit.
			setValue("leftlimitqty", e.getChangeSet()[0].getNewValue(), index);
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// /
	// / 数据操作处理
	// /
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String key = formOperate.getOperateKey();
		switch (key) {
		case "confirm":
			// A KDBizException from validation or a failed save skips the flag reset below.
			btnConfirmClick();
			// 标志数据已经保存
			getModel().setDataChanged(false);
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// /
	// / 以下是自定义方法处理
	// /
	// ///////////////////////////////////////////////////////////////////////////////

	private Object getIdInShowParam() {
		return this.getParamValue("id");
	}
	

	// 点击是否限量
	private void isLimitChange() {
		// The page-cache flag makes the prefill run at most once per page, even if islimit is
		// toggled again.
		if (this.getPageCache().get("is") == null) {
			this.getPageCache().put("is", "1");//避免多次赋值
		} else {
			return;
		}
		// 优惠条件根据条件类型赋值商品
		if (this.getView().getParentView() == null) {
			return;
		}
		// Each missing link (no parent view, no cached sales-conditions page, or no condition
		// type) ends the prefill without a message.
		String pageid = this.getView().getParentView().getPageCache().get("page_salesconditions");
		if (StringUtil.isEmpty(pageid)) {
			return;
		}
		IFormView view = this.getView().getView(pageid);
		DynamicObject condition = view.getModel().getDataEntity(true);
		// 条件类型
		DynamicObject conditiontype = condition.getDynamicObject("conditiontype");
		if (conditiontype == null) {
			return;
		}
		String number = conditiontype.getString("number");
		// Only a singleitem condition type copies its item into the first row; other types leave
		// the grid as it is.
		if (number.compareTo("singleitem") == 0) {
			// 单品
			DynamicObject item = condition.getDynamicObject(ITEM);
			if (item != null) {
				setValue(ITEM, item, 0);
			}
		}
	}

	// 货主改变
	protected void ownerChanged() {
		IDataModel model = this.getView().getModel();
		// 删除明细行
		model.deleteEntryData(ENTRYENTITY);
		// One empty row is left so that entry can start again.
		model.createNewEntryRow(ENTRYENTITY);
	}

	// 商品改变
	public void itemChanged(int index) {
		IDataModel model = this.getView().getModel();
		DynamicObject item = (DynamicObject) model.getValue(ITEM, index);
		// A cleared item returns early; otherwise PromotionUiUtil.itemChanged handles the row,
		// given the item, baseunit, unit and attr field keys.
		if (item == null) {
			return;
		}
		PromotionUiUtil.itemChanged(getView(), ITEM, "baseunit", UNIT, ATTR, index);
	}

	private void initEntryView() {
		DynamicObjectCollection itemEntrys = this.getModel().getEntryEntity(ENTRYENTITY);
		// There is nothing to do when the grid has no rows.
		if ((itemEntrys == null) ? true : itemEntrys.size() == 0) {
            return;
        }
		String key = "";
		Map<String, BigDecimal> qtyinfos = new HashMap<>();
		DynamicObject limit = (DynamicObject) this.getValue("limit");
		DynamicObject unit = null;
		DynamicObject attr = null;
		if (limit != null) {// 有限量信息
			// The link field is reloaded by primary key so that its qtylimititems rows are
			// available.
			limit = BusinessDataServiceHelper.loadSingle(limit.getPkValue(), limit.getDynamicObjectType());
			DynamicObjectCollection limitEntry = limit.getDynamicObjectCollection("qtylimititems");
			if ((limitEntry == null) ? false : limitEntry.size() > 0) {
				// Once the limit record has rows, the switch and the add-entry and delete-entry
				// buttons are locked.
				setUnEnable(new String[] {ISLIMIT,"addentry","deleteentry"});
				for (DynamicObject obj : limitEntry) {
					// Each limit row is keyed item_unit_attr with 0 for a missing unit or
					// attribute (for example, item 100, unit 7, no attribute gives 100_7_0) and
					// mapped to its remaining quantity.
					attr = obj.getDynamicObject(ATTR);
					unit = obj.getDynamicObject(UNIT);
					// 商品id_计量单位id_属性id
					key = String.format("%S_%S_%S",
							obj.getDynamicObject(ITEM).getPkValue(),
							unit == null ? 0 : unit.getPkValue(), attr == null ? 0 : attr.getPkValue());
					qtyinfos.put(key, obj.getBigDecimal("leftlimitqty"));// 剩余限量
				}
			}
		}

		for (int index = 0; index < itemEntrys.size(); index++) {
			DynamicObject itemEntry = itemEntrys.get(index);
			DynamicObject item = itemEntry.getDynamicObject(ITEM);
			if (item == null) {
                continue;
            }
			// With a linked limit record, the row's quantity, item, unit and attribute are all
			// locked.
			if (limit != null) {
				this.setUnEnable(index, new String[]{"limitqty"});			
				this.setUnEnable(index, new String[]{ITEM});
				this.setUnEnable(index, new String[]{UNIT});
				this.setUnEnable(index, new String[]{ATTR});
			}
			// Combination items have unit and attribute disabled and are keyed item_0_0.
			if (item.getBoolean("iscombination")) {// 组合商品
				this.setUnEnable(index, new String[]{UNIT,ATTR});
				key = String.format("%s_0_0", item.getPkValue());
			} else {
				DynamicObject iteminfo = ItemUtil.getInfoByQFilter(new QFilter("id", "=", item.getPkValue()), "saleunit,hasattr");
				boolean hasattr = false;  //商品是否有辅助属性
				if (iteminfo != null) {
                    hasattr = iteminfo.getBoolean("hasattr");
                }
				unit = itemEntry.getDynamicObject(UNIT);
				attr = itemEntry.getDynamicObject(ATTR);
				// 商品id_计量单位id_属性id
				key = String.format("%S_%S_%S", item.getPkValue(), unit == null ? 0 : unit.getPkValue(),
						attr == null ? 0 : attr.getPkValue());
			}			
			// A row found in the map shows the limit's remaining quantity; otherwise the remaining
			// quantity equals the row's own limitqty, so no map entry and a limitqty of 30 gives
			// 30.
			BigDecimal leftlimitqty = qtyinfos.get(key);
			itemEntry.set("leftlimitqty", (leftlimitqty == null) ? itemEntry.getBigDecimal("limitqty") : leftlimitqty);// 剩余数量
		}
	}

	private void btnConfirmClick() {
		DynamicObjectCollection qtylimititems = this.getModel().getEntryEntity(ENTRYENTITY);
		// An empty grid is rejected before any row is checked.
		if ((qtylimititems == null) ? true : qtylimititems.size() == 0) {
			throw new KDBizException("限量内容不能为空 。");
		} else {
			List<String> erroRows = new ArrayList<>();
			List<String> zeroRows = new ArrayList<>();
			List<String> iteminfos = new ArrayList<>();
			DynamicObject item = null;
			//校验辅助属性
			DynamicObject attr = null;
			StringBuilder errorInfo = new StringBuilder();
			boolean iscombination = false;
			// Problems are collected across all rows so that one exception reports them together;
			// rows are named by their Seq value.
			for (DynamicObject entry : qtylimititems) {
				item = entry.getDynamicObject(ITEM);
				Object attrid;
				if (item == null) {// 商品为空
					erroRows.add(entry.getString("Seq"));
				} else {
					iscombination = item.getBoolean("iscombination");
					String iteminfo;
					if (!iscombination) {// 不是组合商品必填计量单位
						// A non-combination row needs a unit, and an attribute if its item has
						// assist attributes; failing either check marks the row and skips the
						// duplicate and quantity checks for it.
						if (entry.getDynamicObject(UNIT) == null) {
							erroRows.add(entry.getString("Seq"));
							continue;
						}
						attr = entry.getDynamicObject(ATTR);
						attrid = (attr == null) ? 0 : attr.getPkValue();
						if (attrid.equals(0) ? PromotionUiUtil.hasAssistAttr(item.getPkValue()) : false) {
							// 有开启辅助属性故需要维护
							erroRows.add(entry.getString("Seq"));
							continue;
						}
						// Duplicates are keyed on item and attribute only, so two rows of item 100
						// without an attribute, both 100_0, are reported even if their units
						// differ.
						iteminfo = String.format("%s_%s", item.getPkValue(), attrid);
					} else {
						//组合商品的属性id默认为0
						iteminfo = String.format("%s_%s", item.getPkValue(), 0);
					}

					if (iteminfos.contains(iteminfo)) {
						// Keys with attribute part 0, such as 100_0, get the item-only message;
						// other keys also name the attribute.
						if (iteminfo.contains("_0")) {
							errorInfo.append(String.format("商品%s出现重复 \n", item.get("name")));
						} else {
							errorInfo.append(String.format("限量内容商品%s辅助属性%s出现重复 \n", item.get("name"),
									attr == null ? "" : attr.get("name")));
						}
					} else {
						iteminfos.add(iteminfo);
					}

					// A limit quantity of zero or less is collected here.
					if (entry.getBigDecimal("limitqty").compareTo(BigDecimal.ZERO) <= 0) {
						// 限量数为0
						zeroRows.add(entry.getString("Seq"));
					}
				}
			}
			if (erroRows.size() != 0) {
				// For example, rows 2 and 5 lacking data are listed together as 2,5 in a single
				// message.
				errorInfo.append(MessageFormat.format("第{0}行数据缺少商品或计量单位、辅助属性。", String.join(",", erroRows)));
			}
			if (zeroRows.size() != 0) {
				errorInfo.append(MessageFormat.format("第{0}行限量数要填>0的数据。", String.join(",", zeroRows)));
			}
			// The save runs only when no message was collected.
			if (errorInfo.length() > 0) {
				throw new KDBizException(String.format("限量内容：%s", errorInfo));
			}
			DynamicObject limitcontent = this.getModel().getDataEntity(true);
			// 调用保存
			OperationResult opresult = OperationUtil.invokeOperation(limitcontent, "save");
			if (!opresult.isSuccess()) {
				getView().showOperationResult(opresult);
				throw new KDBizException(opresult.getMessage());
			}
			// The saved record's id goes back to the parent.
			getView().returnDataToParent(opresult.getSuccessPkIds().get(0));
		}

	}

}
