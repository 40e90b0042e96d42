// Stand-in for the form platform (kd.bos): the list of an entity's stored rows. Its plug-ins
// set up the filter panel, add to the filters and may supply the data provider; the user filters,
// selects rows, clicks hyperlinks, opens the filter panel's F7s and runs list operations on the
// selected rows. A bill the list shows, new or stored, goes through beforeShowBill first.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {

    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<QFilter> userFilters = new ArrayList<>();
    private DynamicObjectCollection rows;
    private Object focusRowPkId;
    private final List<Object> selectedMainOrgIds = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(ListShowParameter parameter, FormMetadata meta, FormView parent) {
        super(parameter, meta, parent);
    }

    @Override
    protected List<String> pluginClasses() {
        return meta.getListPlugins();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            list.add((AbstractListPlugin) plugin);
        }
        return list;
    }

    @Override
    protected void runLifecycle() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        for (String column : meta.getFilterColumns()) {
            filterColumns.add(new FilterColumn(column));
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(filterColumns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(init);
        }
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(columns);
        }
        refresh();
    }

    /** Sets the filters, asks the data provider for the rows and keeps them. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(userFilters);
        filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        SetFilterEvent setFilter = new SetFilterEvent(filters);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(setFilter);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        StringBuilder fields = new StringBuilder("id");
        for (String column : meta.getListColumns()) {
            fields.append(',').append(column);
        }
        provider.setListSource(meta.getId(), fields.toString(), setFilter.getQFilters());
        rows = provider.getData(0, Integer.MAX_VALUE);
    }

    /** The user's own filters from the filter panel; the list is then refreshed. */
    public void setUserFilters(QFilter... filters) {
        userFilters.clear();
        for (QFilter filter : filters) {
            userFilters.add(filter);
        }
        refresh();
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public List<Object> getSelectedMainOrgIds() {
        return selectedMainOrgIds;
    }

    /** The user selects list rows by their index. */
    public void selectRows(int... indexes) {
        selectedRows.clear();
        for (int index : indexes) {
            selectedRows.add(new ListSelectedRow(rows.get(index).getPkValue()));
        }
        if (indexes.length > 0) {
            focusRowPkId = selectedRows.get(0).getPrimaryKeyValue();
        }
    }

    /** The list shows its rows as stored. */
    @Override
    public void updateView() {
        refresh();
    }

    /** The user clicks the hyperlink of a row's cell; unless a plug-in cancels, the row's bill opens. */
    public void hyperLinkClick(String fieldName, int index) {
        focusRowPkId = rows.get(index).getPkValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(meta.getId());
            bill.setPkId(focusRowPkId);
            bill.setStatus(OperationStatus.EDIT);
            showBill(bill);
        }
    }

    /** beforeShowBill, then the bill. */
    private void showBill(BillShowParameter bill) {
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeShowBill(e);
        }
        showForm(bill);
    }

    /** The user opens the F7 of a filter panel field: the rows it offers. */
    public List<DynamicObject> filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerBeforeF7Select(e);
        }
        DynamicObjectType type = meta.getEntityType();
        String ref = null;
        for (String segment : fieldName.split("\\.")) {
            DynamicProperty prop = type == null ? null : type.getProperty(segment);
            if (prop != null && prop.getRefEntity() != null) {
                ref = prop.getRefEntity();
                type = FormMetadata.get(ref).getEntityType();
            }
        }
        return ORM.load(ref, e.getQfilters().toArray(new QFilter[0]));
    }

    @Override
    protected void doOperation(String type, String operationKey, OperationResult result) {
        switch (type) {
            case "new":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(meta.getId());
                bill.setStatus(OperationStatus.ADDNEW);
                showBill(bill);
                break;
            case "refresh":
                refresh();
                break;
            case "save":
            case "delete":
                List<DynamicObject> objects = new ArrayList<>();
                for (Object pk : selectedRows.getPrimaryKeyValues()) {
                    DynamicObject obj = ORM.load(meta.getId(), pk);
                    if (obj != null) {
                        objects.add(obj);
                    }
                }
                result.getSuccessPkIds().addAll(OperationServiceHelper.executeOperate(operationKey, meta.getId(), objects.toArray(new DynamicObject[0])).getSuccessPkIds());
                break;
            default:
                break;
        }
    }
}
