package kd.drp.dpm.formplugin.policy;

import java.math.BigDecimal;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.drp.dpm.TestSupport;

/** Opening a policy and reaching its child pages; items of the owner. */
public abstract class PolicyTestSupport extends TestSupport {

    protected static final long SINGLEITEM = 1201L, ITEMRANGE = 1202L, WHOLEORDER = 1203L;

    /** A policy opened behind the licence check: new (with the list's owner) or stored. */
    protected FormView policy(Object ownerId, Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("dpm_policy");
        p.setCustomParam("ownerid4cache", ownerId);
        p.setPkId(pk);
        p.setStatus(status);
        return portal.openAfterCheck(p);
    }

    protected FormView policy(Object ownerId) {
        return policy(ownerId, null, OperationStatus.ADDNEW);
    }

    /** The child page cached under the key (page_customerrange, page_salesconditions...). */
    protected static FormView page(FormView form, String key) {
        return (FormView) form.getView(form.getPageCache().get(key));
    }

    protected static Object pk(FormView view, String field) {
        Object value = view.getModel().getValue(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    protected static Object pk(FormView view) {
        return view.getModel().getDataEntity().getPkValue();
    }

    static BigDecimal dec(Object value) {
        return new BigDecimal(value.toString());
    }

    /** An item of the owner sold in the unit, with its attributes (the first one the default). */
    protected DynamicObject item(String name, DynamicObject unit, String... attrs) {
        DynamicObject item = save("mdr_item_info", "name", name, "owner", owner.getPkValue(), "baseunit", unit.getPkValue(),
                "saleunit", unit.getPkValue(), "hasattr", attrs.length > 0);
        for (int i = 0; i < attrs.length; i++) {
            save("mdr_item_attr", "name", attrs[i], "item", item.getPkValue(), "isdefault", i == 0);
        }
        return item;
    }
}
