// Stand-in for the form platform (kd.bos): the type of a data entity.
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {

    String getName();

    List<IDataEntityProperty> getProperties();
}
