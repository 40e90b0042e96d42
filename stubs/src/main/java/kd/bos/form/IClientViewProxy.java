// Stand-in for the form platform (kd.bos): the client side of a view: entry states and actions sent to the client.
package kd.bos.form;

public interface IClientViewProxy {

    EntryState getEntryState(String entryKey);

    void addAction(String action, Object param);
}
