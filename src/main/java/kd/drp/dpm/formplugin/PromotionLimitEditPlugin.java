/*
 * Edit-form plugin for a promotion limit bill. It narrows F7 lookups by the selected sales channel
 * ("owner") and toggles panels and entry rows from the limittype and isactonpolicy fields. It
 * embeds a customer-range sub-form in the "customerrange" container and saves that form's record
 * before the bill is saved or submitted. If a new bill then fails to save, that record is deleted
 * again. The inherited triggerChangeEvent flag is switched off around programmatic setValue calls
 * so that propertyChanged does not react to them. The sub-form's page id is kept in the page
 * cache, so showCustomerRangePanel must run before any code that reads it.
 */
package kd.drp.dpm.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.PromotionUiUtil;
import kd.drp.mdr.common.StringUtils;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.UserUtil;

/**
 * Registered as the F7 listener for the item, unit, attr, promotionpolicy and owner fields; see
 * registerListener.
 */
public class PromotionLimitEditPlugin extends PromotionBaseEdit implements BeforeF7SelectListener {

	public final static String CUSTOMERRANGE = "customerrange";

	/**
	 * Page-cache key for the embedded customer-range page id. showCustomerRangePanel writes it;
	 * refreshChildPageOwner, saveOrUpdateCustomerrange and afterDoOperation read it.
	 */
	public final static String PAGE_CUSTOMERRANGE = "page_customerrange";

	//单据工具条
	public final static String TOOLBAR = "tbmain";
	//保存Key
	public final static String BAR_SAVE = "bar_save";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// The owner lookup is handled first and returns at once, because it is the one F7 that
		// does not depend on an owner already being chosen.
		String key = e.getProperty().getName();
		if (key.equals("owner")) {
			F7Utils.addF7Filter(e, new QFilter("id", "in", UserUtil.getAuthorizedOwnerIDs()));
			return;
		}
		// Every other lookup is scoped by the chosen channel, so without one the selection is
		// cancelled and an error is shown.
		DynamicObject owner = this.getF7Value("owner");
		if (owner == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请输入 销售渠道", "PromotionLimitEditPlugin_0", "drp-dpm-formplugin"));
			e.setCancel(true);
			return;
		}
		int index = e.getRow();

		switch (key) {
			case "owner":
				F7Utils.addF7Filter(e, UserUtil.getAuthorizedCommonUserOwnersFilter());
				break;
			case "promotionpolicy":
				F7Utils.addF7Filter(e, getPromotionPolicyFiler(index));
				break;
			case "item":
				PromotionUiUtil.addItemFilter(e, owner.getPkValue());
				break;
			case "unit":
				PromotionUiUtil.addUnitFilter(e, getView(), "item");
				break;
			case "attr":
				PromotionUiUtil.addAttrFilter(e, getView(), "item");
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the promotion policy lookup filter from four conditions: same owner, policystatus
	 * "D", a start/end window that contains the current time, and not already chosen on another
	 * policy row.
	 */
	private QFilter getPromotionPolicyFiler(int index) {
		//1.owner,生命周期=D 限定,排除非D的数据,时间在限定范围,排除不在的数据
		QFilter filter = null;
		//当前行已选的政策
		DynamicObject currentPolicy = (DynamicObject) this.getValue("promotionpolicy");
		// 0L stands in for an empty current row, so the current row's policy is the only one left
		// out of the exclusion set below.
		Object currentPolicyPkValue = currentPolicy != null ? currentPolicy.getPkValue() : (Object) 0L;
		DynamicObject owner = this.getF7Value("owner");
		filter = new QFilter("owner", "=", owner.getPkValue());
		filter.and(new QFilter("policystatus", "=", "D"));
		Date date = new Date();
		// Together with the next condition this keeps only policies active right now, e.g. start
		// 1st, end 31st, today the 15th passes.
		filter.and("endtime", ">=", date);
		filter.and("starttime", "<=", date);
		//排除掉已经选中的，本行除外
		Set<Object> alreadySelectPromotionPolicys = new HashSet<Object>();
		DynamicObjectCollection policyEntries = this.getModel().getEntryEntity("policy");
		for (DynamicObject policyEntry : policyEntries) {
			DynamicObject policy = policyEntry.getDynamicObject("promotionpolicy");
			if (policy == null) {
				continue;
			}
			if (policy.getPkValue() == currentPolicyPkValue) {
				continue;
			}
			alreadySelectPromotionPolicys.add(policy.get("id"));
		}
		// When no policy is selected on any other row the set is empty, and this condition
		// excludes nothing.
		filter.and("id", "not in", alreadySelectPromotionPolicys);

		return filter;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs after super, so the default channel is set on the freshly created data.
		initDefaultOwner();
	}

	private void initDefaultOwner() {
		// Uses the first channel returned for the current user. If the user has none, owner stays
		// empty and every non-owner F7 will refuse to open.
		Object userId = UserUtil.getUserID();
		List<DynamicObject> owners = UserUtil.getOwners(userId);
		Object id = null;
		if (owners.size() > 0) {
			id = owners.get(0).getPkValue();//默认为第一个销售渠道
			this.setValue("owner", id);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Panel visibility is applied from the bound values before the base class binds.
		this.checkIsActOnPolicy();
		this.checkLimitType();
		super.afterBindData(e);

		DynamicObject customerrange = (DynamicObject) this.getValue("customerrangeid");
		if (isAddNew()) {
			// Events are off because the owner case of propertyChanged would refresh the child
			// page, whose id is not cached until showCustomerRangePanel runs below.
			this.triggerChangeEvent = false;
			setOwnerFromCache("owner");
			this.triggerChangeEvent = true;
			// Called after the owner is set, so the new channel is passed to the sub-form as
			// "ownerid".
			showCustomerRangePanel(customerrange == null ? null : customerrange.getPkValue(),
					OperationStatus.ADDNEW);
			//新增，清空明细信息
			this.getModel().deleteEntryData("policy");
		} else {
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			showCustomerRangePanel(customerrange == null ? null : customerrange.getPkValue(), status);
			String billstatus = this.getValue("status").toString().trim();
			//单据已提交或已审核时，工具条不可用
			if ("B".equals(billstatus) || "C".equals(billstatus)) {
				//不可用
				this.setDisVisible(
						new String[]{"promotionpolicytoolbar", "promotionpolicytoolbar1", "limitruletoolbar"});
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Programmatic changes made while the flag is false are ignored here; see limitQtyChanged,
		// itemChanged and confirmCallBack.
		if (!this.triggerChangeEvent) {
			return;
		}
		String key = e.getProperty().getName();
		// Only the first change-set entry is used, for both the row index and the new value.
		int index = e.getChangeSet()[0].getRowIndex();
		switch (key) {
			//销售渠道变更，刷新渠道范围并清空分录
			case "owner":
				// A new channel invalidates the chosen policies and limit items, so both entries
				// are reset to one blank row each.
				this.refreshChildPageOwner();
				this.clearEntry("policy");
				this.clearEntry("qtylimititems");

				break;
			case "isactonpolicy":
				boolean newIsactonpolicy = (Boolean) e.getChangeSet()[0].getNewValue();
				this.isactonpolicyChanged(newIsactonpolicy);
				break;
			case "limitqty":
				this.limitQtyChanged(index);
				break;
			case "unit":
				// Base quantities are recomputed only once a unit is present; clearing the unit
				// leaves them as they were.
				if (this.getValue("unit", index) != null) {
					this.limitQtyChanged(index);
				}
				break;
			case "limittype":
				//所设限额度是金额时，需要开启 对促销政策限量
				String limitType = (String) this.getValue("limittype");
				// An amount limit is only allowed when isactonpolicy is on. Otherwise limittype is
				// set back to its old value, with events off so this case does not run again, and
				// the rows and panels are left as they were.
				if ("amt".equals(limitType) && !this.getBooleanValue("isactonpolicy")) {
					this.getView().showTipNotification(ResManager.loadKDString("限量类型为 金额 时，需要开启 对促销政策限量", "PromotionLimitEditPlugin_1", "drp-dpm-formplugin"));
					Object oldValue = e.getChangeSet()[0].getOldValue();
					this.triggerChangeEvent = false;
					this.setValue("limittype", oldValue);
					this.triggerChangeEvent = true;
					break;
				}
				// The new value is applied to both panels and entry rows: checkLimitType reads it
				// from the model, changeLimitType resets the qty entry.
				String newLimitType = (String) e.getChangeSet()[0].getNewValue();
				this.checkLimitType();
				this.changeLimitType(newLimitType);
				break;
			case "item":
				this.itemChanged(index);
				break;
			default:
				break;
		}
	}

	/**
	 * Leaves the entry with exactly one empty row rather than none.
	 */
	protected void clearEntry(String entryName) {
		this.getModel().deleteEntryData(entryName);
		this.getModel().createNewEntryRow(entryName);
	}

	/**
	 * A null type hides the whole limit panel. "amt" shows only the amount panel, "qty" shows the
	 * quantity panel and limitforpresent. Any other value leaves visibility unchanged.
	 */
	private void checkLimitType() {
		String limitType = (String) this.getValue("limittype");
		if (limitType == null) {
			this.setDisVisible(new String[]{"limitcontextflex"});
			this.setDisVisible(new String[]{"limitforpresent"});
		} else {
			if ("amt".equals(limitType)) {
				this.setVisible(new String[]{"limitcontextflex"});
				this.setVisible(new String[]{"amountflex"});
				this.setDisVisible(new String[]{"qtylimitflex"});
				this.setDisVisible(new String[]{"limitforpresent"});
			} else if ("qty".equals(limitType)) {
				this.setVisible(new String[]{"limitcontextflex"});
				this.setDisVisible(new String[]{"amountflex"});
				this.setVisible(new String[]{"qtylimitflex"});
				this.setVisible(new String[]{"limitforpresent"});

			}
		}
	}

	/**
	 * The qty entry is always emptied, and a blank row is added only for "qty"; for "amt" it stays
	 * empty.
	 */
	private void changeLimitType(String newLimitType) {
		//改变限量内容的录入界面
		this.getModel().deleteEntryData("qtylimititems");
		if ("qty".equals(newLimitType)) {
			this.getModel().createNewEntryRow("qtylimititems");
		}
	}

	/**
	 * 设置对促销政策限量开关界面UI
	 */
	private void checkIsActOnPolicy() {
		// Shows the policy panel only while the switch is on; the entry rows are handled
		// separately by changeActOnPolicy.
		if (this.getBooleanValue("isactonpolicy")) {
			//true
			this.setVisible(new String[]{"promotionpolicyflex"});

		} else {
			//false
			this.setDisVisible(new String[]{"promotionpolicyflex"});

		}
	}

	/**
	 * Existing policy rows are always discarded; turning the switch on starts with one blank row.
	 */
	private void changeActOnPolicy(Boolean newValue) {
		this.getModel().deleteEntryData("policy");
		if (newValue) {//选中时默认增加一行
			this.getModel().createNewEntryRow("policy");
		}
	}

	/**
	 * 刷新 子页的owner
	 */
	private void refreshChildPageOwner() {
		// Reads the page id cached by showCustomerRangePanel. The child's owner is replaced and
		// its range rows are deleted, and sendFormAction pushes those changes to the client.
		String pageid = this.getPageCache().get(PAGE_CUSTOMERRANGE);
		IDataModel childmodel = this.getView().getView(pageid).getModel();
		childmodel.setValue("owner", getModel().getValue("owner"));
		childmodel.deleteEntryData("entryentity");
		this.getView().sendFormAction(this.getView().getView(pageid));
	}

	private void isactonpolicyChanged(boolean newIsactonpolicy) {
		// Only switching off with a policy on the first row asks for confirmation. The outcome is
		// then handled in confirmCallBack and nothing else runs here.
		if (!newIsactonpolicy) {
			DynamicObjectCollection policys = getModel().getEntryEntity("policy");
			if (policys != null && policys.size() > 0 && policys.get(0).getDynamicObject("promotionpolicy") != null) {
				//如果关闭对政策型限量，且该分录有数据，需要确认后才能继续操作,跳转确认框
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isactonpolicyCallBack", this);
				this.getView().showConfirm(ResManager.loadKDString("关闭后，已选的促销政策将被清空，请确认是否关闭。", "PromotionLimitEditPlugin_9", "drp-dpm-formplugin"),
						MessageBoxOptions.YesNo, ConfirmTypes.Save, confirmCallBacks);
				return;
			}
		}
		this.checkIsActOnPolicy();
		this.changeActOnPolicy(newIsactonpolicy);
	}

	/**
	 * Events are off while the derived quantities are written, and every exit path turns them back
	 * on.
	 */
	private void limitQtyChanged(int index) {
		triggerChangeEvent = false;
		BigDecimal limitQty = (BigDecimal) this.getValue("limitqty", index);
		DynamicObject unit = (DynamicObject) this.getValue("unit", index);
		DynamicObject item = (DynamicObject) this.getValue("item", index);
		if (item == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("商品或计量单位为空，请先维护商品跟计量单位。", "PromotionLimitEditPlugin_10", "drp-dpm-formplugin"));
			triggerChangeEvent = true;
			return;
		}
		// Combination items need no unit: their base quantity equals the entered one, e.g.
		// limitqty 5 sets leftlimitqty, limitbaseqty and leftlimitbaseqty all to 5.
		boolean iscombination = item.getBoolean("iscombination");
		if (!iscombination && unit == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("商品或计量单位为空，请先维护商品跟计量单位。", "PromotionLimitEditPlugin_10", "drp-dpm-formplugin"));
			triggerChangeEvent = true;
			return;
		}
		BigDecimal limitBaseQty = limitQty;
		if (!iscombination) {
			// Other items convert the entered quantity into the item's base unit through the unit
			// handler.
			limitBaseQty = this.getUnitFormHandler().getBaseQty(item.get("id"), limitQty, unit.get("id"));
		}
		// The remaining quantities start equal to the full limit.
		this.setValue("leftlimitqty", limitQty, index);
		this.setValue("limitbaseqty", limitBaseQty, index);
		this.setValue("leftlimitbaseqty", limitBaseQty, index);
		triggerChangeEvent = true;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		switch (messageBoxClosedEvent.getCallBackId()) {
			case "isactonpolicyCallBack":
				// Yes: the model already holds false, so that value is applied to the panel and
				// the policy rows, which clears them.
				if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
					this.checkIsActOnPolicy();
					this.changeActOnPolicy(this.getBooleanValue("isactonpolicy"));
				} else {
					//否
					this.triggerChangeEvent = false;
					this.setValue("isactonpolicy", true);
					this.triggerChangeEvent = true;

				}
				break;
			default:
				break;
		}
	}

	private void itemChanged(int index) {
		// Events are off so the base unit, unit and attr updates made by PromotionUiUtil do not
		// re-enter propertyChanged.
		this.triggerChangeEvent = false;
		IDataModel model = this.getView().getModel();
		DynamicObject item = (DynamicObject) model.getValue("item", index);
        if (item==null){
            this.triggerChangeEvent = true;
            return;
        }
		PromotionUiUtil.itemChanged(this.getView(), "item", "baseunit", "unit", "attr", index);
		this.triggerChangeEvent = true;
	}

	// 设置客户新单的“销售渠道”字段默认值
	protected void setOwnerFromCache(String fieldname) {
		// An empty field name falls back to "owner". The value comes from the caller's
		// "ownerid4cache" custom parameter and is left unset when that parameter is absent.
		if (StringUtils.isEmpty(fieldname))
			fieldname = "owner";
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Object ownerid4cache = fsp.getCustomParam("ownerid4cache");
		if (ownerid4cache != null) {
			this.getModel().setValue(fieldname, ownerid4cache);
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		super.addItemClickListeners(new String[]{TOOLBAR});
		// These five fields route their lookups to beforeF7Select.
		this.addF7Listener(this, new String[]{"item", "unit", "attr", "promotionpolicy", "owner"});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
			case "submit":
			case "save":
				// On success the customer range is saved before the bill itself, so the bill
				// stores the range's id. saveOrUpdateCustomerrange throws on invalid ranges, which
				// also stops the operation.
				if (this.validateSave()) {
					this.beforeExcuteSave();
				} else {
					args.setCancel(true);
				}
				this.getModel().getDataEntity().get("starttime");//开始时间
				break;
			default:
				break;
		}
	}

	private boolean validateSave() {

		// With the switch on, an empty policy entry or a single blank row is rejected.
		Boolean isactonpolicy = this.getBooleanValue("isactonpolicy");
		if (isactonpolicy) {
			DynamicObjectCollection policys = getModel().getEntryEntity("policy");
			if (policys == null || policys.size() == 0 || (policys.size() == 1
					&& policys.get(0).getDynamicObject("promotionpolicy") == null)) {
				this.getView().showErrorNotification(ResManager.loadKDString("限量促销政策 不能为空", "PromotionLimitEditPlugin_2", "drp-dpm-formplugin"));
				return false;
			}
		}
		String limitType = (String) this.getValue("limittype");

		// A null limit type is mapped to "" so the switch does not fail and no content check runs.
		switch (limitType == null ? "" : limitType) {
			case "qty":
				DynamicObjectCollection qtylimititems = getModel().getEntryEntity("qtylimititems");
				if (qtylimititems == null || qtylimititems.size() == 0) {
					//为空，不能保存
					this.getView()
							.showErrorNotification(ResManager.loadKDString("限量内容   不能为空", "PromotionLimitEditPlugin_3", "drp-dpm-formplugin"));
					return false;
				}

				List<String> erroRows = new ArrayList<>();
				DynamicObject presentitem = null;
				DynamicObject presentattr = null;
				boolean iscombination = false;
				// A row fails without an item. A non-combination item also fails without a unit,
				// or without an attr when the item has assist attributes. Failed rows are
				// collected by Seq, e.g. "2,5".
				for (DynamicObject entry : qtylimititems) {
					presentitem = entry.getDynamicObject("item");
					if (presentitem == null) {
						erroRows.add(entry.getString("Seq"));
						continue;
					}
					iscombination = presentitem.getBoolean("iscombination");
					if (!iscombination) {
						if (entry.getDynamicObject("unit") == null) {
							erroRows.add(entry.getString("Seq"));
							continue;
						}
						presentattr = entry.getDynamicObject("attr");
						if (presentattr == null) {
							if (PromotionUiUtil.hasAssistAttr(presentitem.getPkValue())) {
								erroRows.add(entry.getString("Seq"));
								continue;
							}
						}
					}
				}
				if (erroRows.size() != 0) {
					this.getView().showErrorNotification(MessageFormat.format("限量内容中,第{0}行数据缺少商品或计量单位、辅助属性。", String.join(",", erroRows)));
					return false;
				}
				break;
			default:
				break;
		}
		return true;
	}

	private void beforeExcuteSave() {
		this.handleCustomerRangeSave();
	}

	private void handleCustomerRangeSave() {
		DynamicObject customerRange = this.saveOrUpdateCustomerrange();
		this.setValue("customerrangeid", customerRange);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Submit, unsubmit, audit and unaudit all end with the toolbars synced to the new status
		// on both this form and the sub-form.
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
			case "save":
				OperationResult result = args.getOperationResult();
				// The customer range was already saved in beforeDoOperation. If a new bill's save
				// fails, that range record is deleted again. This happens only for "save".
				if (!result.isSuccess() && isAddNew()) {//删除失败的多余数据
					// This is the range record that handleCustomerRangeSave wrote into
					// customerrangeid before the save ran.
					DynamicObject customerRange = (DynamicObject) this.getValue("customerrangeid");
					DeleteServiceHelper.delete(customerRange.getDataEntityType(),
							new Object[]{customerRange.getPkValue()});
				}
				break;
			//提交、审核等操作后，按单据状态刷新工具条
			case "submit":
			case "unsubmit":
			case "unaudit":
			case "audit":

				String billstatus = this.getValue("status").toString().trim();
				String pageid = this.getPageCache().get(PAGE_CUSTOMERRANGE);
				//未提交、未审核时工具条可用，否则不可用
				if (!"B".equals(billstatus) && !"C".equals(billstatus)) {
					//可用
					this.setVisible(
							new String[]{"promotionpolicytoolbar", "promotionpolicytoolbar1", "limitruletoolbar"});
					this.getView().getView(pageid).setVisible(Boolean.valueOf(true), new String[]{"advcontoolbarap"});
					this.getView().getView(pageid).setEnable(Boolean.valueOf(true), new String[]{"entryentity"});

				} else {
					//不可用
					this.setDisVisible(
							new String[]{"promotionpolicytoolbar", "promotionpolicytoolbar1", "limitruletoolbar"});
					this.getView().getView(pageid).setVisible(Boolean.valueOf(false), new String[]{"advcontoolbarap"});
					this.getView().getView(pageid).setEnable(Boolean.valueOf(false), new String[]{"entryentity"});

				}
				// Pushes the sub-form's visibility and enable changes to the client.
				this.getView().sendFormAction(this.getView().getView(pageid));

				break;
			default:
				break;
		}
	}

	private void showCustomerRangePanel(Object rangeid, OperationStatus status) {
		// Each call takes a fresh page id and caches it before showing the form, so later lookups
		// by PAGE_CUSTOMERRANGE find this page.
		BaseShowParameter parameter = new BaseShowParameter();
		String pageid = parameter.getPageId();
		this.getPageCache().put(PAGE_CUSTOMERRANGE, pageid);
		parameter.setFormId("dpm_customerrange");
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey("customerrange");
		// The sub-form opens in the bill's own status, and receives the channel and an existing
		// range id as custom parameters when present.
		parameter.setStatus(status);
		DynamicObject owner = (DynamicObject) this.getModel().getValue("owner");
		if (owner != null) {
			parameter.setCustomParam("ownerid", owner.getPkValue());
		}
		if (rangeid != null) {
			parameter.setCustomParam("id", rangeid);
		}

		this.getView().showForm(parameter);
		// The sub-form's owner field is hidden because its channel always comes from this bill.
		this.getView().getView(pageid).setVisible(Boolean.valueOf(false), new String[]{"owner"});
		//隐藏明细界面
		this.getView().getView(pageid).setVisible(Boolean.valueOf(false), new String[]{"entrydetail"});

		String billstatus = this.getValue("status").toString().trim();
		//单据已提交或已审核时，工具条不可用
		if ("B".equals(billstatus) || "C".equals(billstatus)) {
			//不可用
			this.getView().getView(pageid).setVisible(Boolean.valueOf(false), new String[]{"advcontoolbarap"});
			this.getView().getView(pageid).setEnable(Boolean.valueOf(false), new String[]{"entryentity"});

		}

		// Sends the hide and disable calls made above to the client.
		this.getView().sendFormAction(this.getView().getView(pageid));
	}

	private DynamicObject saveOrUpdateCustomerrange() {
		//从子界面获取数据
		String pageid = this.getPageCache().get(PAGE_CUSTOMERRANGE);
		// The range record is taken from the sub-form's model, which the user edited directly.
		DynamicObject range = this.getView().getView(pageid).getModel().getDataEntity(true);
		DynamicObjectCollection entryEntitys = range.getDynamicObjectCollection("entryentity");
		StringBuilder errorinfo = new StringBuilder();
		if (entryEntitys == null) {
			errorinfo.append("请维护有效的渠道范围。");
		} else {
			//验证非空，重复数据
			StringBuilder strkeys = null;
			String key = "";
			List<String> keys = new ArrayList<>(entryEntitys.size());
			List<String> repeatSeq = new ArrayList<>(entryEntitys.size());
			List<String> emptySeq = new ArrayList<>(entryEntitys.size());
			// Each row's key joins the primary keys of its filled fields with '_', e.g. province 1
			// and customer 9 give "1_9_". Rows with no filled field are listed as empty, and rows
			// repeating an earlier key are listed as duplicates.
			for (DynamicObject entry : entryEntitys) {
				strkeys = new StringBuilder();
				setKeys(strkeys, entry.getDynamicObject("province"));
				setKeys(strkeys, entry.getDynamicObject("city"));
				setKeys(strkeys, entry.getDynamicObject("area"));
				setKeys(strkeys, entry.getDynamicObject("saleorgid"));
				setKeys(strkeys, entry.getDynamicObject("customergroup"));
				setKeys(strkeys, entry.getDynamicObject("customergrade"));
				setKeys(strkeys, entry.getDynamicObject("customer"));
				key = strkeys.toString();
				if (key.isEmpty()) {
					emptySeq.add(entry.getString("Seq"));
					continue;
				}
				if (keys.contains(key)) {
					repeatSeq.add(entry.getString("Seq"));
					continue;
				}
				keys.add(key);
			}
			if (repeatSeq.size() > 0) {
				errorinfo.append(String.format("分录%s存在重复数据，请重新维护。", String.join(",", repeatSeq)));
			}
			if (emptySeq.size() > 0) {
				errorinfo.append(String.format("分录%s为空，请重新维护。", String.join(",", emptySeq)));
			}
		}

		// Any empty or duplicate row throws, which cancels the bill operation before anything is
		// saved.
		if (errorinfo.length() > 0) {
			//不做保存
			throw new KDBizException(String.format("渠道范围：%s", errorinfo));
		}

		//id为0时重新生成
		if (range.getPkValue().equals(0L)) {
			range.set("id", DBServiceHelper.genGlobalLongId());
		}
		range.getDataEntityType().getProperties();
		SaveServiceHelper.save(new DynamicObject[]{range});
		return range;
	}

	/**
	 * Null fields add nothing to the key, so a row with every field empty yields an empty key.
	 */
	private void setKeys(StringBuilder strkeys, DynamicObject object) {
		if (object != null) {
			strkeys.append(object.getPkValue());
			strkeys.append('_');
		}
	}


}
