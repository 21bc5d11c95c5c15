// Stand-in for the host platform: one property of a dynamic object's type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
