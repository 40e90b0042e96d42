/*
 * Restricts the promotion limit list to owners the current user is authorized for. Outside lookup
 * mode, setFilter adds an "owner.id in authorized owners" condition unless the existing filters
 * already hold an owner.id key. The filter panel's owner.name combo and the owner.id F7 are
 * limited to the same authorized owners.
 */
package kd.drp.dpm.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.drp.mdr.common.util.UserUtil;
import kd.drp.mdr.formplugin.template.BeForeF7Template;

public class PromotionLimitListEditPlugin extends PromotionBaseList {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (!this.isLookup()){
            List<QFilter> fs = e.getQFilters();
            Map<String, QFilter> fsMap = filter2Map(fs);
            String ownerPropName = "owner.id";
            // The default owner condition is added only when the filter map has no owner.id entry,
            // so an owner filter already in the list is not joined by a second one.
            if (!fsMap.containsKey(ownerPropName)){
                fs.add(new QFilter(ownerPropName,"in",UserUtil.getAuthorizedOwnerIDs()));
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        // Fills the owner.name filter combo with the authorized owners; the base class helper does
        // the work.
        initAuthoriedOwnerFilterComboItem(e,"owner.name");
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        String fieldName = e.getFieldName();
        switch (fieldName){
            case "owner.id":
                BeForeF7Template.beforeListAuthorizedOwnerF7(e,this);break;
            default:break;
        }
    }
}
