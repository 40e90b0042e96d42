package kd.drp.dpm.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.drp.dpm.TestSupport;

/** J1: every promotion form and list opened the platform's way is refused without the licence. */
public class LicenceGateTest extends TestSupport {

    @Test
    public void promotionFormsAndListsAreRefusedWithoutLicence() {
        // one form of each class holding the check: PromotionBaseEdit, AbstractPromotionOrderEditPlugin
        for (String formId : Arrays.asList("dpm_policy", "dpm_promotionorder")) {
            FormShowParameter form = new FormShowParameter();
            form.setFormId(formId);
            assertNull(formId, portal.open(form));
        }
        // the start page has no form of its own: a form shown in its container is checked too
        FormShowParameter inContainer = new FormShowParameter();
        inContainer.setFormId("dpm_policy");
        inContainer.getOpenStyle().setShowType(ShowType.InContainer);
        assertNull(portal.open(inContainer));
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("dpm_policy");
        assertNull(portal.open(list));
        assertEquals(Arrays.asList("请购买促销管理特性分组", "请购买促销管理特性分组", "请购买促销管理特性分组", "请购买促销管理特性分组"), portal.getMessages());
    }
}
