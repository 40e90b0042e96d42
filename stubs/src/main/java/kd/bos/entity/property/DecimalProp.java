// Stand-in for the form platform (kd.bos): a decimal property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp(String name, Object defaultValue) {
        super(name, "decimal", null, defaultValue);
    }
}
