/*
 * Base edit form for a promotion result. It loads, copies or creates the result record from the
 * show parameters. It embeds a dpm_itemrange child form in a container and keeps that child's page
 * id in the page cache. It limits the condition picker to the ids in the conditionexp parameter.
 * Confirming, by button or by the confirm operation, lets the subclass adjust the record, sets its
 * item range from the parent's sales-condition page, saves it, records a result-type relation once
 * and returns the saved id to the parent.
 */
package kd.drp.dpm.formplugin.result;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.OperationUtil;
import kd.drp.mdr.formplugin.MdrBasePlugin;

/**
 * 促销优惠结果的编辑页面基类
 */
public abstract class AbstractPromotionResultEditPlugin extends MdrBasePlugin implements BeforeF7SelectListener {

	public static final String BTN_CANCEL = "btn_cancel";
	public static final String BTN_CONFIRM = "btn_confirm";
	public static final String BTN_PREVIOUS = "btn_previous";
    public static final String CONFIRM = "confirm";
    
	/**
	 * Button panel, hidden when the form is shown in view status.
	 */
	public static final String FLEX_BTN = "btn_flex";
	/**
	 * Content container: hidden for a new record, shown for an existing one, and disabled in view
	 * status.
	 */
	public static final String CONTENTFLEX = "contentflex";
	//存放商品范围pageid的页面缓存key
	public static final String PAGE_ITEMRANGE = "page_itemrange";
	//商品范围容器的key
	public static final String FLEX_ITEMRANGE = "flex_itemrange";
	public static final String ITEMRANGE = "itemrange";//商品范围
	/**
	 * Sales condition F7 field, whose choices are limited in beforeF7Select.
	 */
	public static final String CONDITION = "condition";
	public static final String OWNER = "owner";


	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		Object id = getIdInShowParam();
		if (id != null) {
			DynamicObject result = BusinessDataServiceHelper.loadSingle(id, this.getModelName());
			// When the iscopy parameter parses as true, the loaded record goes through the
			// subclass's CopyResultData and the copy becomes the form data; otherwise the loaded
			// record is edited directly.
			if(Boolean.parseBoolean(this.getView().getFormShowParameter().getCustomParam("iscopy").toString())) {
				e.setDataEntity(CopyResultData(result));
			}else {
				e.setDataEntity(result);
			}
            
		} 
	}

	protected void setItemRangeVisiable(boolean isvisiable){
		this.getView().setVisible(isvisiable, new String[]{FLEX_ITEMRANGE});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// No id parameter means a new record: the owner comes from the ownerid parameter and the
		// content area stays hidden.
		if (this.getIdInShowParam() == null) {
			Object ownerid = getView().getFormShowParameter().getCustomParam("ownerid");
			setValue(OWNER, ownerid);
			getView().setVisible(Boolean.FALSE, new String[] { CONTENTFLEX });
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] { CONTENTFLEX });
		}
		
		//商品范围
		DynamicObject itemrange = this.getModel().getDataEntity(true).getDynamicObject(ITEMRANGE);
		// The owner is set above before the panel opens, so the child form receives the current
		// owner; a record without an item range opens the panel with a null id.
		if(itemrange==null) {
			openItemrangePanel(null);
		}else {
			//当前的商品范围
			openItemrangePanel(itemrange.getPkValue());
		}
		
		// 界面状态为查看时，就让界面为全部禁用
		if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
			this.getView().setEnable(Boolean.FALSE, new String[] { CONTENTFLEX });
			//隐藏按钮面板
			this.getView().setVisible(false,new String[] {FLEX_BTN});
		}		
	}

	protected Object getOwnerID() {
		return this.getF7PKValue(OWNER);
	}

	private Object getIdInShowParam() {
		return this.getView().getFormShowParameter().getCustomParam("id");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The confirm button, like the confirm operation, runs btnConfirmClick.
		super.addClickListeners(new String[] { BTN_CANCEL, BTN_CONFIRM, BTN_PREVIOUS });
		// F7控件注册
		super.addF7Listener(this, new String[] { CONDITION });
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// /
	// / F7设置数据过滤条件
	// /
	// ///////////////////////////////////////////////////////////////////////////////
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if (CONDITION.equals(key)) {
			// 按条件分析中的条件关联
			String conditionexp = getConditionExp();
			// A missing or blank expression restricts the list to id 0 instead of leaving it
			// unfiltered.
			if (conditionexp == null || conditionexp.trim().isEmpty()) {
				F7Utils.addF7Filter(e, new QFilter("id", "=", 0));
			} else {
				// The expression is split on the regex AND|OR, so each operand becomes one value
				// of the in filter; for example, 1AND2OR3 gives 1, 2 and 3.
				F7Utils.addF7Filter(e, new QFilter("id", "in", conditionexp.split("AND|OR"))); // 过滤出存在的条件
			}
		} 
	}
	
	//从显示参数中获取条件表达式
	protected String getConditionExp() {
		return (String) getView().getFormShowParameter().getCustomParam("conditionexp");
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
		// Only the confirm operation key is handled here; every other operation passes through
		// unchanged.
		switch (key) {
		case CONFIRM:
			btnConfirmClick();
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Button btn = (Button) e.getSource();
		String btnname = btn.getKey();
		switch (btnname) {
		case BTN_CONFIRM:
			// A failed check or save throws, so the view stays open.
			btnConfirmClick();
			//标志数据已经保存
			closeView();
			break;
		case BTN_CANCEL:
			closeView();
			break;
		case BTN_PREVIOUS:
			// Hands the marker string opentypeselect back to the parent before closing.
			getView().returnDataToParent("opentypeselect");
			closeView();
			break;
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////
	// /
	// / 以下是自定义方法处理
	// /
	// ///////////////////////////////////////////////////////////////////////////////
	
	protected boolean isAssociatedCondition() {
		// True once a sales condition has been picked; getAssociatedConditonObj needs this to be
		// true.
		return (this.getModel().getValue(CONDITION) == null) ? false : true;
	}
	
	/**
	 * 获取销售条件的对象
	 * 
	 * @return
	 */
	protected DynamicObject getAssociatedConditonObj() {
		DynamicObject condition = (DynamicObject) this.getModel().getValue(CONDITION);
		// Reloads the full dpm_condition record by the picked value's primary key.
		return BusinessDataServiceHelper.loadSingle(condition.getPkValue(), "dpm_condition");
	}
	
	private void closeView() {
		// Clears the changed flag first, so the view closes with its model marked as unchanged.
		this.getModel().setDataChanged(false);
		this.getView().close();
	}
	
	/**
	 * 打开商品范围
	 */
	final protected void openItemrangePanel(Object rangeid) {
		// 商品范围
		BaseShowParameter parameter = new BaseShowParameter();
		// The child form opens inside the FLEX_ITEMRANGE container and receives the range id, the
		// current owner, the iscopy flag and this form's status, so it follows copy and view mode.
		parameter.setFormId("dpm_itemrange");
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(FLEX_ITEMRANGE);
		parameter.setCustomParam("id", rangeid);
		parameter.setCustomParam("ownerid", getF7PKValue(OWNER));
		parameter.setCustomParam("iscopy",this.getView().getFormShowParameter().getCustomParam("iscopy"));
		//设置状态
		parameter.setStatus(this.getView().getFormShowParameter().getStatus());
		getView().showForm(parameter);
		// 要放入缓存
		getPageCache().put(PAGE_ITEMRANGE, parameter.getPageId());
	}
	
	/**
	 * 关闭商品范围panel
	 */
	final protected void closeItemrangePanel() {
		// The child is found by the page id that openItemrangePanel cached, so that method must
		// have run first.
		String pageid = getPageCache().get(PAGE_ITEMRANGE);
		this.getView().getView(pageid).close();
	}
	
	/**
	 * 隐藏商品范围
	 */
	final protected void hideItemrangePanel() {
		this.getView().setVisible(false, new String[] {FLEX_ITEMRANGE});
	}
	
	/**
	 * 显示商品范围
	 */
	final protected void showItemrangePanel() {
		this.getView().setVisible(true, new String[] {FLEX_ITEMRANGE});
	}

	/**
	 * 更新商品范围
	 * @param itemrange
	 */
	protected void setItemrange(DynamicObject itemrange) {
		
		// Like closeItemrangePanel, this depends on the page id cached by openItemrangePanel.
		String pageid = getPageCache().get(PAGE_ITEMRANGE);
		IFormView  itemrangeview= this.getView().getView(pageid);
		IDataModel model = itemrangeview.getModel();		
		// The writes are wrapped in beginInit and endInit as initialization; existing rows are
		// deleted and exactly entrys.size() rows are created, then filled by index, so row i
		// mirrors source row i.
		model.beginInit();
		model.setValue("owner", itemrange.get("owner"));
		model.deleteEntryData("entryentity");
		//把itemrange中的商品信息拷贝到商品范围页面的分录中
		DynamicObjectCollection entrys=itemrange.getDynamicObjectCollection("entryentity");	
		model.batchCreateNewEntryRow("entryentity",entrys.size());
		for(int i=0;i<entrys.size();i++) {			
			model.setValue("item", entrys.get(i).get("item"), i);
			model.setValue("itemclass", entrys.get(i).get("itemclass"), i);
			model.setValue("itembrand", entrys.get(i).get("itembrand"), i);
			model.setValue("unit", entrys.get(i).get("unit"), i);
			model.setValue("attr", entrys.get(i).get("attr"), i);
			model.setValue("isremoved", entrys.get(i).get("isremoved"), i);			
		}
		model.endInit();
		// The child view is refreshed and its pending actions are sent, so the copied rows appear.
		itemrangeview.updateView();
		getView().sendFormAction(this.getView().getView(pageid));
	}
	
	/**
	 * 拷贝结果数据，子类重写
	 * @throws KDBizException 
	 */
	public abstract  DynamicObject CopyResultData(DynamicObject result) throws KDBizException ;
	/**
	 * 在确认结果之前需处理的,子类重写
	 */
	public abstract void beforeConfirmResult(DynamicObject result) throws KDBizException ;

	/**
	 * 取父页面中销售条件页面的数据
	 */
	final protected DynamicObject getItemRange() {
		// The sales-conditions page id comes from the parent view's cache, so this form must be
		// opened from a parent that cached it.
		String pageid = this.getView().getParentView().getPageCache().get("page_salesconditions");
		return this.getView().getView(pageid).getModel().getDataEntity(true);
	}

	/**
	 * Runs in order: subclass hook, item-range link, save, relation record, return of the id; a
	 * KDBizException at any step stops the later ones.
	 */
	private void btnConfirmClick() {
		//优惠结果
		DynamicObject result = getModel().getDataEntity(true);
		
		//确认前由子类处理结果
		this.beforeConfirmResult(result);
		
		Object itemrangeid = null;
		
		DynamicObject batchType = (DynamicObject) this.getValue("batchtype");
		// For example, a batch type with number itemrange takes the itemrange value from the
		// parent's sales-condition record; any other batch type, or none, leaves itemrangeid null,
		// so the result's item range is cleared.
		if ((batchType == null) ? false : "itemrange".equals(batchType.getString("number"))) {
			//从父页面中获取
			DynamicObject itemrange = this.getItemRange();
			if (itemrange != null) {
                itemrangeid = itemrange.get(ITEMRANGE);
            }
		}
		result.set(ITEMRANGE, itemrangeid);
				
		// 调用保存
		OperationResult opresult = OperationUtil.invokeOperation(result, "save");
		// On failure the result is shown, nothing is returned to the parent and the confirm is
		// aborted.
		if (!opresult.isSuccess()) {
			// 保存失败时显示操作结果
			getView().showOperationResult(opresult);
			throw new KDBizException(opresult.getMessage());
		}
		// Only one entity is saved, so the first success id is the result's id.
		Object  resultid = opresult.getSuccessPkIds().get(0);
		//保存促销优惠类型与优惠信息的关系,已存在则不重复保存
		if(!QueryServiceHelper.exists("dpm_result_relation", resultid)) {
			DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("dpm_result_relation");
			// The result type is found by matching its metadata number to the result's entity
			// name, so each subclass's entity maps to its own type.
			DynamicObject resulttype = BusinessDataServiceHelper.loadSingle("dpm_resulttype", "id",
					new QFilter[] { new QFilter("metadata.number", "=", result.getDataEntityType().getName()) });
			relation.set("id", resultid);
			relation.set("resulttype", resulttype);			
			SaveServiceHelper.save(relation.getDataEntityType(), new DynamicObject[] { relation });
			
		}
		
		getView().returnDataToParent(resultid);
	}

}
