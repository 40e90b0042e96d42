package kd.drp.dpm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: does the host's part. It stores a user and the sales channel the user belongs to,
 * logs the user in, opens a promotion policy the platform's way (the licence check refuses it)
 * and opens the result type dialog, whose result types it prints.
 */
public class Example {

    public static void main(String[] args) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "demo");
        user.set("name", "Demo user");
        SaveServiceHelper.save(new DynamicObject[]{user});
        DynamicObject owner = BusinessDataServiceHelper.newDynamicObject("mdr_customer");
        owner.set("number", "C001");
        owner.set("name", "North channel");
        owner.set("users", new Object[]{user.getPkValue()});
        SaveServiceHelper.save(new DynamicObject[]{owner});
        RequestContext.get().setCurrUserId((Long) user.getPkValue());

        FormView portal = FormView.root();
        FormShowParameter policy = new FormShowParameter();
        policy.setFormId("dpm_policy");
        policy.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FormView opened = portal.open(policy);
        System.out.println("dpm_policy opened: " + (opened != null) + ", shown: " + portal.getMessages());

        FormShowParameter select = new FormShowParameter();
        select.setFormId("dpm_resulttypeselect");
        select.getOpenStyle().setShowType(ShowType.Modal);
        FormView dialog = portal.open(select);
        Container content = dialog.getControl("content");
        for (Control panel : content.getItems()) {
            for (Control label : ((Container) panel).getItems()) {
                System.out.println("result type " + label.getKey() + ": " + ((Label) label).getText());
            }
        }
    }
}
