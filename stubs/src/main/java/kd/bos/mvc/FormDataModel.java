// Stand-in for the form platform (kd.bos): the data model of an open form.
package kd.bos.mvc;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;

public class FormDataModel extends AbstractFormDataModel implements IBillModel {

    public FormDataModel(DynamicObjectType type) {
        super(type);
    }

    @Override
    public boolean isFromImport() {
        return false;
    }
}
