// Stand-in for the form platform (kd.bos): a chat started from a list row.
package kd.bos.list.events;

import java.util.EventObject;

public class ChatEvent extends EventObject {

    public ChatEvent(Object source) {
        super(source);
    }
}
