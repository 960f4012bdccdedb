// Stand-in for the host platform: the conversion report of one source record.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    /** Why the record was not converted, or null when it was. */
    public String getFailMessage() {
        return failMessage;
    }
}
