// Stand-in for the host platform: the columns of a row set.
package kd.bos.algo;

public interface RowMeta {

    int getFieldCount();

    /** 0-based index of a column; an unknown name is an error. */
    int getFieldIndex(String name);

    String[] getFieldNames();

    Field[] getFields();
}
