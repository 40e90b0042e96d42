package kd.drp.dpm;

import java.math.BigDecimal;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A fresh store and session for each test, with a login user who belongs to one sales channel
 * (owner) and another channel the user has nothing to do with, and the unit pcs.
 */
public abstract class TestSupport {

    protected DynamicObject user;
    protected DynamicObject owner;
    protected DynamicObject otherOwner;
    protected DynamicObject pcs;
    protected FormView portal;

    @Before
    public void resetHost() {
        ORM.reset();
        FormView.reset();
        user = save("bos_user", "number", "u1", "name", "User 1");
        owner = save("mdr_customer", "number", "C1", "name", "Owner 1", "users", new Object[]{user.getPkValue()});
        otherOwner = save("mdr_customer", "number", "C2", "name", "Owner 2");
        pcs = save("bd_measureunits", "number", "pcs", "name", "pcs");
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

    /**
     * An item of the owner sold in pcs, with more field/value pairs, which the item/combination F7
     * lists under the item's own id.
     */
    protected DynamicObject item(String name, Object... fieldValues) {
        DynamicObject item = save("mdr_item_info", "number", name, "name", name, "owner", owner.getPkValue(), "baseunit", pcs.getPkValue(),
                "saleunit", pcs.getPkValue());
        for (int i = 0; i < fieldValues.length; i += 2) {
            item.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{item});
        save("dpm_itemcombination_f7", "id", item.getPkValue(), "number", name, "name", name, "owner", item.getDynamicObject("owner").getPkValue(),
                "iscombination", item.getBoolean("iscombination"), "baseunit", item.getDynamicObject("baseunit").getPkValue());
        return item;
    }

    /** Adds a unit to a stored item, with its rate to the base unit. */
    protected static DynamicObject addUnit(DynamicObject item, DynamicObject unit, int rate) {
        DynamicObject row = item.getDynamicObjectCollection("unitentity").addNew();
        row.set("unit", unit.getPkValue());
        row.set("rate", new BigDecimal(rate));
        SaveServiceHelper.save(new DynamicObject[]{item});
        return item;
    }

    /** A form's entry rows: the fields' values, basedata by name (or number), decimals plain. */
    protected static String rows(FormView view, String entry, String... fields) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            for (String field : fields) {
                Object value = row.get(field);
                if (value instanceof DynamicObject) {
                    DynamicObject obj = (DynamicObject) value;
                    value = obj.getString(obj.containsProperty("name") ? "name" : "number");
                }
                text.append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value).append(' ');
            }
            text.append('|');
        }
        return text.toString();
    }
}
