/*
 * Runs reject, send back and unaudit on aptitude bills of business type 2 through Steps.run, then
 * reads each supplier's status letter. The helpers build aptitude and supplier rows as
 * single-quoted JSON fragments. The statuses helper joins supplier letters in the order of the ids
 * given.
 */
package kd.scm.srm.common.accessbill;

import static kd.scm.srm.common.accessbill.Steps.op;
import static kd.scm.srm.common.accessbill.Steps.status;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The aptitude template (business type 2) in reject, send back and unaudit: a supplier's status changes only when
 * none of its other matching aptitude records remains; a passed supplier keeps its status.
 */
public class AptitudeTemplateTest {

    /**
     * aptitude(23, 15, "B") yields billno AP-23, biztype 2, supplier 15, and billstatus and
     * auditstatus B.
     */
    private static String aptitude(long id, long supplier, String status) {
        return "{'id':" + id + ",'billno':'AP-" + id + "','biztype':'2','supplier':" + supplier + ",'billstatus':'"
                + status + "','auditstatus':'" + status + "'}";
    }

    /**
     * Each fragment starts with a comma. The first group in a list must have that comma stripped,
     * as substring(1) does, or must follow another entry.
     */
    private static String suppliers(String status, long... ids) {
        StringBuilder s = new StringBuilder();
        for (long id : ids) {
            s.append(",{'id':").append(id).append(",'auditstatus':'").append(status).append("'}");
        }
        return s.toString();
    }

    private static String statuses(long... ids) {
        StringBuilder s = new StringBuilder();
        for (long id : ids) {
            s.append(status("srm_supplier", id));
        }
        return s.toString();
    }

    @Test
    public void rejectChangesOnlyTheSupplierWithNoOtherAptitudeLeft() throws Exception {
        // 15 keeps AP-24 under review; 16 has only AP-26; 17 is passed; AP-28 is not of business type 2
        Steps.run("'srm_supplier':[{'id':17,'auditstatus':'E'}" + suppliers("F", 15, 16, 18) + "],'srm_aptitudeexam':["
                + aptitude(23, 15, "B") + "," + aptitude(24, 15, "B") + "," + aptitude(26, 16, "B") + ","
                + aptitude(27, 17, "B") + "," + aptitude(28, 18, "B").replace("'2'", "''") + "]",
                op("SrmCommonRejectOp", "srm_aptitudeexam", "reject", 23, 26, 27),
                op("SrmCommonRejectOp", "srm_aptitudeexam", "reject", 28));
        // Supplier 15 stays F because AP-24 is still B. Supplier 16, whose only aptitude AP-26 was
        // rejected, moves from F to G. Supplier 17 keeps E. Supplier 18 stays F because AP-28's
        // business type was blanked.
        assertEquals("FGEF", statuses(15, 16, 17, 18));
        // The rejected bill still goes to D even when its supplier does not move.
        assertEquals("D", status("srm_aptitudeexam", 23));
    }

    @Test
    public void sendBackAndUnauditMoveTheSupplierToSubmittedWhenNothingRemains() throws Exception {
        // Suppliers 15 and 16 start at G, and 17 and 19 at F. Supplier 15 also has AP-24 at D, and
        // supplier 17 also has AP-28 at B.
        Steps.run("'srm_supplier':[" + suppliers("G", 15, 16).substring(1) + suppliers("F", 17, 19) + "],"
                + "'srm_aptitudeexam':[" + aptitude(23, 15, "D") + "," + aptitude(24, 15, "D") + ","
                + aptitude(26, 16, "D") + "," + aptitude(27, 17, "C") + "," + aptitude(28, 17, "B") + ","
                + aptitude(29, 19, "C") + "]",
                op("SrmCommonBackRejectOp", "srm_aptitudeexam", "rejection", 23, 26),
                op("SrmCommonUnAuditOp", "srm_aptitudeexam", "unaudit", 27, 29));
        // Supplier 15 stays G because AP-24 remains, and 16 goes to B. Supplier 17 stays F because
        // of AP-28, and 19, with nothing left, goes to B.
        assertEquals("GBFB", statuses(15, 16, 17, 19));
        // Send back moves AP-23 from D to B, and unaudit moves AP-27 from C to A.
        assertEquals("BA", status("srm_aptitudeexam", 23) + status("srm_aptitudeexam", 27));
    }
}
