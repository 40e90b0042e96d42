// Stand-in for the form platform (kd.bos): the context of the current request: the login user, one stored bos_user row.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Set by the host when a user logs in. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
