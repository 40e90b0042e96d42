// Stand-in for the form platform (kd.bos): listens to clicks on toolbar items.
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent evt);
}
