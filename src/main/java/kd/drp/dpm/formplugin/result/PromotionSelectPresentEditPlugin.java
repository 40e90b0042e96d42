/*
 * Shows the gift bags from a cached promotion result, lets the user pick bags and fill in gift
 * quantities, and returns the picks to the parent view. afterCreateNewData reads the cache key,
 * keeps the executions of type "addpresentbag", loads their dpm_result_present records and writes
 * one entry row per bag. It also parks each bag's detail rows in the static presentBagInfos map
 * under "pageid_bagpk", and ticking a row copies them from there into the sub-entry. Ticking and
 * unticking rows and editing quantities keep the sub-entry and each parent's sumpresentqty in
 * step. On confirm, two checks run before AddPresentExecution objects are built and returned, and
 * beforeClosed drops this page's map entries.
 */
package kd.drp.dpm.formplugin.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.drp.dbd.common.util.DynamicObjectUtils;
import kd.drp.dpm.common.model.execution.impl.AddPresentExecution;
import kd.drp.mdr.common.model.dpm.PromotionApiResult;
import kd.drp.mdr.formplugin.MdrBasePlugin;
import kd.drp.mdr.formplugin.MdrFormPlugin;
import kd.drp.mdr.servicehelper.PromotionServiceHelper;

/**
 * 促销引擎--计算
 * 执行返回的结果(增赠)--选择赠品包--编辑提交
 *
 */
public class PromotionSelectPresentEditPlugin extends MdrBasePlugin {
	// 赠品包的相关信息
	protected final static Map<String, DynamicObjectCollection> presentBagInfos = new ConcurrentHashMap<>();

	public final static String BTN_CANCEL = "btcancel";
	public final static String BTN_CONFIRM = "btconfirm";

	/**
	 * Field keys used on both the bag entry (isselect, presentbagtype) and the detail sub-entry
	 * (presentqty, presenttype).
	 */
	public final static String ISSELECT = "isselect";
	public final static String PRESENTQTY = "presentqty";
	public final static String PRESENTBAGTYPE = "presentbagtype";
	public final static String PRESENTTYPE = "presenttype";
	public final static String SUBENTRYENTITY = "subentryentity";
	public final static String ENTRYENTITY = "entryentity";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String promotionCacheKey = getStringInShowParam();
		// Without a cache key in the show parameter the form stays empty.
		if (promotionCacheKey == null || promotionCacheKey.isEmpty()) {
			return;
		}
		PromotionApiResult result = PromotionServiceHelper.getPromotionResult(promotionCacheKey);
		List<DynamicObject> executionlist = result.getExecutions();
		if (executionlist.isEmpty()) {
			return;
		}
		// Keyed by result id, so when several execution entries name the same result, the multiple
		// and sourceentryids of the first one are kept.
		Map<Object, AddPresentExecution> resultids = new HashMap<>();
		DynamicObjectCollection entrys = null;
		String type = "";
		Object resultid = null, policyid = null;
		// 取出增赠包中的增赠策略，赠品包id，
		for (DynamicObject execution : executionlist) {
			DynamicObject policy = execution.getDynamicObject("policy");
			policyid = policy.getPkValue();
			entrys = execution.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				type = entry.getString("type");
				// Only entries of type "addpresentbag" describe a gift-bag result; all other
				// execution entries are ignored.
				if ("addpresentbag".compareTo(type) != 0) {
					continue;
				}
				resultid = entry.get("resultid");
				if (!resultids.containsKey(resultid)) {
					AddPresentExecution presentexecution = new AddPresentExecution();
					// The resultid slot carries the policy primary key here; the row built below
					// writes it into the "policyid" field.
					presentexecution.setResultid(policyid);
					presentexecution.setMultiple(entry.getInt("multiple"));
					presentexecution.setSourceentryids(entry.getString("sourceentryids"));
					resultids.put(resultid, presentexecution);
				}
			}
		}
		// No gift-bag result was found, so there is nothing to load or show.
		if (resultids.size() <= 0) {
			return;
		}
		//取出增赠包
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(resultids.keySet().toArray(),
				MetadataServiceHelper.getDataEntityType("dpm_result_present"));
		List<DynamicObject> resultinfos = new ArrayList<>(dynamicObjects.length);
		Collections.addAll(resultinfos, dynamicObjects);

		//填充数据到表单多行子单据字段
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();

		// Field order here must match the value order of every addRow array below.
		TableValueSetter vs = new TableValueSetter();
		vs.addField("policyid");
		vs.addField("resultid");
		vs.addField("presentbagid");//通过此id取出赠品包明细
		vs.addField("multiple");
		vs.addField("sourceentryids");
		vs.addField("presentbag");
		vs.addField("presentsumqty");
		vs.addField("presentbagtype");

		// Sorting by the key as a string gives a fixed row order, for example "10" before "9".
		resultinfos.sort(Comparator.comparing(x -> x.getPkValue().toString()));
		String pageid = this.getView().getPageId();
		for (DynamicObject resultinfo : resultinfos) {
			resultid = resultinfo.getPkValue();
			AddPresentExecution presentexecution = resultids.get(resultid);
			DynamicObjectCollection presentbagentitys = resultinfo.getDynamicObjectCollection("presentbagentity");
			// Sorts the bag rows by type so that bags of the same type are listed together.
			presentbagentitys.sort(Comparator.comparing(x -> DynamicObjectUtils.getString(x, "presentbagtype")));
			for (DynamicObject presentbagentity : presentbagentitys) {
				// 保存赠品包的明细信息
				presentBagInfos.put(String.format("%s_%s", pageid, presentbagentity.getPkValue()), presentbagentity.getDynamicObjectCollection("subentryentity"));
				// The required total is the bag's presentsumqty times the execution multiple, for
				// example 5 × 3 = 15.
				vs.addRow(new Object[]{
						presentexecution.getResultid(),
						resultid,
						presentbagentity.getPkValue(),
						presentexecution.getMultiple(),
						presentexecution.getSourceentryids(),
						presentbagentity.get("presentbag"),
						presentbagentity.getBigDecimal("presentsumqty").multiply(new BigDecimal(presentexecution.getMultiple())),
						presentbagentity.get("presentbagtype")});
			}
		}

		//填充子单据中的赠品包
		model.batchCreateNewEntryRow("entryentity", vs);
		model.endInit();
		this.getView().updateView("entryentity");

		//对表单中“赠品包”为必选的，默认带出赠品明细中所有明细，更改是否选中为是
		//防止上面刷新了界面，获取取到已修改前的数据
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < entryentitys.size(); i++) {
			DynamicObject entryentity = entryentitys.get(i);
			// Type "B" bags are compulsory: the row is locked, ticked with the last argument
			// false, and isSelectChange is called directly to copy its details.
			if (entryentity.getString("presentbagtype").compareTo("B") == 0) {
				this.setUnEnable(i, ISSELECT);
				this.setValue("isselect", true, i, false);
				isSelectChange(i, true);
			}
		}
		//对表单中“明细”排序
		sortSubEntryEntity();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		super.beforeClosed(event);
		// Keys are gathered first and removed afterwards.
		List<String> keys = new ArrayList<>(presentBagInfos.size());
		String pageid = this.getView().getPageId();
		for (String key : presentBagInfos.keySet()) {
			// Matches on the page id appearing anywhere in the key, not only as its prefix.
			if (key.contains(pageid)) {
				keys.add(key);
			}
		}
		for (String removeKey : keys) {
			presentBagInfos.remove(removeKey);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		super.addClickListeners(BTN_CANCEL, BTN_CONFIRM);
	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Button btn = (Button) e.getSource();
		String btnname = btn.getKey();
		// Only the two registered buttons act; any other key does nothing.
		switch (btnname) {
			case BTN_CONFIRM:
				btnConfirmClick();
				break;
			case BTN_CANCEL:
				this.getView().close();
				break;
			default:
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e, String key) {
		super.propertyChanged(e, key);
		// An explicit false suppresses exactly one change event, such as a bag ticked back by
		// isSelectChange; the flag is removed so later changes are handled again.
		Boolean triggerChangeEventLocal = MdrFormPlugin.triggerChangeEventLocal.get();
		// A null or true flag lets the change through.
		if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
			MdrFormPlugin.triggerChangeEventLocal.remove();
			return;
		}
		// Row index of the changed field; for presentqty this is the sub-entry row, for isselect
		// the bag row.
		int index = this.getRowIndex(e);
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
			case ISSELECT:
				isSelectChange(index, newValue);
				// Resorts because ticking appends the new details at the end of the sub-entry.
				sortSubEntryEntity();
				break;
			case PRESENTQTY:
				Object oldValue = e.getChangeSet()[0].getOldValue();
				// Passes only the difference, for example 2 to 5 gives +3, so the parent total
				// changes by what this row changed by.
				int presentqty = getIntValue(newValue) - getIntValue(oldValue);
				presentQtyChange(index, presentqty);
				break;
			default:
		}
	}

	/**
	 * Any value that is not an Integer, null included, counts as 0.
	 */
	private int getIntValue(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Integer) {
			return (Integer) value;
		}
		return 0;
	}

	private String getStringInShowParam() {
		// The cache key under which the caller stored the promotion result.
		return (String) this.getView().getFormShowParameter().getCustomParam("key");
	}

	/**
	 * 确认
	 * 选择赠品包--确认
	 */
	private void btnConfirmClick() {
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
		DynamicObjectCollection subentryentitys = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
		//用来存放表单中sourceentryids字段的值，fromindex为主键，sourceentryids为值
		Map<Integer, String> sourceentryids = new HashMap<>(entryentitys.size());
		// Each check shows its own error message and returns false when it fails.
		if (!beforeConfirmCheckEntry(entryentitys, sourceentryids)) {
			return;
		}
		if (!beforeConfirmCheckSubEntry(subentryentitys)) {
			return;
		}
		//通过选取的子单据数据获取返回的AddPresentExecution数据，最后保存这些数据到结果表
		Set<AddPresentExecution> executions = getPresentExecution(subentryentitys, sourceentryids);
		// The parent view receives the set of executions, one for each detail row with a non-zero
		// quantity.
		this.getView().returnDataToParent(executions);
		this.getView().close();
	}

	/**
	 * Checks the selected bag rows: at least one must be ticked, each ticked row's detail
	 * quantities must add up to its required total, and each policy needs a ticked bag of every
	 * type "A" or "C" it offers. presentbagtypes holds every type found per policy and
	 * presentbagtypes1 only the ticked types. An empty entry returns false without a message.
	 */
	private boolean beforeConfirmCheckEntry(DynamicObjectCollection entryentitys, Map<Integer, String> sourceentryids) {
		if (entryentitys == null || entryentitys.size() == 0) {
			return false;
		}
		boolean isselect = false;
		int seq = 0;
		StringBuilder errorinfo = new StringBuilder();
		StringBuilder qtyerrorseq = new StringBuilder();
		Map<String, List<String>> presentbagtypes = new HashMap<>();
		Map<String, List<String>> presentbagtypes1 = new HashMap<>();
		List<String> presentbags = null;
		DynamicObject plicy = null;
		String presentbagtype = "";
		for (int i = 0; i < entryentitys.size(); i++) {
			DynamicObject entryentity = entryentitys.get(i);

			//策略编码 策略名称 的key
			plicy = entryentity.getDynamicObject("policyid");
			// The policy key is "number.name", for example "P001.Spring", and is used in the error
			// text.
			String key = String.format("%s.%s", plicy.getString("number"), plicy.getString("name"));

			// 获取赠品包的类型
			presentbagtype = entryentity.getString(PRESENTBAGTYPE);
			if (entryentity.getBoolean(ISSELECT)) {
				seq = entryentity.getInt("seq");
				//子单据的明细赠送数量需要等于增赠包设置的明细赠送数量总和
				if (entryentity.getBigDecimal("presentsumqty").compareTo(entryentity.getBigDecimal("sumpresentqty")) != 0) {
					qtyerrorseq.append(seq).append(',');
				}
				if (!isselect) {
					isselect = true;
				}
				// 获取策略选择的策略和赠品包类型
				presentbags = presentbagtypes1.get(key);
				if (presentbags == null) {
					presentbags = new ArrayList<>();
					presentbags.add(presentbagtype);
					presentbagtypes1.put(key, presentbags);
				} else if (!presentbags.contains(presentbagtype)) {
					presentbags.add(presentbagtype);
					presentbagtypes1.put(key, presentbags);
				}

				// 当赠品包赠品选择是，取出sourceentryids用来修改表单数据
				sourceentryids.put(i, entryentity.getString("sourceentryids"));
			}
			//获取策略中存在的策略和赠品包类型
			presentbags = presentbagtypes.get(key);
			if (presentbags == null) {
				presentbags = new ArrayList<>();
				presentbags.add(presentbagtype);
				presentbagtypes.put(key, presentbags);
			} else if (!presentbags.contains(presentbagtype)) {
				presentbags.add(presentbagtype);
				presentbagtypes.put(key, presentbags);
			}
		}

		if (!isselect) {
			getView().showErrorNotification("请维护赠品包明细信息。");
			return false;
		}
		int length = qtyerrorseq.length();
		if (length > 0) {
			// Drops the trailing comma, so "1,3," becomes "1,3".
			qtyerrorseq.delete(length - 1, length);
			errorinfo.append(String.format("分录%s,赠品包维护的赠品数量不等于赠送总数，请重新维护。", qtyerrorseq));
		}

		// Example: a policy offers bags of types A and C but only an A bag is ticked, so only the
		// "C" message is added; type B is not checked because such bags cannot be unticked.
		for (Map.Entry<String, List<String>> entry : presentbagtypes.entrySet()) {
			String key = entry.getKey();
			presentbags = presentbagtypes1.get(key);
			if (entry.getValue().contains("A") && (presentbags == null || !presentbags.contains("A"))) {
				errorinfo.append(String.format("请勾选%s“多选一”的“赠品包”。", key));
			}
			if (entry.getValue().contains("C") && (presentbags == null || !presentbags.contains("C"))) {
				errorinfo.append(String.format("请勾选%s“多选多”的“赠品包”。", key));
			}
		}
		if (errorinfo.length() > 0) {
			getView().showErrorNotification(errorinfo.toString());
			return false;
		}
		return true;
	}

	/**
	 * Checks the detail rows per "policy name,bag name" key: a type "A" gift may have a positive
	 * quantity in only one row of its bag, and each type "B" row needs a positive quantity. Where
	 * a bag has type "A" or "C" gifts, at least one of each must have a positive quantity.
	 * presentbagtypes collects every type per key and presentbagtypes1 only the types with a
	 * positive quantity.
	 */
	private boolean beforeConfirmCheckSubEntry(DynamicObjectCollection subentryentitys) {
		if (subentryentitys == null || subentryentitys.size() == 0) {
			return false;
		}
		StringBuilder errorinfo = new StringBuilder();
		Map<String, List<String>> presentbagtypes = new HashMap<>();
		Map<String, List<String>> presentbagtypes1 = new HashMap<>();
		StringBuilder repeatpresentbag = new StringBuilder();
		Map<String, StringBuilder> repeatpresentbags = new HashMap<>();
		StringBuilder repeatbag = new StringBuilder();
		List<String> presentbags = null;
		String presentbag = ""; //赠品包名称
		String presentbagkey = "";//策略名称,赠品包名称
		String policyname = "";//策略名称
		String presenttype = "";
		BigDecimal presentqty = BigDecimal.ZERO;
		StringBuilder istbs = new StringBuilder();
		for (DynamicObject entryentity : subentryentitys) {
			//赠品包
			presentbag = entryentity.getString("epresentbag");
			//策略名称
			policyname = entryentity.getDynamicObject("epolicyid").getString("name");
			//策略名称,赠品包名称
			presentbagkey = String.format("%s,%s", policyname, presentbag);
			presenttype = entryentity.getString(PRESENTTYPE);
			presentqty = entryentity.getBigDecimal("presentqty");
			// Only rows with a positive quantity count as filled in.
			if (presentqty.compareTo(BigDecimal.ZERO) > 0) {
				// 获取策略选择的策略和赠品包类型
				presentbags = presentbagtypes1.get(presentbagkey);
				if (presentbags == null) {
					presentbags = new ArrayList<>();
					presentbags.add(presenttype);
					presentbagtypes1.put(presentbagkey, presentbags);
					//当赠品包策略中多选一不为空，且多行填写时，记录有多少列值
				} else if (!presentbags.contains(presenttype)) {
					presentbags.add(presenttype);
					presentbagtypes1.put(presentbagkey, presentbags);
				} else if (presenttype.compareTo("A") == 0 && !repeatpresentbag.toString().contains(presentbagkey)) {
					repeatpresentbag.append(presentbagkey).append(',');
					repeatbag = repeatpresentbags.get(policyname);
					if (repeatbag == null) {
						repeatbag = new StringBuilder();
					}
					repeatbag.append(presentbag).append(',');
					repeatpresentbags.put(policyname, repeatbag);
				}
			} else if (presenttype.compareTo("B") == 0) {
				istbs.append(presentbag).append(',');
			}

			//获取策略中存在的策略和赠品包类型
			presentbags = presentbagtypes.get(presentbagkey);
			if (presentbags == null) {
				presentbags = new ArrayList<>();
				presentbags.add(presenttype);
				presentbagtypes.put(presentbagkey, presentbags);
				// A new list already holds this type, so the containment step is skipped.
				continue;
			}
			if (!presentbags.contains(presenttype)) {
				presentbags.add(presenttype);
				presentbagtypes.put(presentbagkey, presentbags);
			}
		}
		if (repeatpresentbags.size() > 0) {
			for (Map.Entry<String, StringBuilder> entry : repeatpresentbags.entrySet()) {
				repeatpresentbag = entry.getValue();
				int length = repeatpresentbag.length();
				errorinfo.append(
						String.format(
								"促销政策%s的赠品包%s,赠品类型为“多选一”的赠品只能填写一条分录的赠送数量，请修改。",
								entry.getKey(),
								repeatpresentbag.delete(length - 1, length)));
			}
		}
		// 对必选但没选的赠品，给出错误提示
		int length = istbs.length();
		if (length > 0) {
			istbs.delete(length - 1, length);
			errorinfo.append(String.format("赠品包%s,赠品类型为“必选”的赠品存在行没有填写赠送数量，请修改。", istbs));
		}

		//多选一/多选多的赠品包 要求赠品包策略中必须要维护至少一行的数据
		for (Map.Entry<String, List<String>> entry : presentbagtypes.entrySet()) {
			presentbagkey = entry.getKey();
			presentbags = presentbagtypes1.get(presentbagkey);
			// Splits the key back into policy name and bag name for the message text.
			String[] keys = presentbagkey.split(",");
			if (entry.getValue().contains("A") && (presentbags == null || !presentbags.contains("A"))) {
				errorinfo.append(String.format("促销政策%s的赠品包%s,赠品类型为“多选一”的赠品至少填写一条分录的赠送数量，请修改。", keys[0], keys[1]));
			}
			if (entry.getValue().contains("C") && (presentbags == null || !presentbags.contains("C"))) {
				errorinfo.append(String.format("促销政策%s的赠品包%s,赠品类型为“多选多”的赠品至少填写一条分录的赠送数量，请修改”。", keys[0], keys[1]));
			}
		}
		if (errorinfo.length() > 0) {
			getView().showErrorNotification(errorinfo.toString());
			return false;
		}
		return true;
	}

	/**
	 * Builds one execution per detail row with a non-zero quantity, taking its source entry ids
	 * from the map by fromindex and its result id from the parent bag row at that index. Returns
	 * null for an empty sub-entry, but btnConfirmClick gets here only after
	 * beforeConfirmCheckSubEntry has rejected that case.
	 */
	private Set<AddPresentExecution> getPresentExecution(DynamicObjectCollection subentryentitys, Map<Integer, String> sourceentryids) {
		if (subentryentitys == null || subentryentitys.size() == 0) {
			return null;
		}
		Set<AddPresentExecution> executions = new HashSet<>(subentryentitys.size());
		BigDecimal presentqty = BigDecimal.ZERO;
		DynamicObject dynamicObject = null;
		for (DynamicObject subentryentity : subentryentitys) {
			presentqty = subentryentity.getBigDecimal(PRESENTQTY);
			if (presentqty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			AddPresentExecution presentexecution = new AddPresentExecution();
			dynamicObject = subentryentity.getDynamicObject("item");
			presentexecution.setItemid(dynamicObject.getPkValue());
			// A combination item is returned without a unit.
			if (dynamicObject.getBoolean("iscombination")) {
				presentexecution.setIscombination(true);
				presentexecution.setUnitid(null);
			} else {
				presentexecution.setUnitid(subentryentity.getDynamicObject("unit").getPkValue());
			}
			dynamicObject = subentryentity.getDynamicObject("attr");
			// The attribute is optional, so the id may be null.
			presentexecution.setAttrid(dynamicObject == null ? null : dynamicObject.getPkValue());
			presentexecution.setQty(presentqty);
			int fromindex = subentryentity.getInt("fromindex");
			presentexecution.setSourceentryids(sourceentryids.get(fromindex));
			presentexecution.setPolicyid(subentryentity.getDynamicObject("epolicyid").getPkValue());

			// fromindex points back to the bag row that created this detail row.
			DynamicObject parententry = getRowInfo(ENTRYENTITY, fromindex);
			presentexecution.setResultid(parententry.getLong("resultid"));

			executions.add(presentexecution);
		}
		return executions;
	}

	/**
	 * 从行的设置信息（是否赠品包）来填充子行
	 *
	 * @param index
	 * @param newValue
	 */
	private void isSelectChange(int index, Object newValue) {
		// Unticking a type "B" row is undone at once with a tip. Any other row has its total reset
		// and its detail rows removed.
		if (!(boolean) newValue) {
			if (getValue(PRESENTBAGTYPE, index).toString().compareTo("B") == 0) {
				this.setValue("isselect", true, index, false);
				getView().showTipNotification("赠品包类型为必选，请勾选。");
				return;
			}
			setValue("sumpresentqty", BigDecimal.ZERO, index, false);
			deleteSubEntryEntity(index);
		} else {
			Object policyid = getEntryF7PKValue(ENTRYENTITY, "policyid", index);
			// Type "A" bags are one-choice per policy: ticking one unticks the first other ticked
			// "A" row of the same policy, clears its total and removes its details before the new
			// bag's details are added.
			if (getValue(PRESENTBAGTYPE, index).toString().compareTo("A") == 0) {
				DynamicObject dynamicObject = this.getModel().getDataEntity(true);
				DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
				for (int i = 0; i < entryentitys.size(); i++) {
					DynamicObject entryentity = entryentitys.get(i);
					if (i != index &&
							policyid.equals(entryentity.getDynamicObject("policyid").getPkValue()) &&
							entryentity.getBoolean("isselect") &&
							(entryentity.getString(PRESENTBAGTYPE).compareTo("A") == 0)) {
						setValue("isselect", false, i, false);
						setValue("sumpresentqty", BigDecimal.ZERO, i, false);
						deleteSubEntryEntity(i);
						break;
					}
				}
			}
			addSubEntryEntity(index);
		}
	}

	/**
	 * Orders detail rows by parent row index and renumbers seq from 0 before refreshing the grid.
	 */
	private void sortSubEntryEntity() {
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		DynamicObjectCollection subentryentitys = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
		subentryentitys.sort(Comparator.comparingInt(x -> DynamicObjectUtils.getInt(x, "fromindex")));
		int i = 0;
		for (DynamicObject entryentity : subentryentitys) {
			entryentity.set("seq", i);
			i++;
		}
		this.getView().updateView(SUBENTRYENTITY);
	}

	private void addSubEntryEntity(int index) {
		Object presentbagid = getValue("presentbagid", index);
		// Without a cached detail list for this page and bag, no rows are added.
		DynamicObjectCollection subentryentitys = presentBagInfos.get(String.format("%s_%s", this.getView().getPageId(), presentbagid));
		if (subentryentitys == null || subentryentitys.size() == 0) {
			return;
		}
		// Sorts the cached collection itself, so the map entry keeps this order for later ticks.
		subentryentitys.sort(Comparator.comparing(x -> DynamicObjectUtils.getString(x, PRESENTTYPE)));

		DynamicObject policy = (DynamicObject) getValue("policyid", index);
		Object policyid = policy.getPkValue();
		Object presentbag = getValue("presentbag", index);

		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();

		TableValueSetter vs = new TableValueSetter();
		vs.addField("epolicyid");
		vs.addField("epresentbag");
		vs.addField("item");
		vs.addField("unit");
		vs.addField("attr");
		vs.addField(PRESENTTYPE);
		vs.addField("fromindex");

		DynamicObject dynamicObject = null;

		Object itemid = null, unitid = null, attrid = null;
		for (DynamicObject subentryentity : subentryentitys) {
			dynamicObject = subentryentity.getDynamicObject("item");
			itemid = dynamicObject.getPkValue();

			dynamicObject = subentryentity.getDynamicObject("unit");
			// A missing unit or attribute is written as 0.
			unitid = dynamicObject == null ? 0 : dynamicObject.getPkValue();

			dynamicObject = subentryentity.getDynamicObject("attr");
			attrid = dynamicObject == null ? 0 : dynamicObject.getPkValue();

			vs.addRow(new Object[]{
					policyid,
					presentbag,
					itemid,
					unitid,
					attrid,
					subentryentity.get(PRESENTTYPE),
					index});
		}
		model.batchCreateNewEntryRow(SUBENTRYENTITY, vs);
		model.endInit();
		this.getView().updateView(SUBENTRYENTITY);
	}

	/**
	 * Removes every detail row whose fromindex equals the given bag row index.
	 */
	private void deleteSubEntryEntity(int index) {
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		DynamicObjectCollection subentryentitys = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
		Set<Integer> rows = new HashSet<>();
		for (int i = 0; i < subentryentitys.size(); i++) {
			DynamicObject entryentity = subentryentitys.get(i);
			if (entryentity.getInt("fromindex") == index) {
				rows.add(i);
			}
		}
		deleteSubEntry(rows);
	}

	private void deleteSubEntry(Set<Integer> rows) {
		int j = 0;
		// Set order is not defined, so the indexes reach deleteEntryRows in no fixed order, all in
		// one call.
		int rowindex[] = new int[rows.size()];
		for (Integer rowIndex : rows) {
			rowindex[j++] = (int) rowIndex;
		}
		this.getModel().deleteEntryRows(SUBENTRYENTITY, rowindex);
	}

	private void presentQtyChange(int index, int presentqty) {
		// Adds the quantity change to the parent bag row's total, for example a total of 4 with a
		// change of +3 becomes 7.
		int findex = (int) getValue("fromindex", index);
		int sumpresentqty = (int) getValue("sumpresentqty", findex);
		setValue("sumpresentqty", sumpresentqty + presentqty, findex);
	}
}
