// Stand-in for the form platform (kd.bos): the filters a list applies.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Adds a filter to those the list applies. */
    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }
}
