// Stand-in for the host platform: a positional row of an AlgoX job.
package kd.bos.algox;

public class RowX {

    final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }
}
