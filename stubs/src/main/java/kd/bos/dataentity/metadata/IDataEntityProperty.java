// Stand-in for the form platform (kd.bos): a property of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
