// Stand-in for the host platform: receives the rows a reducer emits.
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
