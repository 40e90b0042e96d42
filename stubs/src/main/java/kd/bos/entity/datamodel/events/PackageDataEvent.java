// Stand-in for the form platform (kd.bos): the event in which a list cell's value is packed for display.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {

    public PackageDataEvent(Object source) {
        super(source);
    }
}
