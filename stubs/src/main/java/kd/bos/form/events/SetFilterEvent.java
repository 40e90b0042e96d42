// Stand-in for the form platform (kd.bos): the event in which a list's filters are set; plug-ins add to them.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final List<QFilter> qFilters;

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The same filters as getQFilters. */
    public List<QFilter> getCustomQFilters() {
        return qFilters;
    }

    public void setCustomQFilters(List<QFilter> filters) {
        if (filters != qFilters) {
            qFilters.clear();
            qFilters.addAll(filters);
        }
    }
}
