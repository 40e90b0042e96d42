/*
 * Helpers that narrow the list an F7 selector shows, by adding filters to its list filter
 * parameter.
 */
package kd.drp.mdr.common.f7;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * F7过滤工具
 */
public class F7Utils {

    /**
     * The event's show parameter must be a ListShowParameter; filters are appended, so they
     * combine with any filters already there.
     */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
    }

    public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
        ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(filters);
    }

    /**
     * 销售职能的组织
     */
    public static QFilter getSaleOrgFitler() {
        // Matches organizations whose issale flag is true.
        return new QFilter("issale", "=", Boolean.TRUE);
    }
}
