// Stand-in for the host platform: the aggregates of a grouping, finished into a row set.
package kd.bos.algo;

/** The grouped row set has the group columns, then one column per aggregate in the order added. */
public interface GroupbyDataSet {

    GroupbyDataSet sum(String column, String alias);

    GroupbyDataSet avg(String column, String alias);

    GroupbyDataSet min(String column, String alias);

    GroupbyDataSet max(String column, String alias);

    /** Count of the non-null values, in a column named as the counted one. */
    GroupbyDataSet count(String column);

    /** Count of the distinct non-null value tuples, in a column named by the columns joined with ",". */
    GroupbyDataSet countDistinct(String[] columns);

    DataSet finish();
}
