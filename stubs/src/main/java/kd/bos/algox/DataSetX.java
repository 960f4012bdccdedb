// Stand-in for the host platform: the row set of an AlgoX job; each transform gives a new one.
package kd.bos.algox;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public interface DataSetX {

    DataSetX orderBy(String[] items);

    Grouper groupBy(String[] columns);

    DataSetX filter(String expr);

    DataSetX filter(String expr, Map<String, Object> params);

    /** The columns; changing a field's type changes what an output of this meta writes. */
    RowMeta getRowMeta();

    /** Registers the output; its rows are readable by its id after the job's commit. */
    void output(DataSetOutput out);
}
