/*
 * Provides shared list behaviour: telling lookup mode, filling owner combo items in the filter
 * panel with the current user's channels, and carrying the owner chosen in the list filter into a
 * newly shown bill. setFilter keeps that owner in the page cache when exactly one is chosen and
 * clears it otherwise; beforeShowBill reads the cache and passes it on as the ownerid4cache custom
 * parameter, which MdrBillPlugin.SetOwnerFromCache reads. Both steps act only when a subclass
 * returns true from isNeedCahceOwner.
 */
package kd.drp.mdr.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.drp.mdr.common.util.UserUtil;

/**
 * 分销列表插件基类
 */
public class MdrListPlugin extends AbstractListPlugin {

    /**
     * Serves both as the page-cache key and as the custom parameter name the bill form reads.
     */
    private static final String OWNERID4CACHE = "ownerid4cache";

    /**
     * 是否是F7选择列表
     */
    public boolean isLookup() {
        return ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
    }

    /**
     * 是否缓存列表上选择的销售渠道，供新增单据默认使用，子类重写
     */
    protected boolean isNeedCahceOwner() {
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (this.isNeedCahceOwner()) {
            //缓存用户在过滤条件中选择的唯一销售渠道
            QFilter ownerFilter = filter2Map(e.getQFilters()).get("owner.id");
            Object ownerid = ownerFilter == null ? null : ownerFilter.getValue();
            // A one-element collection is unwrapped, so selecting a single owner, e.g. [42], is
            // cached as 42.
            if (ownerid instanceof Collection && ((Collection<?>) ownerid).size() == 1) {
                ownerid = ((Collection<?>) ownerid).iterator().next();
            }
            // No owner or several owners clear the entry, so a new bill does not pick up an owner
            // from an earlier filter.
            if (ownerid == null || ownerid instanceof Collection || ownerid instanceof Object[]) {
                this.getPageCache().remove(OWNERID4CACHE);
            } else {
                // The id is kept in its text form.
                this.getPageCache().put(OWNERID4CACHE, ownerid.toString());
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String ownerid = this.getPageCache().get(OWNERID4CACHE);
        // Only a cached owner is passed on; otherwise the bill gets no ownerid4cache and keeps its
        // default.
        if (this.isNeedCahceOwner() && ownerid != null) {
            e.getParameter().setCustomParam(OWNERID4CACHE, ownerid);
        }
    }

    /**
     * 过滤条件按字段标识建立映射
     */
    public Map<String, QFilter> filter2Map(List<QFilter> filters) {
        Map<String, QFilter> map = new HashMap<String, QFilter>();
        for (QFilter filter : filters) {
            // A later filter on the same property replaces an earlier one, so only the last per
            // field is kept.
            map.put(filter.getProperty(), filter);
        }
        return map;
    }

    /**
     * 过滤面板中该字段的下拉项为当前用户有权的销售渠道
     */
    public void initAuthoriedOwnerFilterComboItem(FilterContainerInitArgs e, String fieldName) {
        initOwnerComboItem(e, fieldName, UserUtil.getAuthorizedOwnerIDs());
    }

    /**
     * 过滤面板中该字段的下拉项为当前用户的销售渠道
     */
    public void initOwnerFilterComboItem(FilterContainerInitArgs e, String fieldName) {
        initOwnerComboItem(e, fieldName, UserUtil.getOwnerIDs());
    }

    /**
     * The value field is the part after the last dot, e.g. owner.number gives number; a name with
     * no dot is used whole, since lastIndexOf gives -1 and the substring starts at 0.
     */
    private void initOwnerComboItem(FilterContainerInitArgs e, String fieldName, List<Object> ownerIds) {
        // owner.number 取渠道编码为值，owner.name 取渠道名称为值
        String valueField = fieldName.substring(fieldName.lastIndexOf('.') + 1);
        for (FilterColumn column : e.getCommonFilterColumns()) {
            // Only filter columns whose field name equals fieldName exactly get the items.
            if (fieldName.equals(column.getFieldName())) {
                List<ComboItem> items = new ArrayList<ComboItem>();
                for (DynamicObject owner : BusinessDataServiceHelper.load("mdr_customer", "id,number,name",
                        new QFilter[]{new QFilter("id", "in", ownerIds)})) {
                    // The label is the channel name; the value comes from the suffix field, so the
                    // suffix must be one of id, number or name, the fields loaded here.
                    items.add(new ComboItem(new LocaleString(owner.getString("name")), owner.getString(valueField)));
                }
                column.setComboItems(items);
            }
        }
    }
}
