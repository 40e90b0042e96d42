/*
 * Edits a promotion policy whose parts live in seven child forms embedded in flex containers:
 * channel range, sales condition, limit content, and four result kinds (present, full-free,
 * reductions, rebate). afterBindData opens each child page and stores its page id in the page
 * cache under a PAGE_ key. Every later step reaches a child only through that cached id, so the
 * pages must be shown before any save, owner change or editability refresh. On save or submit,
 * beforeDoOperation confirms each child and writes the resulting ids back into the policy: the
 * customerrange and limitcontent fields, and conditionexp and resultexp on entry row 0. An owner
 * change pushes the new owner into every child, asking first when the children already hold data;
 * policystatus decides which child controls stay editable and which of the enable and disable
 * buttons is active.
 */
package kd.drp.dpm.formplugin;

import java.util.ArrayList;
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.drp.dpm.common.PromotionDataServiceHelper;
import kd.drp.mdr.common.f7.F7Utils;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.MdrFormPlugin;

/**
 * Implements BeforeF7SelectListener only to filter the owner picker; registerListener registers
 * this instance for the owner field.
 */
public class PromotionPolicyEditPlugin extends PromotionBaseEdit implements BeforeF7SelectListener {
    /**
     * Toolbar key and its button keys. Within this class only BAR_ENABLE and BAR_DISABLE are
     * switched, by setBarEnable according to policystatus.
     */
    public static final String TOOLBAR="toolbarap";
    public static final String BAR_SAVE="bar_save";
    public static final String BAR_SUBMIT="bar_submit";
    public static final String BAR_UNSUBMIT="bar_unsubmit";
    public static final String BAR_AUDIT="bar_audit";
    public static final String BAR_UNAUDIT="bar_unaudit";
    public static final String BAR_ENABLE="bar_enable";
    public static final String BAR_DISABLE="bar_disable";
    public static final String OWNER="owner";
    /**
     * Container keys that host the embedded child forms; each show*Panel method opens its form in
     * one of them with ShowType.InContainer.
     */
    public static final String CUSTOMERRANGE_FLEX="customerrange_flex";
    public static final String SALESCONDITIONS_FLEX="salesconditions_flex";
    public static final String LIMITCONTENT_FLEX="limitcontent_flex";
    public static final String PRESENTINFO_FLEX="presentinfo_flex";
    public static final String FULLFREEINFO_FLEX="fullfreeinfo_flex";
    public static final String REDUCTIONSINFO_FLEX="reductionsinfo_flex";
    public static final String REBATEINFO_FLEX="rebateinfo_flex";
    public static final String CUSTOMER="customer";
    public static final String REGION="region";
    public static final String CUSTOMERGROUP="customergroup";
    public static final String CUSTOMERGRADE="customergrade";
    public static final String ISREMOVED="isremoved";
    public static final String ENTRYENTITY="entryentity";

    /**
     * scheduletype is compared with week, month and day. WEEK_PREFIX or DAY_PREFIX plus a number
     * forms a checkbox key, such as week3 or day15, which loadSchedule sets and saveSchedule
     * reads.
     */
    public static final String SCHEDULETYPE = "scheduletype";
    public static final String WEEKPANEL = "weektype";
    public static final String MONTHPANEL = "monthtype";
    public static final String WEEK_PREFIX = "week";
    public static final String DAY_PREFIX = "day";

    public static final String START_HOUR="starthour";
    public static final String START_MIN="startmin";
    public static final String END_HOUR="endhour";
    public static final String END_MIN="endmin";

    /**
     * Page-cache keys under which each child page id is stored when its panel is shown; the cached
     * id is the only way the parent gets back to a child view.
     */
    public static final String PAGE_CUSTOMERRANGE = "page_customerrange";
    public static final String PAGE_SALESCONDITIONS = "page_salesconditions";
    public static final String PAGE_LIMITCONTENT = "page_limitcontent";
    public static final String PAGE_PRESENTINFO = "page_presentinfo";
    public static final String PAGE_FULLFREEINFO = "page_fullfreeinfo";
    public static final String PAGE_REDUCTIONSINFO = "page_reductionsinfo";
    public static final String PAGE_REBATEINFO = "page_rebateinfo";

    /**
     * CONDITIONEXP and RESULTEXP are the entry fields that join child record ids with AND or OR;
     * afterBindData splits them and the save steps build them.
     */
    public static final String ITEMRANGE_KEY="itemrange_key";
    public static final String CONDITIONEXP = "conditionexp";
    public static final String RESULTEXP = "resultexp";

    //是否复制，用于复制不复制分录
    protected volatile boolean isCopy = false;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * Runs after data binding and opens all seven child pages. The new branch runs only for a new
     * record that is not a copy; a copy takes the else branch, so its children open on the source
     * record's ids with iscopy set to true.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The owner primary key is read once and passed to every child page as ownerid; when the
        // owner is null the param is left out.
        Object owner = getOwnerF7PKValue();

        // A fresh policy opens every child empty in ADDNEW status, with no id param.
        if(isAddNew() && !isCopy){//新增状态初始化子页面
            showCustomerRangePanel(null, owner, OperationStatus.ADDNEW);
            showSalesConditionsPanel(null, owner, OperationStatus.ADDNEW);
            showLimitContentPanel(null, owner, OperationStatus.ADDNEW);
            showPresentInfoPanel(null,owner, OperationStatus.ADDNEW);
            showReductionsInfoPanel(null,owner, OperationStatus.ADDNEW);
            showFullfreeInfoPanel(null,owner, OperationStatus.ADDNEW);
            showRebateInfoPanel(null,owner, OperationStatus.ADDNEW);

            // Both schedule panels start hidden; showScheduleTypePanel shows one of them when
            // scheduletype changes.
            getView().setVisible(Boolean.FALSE, new String[]{"weektype"});//默认不显示时间参数控件
            getView().setVisible(Boolean.FALSE,new String[]{"monthtype"});
        }
        else{
            // Existing and copied records open their children in this form's own status, so a
            // policy opened for viewing shows children opened for viewing too.
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            //初始化子页面数据
            DynamicObject policy = this.getPolicyObject();

            // Channel range and limit content are base-data references on the policy, so their
            // primary keys go straight to the child pages.
            DynamicObject customerrange = policy.getDynamicObject("customerrange");
            showCustomerRangePanel(customerrange == null ? null : customerrange.getPkValue(), owner, status);

            DynamicObject limitcontent = policy.getDynamicObject("limitcontent");
            showLimitContentPanel(limitcontent == null ? null : limitcontent.getPkValue(), owner, status);
            //通过分录中的条件表达式切分出真正的条件id；
            //结果表达式也是先切分，再去查结果id
            Object conditionid = null;
            Object presentid = null;
            Object reductionsid = null;
            Object fullfreeid = null;
            Object rebateid = null;
            DynamicObjectCollection col = policy.getDynamicObjectCollection("entryentity");
            // Ids are recovered only when the policy has exactly one entry row. With zero rows or
            // several rows, every condition and result id stays null and those children open
            // empty.
            if(col != null && col.size() == 1)
            {
                DynamicObject entry = col.get(0);
                String conditionexp = entry.getString("conditionexp");
                if(!conditionexp.isEmpty()){
                    // The condition id is the text before the first AND or OR; for example,
                    // 123AND456 yields 123. A value written by saveOrUpdateSalesCondition holds a
                    // single id, so it passes through whole.
                    conditionid = conditionexp.split("AND|OR")[0];
                }

                String resultexp = entry.getString("resultexp");
                if(!resultexp.isEmpty()){
                    // Every part is parsed with Long.valueOf, so each part must be a plain number;
                    // for example, 11AND22 becomes ids 11 and 22.
                    String[] resultexps = resultexp.split("AND|OR");
                    Set<Object> ids = new HashSet<>(resultexps.length);
                    for (String s : resultexps) {
                        ids.add(Long.valueOf(s));
                    }
                    // The result relation records show which result form each id belongs to,
                    // through resulttype.metadata.number.
                    DynamicObjectCollection resultrelations = QueryServiceHelper.query(
                            "dpm_result_relation",
                            "id,resulttype.metadata.number",
                            new QFilter[]{
                                    new QFilter("id","in",ids)
                            });
                    //按结果类型记录对应的结果id
                    Object id = null;
                    String resultentity = "";
                    // If two ids have the same result type, the later row in the query result
                    // overwrites the earlier one; result types outside the four cases are ignored.
                    for (DynamicObject resultrelation : resultrelations) {
                        id = resultrelation.getLong("id");
                        resultentity = resultrelation.getString("resulttype.metadata.number");
                        switch (resultentity){
                            case "dpm_result_present":
                                presentid = id;
                                break;
                            case "dpm_result_fullfree":
                                fullfreeid = id;
                                break;
                            case "dpm_result_reductions":
                                reductionsid = id;
                                break;
                            case "dpm_result_rebate":
                                rebateid = id;
                                break;
                        }
                    }
                }
            }

            // Children with no recovered id still open; they just receive no id param.
            showSalesConditionsPanel(conditionid, owner, status);
            showPresentInfoPanel(presentid, owner, status);
            showReductionsInfoPanel(reductionsid, owner, status);
            showFullfreeInfoPanel(fullfreeid, owner, status);
            showRebateInfoPanel(rebateid, owner, status);

            // The entry rows and both references are cleared only after the children were opened
            // with the source ids, so the copy shows the source content but links to none of the
            // source's records until save writes new ids.
            if(isCopy){
                //复制操作，清除分录数据
                this.getView().getModel().deleteEntryData("entryentity");
                this.setValue("limitcontent", null);
                this.setValue("customerrange", null);
            }

            //加载时间参数
            this.loadSchedule(policy);

            // The owner is locked for every record except a fresh, uncopied one, so only such a
            // record can change its owner on the form.
            this.lockOwner();
        }

        // Opening the children and the setValue calls above mark the model as changed; resetting
        // the flag makes a just-opened policy count as unmodified.
        getModel().setDataChanged(false);

        initializeIsEditable();

        this.setBarEnable();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        SetOwnerFromCache(OWNER);
    }

    /**
     * Sets isCopy. afterBindData uses it to choose the existing-record branch and then clear the
     * entry rows and references, and every child page receives it as iscopy.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        //复制时为了不复制分录，要设置一个标志位
        isCopy = true;
    }

    /**
     * Hooks toolbar item clicks and the owner F7; beforeF7Select acts only on the owner field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBAR);
        super.addF7Listener(this, new String[]{OWNER});
    }

    /**
     * Receives the changed field key as a separate argument. A false value in the thread-local
     * triggerChangeEventLocal makes this call return without handling and removes the flag, so
     * exactly one event is skipped. A null or true value lets handling go on.
     */
    public void propertyChanged(PropertyChangedArgs e,String key) {
        Boolean triggerChangeEventLocal = MdrFormPlugin.triggerChangeEventLocal.get();
        if (triggerChangeEventLocal != null && !triggerChangeEventLocal) {
            MdrFormPlugin.triggerChangeEventLocal.remove();
            return;
        }

        switch (key) {
            case SCHEDULETYPE:
                showScheduleTypePanel();
                break;
            case OWNER:
                // Only the first change-set entry is used; its old value is passed along so
                // ownerChange can restore it.
                ChangeData data = e.getChangeSet()[0];
                this.ownerChange(data.getNewValue(), data.getOldValue());
                break;
            default:
                break;
        }
    }

    /**
     * week shows only the week panel and month only the month panel; any other value, day
     * included, hides both. Calling toString on the value requires scheduletype to be non-null.
     */
    private void showScheduleTypePanel() {
        IFormView view = this.getView();
        String type = super.getModel().getValue(SCHEDULETYPE).toString();
        if (WEEK_PREFIX.equals(type)) {
            view.setVisible(Boolean.TRUE, new String[]{WEEKPANEL});
            view.setVisible(Boolean.FALSE, new String[]{MONTHPANEL});
        }
        else if("month".equals(type)){
            view.setVisible(Boolean.FALSE, new String[]{WEEKPANEL});
            view.setVisible(Boolean.TRUE, new String[]{MONTHPANEL});
        }
        else{
            view.setVisible(Boolean.FALSE, new String[]{WEEKPANEL});
            view.setVisible(Boolean.FALSE, new String[]{MONTHPANEL});
        }
    }

    /**
     * Restricts owner choices with the filter from UserUtil.getAuthorizedCommonUserOwnersFilter;
     * every other F7 field passes through unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String f7name = e.getProperty().getName();
        switch (f7name){
            case OWNER:
                F7Utils.addF7Filter(e,UserUtil.getAuthorizedCommonUserOwnersFilter());
                break;
            default:
                break;
        }
    }

    /**
     * Handles the ownerChange confirm. Yes pushes the new owner into all children and resets the
     * channel range rows; any other answer puts the old owner back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 获取窗口返回值
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "ownerChange":
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    this.refreshChildPageOwner();
                }
                else{
                    //撤销本次操作
                    String oldid = messageBoxClosedEvent.getCustomVaule();
                    // The old owner's id string was attached as the confirm's custom value in
                    // ownerChange.
                    this.setValue(OWNER, oldid, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each show*Panel method follows the same steps: it takes a fresh page id and caches it under
     * its PAGE_ key, opens the form in its flex container with the given status and the id,
     * ownerid and iscopy params, then calls sendFormAction on the child view. Calling one again
     * replaces the cached page id with the new page.
     */
    private void showCustomerRangePanel(Object rangeid, Object ownerid, OperationStatus status){
        BaseShowParameter parameter = new BaseShowParameter();
        // The page id is read from the parameter before showForm so the parent can later reach the
        // child through getView(pageid).
        String pageid = parameter.getPageId();
        this.getPageCache().put(PAGE_CUSTOMERRANGE, pageid);
        parameter.setFormId("dpm_customerrange");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(CUSTOMERRANGE_FLEX);
        parameter.setStatus(status);
        if(rangeid != null){
            parameter.setCustomParam("id", rangeid);
        }
        if(ownerid != null){
            parameter.setCustomParam("ownerid", ownerid);
        }
        parameter.setCustomParam("iscopy", isCopy);
        this.getView().showForm(parameter);

        // The range's own owner field and entrydetail control are hidden, because this form sets
        // the owner on the child through refreshChildPageOwner.
        this.getView().getView(pageid).setVisible(Boolean.FALSE, new String[]{"owner"});
        this.getView().getView(pageid).setVisible(Boolean.FALSE, new String[]{"entrydetail"});

        // Sends the visibility changes made on the child view after showForm to the client.
        this.getView().sendFormAction(this.getView().getView(pageid));
    }

    /**
     * Opens dpm_condition. conditionid is the id cut from conditionexp; it is null for a new
     * policy or for a policy without exactly one entry row.
     */
    private void showSalesConditionsPanel(Object conditionid, Object ownerid, OperationStatus status) {
        BaseShowParameter parameter = new BaseShowParameter();
        String pageid = parameter.getPageId();
        this.getPageCache().put(PAGE_SALESCONDITIONS, pageid);
        parameter.setFormId("dpm_condition");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(SALESCONDITIONS_FLEX);
        parameter.setStatus(status);
        if(conditionid != null){
            parameter.setCustomParam("id", conditionid);
        }
        if(ownerid != null){
            parameter.setCustomParam("ownerid", ownerid);
        }
        parameter.setCustomParam("iscopy", isCopy);
        this.getView().showForm(parameter);

        this.getView().sendFormAction(this.getView().getView(pageid));
    }

    /**
     * Opens dpm_limit_content with the primary key of the limitcontent reference.
     */
    private void showLimitContentPanel(Object limitcontentid, Object ownerid, OperationStatus status){
        BaseShowParameter parameter = new BaseShowParameter();
        String pageid = parameter.getPageId();
        this.getPageCache().put(PAGE_LIMITCONTENT, pageid);
        parameter.setFormId("dpm_limit_content");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(LIMITCONTENT_FLEX);
        parameter.setStatus(status);
        if(limitcontentid != null){
            parameter.setCustomParam("id", limitcontentid);
        }
        if(ownerid != null){
            parameter.setCustomParam("ownerid", ownerid);
        }
        parameter.setCustomParam("iscopy", isCopy);
        this.getView().showForm(parameter);

        this.getView().sendFormAction(this.getView().getView(pageid));
    }

    /**
     * Result child pages follow the same pattern. The id is the result relation id found in
     * resultexp.
     */
    private void showFullfreeInfoPanel(Object resultid, Object ownerid, OperationStatus status){
        BaseShowParameter parameter = new BaseShowParameter();
        String pageid = parameter.getPageId();
        this.getPageCache().put(PAGE_FULLFREEINFO, pageid);
        parameter.setFormId("dpm_result_fullfree");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(FULLFREEINFO_FLEX);
        parameter.setStatus(status);
        if(resultid != null){
            parameter.setCustomParam("id", resultid);
        }
        if(ownerid != null){
            parameter.setCustomParam("ownerid", ownerid);
        }
        parameter.setCustomParam("iscopy", isCopy);
        this.getView().showForm(parameter);

        this.getView().sendFormAction(this.getView().getView(pageid));
    }

    /**
     * Same steps as the full-free panel; the cached page id is what saveOrUpdateReductionsInfo,
     * ownerChange and refreshReductionsView use to reach this child.
     */
    private void showReductionsInfoPanel(Object resultid, Object ownerid, OperationStatus status){
        BaseShowParameter parameter = new BaseShowParameter();
        String pageid = parameter.getPageId();
        this.getPageCache().put(PAGE_REDUCTIONSINFO, pageid);
        parameter.setFormId("dpm_result_reductions");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(REDUCTIONSINFO_FLEX);
        parameter.setStatus(status);
        if(resultid != null){
            parameter.setCustomParam("id", resultid);
        }
        if(ownerid != null){
            parameter.setCustomParam("ownerid", ownerid);
        }
        parameter.setCustomParam("iscopy", isCopy);
        this.getView().showForm(parameter);

        this.getView().sendFormAction(this.getView().getView(pageid));
    }

    /**
     * Same steps for the rebate result, reached later through PAGE_REBATEINFO.
     */
    private void showRebateInfoPanel(Object resultid, Object ownerid, OperationStatus status){
        BaseShowParameter parameter = new BaseShowParameter();
        String pageid = parameter.getPageId();
        this.getPageCache().put(PAGE_REBATEINFO, pageid);
        parameter.setFormId("dpm_result_rebate");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(REBATEINFO_FLEX);
        parameter.setStatus(status);
        if(resultid != null){
            parameter.setCustomParam("id", resultid);
        }
        if(ownerid != null){
            parameter.setCustomParam("ownerid", ownerid);
        }
        parameter.setCustomParam("iscopy", isCopy);
        this.getView().showForm(parameter);

        this.getView().sendFormAction(this.getView().getView(pageid));
    }

    /**
     * Same steps for the present result, reached later through PAGE_PRESENTINFO.
     */
    private void showPresentInfoPanel(Object resultid, Object ownerid, OperationStatus status){
        BaseShowParameter parameter = new BaseShowParameter();
        String pageid = parameter.getPageId();
        this.getPageCache().put(PAGE_PRESENTINFO, pageid);
        parameter.setFormId("dpm_result_present");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(PRESENTINFO_FLEX);
        parameter.setStatus(status);
        if(resultid != null){
            parameter.setCustomParam("id", resultid);
        }
        if(ownerid != null){
            parameter.setCustomParam("ownerid", ownerid);
        }
        parameter.setCustomParam("iscopy", isCopy);
        this.getView().showForm(parameter);

        this.getView().sendFormAction(this.getView().getView(pageid));
    }

    /**
     * Checks the channel range child's rows, saves that entity itself and links it to the policy.
     * A row's key is built from the primary keys of its seven reference fields. A row with no
     * reference set is empty, and a row whose key matches an earlier row's key is a duplicate. Any
     * error throws KDBizException; since beforeDoOperation calls this first, no other child is
     * confirmed and the operation stops.
     */
    private void saveOrUpdateCustomerrange(DynamicObject policy)
    {
        String pageid = this.getPageCache().get(PAGE_CUSTOMERRANGE);
        // getDataEntity(true) returns the child's full entity, including its entry rows.
        DynamicObject range = this.getView().getView(pageid).getModel().getDataEntity(true);
        DynamicObjectCollection entryEntitys;
        entryEntitys = range.getDynamicObjectCollection(ENTRYENTITY);
        StringBuilder errorinfo = new StringBuilder();
        if (entryEntitys == null)
        {
            // A missing entry collection is an error by itself; an entry collection that exists
            // but is empty raises no error and is saved.
            errorinfo.append(ResManager.loadKDString("请维护有效的渠道范围", "PromotionPolicyEditPlugin_2", "drp-dpm-formplugin",new Object[0]));
        }
        else
        {
            //汇总键，校验有效性
            StringBuilder strkeys = null;
            String key = "";
            //已出现的key
            List<String> keys = new ArrayList<>(entryEntitys.size());
            //重复的分录
            List<String> repeatSeq = new ArrayList<>(entryEntitys.size());
            //空的分录
            List<String> emptySeq = new ArrayList<>(entryEntitys.size());

            // For example, row 1 with province 10 and customer 7 gives key 10_7_. Row 2 with the
            // same values gives 10_7_ again, so its Seq goes to repeatSeq. A row with nothing set
            // gives an empty key and goes to emptySeq.
            for (DynamicObject entry : entryEntitys)
            {
                strkeys = new StringBuilder();
                this.setKeys(strkeys, entry.getDynamicObject("province"));
                this.setKeys(strkeys, entry.getDynamicObject("city"));
                this.setKeys(strkeys, entry.getDynamicObject("area"));
                this.setKeys(strkeys, entry.getDynamicObject("saleorgid"));
                this.setKeys(strkeys, entry.getDynamicObject("customergroup"));
                this.setKeys(strkeys, entry.getDynamicObject("customergrade"));
                this.setKeys(strkeys, entry.getDynamicObject("customer"));
                key = strkeys.toString();

                if (key.isEmpty())
                {
                    emptySeq.add(entry.getString("Seq"));
                }
                else if (keys.contains(key))
                {
                    repeatSeq.add(entry.getString("Seq"));
                }
                else
                {
                    keys.add(key);
                }
            }

            // Both messages can be appended to the same error; all affected row numbers are joined
            // with commas, such as 2,5.
            if(repeatSeq.size() > 0){
                errorinfo.append(String.format("分录%s存在重复数据，请重新维护。", String.join(",", repeatSeq)));
            }

            if(emptySeq.size() > 0){
                errorinfo.append(String.format("分录%s为空，请重新维护。", String.join(",", emptySeq)));
            }
        }

        if (errorinfo.length() > 0){
            throw new KDBizException(String.format("渠道范围：%s", errorinfo));
        }

        // A new range has primary key 0, so an id is generated first. The range is then saved in
        // its own SaveServiceHelper call, apart from the policy's save.
        if (range.getPkValue().equals(0L)){
            range.set("id", DBServiceHelper.genGlobalLongId());
        }
        // The policy's reference is set to the range entity itself just before the range is
        // persisted.
        policy.set("customerrange", range);
        SaveServiceHelper.save(new DynamicObject[]{range});
    }

    /**
     * Null references add nothing, so a key reflects only filled fields. The underscore after each
     * key keeps, for example, 1 followed by 23 (1_23_) apart from 12 followed by 3 (12_3_).
     */
    private void setKeys(StringBuilder strkeys, DynamicObject object){
        if(object != null){
            strkeys.append(object.getPkValue());
            strkeys.append('_');
        }
    }

    /**
     * Present, full-free, reductions and rebate are all saved this way. Each is skipped unless the
     * child's switch field is on; otherwise it is confirmed through the child's confirm operation,
     * and the single saved id is added to resultexp on entry row 0 with AND. A failed confirm
     * shows its result on the child and returns without throwing, so the policy save goes on
     * without this result.
     */
    private void saveOrUpdatePresentInfo(DynamicObject policy){
        String pageid = this.getPageCache().get(PAGE_PRESENTINFO);
        IFormView view = this.getView().getView(pageid);
        DynamicObject dynamicObject = view.getModel().getDataEntity(true);
        if(dynamicObject == null || !dynamicObject.getBoolean("ispresent")){
            return;
        }

        // The child's confirm operation persists the child record; its success primary keys supply
        // the id to link.
        OperationResult opresult = view.invokeOperation("confirm");
        if(!opresult.isSuccess()){
            this.getView().getView(pageid).showOperationResult(opresult);
            return;
        }

        List<Object> okIds = opresult.getSuccessPkIds();
        // Any result other than exactly one saved id leaves resultexp unchanged.
        if(okIds == null || okIds.size() != 1){
            return;
        }

        // beforeDoOperation deletes the entry rows before the condition step, and that step
        // normally creates row 0 again. This create branch covers the case where the condition
        // step returned early and no row exists.
        DynamicObjectCollection col = policy.getDynamicObjectCollection("entryentity");
        if(col == null || col.size() == 0)
        {
            this.getModel().createNewEntryRow("entryentity");
            setValue(RESULTEXP, okIds.get(0), 0);
        }
        else{
            DynamicObject entry = col.get(0);
            String resultexp = entry.getString(RESULTEXP);
            if(resultexp.isEmpty()){
                setValue(RESULTEXP, okIds.get(0), 0);
            }
            else{
                // For example, resultexp 100 and new id 200 give 100AND200, which afterBindData
                // later splits back into 100 and 200.
                setValue(RESULTEXP, String.format("%sAND%s", resultexp, okIds.get(0)), 0);
            }
        }
    }

    /**
     * Same as the present step, gated by the child's isfullfree switch.
     */
    private void saveOrUpdateFullfreeInfo(DynamicObject policy){
        String pageid = this.getPageCache().get(PAGE_FULLFREEINFO);
        IFormView view = this.getView().getView(pageid);
        DynamicObject dynamicObject = view.getModel().getDataEntity(true);
        if(dynamicObject == null || !dynamicObject.getBoolean("isfullfree")){
            return;
        }

        OperationResult opresult = view.invokeOperation("confirm");
        if(!opresult.isSuccess()){
            this.getView().getView(pageid).showOperationResult(opresult);
            return;
        }

        List<Object> okIds = opresult.getSuccessPkIds();
        if(okIds == null || okIds.size() != 1){
            return;
        }

        DynamicObjectCollection col = policy.getDynamicObjectCollection("entryentity");
        if(col == null || col.size() == 0)
        {
            this.getModel().createNewEntryRow("entryentity");
            setValue(RESULTEXP, okIds.get(0), 0);
        }
        else{
            DynamicObject entry = col.get(0);
            String resultexp = entry.getString(RESULTEXP);
            if(resultexp.isEmpty()){
                setValue(RESULTEXP, okIds.get(0), 0);
            }
            else{
                setValue(RESULTEXP, String.format("%sAND%s", resultexp, okIds.get(0)), 0);
            }
        }
    }

    /**
     * Same as the present step, gated by the child's isreductions switch.
     */
    private void saveOrUpdateReductionsInfo(DynamicObject policy){
        String pageid = this.getPageCache().get(PAGE_REDUCTIONSINFO);
        IFormView view = this.getView().getView(pageid);
        DynamicObject dynamicObject = view.getModel().getDataEntity(true);
        if(dynamicObject == null || !dynamicObject.getBoolean("isreductions")){
            return;
        }

        OperationResult opresult = view.invokeOperation("confirm");
        if(!opresult.isSuccess()){
            this.getView().getView(pageid).showOperationResult(opresult);
            return;
        }

        List<Object> okIds = opresult.getSuccessPkIds();
        if(okIds == null || okIds.size() != 1){
            return;
        }

        DynamicObjectCollection col = policy.getDynamicObjectCollection("entryentity");
        if(col == null || col.size() == 0)
        {
            this.getModel().createNewEntryRow("entryentity");
            setValue(RESULTEXP, okIds.get(0), 0);
        }
        else{
            DynamicObject entry = col.get(0);
            String resultexp = entry.getString(RESULTEXP);
            if(resultexp.isEmpty()){
                setValue(RESULTEXP, okIds.get(0), 0);
            }
            else{
                setValue(RESULTEXP, String.format("%sAND%s", resultexp, okIds.get(0)), 0);
            }
        }
    }

    /**
     * Same as the present step, gated by the child's isrebate switch.
     */
    private void saveOrUpdateRebateInfo(DynamicObject policy){
        String pageid = this.getPageCache().get(PAGE_REBATEINFO);
        IFormView view = this.getView().getView(pageid);
        DynamicObject dynamicObject = view.getModel().getDataEntity(true);
        if(dynamicObject == null || !dynamicObject.getBoolean("isrebate")){
            return;
        }

        OperationResult opresult = view.invokeOperation("confirm");
        if(!opresult.isSuccess()){
            this.getView().getView(pageid).showOperationResult(opresult);
            return;
        }

        List<Object> okIds = opresult.getSuccessPkIds();
        if(okIds == null || okIds.size() != 1){
            return;
        }

        DynamicObjectCollection col = policy.getDynamicObjectCollection("entryentity");
        if(col == null || col.size() == 0)
        {
            this.getModel().createNewEntryRow("entryentity");
            setValue(RESULTEXP, okIds.get(0), 0);
        }
        else{
            DynamicObject entry = col.get(0);
            String resultexp = entry.getString(RESULTEXP);
            if(resultexp.isEmpty()){
                setValue(RESULTEXP, okIds.get(0), 0);
            }
            else{
                setValue(RESULTEXP, String.format("%sAND%s", resultexp, okIds.get(0)), 0);
            }
        }
    }

    /**
     * The sales condition has no on/off switch, so it is always confirmed. Its id replaces
     * conditionexp instead of being appended. A failed confirm stops the policy save.
     */
    private void saveOrUpdateSalesCondition(DynamicObject policy){
        String pageid = this.getPageCache().get(PAGE_SALESCONDITIONS);
        OperationResult opresult = this.getView().getView(pageid).invokeOperation("confirm");
        if(!opresult.isSuccess()){
            this.getView().getView(pageid).showOperationResult(opresult);
            throw new KDBizException(opresult.getMessage());
        }

        List<Object> okIds = opresult.getSuccessPkIds();
        if(okIds == null || okIds.size() != 1){
            return;
        }

        DynamicObjectCollection col = policy.getDynamicObjectCollection("entryentity");
        if(col == null || col.size() == 0)
        {
            this.getModel().createNewEntryRow("entryentity");
        }
        // Row 0 exists here whether it was just created or was already there, and conditionexp is
        // replaced rather than appended; this runs before the result steps add to resultexp.
        setValue(CONDITIONEXP, okIds.get(0), 0);
    }

    /**
     * Unlike the result steps, limit content is linked through the limitcontent reference field,
     * not through resultexp. Turning islimit off, or having no child entity, clears that field.
     */
    private void saveOrUpdateLimitContent(DynamicObject policy){
        String pageid = this.getPageCache().get(PAGE_LIMITCONTENT);
        IFormView view = this.getView().getView(pageid);
        DynamicObject dynamicObject = view.getModel().getDataEntity(true);
        if(dynamicObject == null || !dynamicObject.getBoolean("islimit")){
            setValue("limitcontent", null);
            return;
        }

        OperationResult opresult = this.getView().getView(pageid).invokeOperation("confirm");
        if(!opresult.isSuccess()){
            this.getView().getView(pageid).showOperationResult(opresult);
            // A failed confirm leaves limitcontent at its current value and lets the save
            // continue.
            return;
        }

        List<Object> okIds = opresult.getSuccessPkIds();
        if(okIds == null || okIds.size() != 1){
            return;
        }

        setValue("limitcontent", okIds.get(0));
    }

    /**
     * Ticks the checkboxes listed in schedulevalues and shows the matching panel. A null, blank or
     * day scheduletype hides both panels. For example, week with schedulevalues 1,3 sets week1 and
     * week3 to true; empty parts, such as those from doubled commas, are skipped.
     */
    private void loadSchedule(DynamicObject policy) {
        String scheduletype = policy.getString("scheduletype");
        setValue(SCHEDULETYPE, scheduletype);

        // For a non-empty type other than day, week or month, neither inner branch runs, and the
        // return leaves both panels as they were.
        if (scheduletype != null && !scheduletype.trim().equals("") && !scheduletype.equals("day")) {
            String schedulevalues = policy.getString("schedulevalues");
            String[] values = schedulevalues.split(",");
            String value = "";

            if (scheduletype.equals("month")) {
                for (int i = 0; i < values.length; i++) {
                    value = values[i];
                    if (!value.isEmpty()) {
                        setValue(DAY_PREFIX + values[i], Boolean.TRUE);
                    }
                }
                getView().setVisible(Boolean.FALSE, new String[]{WEEKPANEL});
                getView().setVisible(Boolean.TRUE, new String[]{MONTHPANEL});
            }

            if (scheduletype.equals("week")) {
                for (int i = 0; i < values.length; i++) {
                    value = values[i];
                    if (!value.isEmpty()) {
                        setValue(WEEK_PREFIX + values[i], Boolean.TRUE);
                    }
                }
                getView().setVisible(Boolean.TRUE, new String[]{WEEKPANEL});
                getView().setVisible(Boolean.FALSE, new String[]{MONTHPANEL});
            }
            return;
        }

        getView().setVisible(Boolean.FALSE, new String[]{WEEKPANEL});
        getView().setVisible(Boolean.FALSE, new String[]{MONTHPANEL});
    }

    /**
     * Writes the checked days of the schedule type into schedulevalues, as loadSchedule reads them.
     */
    private void saveSchedule(DynamicObject policy) {
        String scheduletype = policy.getString(SCHEDULETYPE);
        String prefix = WEEK_PREFIX.equals(scheduletype) ? WEEK_PREFIX : DAY_PREFIX;
        // week checks week1 to week7 and month checks day1 to day31; any other type checks
        // nothing, so schedulevalues becomes empty. For example, week with week2 and week5 ticked
        // writes 2,5.
        int count = WEEK_PREFIX.equals(scheduletype) ? 7 : "month".equals(scheduletype) ? 31 : 0;
        StringBuilder values = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            if (policy.getBoolean(prefix + i)) {
                // A comma goes before every value except the first, so the result has no leading
                // or trailing comma.
                values.append(values.length() == 0 ? "" : ",").append(i);
            }
        }
        setValue("schedulevalues", values.toString());
    }

    /**
     * Clearing the owner is undone at once, and the first owner set on a record (old value null)
     * is pushed to the children without asking. Otherwise the children are checked in order:
     * channel range row 0, condition type, then the islimit, ispresent, isfullfree, isreductions
     * and isrebate switches. The first child with data leads to a Yes/No confirm; if none has
     * data, the owner is pushed directly.
     */
    private void ownerChange(Object newValue, Object oldValue) {
        if(newValue == null){
            this.setValue(OWNER, oldValue, false);
            return;
        }

        if(oldValue == null){
            this.refreshChildPageOwner();
            return;
        }

        String pageid = this.getPageCache().get(PAGE_CUSTOMERRANGE);
        IDataModel childmodel = this.getView().getView(pageid).getModel();
        DynamicObject customerrange = childmodel.getDataEntity(true);
        DynamicObjectCollection entrys = customerrange.getDynamicObjectCollection("entryentity");
        boolean isask = false;

        // Only the first channel range row is inspected, and a row with no reference set counts as
        // having no data.
        if(entrys != null && entrys.size() > 0){
            StringBuilder strkeys = new StringBuilder(); //汇总键，校验有效性
            DynamicObject entry = entrys.get(0);
            this.setKeys(strkeys, entry.getDynamicObject("province"));
            this.setKeys(strkeys, entry.getDynamicObject("city"));
            this.setKeys(strkeys, entry.getDynamicObject("area"));
            this.setKeys(strkeys, entry.getDynamicObject("saleorgid"));
            this.setKeys(strkeys, entry.getDynamicObject("customergroup"));
            this.setKeys(strkeys, entry.getDynamicObject("customergrade"));
            this.setKeys(strkeys, entry.getDynamicObject("customer"));
            if(!strkeys.toString().isEmpty()){
                isask = true;
            }
        }

        if(!isask){
            pageid = this.getPageCache().get(PAGE_SALESCONDITIONS);
            if(this.getView().getView(pageid).getModel().getDataEntity().getDynamicObject("conditiontype") != null){
                isask = true;
            }
        }

        if(!isask){
            pageid = this.getPageCache().get(PAGE_LIMITCONTENT);
            if(this.getView().getView(pageid).getModel().getDataEntity().getBoolean("islimit")){
                isask = true;
            }
        }

        if(!isask){
            pageid = this.getPageCache().get(PAGE_PRESENTINFO);
            if(this.getView().getView(pageid).getModel().getDataEntity().getBoolean("ispresent")){
                isask = true;
            }
        }

        if(!isask){
            pageid = this.getPageCache().get(PAGE_FULLFREEINFO);
            if(this.getView().getView(pageid).getModel().getDataEntity().getBoolean("isfullfree")){
                isask = true;
            }
        }

        if(!isask){
            pageid = this.getPageCache().get(PAGE_REDUCTIONSINFO);
            if(this.getView().getView(pageid).getModel().getDataEntity().getBoolean("isreductions")){
                isask = true;
            }
        }

        if(!isask){
            pageid = this.getPageCache().get(PAGE_REBATEINFO);
            if(this.getView().getView(pageid).getModel().getDataEntity().getBoolean("isrebate")){
                isask = true;
            }
        }

        if(isask) {
            // 构造窗口返回监听器
            ConfirmCallBackListener callBack = new ConfirmCallBackListener("ownerChange", this);
            // The old value is a DynamicObject here. Its id travels as the confirm's custom value
            // so confirmCallBack can restore it when the answer is not Yes.
            String oldid = ((DynamicObject)oldValue).getString("id");
            // 显示确认窗口，并带上原渠道id以便撤销
            this.getView().showConfirm("切换销售渠道将清空渠道范围、促销条件和促销内容，请确认。",
                    "",
                    MessageBoxOptions.YesNo,
                    ConfirmTypes.Default,
                    callBack,
                    null, oldid);
        }
        else{
            this.refreshChildPageOwner();
        }
    }

    /**
     * The channel range child also loses all its rows and gets one blank row; the other six
     * children only receive the new owner. Each child's changes are sent with sendFormAction.
     */
    private void refreshChildPageOwner() {
        Object ownervalue = getModel().getValue(OWNER);
        String pageid = this.getPageCache().get(PAGE_CUSTOMERRANGE);
        IDataModel childmodel = this.getView().getView(pageid).getModel();
        childmodel.setValue(OWNER, ownervalue);
        childmodel.deleteEntryData(ENTRYENTITY);
        childmodel.createNewEntryRow(ENTRYENTITY);
        this.getView().sendFormAction(this.getView().getView(pageid));

        this.refreshChildPageOwner(PAGE_SALESCONDITIONS, ownervalue);
        this.refreshChildPageOwner(PAGE_LIMITCONTENT, ownervalue);
        this.refreshChildPageOwner(PAGE_PRESENTINFO, ownervalue);
        this.refreshChildPageOwner(PAGE_FULLFREEINFO, ownervalue);
        this.refreshChildPageOwner(PAGE_REDUCTIONSINFO, ownervalue);
        this.refreshChildPageOwner(PAGE_REBATEINFO, ownervalue);
    }

    /**
     * Sets owner on the cached child's model and sends that child's changes to the client.
     */
    private void refreshChildPageOwner(String pagekey, Object ownervalue) {
        String pageid = this.getPageCache().get(pagekey);
        IDataModel childmodel = this.getView().getView(pageid).getModel();
        childmodel.setValue(OWNER, ownervalue);
        this.getView().sendFormAction(this.getView().getView(pageid));
    }

    /**
     * Returns this form's full data entity, including entry rows; each caller fetches it again
     * rather than keeping a copy.
     */
    private DynamicObject getPolicyObject() {
        return this.getModel().getDataEntity(true);
    }

    /**
     * When a policy that was never saved (primary key 0) closes, the condition and result records
     * named in each entry row are passed to PromotionDataServiceHelper.deleteUnitContent, because
     * child confirms may have stored them while the policy itself was not saved.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(Long.valueOf(0).equals(getPolicyObject().getPkValue())){
            DynamicObjectCollection unitcol= getPolicyObject().getDynamicObjectCollection("entryentity");
            for (DynamicObject unit:unitcol) {
                PromotionDataServiceHelper.deleteUnitContent(unit.getString(CONDITIONEXP),unit.getString(RESULTEXP));
            }
        }
    }

    /**
     * Only policystatus A keeps the child controls editable; any other status, including null,
     * disables them. Called once all child pages are open in afterBindData.
     */
    private void initializeIsEditable() {
        String status = getPolicyObject().getString("policystatus");
        boolean isEditable = "A".equals(status);

        this.refreshCustomerRangeView(isEditable);
        this.refreshSalesConditionView(isEditable);
        this.refreshLimitContentView(isEditable);
        this.refreshPresentView(isEditable);
        this.refreshFullfreeView(isEditable);
        this.refreshReductionsView(isEditable);
        this.refreshRebateView(isEditable);
    }

    /**
     * Gives the same result as initializeIsEditable; afterDoOperation calls it after operations
     * that can change policystatus.
     */
    private void refreshIsEditable(){
        DynamicObject policy = this.getPolicyObject();

        boolean isEditable = "A".equals(policy.getString("policystatus"));

        this.refreshCustomerRangeView(isEditable);
        this.refreshSalesConditionView(isEditable);
        this.refreshLimitContentView(isEditable);
        this.refreshPresentView(isEditable);
        this.refreshFullfreeView(isEditable);
        this.refreshReductionsView(isEditable);
        this.refreshRebateView(isEditable);
    }

    /**
     * Besides disabling the rows, the add-row and delete-row buttons are hidden whenever the
     * policy is not editable.
     */
    private void refreshCustomerRangeView(boolean iseditable){
        String customerrangepageid = this.getPageCache().get(PAGE_CUSTOMERRANGE);
        IFormView customerrangeview = this.getView().getView(customerrangepageid);
        customerrangeview.setEnable(iseditable, new String[]{"entryentity"});
        customerrangeview.setVisible(iseditable, new String[]{"addentry", "deleteentry"});

        this.getView().sendFormAction(customerrangeview);
    }

    /**
     * Each result view switches one control named after its result type, then sendFormAction
     * pushes the change for that child view.
     */
    private void refreshPresentView(boolean iseditable){
        String pageid = this.getPageCache().get(PAGE_PRESENTINFO);
        IFormView presentView = this.getView().getView(pageid);
        presentView.setEnable(iseditable, new String[]{"present"});

        this.getView().sendFormAction(presentView);
    }

    private void refreshFullfreeView(boolean iseditable){
        String pageid = this.getPageCache().get(PAGE_FULLFREEINFO);
        IFormView fullfreeview = this.getView().getView(pageid);
        fullfreeview.setEnable(iseditable, new String[]{"fullfree"});

        this.getView().sendFormAction(fullfreeview);
    }

    private void refreshReductionsView(boolean iseditable){
        String pageid = this.getPageCache().get(PAGE_REDUCTIONSINFO);
        IFormView reductionsview = this.getView().getView(pageid);
        reductionsview.setEnable(iseditable, new String[]{"reductions"});

        this.getView().sendFormAction(reductionsview);
    }

    private void refreshRebateView(boolean iseditable){
        String pageid = this.getPageCache().get(PAGE_REBATEINFO);
        IFormView rebateview = this.getView().getView(pageid);
        rebateview.setEnable(iseditable, new String[]{"rebate"});

        this.getView().sendFormAction(rebateview);
    }

    private void refreshSalesConditionView(boolean iseditable){
        String pageid = this.getPageCache().get(PAGE_SALESCONDITIONS);
        IFormView conditionview = this.getView().getView(pageid);
        conditionview.setEnable(iseditable, new String[]{"condition"});

        this.getView().sendFormAction(conditionview);
    }

    /**
     * For limit content, the whole contentflex container is enabled or disabled.
     */
    private void refreshLimitContentView(boolean iseditable){
        String pageid = this.getPageCache().get(PAGE_LIMITCONTENT);
        IFormView limitContentview = this.getView().getView(pageid);
        limitContentview.setEnable(iseditable, new String[]{"contentflex"});
        this.getView().sendFormAction(limitContentview);
    }

    /**
     * Disables only the owner control on the form; the value itself is untouched.
     */
    private void lockOwner() {
        this.getView().setEnable(Boolean.FALSE, new String[]{OWNER});
    }

    /**
     * For save and submit, the child data is persisted in a fixed order: channel range (can
     * throw), schedule, then the entry rows are wiped and rebuilt from the condition (can throw),
     * limit content, and finally the four results. Any other operation key passes straight to the
     * base class.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();

        switch (key){
            case "save":
            case "submit":
                DynamicObject dynamicObject = this.getPolicyObject();
                this.saveOrUpdateCustomerrange(dynamicObject);
                this.saveSchedule(dynamicObject);

                // Without this wipe, each save would keep the previous resultexp and add the same
                // result ids again; for example, 100 would become 100AND100.
                this.getView().getModel().deleteEntryData(ENTRYENTITY);
                this.saveOrUpdateSalesCondition(dynamicObject);
                this.saveOrUpdateLimitContent(dynamicObject);

                this.saveOrUpdatePresentInfo(dynamicObject);
                this.saveOrUpdateFullfreeInfo(dynamicObject);
                this.saveOrUpdateReductionsInfo(dynamicObject);
                this.saveOrUpdateRebateInfo(dynamicObject);
                break;
            default:
                break;
        }
    }

    /**
     * Bar buttons are refreshed after every operation. Editability is refreshed after save or
     * submit only when getOperationResult reports success, and after unsubmit, audit and unaudit
     * in every case.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        this.setBarEnable();

        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        switch (key){
            case "save":
            case "submit":
                //判断操作是否成功
                if(this.getOperationResult(e)){
                    this.refreshIsEditable();
                }
                break;
            case "unsubmit":
            case "audit":
                this.refreshIsEditable();
                break;
            case "unaudit":
                this.refreshIsEditable();
                //反审核后锁定限量内容中已有的商品行
                this.setUnEnableLimitQty();
                break;
        }
    }

    /**
     * If the limit content has rows, this disables the row buttons and the islimit switch, then
     * the limitqty, item, unit and attr cells of each existing row. It runs after
     * refreshIsEditable in unaudit, so these locks override what that refresh enabled.
     */
    private void setUnEnableLimitQty() {
        String pageid = this.getPageCache().get(PAGE_LIMITCONTENT);
        IFormView limitContentview = this.getView().getView(pageid);
        DynamicObjectCollection itemEntrys = limitContentview.getModel().getEntryEntity("entryentity");
        if(itemEntrys!=null && itemEntrys.size()>0){
            limitContentview.setEnable(false,new String[]{"addentry","deleteentry","islimit"});
            for (int index=0; index<itemEntrys.size(); index++){
                limitContentview.setEnable(false,index,new String[]{"limitqty","item","unit","attr"});
            }
        }
        this.getView().sendFormAction(limitContentview);
    }

    /**
     * policystatus D enables only the disable button; any other status, including null, enables
     * only the enable button.
     */
    private void setBarEnable(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        IFormView view= this.getView();
        String policystatus = dataEntity.getString("policystatus");
        if("D".equals(policystatus)){
            view.setEnable(false,new String[]{BAR_ENABLE});
            view.setEnable(true,new String[]{BAR_DISABLE});
        }else{
            view.setEnable(true,new String[]{BAR_ENABLE});
            view.setEnable(false,new String[]{BAR_DISABLE});
        }
    }
}
