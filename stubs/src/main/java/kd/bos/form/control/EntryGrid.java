// Stand-in for the form platform (kd.bos): the grid of an entry; its selected rows are the entry state's.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return ((IClientViewProxy) getView().getService(IClientViewProxy.class)).getEntryState(getKey()).getSelectedRows();
    }

    /** Selects one row; a negative row selects none. */
    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[]{row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).getEntryState(getKey()).setSelectedRows(rows);
        if (focusRow >= 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A user's click on a row: it becomes the selected and current row. */
    public void rowClick(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }
}
