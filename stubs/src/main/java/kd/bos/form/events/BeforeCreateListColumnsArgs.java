// Stand-in for the form platform (kd.bos): the event before a list creates its columns.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListColumnsArgs extends EventObject {

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}
