// Stand-in for the form platform (kd.bos): the view of an open form, and the host that opens
// forms. A form opened as its own page runs preOpenForm first; a page in a container of an open
// page opens without a check of its own. The lifecycle then runs in the platform's order, and the
// user's actions (clicks, toolbar items, F7 selections, confirm answers, closing) reach the
// plug-ins as events. What a form shows (messages, visible and enabled state) is kept for reading.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.EntryState;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Opening a page, running operations and handling user actions all finish inside one call here.
 * The platform spreads them over separate client requests and keeps page state between them. This
 * object holds that state in plain fields and a static page map.
 */
public class FormView implements IFormView, IClientViewProxy {

    /** The open pages of the session, by page id. */
    private static final Map<String, FormView> VIEWS = new HashMap<>();

    protected final FormShowParameter parameter;
    protected final FormMetadata meta;
    protected final FormView parent;
    protected final FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    /** the enabled state of entry fields by row object, so that it moves with its row */
    private final Map<DynamicObject, Map<String, Boolean>> rowEnabled = new IdentityHashMap<>();
    private final Map<String, EntryState> entryStates = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private DynamicObject copyFrom;
    private Object returnData;
    private String confirmMessage;
    private ConfirmCallBackListener confirmCallBack;
    private String confirmCustomValue;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormMetadata meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = meta == null || parameter instanceof ListShowParameter ? null : new FormDataModel(meta.getEntityType());
    }

    /** A main page with no form of its own, from which the user opens forms. */
    public static FormView root() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_portal");
        FormView root = new FormView(parameter, null, null);
        VIEWS.put(root.getPageId(), root);
        return root;
    }

    /** Closes every page of the session. */
    public static synchronized void reset() {
        VIEWS.clear();
    }

    /**
     * Opens a form the platform's way; null when a plug-in's preOpenForm refused it. Only a page
     * shown in a container of an open form goes without a check; the root has no form of its own.
     */
    public FormView open(FormShowParameter p) {
        shown.add(p);
        return open(p, meta == null || p.getOpenStyle().getShowType() != ShowType.InContainer);
    }

    /** Opens a form through the lifecycle that follows preOpenForm. */
    public FormView openAfterCheck(FormShowParameter p) {
        shown.add(p);
        return open(p, false);
    }

    private FormView open(FormShowParameter p, boolean check) {
        p.setParentFormId(parameter.getFormId());
        FormView view;
        if (p instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) p, FormMetadata.get(((ListShowParameter) p).getBillFormId()), this);
        } else {
            FormMetadata formMeta = FormMetadata.get(p.getFormId());
            if (formMeta == null) {
                throw new IllegalArgumentException("no metadata for form " + p.getFormId());
            }
            view = new FormView(p, formMeta, this);
        }
        view.createPlugins();
        if (check) {
            PreOpenFormEventArgs e = new PreOpenFormEventArgs(p);
            for (AbstractFormPlugin plugin : view.plugins) {
                plugin.preOpenForm(e);
            }
            if (e.isCancel()) {
                showMessage(e.getCancelMessage());
                return null;
            }
        }
        synchronized (FormView.class) {
            VIEWS.put(view.getPageId(), view);
        }
        view.runLifecycle();
        return view;
    }

    protected List<String> pluginClasses() {
        return meta.getPlugins();
    }

    private void createPlugins() {
        for (String className : pluginClasses()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + ": " + e, e);
            }
        }
    }

    /** initialize, registerListener, the data, beforeBindData and afterBindData. */
    protected void runLifecycle() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        for (AbstractFormPlugin plugin : plugins) {
            model.addDataModelChangeListener(plugin);
        }
        loadData(false);
        bindData();
    }

    /** The copied, stored (by the parameter's pk) or else new data; asNew always makes new data. */
    private void loadData(boolean asNew) {
        model.beginInit();
        try {
            Object pk = parameter instanceof BillShowParameter && !asNew ? ((BillShowParameter) parameter).getPkId() : null;
            DynamicObject stored = pk == null ? null : ORM.load(meta.getEntityType().getName(), pk);
            if (copyFrom != null && !asNew) {
                model.setDataEntity(copyFrom);
                fire("afterCopyData");
            } else if (stored != null) {
                model.setDataEntity(stored);
                fire("afterLoadData");
            } else {
                BizDataEventArgs e = new BizDataEventArgs();
                for (AbstractFormPlugin plugin : plugins) {
                    plugin.createNewData(e);
                }
                model.setDataEntity(e.getDataEntity() != null ? (DynamicObject) e.getDataEntity() : model.createNewData());
                fire("afterCreateNewData");
            }
        } finally {
            model.endInit();
        }
    }

    private void bindData() {
        fire("beforeBindData");
        fire("afterBindData");
        model.setDataChanged(false);
    }

    private void fire(String event) {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin plugin : plugins) {
            switch (event) {
                case "afterCopyData":
                    plugin.afterCopyData(e);
                    break;
                case "afterLoadData":
                    plugin.afterLoadData(e);
                    break;
                case "afterCreateNewData":
                    plugin.afterCreateNewData(e);
                    break;
                case "beforeBindData":
                    plugin.beforeBindData(e);
                    break;
                default:
                    plugin.afterBindData(e);
                    break;
            }
        }
    }

    // ---------------------------------------------------------------- the view

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * The page cache here is a map on this object and goes with it, while the platform keeps page
     * cache values in a shared cache between requests.
     */
    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /**
     * Pages are found in one static map for the whole process, while the platform looks a page up
     * within the user's session.
     */
    @Override
    public IFormView getView(String pageId) {
        synchronized (FormView.class) {
            return pageId == null ? null : VIEWS.get(pageId);
        }
    }

    @Override
    public IFormView getParentView() {
        return parent == null || parent.meta == null ? null : parent;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control != null) {
            return (T) control;
        }
        control = newControl(key);
        if (control != null) {
            control.setKey(key);
            control.setView(this);
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key, control);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.onGetControl(args);
        }
        control = args.getControl();
        if (control != null) {
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control newControl(String key) {
        String kind = meta == null ? null : meta.getControlKind(key);
        if (kind != null) {
            switch (kind) {
                case "button":
                    return new Button();
                case "label":
                    return new Label();
                case "toolbar":
                    return new Toolbar();
                case "entry":
                    return new EntryGrid();
                case "treeentry":
                    return new TreeEntryGrid();
                default:
                    return new Container();
            }
        }
        DynamicProperty prop = model == null ? null : (DynamicProperty) model.getProperty(key);
        if (prop == null) {
            return null;
        }
        if (prop.isBasedata() || "mulbasedata".equals(prop.getKind())) {
            return new BasedataEdit();
        }
        return "decimal".equals(prop.getKind()) ? new DecimalEdit() : new FieldEdit();
    }

    @Override
    public Object getService(Class<?> serviceType) {
        return serviceType.isInstance(this) ? this : null;
    }

    @Override
    public EntryState getEntryState(String entryKey) {
        return entryStates.computeIfAbsent(entryKey, k -> new EntryState());
    }

    @Override
    public void addAction(String action, Object param) {
        // a client action: nothing here shows it
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            DynamicObject rowObject = rowOf(key, row);
            if (rowObject != null) {
                rowEnabled.computeIfAbsent(rowObject, r -> new HashMap<>()).put(key, enable);
            }
        }
    }

    /** The entry row that holds the field at the row, or null. */
    private DynamicObject rowOf(String key, int row) {
        DynamicProperty prop = model == null ? null : (DynamicProperty) model.getProperty(key);
        boolean inEntry = prop != null && prop.getParent() != model.getDataEntityType();
        return inEntry ? model.getEntryRowEntity(prop.getParent().getName(), row) : null;
    }

    /**
     * The three updateView overloads do nothing here, while the platform sends the changed values
     * and states to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * Does nothing here, while the platform sends the given view's pending client actions with the
     * response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Opens the page at once through open, so preOpenForm and the whole lifecycle run before this
     * returns. The platform only asks the client to open it, and the new page loads later.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        closed = true;
        synchronized (FormView.class) {
            VIEWS.remove(getPageId());
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * A successful result shows nothing here, while the platform shows a success notice.
     */
    @Override
    public void showOperationResult(OperationResult result) {
        if (!result.isSuccess()) {
            messages.add(result.getMessage());
        }
    }

    /**
     * Notifications and messages are only collected for getMessages, while the platform shows them
     * on the client.
     */
    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    /**
     * The message type is ignored here, while the platform picks the kind of box by it.
     */
    @Override
    public void showMessage(String message, String detail, Object messageType) {
        messages.add(detail == null ? message : message + "\n" + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack) {
        showConfirm(message, null, options, confirmType, callBack, null, null);
    }

    /**
     * Only the message, the call back and the custom value are kept. The detail, options, confirm
     * type and button names are ignored, while the platform shows them in the box.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener callBack, Map<Integer, String> buttonNames, String customValue) {
        confirmMessage = message;
        confirmCallBack = callBack;
        confirmCustomValue = customValue;
    }

    // ---------------------------------------------------------------- operations

    @Override
    public OperationResult invokeOperation(String operationKey) {
        String type = meta == null || meta.getOperationType(operationKey) == null ? operationKey : meta.getOperationType(operationKey);
        AbstractOperate operate = "deleteentry".equals(type) ? new DeleteEntry(operationKey) : new FormOperate(operationKey);
        if (meta != null && meta.getOperationEntry(operationKey) != null) {
            operate.getParameter().put("entryId", meta.getOperationEntry(operationKey));
        }
        OperationResult result = new OperationResult();
        try {
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeDoOperation(args);
            }
            if (args.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            doOperation(type, operationKey, result);
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            showErrorNotification(e.getMessage());
            return result;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The operation's own work, by its type. */
    protected void doOperation(String type, String operationKey, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "save":
            case "delete":
                if ("save".equals(type)) {
                    checkMustInput(data);
                }
                result.getSuccessPkIds().addAll(OperationServiceHelper.executeOperate(operationKey, meta.getId(), new DynamicObject[]{data}).getSuccessPkIds());
                if ("save".equals(type)) {
                    model.setDataChanged(false);
                    parameter.setStatus(OperationStatus.EDIT);
                }
                break;
            case "refresh":
                DynamicObject stored = ORM.load(meta.getEntityType().getName(), data.getPkValue());
                if (stored != null) {
                    model.setDataEntity(stored);
                    fire("afterLoadData");
                    bindData();
                }
                break;
            case "new":
                loadData(true);
                bindData();
                break;
            case "copy":
                BillShowParameter copy = new BillShowParameter();
                copy.setFormId(meta.getId());
                copy.setStatus(OperationStatus.ADDNEW);
                copy.getCustomParams().putAll(parameter.getCustomParams());
                FormView view = new FormView(copy, meta, parent);
                view.copyFrom = copyWithoutIds(data);
                view.createPlugins();
                synchronized (FormView.class) {
                    VIEWS.put(view.getPageId(), view);
                }
                shown.add(copy);
                view.runLifecycle();
                break;
            case "close":
                close();
                break;
            case "deleteentry":
                String entry = meta.getOperationEntry(operationKey);
                model.deleteEntryRows(entry, getEntryState(entry).getSelectedRows());
                break;
            case "newentry":
                model.createNewEntryRow(meta.getOperationEntry(operationKey));
                break;
            // Any other type does no work here and only reports a non-zero bill id as done, while
            // the platform runs that operation's own service and validators.
            default:
                if (data.getPkValue() != null && !Long.valueOf(0L).equals(data.getPkValue())) {
                    result.getSuccessPkIds().add(data.getPkValue());
                }
                break;
        }
    }

    /** The form's check before a save: every must-input header field (by the metadata or made so at run time) is filled. */
    private void checkMustInput(DynamicObject data) {
        // Only header fields are checked, and the message names a field by its key. The platform
        // also checks entry fields and names each field by its caption.
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            Control control = controls.get(p.getName());
            boolean must = ((DynamicProperty) p).isMustInput() || control instanceof FieldEdit && ((FieldEdit) control).isMustInput();
            if (must && (data.get(p.getName()) == null || "".equals(data.get(p.getName())))) {
                throw new KDBizException("请填写“" + p.getName() + "”。");
            }
        }
    }

    private static DynamicObject copyWithoutIds(DynamicObject src) {
        DynamicObject copy = ORM.copy(src);
        clearIds(copy);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : copy.getDataEntityType().getProperties()) {
            if (p instanceof DynamicProperty && !((DynamicProperty) p).isCopyable()) {
                copy.set(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        if (obj.containsProperty("id")) {
            obj.set("id", 0L);
        }
        for (String entry : obj.getDataEntityType().getEntryTypes().keySet()) {
            if (obj.getDataEntityType().getEntryType(entry).getProperty("seq") != null) {
                for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
                    clearIds(row);
                }
            }
        }
    }

    // ---------------------------------------------------------------- the user's actions

    /** The user clicks a button or label. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key);
        }
        if (meta != null && meta.getItemOperation(key) != null) {
            // a button bound to an operation runs it; its click listeners then hear the click
            invokeOperation(meta.getItemOperation(key));
        }
        try {
            control.click();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    /** The user clicks a toolbar item; an item bound to an operation then runs it. */
    public void itemClick(String itemKey) {
        String toolbar = meta.getToolbarOfItem(itemKey);
        if (toolbar == null) {
            throw new IllegalArgumentException("no toolbar item " + itemKey);
        }
        String operationKey = meta.getItemOperation(itemKey);
        try {
            ((Toolbar) getControl(toolbar)).itemClick(itemKey);
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return;
        }
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** The user selects entry rows. */
    public void selectRows(String entryKey, int... rows) {
        getEntryState(entryKey).setSelectedRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /** The user opens the F7 of a basedata field: the rows it offers, or null when refused. */
    public List<DynamicObject> f7(String key, int row) {
        DynamicProperty prop = (DynamicProperty) model.getProperty(key);
        if (row >= 0 && prop.getParent() != model.getDataEntityType()) {
            model.setEntryCurrentRowIndex(prop.getParent().getName(), row);
        }
        // No lookup list page opens here: the rows are loaded straight from the filters the
        // plug-ins added. The platform shows a lookup list that the user pages through and
        // searches.
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(prop.getRefEntity());
        list.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(key), prop, row, list);
        try {
            ((BasedataEdit) getControl(key)).fireBeforeF7Select(e);
        } catch (KDBizException ex) {
            showErrorNotification(ex.getMessage());
            return null;
        }
        if (e.isCancel()) {
            return null;
        }
        return ORM.load(prop.getRefEntity(), list.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
    }

    /** The user picks a row in the F7 of a basedata field; false when the F7 does not offer it. */
    public boolean selectF7(String key, int row, Object pk) {
        List<DynamicObject> offered = f7(key, row);
        if (offered == null) {
            return false;
        }
        for (DynamicObject obj : offered) {
            if (String.valueOf(obj.getPkValue()).equals(String.valueOf(pk))) {
                model.setValue(key, pk, row);
                return true;
            }
        }
        return false;
    }

    /** The user answers the confirm box shown last. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener callBack = confirmCallBack;
        confirmMessage = null;
        confirmCallBack = null;
        if (callBack != null) {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBack.getCallBackId(), result, confirmCustomValue);
            ((AbstractFormPlugin) callBack.getPlugin()).confirmCallBack(e);
        }
    }

    // ---------------------------------------------------------------- what the form shows

    public List<String> getMessages() {
        return messages;
    }

    /** The confirm box waiting for an answer, or null. */
    public String getConfirmMessage() {
        return confirmMessage;
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isEnabled(String key, int row) {
        Map<String, Boolean> state = rowEnabled.get(rowOf(key, row));
        return (state == null || !Boolean.FALSE.equals(state.get(key))) && isEnabled(key);
    }

    /** The parameters of the forms this page showed, in order. */
    public List<FormShowParameter> getShownParameters() {
        return shown;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }
}
