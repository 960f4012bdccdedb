/*
 * Exercises BlackEnterpriseUtil on one record set. In it, sourcing suppliers 11–13 point at
 * masters 41–43 and partners 61–63, and share credit codes C1–C3 with them. Blacklist records 501
 * and 502 carry C1 and C2; 509 carries C9, which no supplier has. Supplier 13's rows serve as the
 * unchanged control. Tests either run a call step built by scenario through TestHost.run, or load
 * the records and call the utility directly. They then read fields back with get. The external-ERP
 * test also seeds ExternalErp and reads the outgoing request from the journal.
 */
package kd.scm.srm.common.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.scm.srm.common.BlackEnterpriseUtil;
import kd.scm.srm.common.TestHost;
import outside.erp.ExternalErp;

/** Enterprise blacklist records applied to suppliers, recalled, sent to the external ERP and released. */
public class BlackEnterpriseTest {

    /** Suppliers S1..S3 (credit codes C1..C3), their master suppliers, temp approvals, library rows and users. */
    private static final String RECORDS = "'settings':{'clock.now':'2024-03-01 09:00:00'},'records':{"
            + "'bd_supplierstatus':[{'id':1003},{'id':1005}],'bd_bizpartner':[{'id':61},{'id':62},{'id':63}],"
            + "'bd_supplier':[{'id':41,'societycreditcode':'C1','enable':'1','supplier_status':1003},"
            + "{'id':42,'societycreditcode':'C2','enable':'1','supplier_status':1003},{'id':43,'societycreditcode':'C3','enable':'1'}],"
            + "'srm_supplier':[{'id':11,'societycreditcode':'C1','enable':'1','supplier':41,'bizpartner':61},"
            + "{'id':12,'societycreditcode':'C2','enable':'1','supplier':42,'bizpartner':62},"
            + "{'id':13,'societycreditcode':'C3','enable':'1','supplier':43,'bizpartner':63}],"
            + "'srm_supapprovetemp':[{'id':201,'supplier':11,'tempstatus':'B','remaindate':12},{'id':203,'supplier':13,'tempstatus':'B','remaindate':5}],"
            + "'srm_supcategory':[{'id':301,'supplier':11,'auditstatus':'1'},{'id':303,'supplier':13,'auditstatus':'1'}],"
            + "'pur_supuser':[{'id':401,'bizpartner':61,'enable':'1'},{'id':402,'bizpartner':62,'enable':'1'},{'id':403,'bizpartner':63,'enable':'1'}],"
            + "'srm_blackenterprise':[{'id':501,'number':'C1','supplier':11},{'id':502,'number':'C2','supplier':12},{'id':509,'number':'C9'}]}";

    /**
     * Turns a comma-separated id list into one call step. The step's single argument is an array
     * of srm_blackenterprise references, matching the DynamicObject[] parameter of the utility
     * methods.
     */
    private static String scenario(String method, String ids) {
        StringBuilder args = new StringBuilder();
        for (String id : ids.split(",")) {
            args.append(args.length() == 0 ? "" : ",").append("{'entity':'srm_blackenterprise','id':").append(id).append('}');
        }
        return "{" + RECORDS + ",'steps':[{'type':'call','class':'kd.scm.srm.common.BlackEnterpriseUtil','method':'" + method
                + "','args':[[" + args + "]]}]}";
    }

    /**
     * Returns the field as a string so several values can be joined into one assertion.
     */
    private static String get(String entity, long id, String field) {
        return TestHost.record(entity, id).getString(field);
    }

    @Test
    public void blacklistDisablesTheMatchedSuppliersThroughEveryStep() throws Exception {
        // For i = 1 and 2, masters 41/42 and sourcing suppliers 11/12 end disabled with
        // supplier_status 1005. The users 401/402 of partners 61/62 are disabled.
        TestHost.run(scenario("auditUpdateSup", "501,502"));
        for (long i = 1; i <= 2; i++) {
            assertEquals("0/1005", get("bd_supplier", 40 + i, "enable") + "/" + TestHost.record("bd_supplier", 40 + i).getLong("supplier_status"));
            assertEquals("0/1005", get("srm_supplier", 10 + i, "enable") + "/" + TestHost.record("srm_supplier", 10 + i).getLong("supplier_status"));
            assertEquals("0", get("pur_supuser", 400 + i, "enable"));
        }
        // Supplier 11's temp approval 201 is ended with remaindate 0, and its library row 301
        // moves to auditstatus 4. Supplier 12 has neither kind of row.
        assertEquals("C/0", get("srm_supapprovetemp", 201, "tempstatus") + "/" + get("srm_supapprovetemp", 201, "remaindate"));
        assertEquals("4", get("srm_supcategory", 301, "auditstatus"));
        // Every row tied to supplier 13 keeps its seeded value.
        assertEquals("1/1/B/1/1", get("bd_supplier", 43, "enable") + "/" + get("srm_supplier", 13, "enable") + "/"
                + get("srm_supapprovetemp", 203, "tempstatus") + "/" + get("srm_supcategory", 303, "auditstatus") + "/" + get("pur_supuser", 403, "enable"));
    }

    /** A credit code no supplier has: every step finds nothing and the users' disable runs on none. */
    @Test
    public void unknownCreditCodeChangesNothing() throws Exception {
        TestHost.run(scenario("auditUpdateSup", "509"));
        // Spot-checks supplier 11's chain, which is the chain the C1 record changes in the other
        // tests.
        assertEquals("1/1/1", get("bd_supplier", 41, "enable") + "/" + get("srm_supplier", 11, "enable") + "/" + get("pur_supuser", 401, "enable"));
        assertEquals("1", get("srm_supcategory", 301, "auditstatus"));
    }

    /** The recall enables the records' sourcing suppliers and, through them, their master suppliers; the INVALID status
     * stays; a record without supplier fails. */
    @Test
    public void recallEnablesTheSourcingSuppliersAndTheirMasters() throws Exception {
        TestHost.run(scenario("auditUpdateSup", "501,502"));
        // The records are re-read after the audit run and passed directly.
        BlackEnterpriseUtil.alertUpdateSup(new DynamicObject[] {TestHost.record("srm_blackenterprise", 501), TestHost.record("srm_blackenterprise", 502)});
        // Enable returns to 1 on both sourcing suppliers, while supplier_status stays at 1005.
        assertEquals("1/1/1005", get("srm_supplier", 11, "enable") + "/" + get("srm_supplier", 12, "enable") + "/"
                + TestHost.record("srm_supplier", 11).getLong("supplier_status"));
        assertEquals("1/1", get("bd_supplier", 41, "enable") + "/" + get("bd_supplier", 42, "enable"));
        // TestHost.run returns the step's failure as its result instead of throwing, so the first
        // result's text is inspected.
        List<Object> out = TestHost.run(scenario("alertUpdateSup", "509"));
        assertTrue(out.get(0).toString().contains("NullPointerException"));
    }

    @Test
    public void enableSrmSupStatusMatchesByCreditCode() throws Exception {
        TestHost.run(scenario("auditUpdateSup", "501,502"));
        // Record 501 matches supplier 11 by C1 and re-enables it. C9 matches no supplier. Supplier
        // 12 stays disabled because 502 is not passed.
        BlackEnterpriseUtil.enableSrmSupStatus(new DynamicObject[] {TestHost.record("srm_blackenterprise", 501), TestHost.record("srm_blackenterprise", 509)});
        assertEquals("1/0", get("srm_supplier", 11, "enable") + "/" + get("srm_supplier", 12, "enable"));
    }

    /** The external ERP blacklists the suppliers it keeps under those credit codes; an unknown one is only logged. */
    @Test
    public void externalErpBlacklistsByCreditCode() throws Exception {
        // Loads the records without running a step.
        TestHost.load("{" + RECORDS + "}");
        // Judging by the assertions below, the external ERP numbers these suppliers S000001 (C1)
        // and S000002 (C2).
        ExternalErp.createSupplier("{'name':'Foo','societycreditcode':'C1'}");
        ExternalErp.createSupplier("{'name':'Bar','societycreditcode':'C2'}");
        BlackEnterpriseUtil.updateEASSupStatus(new DynamicObject[] {TestHost.record("srm_blackenterprise", 501), TestHost.record("srm_blackenterprise", 509)});
        // The blacklist request is read at index 2 of the requests journal.
        JSONObject sent = (JSONObject) ((Map<?, ?>) Journal.entries("requests").get(2)).get("request");
        assertEquals("200/blacklist", sent.getString("code") + "/" + sent.getJSONObject("data").getString("operate"));
        // Both passed credit codes are sent, including C9, which the external ERP does not keep.
        assertTrue(sent.getJSONObject("data").getJSONArray("cardnumber").containsAll(Arrays.asList("C1", "C9")));
        // S000001, kept under the sent C1, answers code 002. S000002, kept under C2, which was not
        // sent, still answers 000.
        assertTrue(ExternalErp.invokeFacade("x.SrmSupplierFacade", "assign", "p", "{'supplierCode':'S000001','currentUnitCode':'O1'}").contains("\"002\""));
        assertTrue(ExternalErp.invokeFacade("x.SrmSupplierFacade", "assign", "p", "{'supplierCode':'S000002','currentUnitCode':'O1'}").contains("\"000\""));
    }

    /** The scheduled task asks the srm release service, which releases only the entries past their deadline. */
    @Test
    public void scheduledReleaseFreesTheEntriesPastTheirDeadline() throws Exception {
        // All three records are blacklisted. Record 1's deadline is before the clock, record 2's
        // is after it, and record 3 has none. Only 1 is released, and the journal's first request
        // lists it.
        TestHost.run("{'settings':{'clock.now':'2024-03-01 09:00:00'},'records':{'srm_blackenterprise':["
                + "{'id':1,'enable':'1','isblacklist':true,'blacklistdeadline':'2024-02-29'},"
                + "{'id':2,'enable':'1','isblacklist':true,'blacklistdeadline':'2025-12-31'},{'id':3,'enable':'1','isblacklist':true}]},"
                + "'steps':[{'type':'task','class':'kd.scm.srm.common.SrmRegularReleaseCompanyBlackService'}]}");
        assertEquals("false/true/true", get("srm_blackenterprise", 1, "isblacklist") + "/" + get("srm_blackenterprise", 2, "isblacklist")
                + "/" + get("srm_blackenterprise", 3, "isblacklist"));
        assertEquals("[1]", ((Map<?, ?>) Journal.entries("requests").get(0)).get("released").toString());
    }
}
