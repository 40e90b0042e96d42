// Stand-in for the form platform (kd.bos): the view of a list.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    Object getFocusRowPkId();

    ListSelectedRowCollection getSelectedRows();

    /** The main organizations chosen in the list's filter panel. */
    List<Object> getSelectedMainOrgIds();
}
