// Stand-in for the host platform: a source of rows for an AlgoX job.
package kd.bos.algo;

public interface Input {
}
