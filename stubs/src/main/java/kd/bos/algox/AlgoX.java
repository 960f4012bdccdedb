// Stand-in for the host platform: opens AlgoX job sessions, which run in this process.
package kd.bos.algox;

public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new MemJobSession(name);
    }
}
