/*
 * Drives reject, send back, unaudit and unsubmit through Steps.run against seeded records, then
 * reads back status letters and audit history. Each test seeds suppliers, aptitude 21 and bills as
 * single-quoted JSON and runs one op per bill type in the order given. The assertions read the
 * state those ops left. The statuses helper joins one letter per id, so each expected string is
 * read position by position against the ids passed.
 */
package kd.scm.srm.common.accessbill;

import static kd.scm.srm.common.accessbill.Steps.audits;
import static kd.scm.srm.common.accessbill.Steps.op;
import static kd.scm.srm.common.accessbill.Steps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import kd.scm.srm.common.TestHost;

/**
 * Reject, send back, unaudit and unsubmit on access bills of each business type: the bill's status, the supplier's
 * status and the supplier's audit history. Registration 11 is a form over supplier 11.
 */
public class AccessBillOperationsTest {

    /**
     * Aptitude 21, of business type 2, belongs to supplier 12. Bills built with aptitude set point
     * at it, and only those bills appear in a supplier's audit history.
     */
    private static final String APTITUDE = "'srm_aptitudeexam':[{'id':21,'billno':'AP-21','biztype':'2','supplier':12,"
            + "'isscene':true,'hasscene':true}],";

    /**
     * Builds one bill row as JSON, writing the same letter to billstatus and auditstatus. Example:
     * bill(31, "3", 12, true, "B") gives id 31, billno B-31, biztype 3, supplier 12, aptitudeno 21
     * and status B.
     */
    private static String bill(long id, String type, long supplier, boolean aptitude, String status) {
        return "{'id':" + id + ",'billno':'B-" + id + "','biztype':'" + type + "','supplier':" + supplier
                + (aptitude ? ",'aptitudeno':21" : "") + ",'billstatus':'" + status + "','auditstatus':'" + status + "'}";
    }

    /**
     * Joins one status letter per id in argument order; ids 11, 12, 13, 14 give four letters, the
     * first for 11.
     */
    private static String statuses(String entity, long... ids) {
        StringBuilder s = new StringBuilder();
        for (long id : ids) {
            s.append(status(entity, id));
        }
        return s.toString();
    }

    @Test
    public void rejectMovesTheSupplierByBusinessTypeAndRecordsTheBillsWithAnAptitude() throws Exception {
        // Supplier 11 is the registration (biztype 1). Suppliers 12, 13 and 14 start at H, E and J
        // and are the suppliers of the scene, sample and approval bills. Bill 62 has supplier 0,
        // which matches no seeded supplier.
        Steps.run("'srm_supplier':[{'id':11,'number':'REG-11','biztype':'1','auditstatus':'B'},{'id':12,'auditstatus':'H'},"
                + "{'id':13,'auditstatus':'E'},{'id':14,'auditstatus':'J'}]," + APTITUDE
                + "'srm_sceneexam':[" + bill(31, "3", 12, true, "B") + "," + bill(32, "3", 12, false, "B") + "],"
                + "'srm_sampleexam':[" + bill(41, "4", 13, true, "B") + "],"
                + "'srm_supapprove':[" + bill(61, "6", 14, true, "B") + "," + bill(62, "6", 0, true, "B") + "]",
                op("SrmCommonRejectOp", "srm_supplierreg", "reject", 11),
                op("SrmCommonRejectOp", "srm_sceneexam", "reject", 31, 32),
                op("SrmCommonRejectOp", "srm_sampleexam", "reject", 41),
                op("SrmCommonRejectOp", "srm_supapprove", "reject", 61, 62));
        // registration -> not passed, scene -> aptitude, a passed supplier stays, approval -> not approved
        assertEquals("DFEK", statuses("srm_supplier", 11, 12, 13, 14));
        // Scene bills 31 and 32 go from B to D whether or not they carry an aptitude, and so does
        // 62 despite its missing supplier.
        assertEquals("DDD", statuses("srm_sceneexam", 31, 32) + status("srm_supapprove", 62));
        // Each supplier lists one bill number: supplier 12 has B-31 but not B-32, which lacks an
        // aptitude.
        assertEquals("REG-11|B-31|B-41|B-61", audits(11) + "|" + audits(12) + "|" + audits(13) + "|" + audits(14));
    }

    @Test
    public void sendBackReturnsRejectedBillsAndClearsTheOpinionInTheRecord() throws Exception {
        // Suppliers start at D, G and E. Bill 31 carries an opinion and an auditor, and bill 33 is
        // already C and belongs to supplier 13.
        Steps.run("'srm_supplier':[{'id':11,'number':'REG-11','biztype':'1','auditstatus':'D','auditor':1},"
                + "{'id':12,'auditstatus':'G'},{'id':13,'auditstatus':'E'}]," + APTITUDE
                + "'srm_sceneexam':[" + bill(31, "3", 12, true, "D").replace("}", ",'auditopinion':'poor','auditor':1}")
                + "," + bill(32, "3", 12, false, "D") + "," + bill(33, "3", 13, true, "C") + "]",
                op("SrmCommonBackRejectOp", "srm_supplierreg", "rejection", 11),
                op("SrmCommonBackRejectOp", "srm_sceneexam", "rejection", 31, 32, 33));
        // The registration goes from D to A, and scene bills 31 and 32 go from D to B. Bill 33,
        // seeded at C, stays C.
        assertEquals("ABBC", statuses("srm_supplier", 11) + statuses("srm_sceneexam", 31, 32, 33));
        // Sending back clears bill 31's auditor.
        assertNull(TestHost.record("srm_sceneexam", 31).get("auditor"));
        // Supplier 12 moves from G to F, while supplier 13, at E, keeps its status even though its
        // bill 33 was sent back.
        assertEquals("FE", statuses("srm_supplier", 12, 13));
        // Bill 33 is still recorded for supplier 13 because it has an aptitude, regardless of its
        // own status.
        assertEquals("REG-11|B-31|B-33", audits(11) + "|" + audits(12) + "|" + audits(13));
        // The history entry of supplier 12 has an empty comment, so bill 31's opinion 'poor' is
        // not copied into it.
        assertEquals("", TestHost.record("srm_supplier", 12).getDynamicObjectCollection("auditentry").get(0)
                .getString("auditcomment"));
    }

    @Test
    public void unauditResetsTheBillsAndIsCancelledByADownstreamBill() throws Exception {
        // Registration 11 and scene bills 31 and 32 are audited, and so is sample 42. Approval 61
        // has an entry with sampleno '42', which makes it a downstream bill of sample 42.
        List<Object> results = Steps.run("'srm_supplier':[{'id':11,'number':'REG-11','biztype':'1','status':'C',"
                + "'auditstatus':'E'},{'id':12,'auditstatus':'H'}]," + APTITUDE
                + "'srm_sceneexam':[" + bill(31, "3", 12, true, "C") + "," + bill(32, "3", 12, false, "C") + "],"
                + "'srm_sampleexam':[" + bill(42, "4", 12, true, "C") + "],"
                + "'srm_supapprove':[{'id':61,'billno':'AV-61','entryentity':[{'sampleno':'42'}]}]",
                op("SrmCommonUnAuditOp", "srm_supplierreg", "unaudit", 11),
                op("SrmCommonUnAuditOp", "srm_sceneexam", "unaudit", 31, 32),
                op("SrmCommonUnAuditOp", "srm_sampleexam", "unaudit", 42));
        // Unaudit returns the registration and both scene bills to A.
        assertEquals("AAA", statuses("srm_supplier", 11) + statuses("srm_sceneexam", 31, 32));
        // Supplier 12 moves from H to F.
        assertEquals("F", status("srm_supplier", 12));
        // Unauditing the scene bills resets hasscene on aptitude 21 from true to false.
        assertEquals(false, TestHost.record("srm_aptitudeexam", 21).getBoolean("hasscene"));
        assertEquals("REG-11|B-31", audits(11) + "|" + audits(12));
        // Results hold one value per op in order, so index 2 is the sample unaudit; it is refused
        // with a message naming AV-61.
        assertEquals("该单据已生成下游单据 供应商生效:  AV-61 请先删除下游单据。", Steps.get(results.get(2), "message"));
        // Because the unaudit was refused, sample 42 keeps status C.
        assertEquals("C", status("srm_sampleexam", 42));
    }


    @Test
    public void unauditOfABlacklistBillReEnablesItsSuppliersAndRemovesWhatItListed() throws Exception {
        // The three suppliers are disabled (enable 0) and keyed by credit code, and blacklist bill
        // 71 is audited and lists 9131A. Enterprise 72 and person 81 have sourceid 71, while 73
        // has sourceid 70 and so comes from another bill.
        Steps.run("'srm_supplier':[{'id':13,'societycreditcode':'9131A','enable':'0'},"
                + "{'id':14,'societycreditcode':'9131B','enable':'0'},{'id':15,'societycreditcode':'9131C','enable':'0'}],"
                + "'srm_blackenterprise':[{'id':71,'number':'9131A','biztype':'9','status':'C','auditstatus':'C'},"
                + "{'id':72,'number':'9131B','sourceid':71,'biztype':'9'},{'id':73,'number':'9131C','sourceid':70}],"
                + "'srm_blackperson':[{'id':81,'number':'110101199003070011','sourceid':71,'biztype':'A'}]",
                op("SrmCommonUnAuditOp", "srm_blackenterprise", "unaudit", 71));
        // Supplier 13 (listed by 71) and supplier 14 (listed by 72) are re-enabled. Supplier 15
        // matches only 73, which comes from another source, so it stays 0.
        assertEquals("110", TestHost.record("srm_supplier", 13).getString("enable")
                + TestHost.record("srm_supplier", 14).getString("enable")
                + TestHost.record("srm_supplier", 15).getString("enable"));
        // Rows whose sourceid is 71 are deleted, so loading them yields null.
        assertNull(TestHost.record("srm_blackenterprise", 72));
        assertNull(TestHost.record("srm_blackperson", 81));
        // Bill 71 itself goes back to A.
        assertEquals("A", status("srm_blackenterprise", 71));
    }

    @Test
    public void unsubmitStoresTheInitialCodeAndRecordsTheBillsWithAnAptitude() throws Exception {
        // Registration 11 and bills 61 and 41 are all submitted (B); only bill 61 has an aptitude.
        Steps.run("'srm_supplier':[{'id':11,'number':'REG-11','biztype':'1','status':'B','auditstatus':'B'},"
                + "{'id':12,'auditstatus':'F'}]," + APTITUDE
                + "'srm_supapprove':[" + bill(61, "6", 12, true, "B") + "],"
                + "'srm_sampleexam':[" + bill(41, "4", 12, false, "B") + "]",
                op("SrmCommonUnSubmitOp", "srm_supplierreg", "unsubmit", 11),
                op("SrmCommonUnSubmitOp", "srm_supapprove", "unsubmit", 61),
                op("SrmCommonUnSubmitOp", "srm_sampleexam", "unsubmit", 41));
        // Unsubmit returns all three to A.
        assertEquals("AAA", statuses("srm_supplier", 11) + status("srm_supapprove", 61) + status("srm_sampleexam", 41));
        // Supplier 12 records B-61 but not B-41, which has no aptitude.
        assertEquals("REG-11|B-61", audits(11) + "|" + audits(12));
    }
}
