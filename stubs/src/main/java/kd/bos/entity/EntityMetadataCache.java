// Stand-in for the form platform (kd.bos): entity types by name, from the form metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.form.FormMetadata;

public class EntityMetadataCache {

    public static DynamicObjectType getDataEntityType(String entityName) {
        FormMetadata meta = FormMetadata.get(entityName);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + entityName);
        }
        return meta.getEntityType();
    }
}
