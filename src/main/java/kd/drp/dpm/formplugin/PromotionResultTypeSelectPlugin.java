/*
 * Builds a picker dialog that lists every dpm_resulttype record as a clickable label and returns
 * the chosen record's metadata number to the parent view. createNewData queries the records,
 * builds a flex panel with one LabelAp per record, and inserts it into the content container.
 * onGetControl then supplies a Label wired to this plugin for each generated key. click highlights
 * the picked label, resets the previous one, and stores the choice in the page cache, which
 * btn_next reads before returning the value and closing.
 */
package kd.drp.dpm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.drp.mdr.formplugin.MdrFormPlugin;

public class PromotionResultTypeSelectPlugin extends MdrFormPlugin {
	/**
	 * Page-cache key for the metadata number of the label last clicked; it stays absent until the
	 * first label click, which btn_next checks.
	 */
	public static final String SELECTEDKEYTAG = "selectedkeytag";
	public static final String BTN_CANCEL = "btn_cancel";
	public static final String BTN_NEXT = "btn_next";
	public static final String CONTENT = "content";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		super.addClickListeners(new String[] { BTN_CANCEL, BTN_NEXT });
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		// content must be a container in the form layout. The query has no filter, so every result
		// type is listed; an empty result still inserts an empty panel.
		Container container = (Container) getView().getControl(CONTENT);
		DynamicObjectCollection resulttypes = QueryServiceHelper.query("dpm_resulttype", "name,metadata.number", null);
		FlexPanelAp flexap = buildFlexAp();
		for (DynamicObject resulttype : resulttypes) {
			flexap.getItems().add(buildLabelAp(resulttype));
		}
		ArrayList<Control> list = new ArrayList<Control>();
		list.add(flexap.createControl());
		// Index -1 appends the generated panel after whatever content already holds.
		container.insertControls(-1, list);
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		// The static controls keep their default lookup; every other key, contentpanel included,
		// gets a fresh Label.
		if (key.equals(CONTENT) || key.equals("btnflex") || key.equals(BTN_CANCEL) || key.equals(BTN_NEXT)) {
			return;
		}
		Label label = new Label();
		label.setKey(key);
		label.setView(getView());
		// Registering this plugin as listener is what routes label clicks into click.
		label.addClickListener(this);
		e.setControl(label);

	}

	@Override
	public void click(EventObject e) {
		super.click(e);
		Control control = (Control) e.getSource();
		String key = control.getKey();

		// 切换结果类型-修改标签样式
		if (control instanceof Label) {
			// The action payload alternates control key and property map. For example, clicking B
			// after A yields [B, {bc, fc}, A, {bc, fc}], so both labels are restyled in one
			// action.
			List list = new ArrayList<String>();
			Map<String, Object> dataMap = new HashMap<String, Object>(); // 属性键值对
			list.add(key);
			list.add(dataMap);
			dataMap.put("bc", "#F4984E");
			dataMap.put("fc", "#fff");
			String oldkey = getPageCache().get(SELECTEDKEYTAG);
			// Re-clicking the current label sends only its own highlight and skips the reset.
			if (oldkey != null && key.compareTo(oldkey) != 0) {
				Map<String, Object> olddataMap = new HashMap<String, Object>();
				list.add(oldkey);
				list.add(olddataMap);
				olddataMap.put("bc", "#fff");
				olddataMap.put("fc", "#333");
			}
			IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
			proxy.addAction("updateControlMetadata", list);
			// Cached after the action so the next click knows which label to reset.
			getPageCache().put(SELECTEDKEYTAG, key);
		}
		if (control instanceof Button) {

			if (key.equals(BTN_NEXT)) {
				// This is the metadata number that buildLabelAp set as the label key.
				String resulttype = getPageCache().get(SELECTEDKEYTAG);// 从缓存中取值
				if (resulttype == null) {// 判空
					getView()
							.showErrorNotification(ResManager.loadKDString("请先选择任一结果类型",
									"PromotionResultTypeSelectPlugin_0", "drp-dpm-formplugin", new Object[0]));
					return;
				}
				getView().returnDataToParent(resulttype);// 返回一个resulttype给父窗口
				getView().close();
			}

			if (key.equals(BTN_CANCEL)) {
				getView().close();
			}
		}

	}

	private FlexPanelAp buildFlexAp() {
		FlexPanelAp flexAp = new FlexPanelAp();
		flexAp.setKey("contentpanel");
		flexAp.setDirection("row");
		flexAp.setAlignItems("center");
		flexAp.setGrow(1);
		flexAp.setJustifyContent("flex-start");
		flexAp.setAlignItems("flex-start");
		flexAp.setShrink(1);
		flexAp.setOverflow("");
		flexAp.setWidth(new LocaleString("100%"));
		flexAp.setHeight(new LocaleString("100%"));
		return flexAp;
	}

	/**
	 * The label key is the record's metadata.number, which is the value later cached and returned
	 * to the parent; the caption is the record name.
	 */
	private LabelAp buildLabelAp(DynamicObject result) {
		LabelAp title = new LabelAp();
		title.setKey(result.getString("metadata.number"));
		title.setName(new LocaleString(result.getString("name")));
		title.setWidth(new LocaleString("120px"));
		title.setHeight(new LocaleString("32px"));
		title.setTextAlign("center");
		title.setRadius("2px");
		title.setFontSize(12);
		title.setForeColor("#666666");
		title.setClickable(true);
		Style labelstype = new Style();
		Border border = new Border();
		border.setBottom("1px solid #BBBBBB");
		border.setLeft("1px solid #BBBBBB");
		border.setRight("1px solid #BBBBBB");
		border.setTop("1px solid #BBBBBB");
		labelstype.setBorder(border);
		Padding padding = new Padding();
		padding.setTop("6px");
		labelstype.setPadding(padding);

		Margin margin = new Margin();
		margin.setTop("25px");
		margin.setLeft("70px");
		labelstype.setMargin(margin);
		title.setStyle(labelstype);
		return title;
	}
}
