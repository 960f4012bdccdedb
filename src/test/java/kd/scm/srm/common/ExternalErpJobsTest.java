package kd.scm.srm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.scm.srm.common.service.imp.SrmCateGoryAddXkInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryDisEffectXkInvokeImp;

/** The jobs that reach the external ERP and the purchase-catalogue ERP (their replacements under outside/erp). */
public class ExternalErpJobsTest {

    private static final String ORG_AND_SUPPLIER = "'bos_org':[{'id':100,'number':'O1'}],"
            + "'bd_supplierstatus':[{'id':1003,'number':'NORMAL'}],'bd_suppliergroup':[{'id':51,'number':'G1'}],"
            + "'bd_supplier':[{'id':41,'number':'BD-1','name':'Alpha','status':'C','enable':'1'}],"
            + "'srm_supplier':[{'id':11,'number':'S1','name':'Alpha','societycreditcode':'9133A','auditstatus':'B',"
            + "'supplier':41,'org':100,'group':51}]";

    private static void load(String settings, String records) {
        TestHost.load("{'context':{'user':7,'org':100},'settings':{" + settings + "},'records':{" + records + "}}");
    }

    /** A2: with the ERP integration on, the master supplier takes the number the external ERP gives it. */
    @Test
    public void admissionNumbersTheSupplierInTheExternalErp() {
        load("'appparam.XV1IC150UR4.isuseeas':true,'externalerp.configured':true", ORG_AND_SUPPLIER);
        Map<String, Object> result = SrmApproveUtil.updateSupplierStatus(11L);
        assertEquals(Boolean.TRUE, result.get("succed"));
        assertEquals("S000001", Store.load("bd_supplier", 41).getString("number"));
        assertEquals(1003L, Store.load("srm_supplier", 11).getLong("supplier_status"));
        assertTrue(Journal.entries("requests").toString().contains("createSupplier"));
    }

    /** A2, assign flow: the external ERP refuses a supplier it keeps as quit, and the admission reports its message. */
    @Test
    public void assignFlowReportsTheErpRefusal() {
        load("'externalerp.scm.configured':true", ORG_AND_SUPPLIER
                + ",'pur_updateparamconfig':[{'id':1,'paramkey':'newsyneassupplier','paramvalue':'Y'}]");
        assertEquals(Boolean.TRUE, SrmApproveUtil.updateSupplierStatus(11L, false, null, "O1").get("succed"));
        SrmApproveUtil.updateEASSupStatus(TestHost.json("{'numbers':['BD-1'],'quit':'1','org':['O1'],'operate':'enable'}"));
        Map<String, Object> again = SrmApproveUtil.updateSupplierStatus(11L, false, null, "O2");
        assertEquals(Boolean.FALSE, again.get("succed"));
        assertTrue(again.get("message").toString().contains("quit"));
    }

    /** B5 and B6: catalogue rows go into effect in the purchase-catalogue ERP and are disabled there again. */
    @Test
    public void catalogueRowsGoIntoEffectAndOut() {
        load("", "'bos_org':[{'id':100,'number':'O1'}],'bd_supplier':[{'id':41,'number':'BD-1'}],"
                + "'srm_supplier':[{'id':11,'supplier':41}],'bd_material':[{'id':71,'number':'MAT-1'}],"
                + "'srm_supcategory':[{'id':1001,'supplier':11,'org':100,'material':71,'auditstatus':'1','issourcelist':true},"
                + "{'id':1002,'supplier':11,'material':71,'auditstatus':'1','issourcelist':true}]");
        DynamicObject ok = Store.load("srm_supcategory", 1001);
        Map<String, Object> effect = new SrmCateGoryAddXkInvokeImp().invoke(Arrays.asList(ok, Store.load("srm_supcategory", 1002)));
        assertEquals(1, effect.get("success"));
        assertTrue(effect.get("message").toString().contains("采购组织"));
        assertTrue(Store.load("srm_supcategory", 1001).getBoolean("synchrosourcelist"));
        assertFalse(Store.load("srm_supcategory", 1002).getBoolean("synchrosourcelist"));

        ok.set("auditstatus", "3");
        Map<String, Object> out = new SrmCateGoryDisEffectXkInvokeImp().invoke(Arrays.asList(ok));
        assertEquals(1, out.get("success"));
    }
}
