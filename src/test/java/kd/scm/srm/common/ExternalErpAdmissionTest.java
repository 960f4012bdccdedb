package kd.scm.srm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.host.Journal;
import kd.bos.host.Store;

/** Supplier admission with the external ERP connected (its replacement under outside/erp). */
public class ExternalErpAdmissionTest {

    /**
     * One org, one master supplier BD-1 (id 41) and one registration S1 (id 11) that links to it
     * through supplier 41 and group 51.
     */
    private static final String ORG_AND_SUPPLIER = "'bos_org':[{'id':100,'number':'O1'}],"
            + "'bd_supplierstatus':[{'id':1003,'number':'NORMAL'}],'bd_suppliergroup':[{'id':51,'number':'G1'}],"
            + "'bd_supplier':[{'id':41,'number':'BD-1','name':'Alpha','status':'C','enable':'1'}],"
            + "'srm_supplier':[{'id':11,'number':'S1','name':'Alpha','societycreditcode':'9133A','auditstatus':'B',"
            + "'supplier':41,'org':100,'group':51}]";

    /**
     * Builds a scenario for user 7 in org 100. Each call resets everything a previous test loaded.
     */
    private static void load(String settings, String records) {
        TestHost.load("{'context':{'user':7,'org':100},'settings':{" + settings + "},'records':{" + records + "}}");
    }

    /** With the ERP integration on, the master supplier takes the number the external ERP gives it. */
    @Test
    public void admissionNumbersTheSupplierInTheExternalErp() {
        // Both the app parameter and the configured flag are set, and the test expects the number
        // to come from the external ERP.
        load("'appparam.XV1IC150UR4.isuseeas':true,'externalerp.configured':true", ORG_AND_SUPPLIER);
        Map<String, Object> result = SrmApproveUtil.updateSupplierStatus(11L);
        assertEquals(Boolean.TRUE, result.get("succed"));
        // S000001 is the number the ERP returns, and it replaces BD-1 on the master supplier.
        assertEquals("S000001", Store.load("bd_supplier", 41).getString("number"));
        assertEquals(1003L, Store.load("srm_supplier", 11).getLong("supplier_status"));
        assertTrue(Journal.entries("requests").toString().contains("createSupplier"));
    }

    /** The assign flow: the external ERP refuses a supplier it keeps as quit, and the admission reports its message. */
    @Test
    public void assignFlowReportsTheErpRefusal() {
        // Parameter newsyneassupplier = Y selects the assign flow, not the numbering flow above.
        load("'externalerp.scm.configured':true", ORG_AND_SUPPLIER
                + ",'pur_updateparamconfig':[{'id':1,'paramkey':'newsyneassupplier','paramvalue':'Y'}]");
        assertEquals(Boolean.TRUE, SrmApproveUtil.updateSupplierStatus(11L, false, null, "O1").get("succed"));
        // Marks BD-1 as quit in O1, so the next assignment, to O2, gets the ERP's refusal.
        SrmApproveUtil.updateEASSupStatus(TestHost.json("{'numbers':['BD-1'],'quit':'1','org':['O1'],'operate':'enable'}"));
        Map<String, Object> again = SrmApproveUtil.updateSupplierStatus(11L, false, null, "O2");
        assertEquals(Boolean.FALSE, again.get("succed"));
        assertTrue(again.get("message").toString().contains("quit"));
    }
}
