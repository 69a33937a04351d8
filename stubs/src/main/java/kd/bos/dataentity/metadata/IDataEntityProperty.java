// Stand-in for the host platform: what every property of a type answers.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
