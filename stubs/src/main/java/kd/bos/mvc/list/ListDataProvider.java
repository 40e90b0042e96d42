// Stand-in for the form platform (kd.bos): gives a list's rows: the stored rows of the list's entity that pass its filters, one per
// row of the entry its columns select from, keyed by the column names.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entityId;
    private String selectFields;
    private List<QFilter> filters = new ArrayList<>();

    /** Set by the list before it asks for rows. */
    public void setListSource(String entityId, String selectFields, List<QFilter> filters) {
        this.entityId = entityId;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int count) {
        DynamicObjectCollection all = ORM.query(entityId, selectFields, filters.toArray(new QFilter[0]));
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && i < start + count; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
