package kd.drp.dpm.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.drp.dpm.TestSupport;

/** J1: every promotion form and list opened the platform's way is refused without the licence. */
public class LicenceGateTest extends TestSupport {

    @Test
    public void promotionFormsAndListsAreRefusedWithoutLicence() {
        for (String formId : Arrays.asList("dpm_policy", "dpm_condition", "dpm_limit_content", "dpm_promotionlimit", "dpm_promotionorder")) {
            FormShowParameter form = new FormShowParameter();
            form.setFormId(formId);
            assertNull(formId, portal.open(form));
        }
        for (String entity : Arrays.asList("dpm_policy", "dpm_promotionlimit", "dpm_policyvaliddays")) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(entity);
            assertNull(entity, portal.open(list));
        }
        assertEquals(8, portal.getMessages().size());
        assertEquals(1, portal.getMessages().stream().distinct().count());
        assertEquals("请购买促销管理特性分组", portal.getMessages().get(0));
    }
}
