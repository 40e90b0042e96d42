// Stand-in for the form platform (kd.bos): a flex panel and the controls it holds.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();
    private String direction;
    private String alignItems;
    private String justifyContent;
    private String overflow;
    private int grow;
    private int shrink;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    /**
     * Only key and items reach the container here; the layout settings above are dropped, though
     * the platform lays out by them.
     */
    @Override
    public Container createControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp item : items) {
            container.getItems().add(item.createControl());
        }
        return container;
    }
}
