// Stand-in for the host platform: the groups of an AlgoX row set.
package kd.bos.algox;

public interface Grouper {

    /** One row per group: the group columns, then the count of non-null values of field as alias. */
    DataSetX count(String field, String alias);

    /** One reduce call per group; the rows collected have the function's result meta. */
    DataSetX reduceGroup(GroupReduceFunction function);
}
