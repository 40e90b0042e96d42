// Stand-in for the form platform (kd.bos): the call back of a bill a list opened, when it closes.
package kd.bos.list.events;

import java.util.EventObject;

public class BillClosedCallBackEvent extends EventObject {

    public BillClosedCallBackEvent(Object source) {
        super(source);
    }
}
