// Stand-in for the host platform: an ORM query as the source of an AlgoX job.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.QueryDataSets;
import kd.bos.orm.query.QFilter;

public class OrmInput implements Input {

    private final String algoKey;
    private final String entity;
    private final String selectFields;
    private final QFilter[] filters;

    /** selectFields as for QueryServiceHelper.queryDataSet (aliases and "(expression) alias" items too). */
    public OrmInput(String algoKey, String entity, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entity = entity;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    /** The rows of the query, read when the job takes its input. */
    public DataSet query() {
        return QueryDataSets.query(algoKey, entity, selectFields, filters, null, 0);
    }
}
