package kd.drp.dpm.formplugin.result;

import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.drp.dpm.formplugin.policy.PolicyTestSupport;

/** A new policy of the owner with its sales condition page; items Tea (pcs; Red, Blue) and Cup (box). */
abstract class ResultTestSupport extends PolicyTestSupport {

    DynamicObject pcs, box, tea, cup;
    FormView form, condition;

    @Before
    public void newPolicy() {
        pcs = save("bd_measureunits", "name", "pcs");
        box = save("bd_measureunits", "name", "box");
        tea = item("Tea", pcs, "Red", "Blue");
        cup = item("Cup", box);
        form = policy(owner.getPkValue());
        condition = page(form, "page_salesconditions");
    }

    /** Adds a row to the entry (a sub-entry: of its parent's current row) and fills it as a user does. */
    static int row(FormView view, String entry, Object... fieldValues) {
        IDataModel m = view.getModel();
        int row = m.createNewEntryRow(entry);
        for (int i = 0; i < fieldValues.length; i += 2) {
            m.setValue((String) fieldValues[i], fieldValues[i + 1], row);
        }
        return row;
    }

    /** Clicks confirm on a result page that refuses it: the message shown; the page stays open. */
    static String refusal(FormView view) {
        int shown = view.getMessages().size();
        view.click("btn_confirm");
        assertFalse(view.isClosed());
        return shown < view.getMessages().size() ? view.getMessages().get(view.getMessages().size() - 1) : null;
    }

    /** The stored item attribute of that name. */
    static Object attr(String name) {
        return ORM.load("mdr_item_attr", new QFilter[]{new QFilter("name", "=", name)}).get(0).getPkValue();
    }

    /** The form of the result type that the stored relation links the result to. */
    static String resultForm(Object resultId) {
        return ORM.load("dpm_result_relation", resultId).getDynamicObject("resulttype").getDynamicObject("metadata").getString("number");
    }

    static boolean zero(Object decimal) {
        return BigDecimal.ZERO.compareTo((BigDecimal) decimal) == 0;
    }

    static List<Object> ids(List<DynamicObject> objs) {
        return objs.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
