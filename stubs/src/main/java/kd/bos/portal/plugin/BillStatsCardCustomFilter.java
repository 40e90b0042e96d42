// Stand-in for the form platform (kd.bos): the custom filter of a dashboard card that counts bills.
package kd.bos.portal.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

public abstract class BillStatsCardCustomFilter {

    public abstract QFilter getCustomFilter();

    public abstract List<QFilter> getCustomFilterList();
}
