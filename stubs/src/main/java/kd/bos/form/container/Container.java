// Stand-in for the form platform (kd.bos): a container of controls; controls can be inserted at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void insertControls(int index, List<Control> controls) {
        items.addAll(index < 0 || index > items.size() ? items.size() : index, controls);
    }
}
