// Stand-in for the host platform: a row set read once like a cursor, with its in-memory transforms.
package kd.bos.algo;

import java.util.Map;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    /** True when no row is left; reads none. */
    boolean isEmpty();

    /** An independent row set of the rows not read yet. */
    DataSet copy();

    /** Items "field", "field asc" or "field desc". */
    DataSet orderBy(String[] items);

    /** The rows for which the expression over the column names holds. */
    DataSet filter(String expr);

    /** The same, with named parameters referenced by name in the expression. */
    DataSet filter(String expr, Map<String, Object> params);

    GroupbyDataSet groupBy(String[] columns);

    /** Releases the rows; closing again does nothing. */
    @Override
    void close();
}
