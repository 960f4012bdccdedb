// Stand-in for the host platform: a transaction scope with no effect (the in-memory store writes at once).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    /**
     * Does nothing in this stub, so earlier writes stay; on the platform, a scope marked this way
     * is rolled back when it is closed.
     */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
