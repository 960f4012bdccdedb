/*
 * Runs temporary-approval scenarios on three chains, each made of a master supplier, the sourcing
 * supplier pointing at it and one temporary approval. The chains link as 41←11←91, 42←12←92 and
 * 43←13←93. Two tests fire event plug-ins by class name through TestHost, then check the returned
 * event ids and each master's supplier_status and status via Seed.fields. The third loads the same
 * records with Seed.load and calls SrmApproveUtil directly. It then reads back the approval, the
 * sourcing supplier and the operations journal.
 */
package kd.scm.srm.common.admission;

import static kd.scm.srm.common.admission.Seed.fields;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.host.Journal;

import kd.scm.srm.common.SrmApproveUtil;
import kd.scm.srm.common.TestHost;

/** Temporary approvals end, and the event plug-ins set the master suppliers' lifecycle and re-audit them. */
public class TempApprovalTest {

    /**
     * Each master starts with a different supplier_status from its sourcing supplier, so a changed
     * value shows which event reached which master.
     */
    private static final String TEMPS = "'bd_supplier':[{'id':41,'status':'C','supplier_status':1003},"
            + "{'id':42,'status':'C','supplier_status':1001},{'id':43,'status':'C','supplier_status':1001}],"
            + "'srm_supplier':[{'id':11,'supplier':41,'supplier_status':1002},{'id':12,'supplier':42,'supplier_status':1003},"
            + "{'id':13,'supplier':43,'supplier_status':1003}],'srm_supapprovetemp':["
            + "{'id':91,'supplier':11,'bdsupplier':41,'billstatus':'C','tempstatus':'B','remaindate':3},"
            + "{'id':92,'supplier':12,'bdsupplier':42,'billstatus':'C','tempstatus':'B','remaindate':9},"
            + "{'id':93,'supplier':13,'bdsupplier':43,'billstatus':'C','tempstatus':'B','remaindate':5}]";

    /**
     * The keys argument is a JSON array literal of approval ids as strings. Each step is expected
     * to return the eventId 7001.
     */
    private static String event(String plugin, String keys) {
        return "{'type':'event','class':'kd.scm.srm.common.util." + plugin + "','entity':'srm_supapprovetemp','keys':" + keys
                + ",'eventId':7001}";
    }

    /**
     * The seeded org 100 and the three bd_supplierstatus rows give context org and supplier_status
     * something to reference. The returned list holds one result per step, in step order.
     */
    private static List<Object> run(String steps) throws Exception {
        return TestHost.run("{'context':{'user':1,'org':100},'records':{'bos_org':[{'id':100}],"
                + "'bd_supplierstatus':[{'id':1001},{'id':1002},{'id':1003}]," + TEMPS + "},'steps':[" + steps + "]}");
    }

    /** The audit event sets the temporary lifecycle; the exec-audit event sets normal or potential from the registration. */
    @Test
    public void eventsSetTheLifecycleAndReaudit() throws Exception {
        // Approval 92 is in both events, so master 42's final value comes from the exec-audit.
        // Trace: 41 goes from 1003 to 1001, 42 from 1001 to 1003, and 43 (audit only) from 1001 to
        // 1002.
        List<Object> results = run(event("SrmTempSupAuditEventService", "['92','93']") + ","
                + event("SrmTempSupExecAuditEventService", "['91','92']"));
        assertEquals(Arrays.asList(7001L, 7001L), results);
        assertEquals("1001/C 1003/C 1002/C", fields("bd_supplier", 41, "supplier_status", "status") + " "
                + fields("bd_supplier", 42, "supplier_status", "status") + " " + fields("bd_supplier", 43, "supplier_status", "status"));
    }

    /** Keys with no temporary approval give an empty map, and nothing changes. */
    @Test
    public void unknownKeysChangeNothing() throws Exception {
        // The masters keep their seeded 1003, 1001 and 1001.
        assertEquals(Collections.singletonList(7001L), run(event("SrmTempSupAuditEventService", "['999']")));
        assertEquals("1003/1001/1001", fields("bd_supplier", 41, "supplier_status") + "/" + fields("bd_supplier", 42, "supplier_status")
                + "/" + fields("bd_supplier", 43, "supplier_status"));
    }

    /** Ending by supplier without rollback skips the exec-audit only in the new external-ERP flow; rollback sets TEMP. */
    @Test
    public void expiryBySupplierFollowsTheExternalErpFlow() {
        // This enables the external-ERP setting and sets newsyneassupplier to Y, which selects the
        // branch the test name describes.
        Seed.load("'externalerp.scm.configured':true", TEMPS
                + ",'pur_updateparamconfig':[{'id':1,'paramkey':'newsyneassupplier','paramvalue':'Y'}]");
        // Approval 91 ends with tempstatus C and remaindate 0, and supplier 11 keeps 1002. No
        // exec-audit operation is journalled.
        SrmApproveUtil.updateSupplierTempExpiry(Arrays.asList(11L), false);
        assertEquals("C/0/1002", fields("srm_supapprovetemp", 91, "tempstatus", "remaindate") + "/" + fields("srm_supplier", 11, "supplier_status"));
        assertEquals("[]", Seed.journal("operations"));
        // Supplier 11 is passed again next to 12, yet the single execbdsupplieraudit entry names
        // only approval 92. Supplier 12 moves from 1003 to 1002.
        SrmApproveUtil.updateSupplierTempExpiry(Arrays.asList(12L, 11L), true);
        assertEquals("C/0/1002", fields("srm_supapprovetemp", 92, "tempstatus", "remaindate") + "/" + fields("srm_supplier", 12, "supplier_status"));
        assertEquals("[{operation=execbdsupplieraudit, entity=srm_supapprovetemp, ids=[92]}]", Seed.journal("operations"));
        // The empty list here and the empty map on the next line add no operation, so the journal
        // still holds one entry.
        SrmApproveUtil.updateSupplierTempExpiry(Collections.<Long>emptyList(), true);
        SrmApproveUtil.tempSupplierExecBdSupplierAudit(Collections.<Long, Long>emptyMap());
        assertEquals(1, Journal.entries("operations").size());
    }
}
