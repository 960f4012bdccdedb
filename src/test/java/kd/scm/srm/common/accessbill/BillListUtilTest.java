/*
 * Calls the SrmBillListUtil lookups of scene bills related to an aptitude through Steps.run, which
 * returns one value per call in order. Scene bills 31 to 33 belong to aptitude 7 with different
 * audit statuses and scene results. Bill 34 belongs to aptitude 8, so no result may include D.
 */
package kd.scm.srm.common.accessbill;

import static kd.scm.srm.common.accessbill.Steps.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** The bills related to an aptitude: audited ones, the passed scene, all of them; none gives null. */
public class BillListUtilTest {

    /**
     * Concatenates each row's billno; every element must be a DynamicObject or the cast fails.
     */
    private static String nos(Object rows) {
        StringBuilder s = new StringBuilder();
        for (Object row : (List<?>) rows) {
            s.append(((DynamicObject) row).getString("billno"));
        }
        return s.toString();
    }

    @Test
    public void relatedBillsOfAnAptitudeByStatus() throws Exception {
        // The aptitude id is passed as a string: '9' matches no scene bill and 'x' is not a
        // number.
        List<Object> r = Steps.run("'srm_aptitudeexam':[{'id':7},{'id':8}],'srm_sceneexam':["
                + "{'id':31,'billno':'A','aptitudeno':7,'auditstatus':'C','sceneresult':'4'},"
                + "{'id':32,'billno':'B','aptitudeno':7,'auditstatus':'A','sceneresult':'1'},"
                + "{'id':33,'billno':'C','aptitudeno':7,'auditstatus':'C','sceneresult':'1'},"
                + "{'id':34,'billno':'D','aptitudeno':8,'auditstatus':'C','sceneresult':'1'}]",
                call("SrmBillListUtil", "getRelatedBill", "'srm_sceneexam','7','id,billno'"),
                call("SrmBillListUtil", "getRelatedSceneBill", "'srm_sceneexam','7','billno'"),
                call("SrmBillListUtil", "getAllRelatedBill", "'srm_sceneexam','7','billno'"),
                call("SrmBillListUtil", "getAllStatusRelatedBill", "'srm_sceneexam','7','billno'"),
                call("SrmBillListUtil", "getAllStatusRelatedBill", "'srm_sceneexam','9','billno'"),
                call("SrmBillListUtil", "getRelatedSceneBill", "'srm_sceneexam','x','billno'"));
        // getRelatedBill returns a single row, here bill 31, one of the two audited bills.
        assertEquals(31L, ((DynamicObject) r.get(0)).getLong("id"));
        // The passed scene is C, which is audited with sceneresult 1. A is audited but has result
        // 4, and B has result 1 but is not audited.
        assertEquals("C", ((DynamicObject) r.get(1)).getString("billno"));
        // getAllRelatedBill keeps the audited A and C, while getAllStatusRelatedBill ignores
        // status and returns A, B and C.
        assertEquals("AC|ABC", nos(r.get(2)) + "|" + nos(r.get(3)));
        // An aptitude with no related bill yields null, not an empty list.
        assertNull(r.get(4));
        // A non-numeric aptitude id also yields null.
        assertNull(r.get(5));
    }
}
