// Stand-in for the host platform: the sink of an AlgoX job, read back by its id after the commit.
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

public class DataSetOutput {

    private static final AtomicLong SEQ = new AtomicLong();

    private final String id = "output-" + SEQ.incrementAndGet();
    private final RowMeta rowMeta;

    /** The output writes each column of the meta as the column's type holds it. */
    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
