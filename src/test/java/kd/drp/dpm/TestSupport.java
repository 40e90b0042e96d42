package kd.drp.dpm;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A fresh store and session for each test, with a login user who belongs to one sales channel
 * (owner) and another channel the user has nothing to do with.
 */
public abstract class TestSupport {

    protected DynamicObject user;
    protected DynamicObject owner;
    protected DynamicObject otherOwner;
    protected FormView portal;

    @Before
    public void resetHost() {
        ORM.reset();
        FormView.reset();
        user = save("bos_user", "number", "u1", "name", "User 1");
        owner = save("mdr_customer", "number", "C1", "name", "Owner 1", "users", new Object[]{user.getPkValue()});
        otherOwner = save("mdr_customer", "number", "C2", "name", "Owner 2");
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        portal = FormView.root();
    }

    /** Stores a new row of the entity with the given field/value pairs. */
    protected static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
