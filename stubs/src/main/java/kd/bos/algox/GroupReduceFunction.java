// Stand-in for the host platform: the reducer an AlgoX grouping calls once per group.
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public GroupReduceFunction() {
    }

    /** All rows of one group; emits result rows through out. */
    public abstract void reduce(Iterable<RowX> rows, Collector out);

    public abstract RowMeta getResultRowMeta();
}
