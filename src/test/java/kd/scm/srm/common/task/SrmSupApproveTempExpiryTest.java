/*
 * Seeds two completed temporary approvals, one whose expiry date is long past and one whose expiry
 * date is far ahead, then runs the expiry task once through TestHost. It then checks the stored
 * records and the journaled operation. Only approval 21 and its supplier 11 should change.
 * Approval 22 and supplier 12 show that a still-valid approval is left alone.
 */
package kd.scm.srm.common.task;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.Journal;
import kd.scm.srm.common.TestHost;

/** The temporary-approval expiry task: only the approval past its date ends, and its supplier goes back to TEMP. */
public class SrmSupApproveTempExpiryTest {

    @Test
    public void expiresOnlyTheApprovalPastItsDate() throws Exception {
        TestHost.run("{'records': {'bd_supplierstatus': [{'id': 1002}, {'id': 1003}],"
                + "'srm_supplier': [{'id': 11, 'supplier_status': 1003}, {'id': 12, 'supplier_status': 1003}],"
                + "'srm_supapprovetemp': ["
                + "{'id': 21, 'supplier': 11, 'billstatus': 'C', 'tempstatus': 'B', 'remaindate': 5, 'expirydate': '2000-01-01'},"
                + "{'id': 22, 'supplier': 12, 'billstatus': 'C', 'tempstatus': 'B', 'remaindate': 9, 'expirydate': '2999-12-31'}]},"
                + "'steps': [{'type': 'task', 'class': 'kd.scm.srm.common.task.SrmSupApproveTempExpiry'}]}");
        // Past-due approval 21 goes from tempstatus B with 5 days left to C with 0, while 22 keeps
        // B/9.
        assertEquals("C/0", temp(21L));
        assertEquals("B/9", temp(22L));
        // Supplier 11 moves from status 1003 to 1002, while supplier 12, whose approval is still
        // valid, keeps 1003.
        assertEquals(1002L, TestHost.record("srm_supplier", 11L).getLong("supplier_status"));
        assertEquals(1003L, TestHost.record("srm_supplier", 12L).getLong("supplier_status"));
        // Only the first journaled operation is checked: the task must submit execbdsupplieraudit
        // for just the expired approval's id, given as a list of Long.
        Map<?, ?> op = (Map<?, ?>) Journal.entries("operations").get(0);
        assertEquals("execbdsupplieraudit", op.get("operation"));
        assertEquals(Collections.singletonList(21L), op.get("ids"));
    }

    /**
     * Reads the approval and joins tempstatus and remaindate as "status/days", so a single
     * assertEquals covers both fields.
     */
    private static String temp(long id) {
        return TestHost.record("srm_supapprovetemp", id).getString("tempstatus") + "/"
                + TestHost.record("srm_supapprovetemp", id).getInt("remaindate");
    }
}
