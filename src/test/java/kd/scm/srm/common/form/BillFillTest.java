/*
 * Loads admission records into TestHost, opens bill forms built from JSON values, calls
 * SrmBillEditUtil's fill methods on their models and reads the shown values back through
 * Forms.shows. APTITUDES is the shared base: three audited aptitude exams for supplier 11, two
 * scene exams on aptitude 5001, and the orgs, categories and materials they point to. Each test
 * appends its own records. The last test runs setAptitudeStatus as call steps of a scenario, then
 * reads the aptitude records to see what was written back.
 */
package kd.scm.srm.common.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Records;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.TestHost;

/** Header and entry auto-fill on the admission bill forms (SrmBillEditUtil) and the aptitude write-back. */
public class BillFillTest {

    /**
     * Aptitudes 5001 and 5002 are for org 100, the former dated earlier, and 5003 is for org 200.
     * Scene exam 6001 is dated later than 6002 and has scene result 1.
     */
    private static final String APTITUDES = "'bos_org':[{'id':100},{'id':200}],'bd_bizpartner':[{'id':21}],"
            + "'bd_materialgroup':[{'id':301},{'id':302},{'id':304}],'bd_material':[{'id':401},{'id':402},{'id':403}],"
            + "'srm_supplier':[{'id':11,'bizpartner':21,'societycreditcode':'9133A'},{'id':12,'societycreditcode':'9144B'}],"
            + "'srm_aptitudeexam':[" + aptitude(5001, "2024-01-01", 100) + "," + aptitude(5002, "2024-01-02", 100) + ","
            + aptitude(5003, "2023-12-01", 200) + "],'srm_sceneexam':[{'id':6001,'billdate':'2024-02-03','aptitudeno':5001,"
            + "'auditstatus':'C','sceneresult':'1'},{'id':6002,'billdate':'2024-02-01','aptitudeno':5001,'auditstatus':'C',"
            + "'sceneresult':'2'}],";

    /** The bills find an aptitude's exams by its id, whatever its number. */
    private static String aptitude(int id, String date, int org) {
        // Every aptitude shares the same supplier, statuses and three category rows: a type-B
        // category 301 with a note, a type-A category 302 limited to material 403, and a type-B
        // category 304. The aptitudes therefore differ only by id, date and org.
        return "{'id':" + id + ",'number':'AP-" + id + "','billdate':'" + date + "','supplier':11,'org':" + org + ",'billstatus':'C',"
                + "'auditstatus':'C','examresult':'0','issample':true,'isapprove':true,'entryentity':[{'categorytype':'B',"
                + "'category':301,'note':'n1'},{'categorytype':'A','category':302,'material':403},{'categorytype':'B','category':304}]}";
    }

    /**
     * Wraps records and steps in the scenario JSON TestHost reads, with user 1 and org 100 as
     * context and no settings.
     */
    private static String scenario(String records, String steps) {
        return "{'context':{'user':1,'org':100},'settings':{},'records':{"
                + records + "},'steps':[" + steps + "]}";
    }

    /**
     * Loads records only. With an empty step list nothing runs, and the tests then open forms and
     * call the utilities directly.
     */
    private static void load(String records) {
        TestHost.load(scenario(records, ""));
    }

    /**
     * Builds an unsaved record of the entity from JSON values and opens a form view on it.
     */
    private static FormView newForm(String entity, String values) {
        return Forms.open(Records.build(entity, TestHost.json(values)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> values(FormView form) {
        // Reads the values map the form shows; the assertions look up fields and entry rows in it.
        return (Map<String, Object>) Forms.shows(form).get("values");
    }

    @Test
    public void supplierChangeFillsTheEarliestUnusedAptitudeAndTheSampleNotice() {
        // Sample exam 7001 already points at aptitude 5001. Notices 8001 and 8002 both point at
        // 5002 with different confirm statuses, and 8001 is the later-dated one.
        load(APTITUDES + "'srm_sampleexam':[{'id':7001,'supplier':11,'org':100,'auditstatus':'B','aptitudeno':5001}],"
                + "'srm_samplenotify':[{'id':8001,'billdate':'2024-03-02','aptitudeno':5002,'billstatus':'C','cfmstatus':'B',"
                + "'remark':'两件','entryentity':[{'material':401,'qty':2},{'material':402,'qty':1}]},{'id':8002,"
                + "'billdate':'2024-03-01','aptitudeno':5002,'billstatus':'C','cfmstatus':'A'}]");
        FormView sample = newForm("srm_sampleexam", "{'biztype':'4','supplier':11,'org':100}");
        // The three fills run in this order. The expected notice 8001, with its remark and two
        // entry rows, belongs to aptitude 5002, the one the first call chooses.
        SrmBillEditUtil.setAptitudeNo(sample.getModel(), "issample", "hassample");
        SrmBillEditUtil.setSampleNotifyNo(sample.getModel());
        SrmBillEditUtil.setSampleInfo(sample.getModel());
        // 5001 is earlier but already taken by a submitted sample exam
        assertEquals(5002L, values(sample).get("aptitudeno"));
        assertEquals(21L, values(sample).get("bizpartner"));
        assertEquals(8001L, values(sample).get("notifyno"));
        assertEquals("两件", values(sample).get("remark"));
        assertEquals(2, ((List<?>) values(sample).get("entryentity")).size());

        // An approval bill uses the isapprove and hasapprove fields instead. No approval bill
        // holds 5001, so the earlier aptitude is chosen, and sceneno gets 6001, the later-dated of
        // the two scene exams on it.
        FormView approval = newForm("srm_supapprove", "{'biztype':'6','supplier':11,'org':100}");
        SrmBillEditUtil.setAptitudeNo(approval.getModel(), "isapprove", "hasapprove");
        assertEquals(5001L, values(approval).get("aptitudeno"));
        assertEquals(6001L, values(approval).get("sceneno"));
    }

    @Test
    public void aptitudeLookUpsClearOrLeaveTheFieldsWhenNothingQualifies() {
        load(APTITUDES + "'srm_indexclass':[{'id':81,'level':2},{'id':83,'level':1}]");
        // With no supplier on the bill, the aptitude and business partner it starts with are
        // cleared rather than left.
        FormView noSupplier = newForm("srm_sampleexam", "{'org':100,'aptitudeno':5001,'bizpartner':21}");
        SrmBillEditUtil.setAptitudeNo(noSupplier.getModel(), "issample", "hassample");
        assertNull(values(noSupplier).get("aptitudeno"));
        assertNull(values(noSupplier).get("bizpartner"));

        // The number field holds a social credit code, and setSupplier is expected to fill
        // supplier 12, whose code matches.
        FormView byCode = newForm("srm_aptitudeexam", "{'number':'9144B','name':'Beta Ltd'}");
        SrmBillEditUtil.setSupplier(byCode.getModel());
        assertEquals(12L, values(byCode).get("supplier"));

        // The form's class 81 has level 2 and the custom param's class 83 has level 1; after the
        // call the field is expected empty.
        FormView index = newForm("srm_index", "{'indexclass':81}");
        index.getFormShowParameter().getCustomParams().put("indexclass", 83);
        SrmBillEditUtil.setIndexClassValue(index, index.getModel());
        assertNull(values(index).get("indexclass"));
    }

    /**
     * Collects one field from each entryentity row of the shown values, in row order.
     */
    private static List<Object> column(FormView form, String field) {
        List<Object> column = new ArrayList<>();
        for (Object row : (List<?>) values(form).get("entryentity")) {
            column.add(((Map<?, ?>) row).get(field));
        }
        return column;
    }

    @Test
    public void categoryEntriesCopyTheAptitudeLessPassedRowsOrTheLibrary() {
        // Sample exam 7001 on aptitude 5001 passed category 301 (test result 1) and failed 302
        // (2). The library holds the supplier's 301, 302 and 304 rows with audit statuses 1, 3 and
        // 4.
        load(APTITUDES + "'srm_sampleexam':[{'id':7001,'aptitudeno':5001,'billstatus':'C','auditstatus':'C','entryentity':["
                + "{'category':301,'testresult':'1'},{'category':302,'material':403,'testresult':'2'}]}],'srm_supcategory':["
                + "{'id':1001,'supplier':11,'org':100,'category':301,'categorytype':'B','auditstatus':'1'},{'id':1002,'supplier':11,"
                + "'org':100,'category':302,'material':403,'categorytype':'A','auditstatus':'3'},{'id':1003,'supplier':11,'org':100,"
                + "'category':304,'categorytype':'B','auditstatus':'4'}]");
        FormView sample = newForm("srm_sampleexam", "{'biztype':'4','aptitudeno':5001}");
        SrmBillEditUtil.setCategory(sample.getModel());
        // Of the aptitude's rows 301, 302 and 304, only 301 drops out of the sample form, matching
        // the row the exam passed.
        assertEquals(Arrays.asList(302L, 304L), column(sample, "category"));

        FormView approval = newForm("srm_supapprove", "{'biztype':'6','aptitudeno':5001}");
        SrmBillEditUtil.setCategory(approval.getModel());
        // The approval form keeps all three aptitude rows. The first two carry sample exam 7001
        // with its test results, and the third, 304, gets no sample number and test result 3.
        // Every row has try result 3.
        assertEquals(Arrays.asList("7001", "7001", null), column(approval, "sampleno"));
        assertEquals(Arrays.asList("1", "2", "3"), column(approval, "testresult"));
        assertEquals(Arrays.asList("3", "3", "3"), column(approval, "tryresult"));
        // A sample notice copies the aptitude's row notes, and only the first aptitude row has
        // one.
        FormView notice = newForm("srm_samplenotify", "{'biztype':'B','aptitudeno':5002}");
        SrmBillEditUtil.setCategory(notice.getModel());
        assertEquals(Arrays.asList("n1", null, null), column(notice, "note"));

        // A category change lists library rows 1001 and 1002 with their current audit statuses as
        // the old status. Row 1003, with status 4, is left out.
        FormView change = newForm("srm_categorychg", "{'supplier':11,'org':100}");
        SrmBillEditUtil.setCategoryChg(change.getModel());
        assertEquals(Arrays.asList(1001L, 1002L), column(change, "supcategory"));
        assertEquals(Arrays.asList("1", "3"), column(change, "categorystatus_old"));

        // Scene exams (business type 3) are expected to get no entry rows at all.
        FormView scene = newForm("srm_sceneexam", "{'biztype':'3'}");
        SrmBillEditUtil.setCategory(scene.getModel());
        assertFalse(values(scene).containsKey("entryentity"));
    }

    @Test
    public void finishedExamWritesTheProgressBackToTheAptitude() throws Exception {
        // Three status calls run in order: sample exam 7001 on aptitude 5001, approval 7501 on
        // 5002, and sample exam 7002 with no aptitude.
        List<Object> results = TestHost.run(scenario(APTITUDES + "'srm_sampleexam':[{'id':7001,'aptitudeno':5001},{'id':7002}],"
                + "'srm_supapprove':[{'id':7501,'aptitudeno':5002}]", status("4", "srm_sampleexam", 7001, true) + ","
                + status("6", "srm_supapprove", 7501, true) + "," + status("4", "srm_sampleexam", 7002, true)));
        DynamicObject sampled = TestHost.record("srm_aptitudeexam", 5001);
        assertTrue(sampled.getBoolean("hassample"));
        // After the sample step, 5001 keeps audit status C, while the approval step sets 5002 to
        // E.
        assertEquals("C", sampled.getString("auditstatus"));
        assertTrue(TestHost.record("srm_aptitudeexam", 5002).getBoolean("hasapprove"));
        assertEquals("E", TestHost.record("srm_aptitudeexam", 5002).getString("auditstatus"));
        // a bill with no aptitude changes nothing and reports success
        assertEquals(Boolean.TRUE, ((Map<?, ?>) results.get(2)).get("succed"));
    }

    /**
     * Builds a call step for SrmBillEditUtil.setAptitudeStatus from a business type, a reference
     * to one bill and the finished flag. In these tests business type 4 goes with sample exams and
     * 6 with approvals.
     */
    private static String status(String bizType, String entity, int id, boolean finished) {
        return "{'type':'call','class':'kd.scm.srm.common.SrmBillEditUtil','method':'setAptitudeStatus','args':['" + bizType
                + "',{'entity':'" + entity + "','id':" + id + "}," + finished + "]}";
    }
}
