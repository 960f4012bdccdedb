// Stand-in for the host platform: one row of a row set, read by column name or 0-based index.
package kd.bos.algo;

public interface Row {

    Object get(String name);

    Long getLong(String name);

    Long getLong(int index);

    String getString(String name);

    Boolean getBoolean(String name);
}
