// Stand-in for the host platform: entity metadata (a bill, an entry or a row type).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
