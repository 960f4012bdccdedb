// Stand-in for the host platform: an AlgoX job: inputs, transforms, outputs read back after the commit.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public interface JobSession {

    /** The union of the inputs' rows. */
    DataSetX fromInput(Input... inputs);

    /** Runs the job: every registered output receives its rows. */
    void commit(int timeout, TimeUnit unit);

    /** The rows of the output with that id after the commit, or null. */
    DataSet readDataSet(String outputId);
}
