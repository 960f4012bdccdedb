/*
 * Runs SrmBillVerifyUtil checks through Steps.call against seeded records and asserts their
 * results, mostly maps whose succed and message are read with get. APTITUDES seeds two suppliers,
 * categories, materials and three aptitudes with their scene, improve, sample-notice and sample
 * bills; tests extend it by string replace or append. Results come back one per call in order, so
 * each index refers to the call in the same position. Expected messages are the exact texts the
 * checks build, so any change in wording or punctuation fails these tests.
 */
package kd.scm.srm.common.accessbill;

import static kd.scm.srm.common.accessbill.Steps.call;
import static kd.scm.srm.common.accessbill.Steps.get;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.common.TestHost;

/** The access-bill validations of SrmBillVerifyUtil, called through the runner as the validators call them. */
public class BillVerifyUtilTest {

    private static final String V = "SrmBillVerifyUtil";

    /** Aptitude 21 (its downstream bills find it by id) has scene SE-31, and 23 an unconfirmed improve. */
    private static final String APTITUDES = "'srm_supplier':[{'id':12,'auditstatus':'F'},{'id':13,'auditstatus':'A'}],"
            + "'bd_materialgroup':[{'id':701,'name':'Steel'},{'id':702,'name':'Paint'}],"
            + "'bd_material':[{'id':801,'name':'Bolt'},{'id':802,'name':'Nut'}],'srm_aptitudeexam':["
            + "{'id':21,'billno':'AP-21','number':'N-21','name':'AP-21','auditstatus':'C','issample':true,'supplier':12,"
            + "'org':100,'examresult':'0','entryentity':[{'categorytype':'B','category':701}]},"
            + "{'id':22,'billno':'AP-22','name':'AP-22','auditstatus':'C','issample':true,'hassample':true,"
            + "'supplier':12,'org':100,'examresult':'0','entryentity':[{'categorytype':'B','category':701}]},"
            + "{'id':23,'billno':'AP-23','auditstatus':'C','isapprove':true,'isscene':true}],"
            + "'srm_sceneexam':[{'id':31,'billno':'SE-31','aptitudeno':21},"
            + "{'id':33,'billno':'SE-33','aptitudeno':23,'auditstatus':'C','sceneresult':'3'}],"
            + "'srm_improve':[{'id':91,'billno':'IM-91','srcbillno':'SE-33','srcbillid':33,'confirmstatus':'A'}],"
            + "'srm_samplenotify':[{'id':51,'billno':'SN-51','aptitudeno':21,'cfmstatus':'A'},"
            + "{'id':52,'billno':'SN-52','aptitudeno':21,'cfmstatus':'A'},{'id':53,'billno':'SN-53','aptitudeno':21}],"
            + "'srm_sampleexam':[{'id':41,'billno':'SA-41','aptitudeno':21,'notifyno':51,'auditstatus':'C',"
            + "'entryentity':[{'testresult':'2'},{'testresult':'1'}]},{'id':42,'aptitudeno':21,'auditstatus':'C'}]";

    /**
     * Renders a result as "succed message", for example "false 资审单号为空。". A success with an empty
     * message gives "true " with a trailing space.
     */
    private static Object message(Object resultMap) {
        return get(resultMap, "succed") + " " + get(resultMap, "message");
    }

    @Test
    public void downstreamBillsBlockTheUnauditOfTheirSource() throws Exception {
        // Call order: aptitudes 21 and 22 (type 2), scene 33 (type 3), sample 41 (type 4), notice
        // 51 (type B), an unknown type X, then a direct lookup of samples whose notifyno is 52.
        List<Object> r = Steps.run(APTITUDES
                + ",'srm_supapprove':[{'id':61,'billno':'AV-61','entryentity':[{'sampleno':'41'}]}]",
                call(V, "isReferencedByOther", "'2',21"), call(V, "isReferencedByOther", "'2',22"),
                call(V, "isReferencedByOther", "'3',33"), call(V, "isReferencedByOther", "'4',41"),
                call(V, "isReferencedByOther", "'B',51"), call(V, "isReferencedByOther", "'X',21"),
                call(V, "getReferencedInfo", "'srm_sampleexam','notifyno',52,'样品确认'"));
        // Aptitude 21 is blocked by scene SE-31, which points to it through aptitudeno.
        assertEquals("false 该单据已生成下游单据 现场评审:  SE-31 请先删除下游单据。", message(r.get(0)));
        // Scene 33 is blocked by improve IM-91, whose srcbillid is 33.
        assertEquals("false 该单据已生成下游单据，改善单：IM-91，不允许反审核。", message(r.get(2)));
        // Sample 41 is blocked by approval AV-61 through its entry sampleno '41', and notice 51 by
        // sample SA-41 through notifyno 51. These results expose billName.
        assertEquals("供应商生效:AV-61|样品确认:SA-41", get(r.get(3), "billName") + "|" + get(r.get(4), "billName"));
        // Aptitude 22 has no downstream bill, type X is not checked, and no sample refers to
        // notice 52, so all three succeed.
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(get(r.get(1), "succed"), get(r.get(5), "succed"),
                get(r.get(6), "succed")));
    }

    @Test
    public void anAptitudeServesEachStepOnceAndOnlyWhenItsChecksPass() throws Exception {
        List<Object> r = Steps.run(APTITUDES, call(V, "verifyAptitudeNo", "'srm_sampleexam',21"),
                call(V, "verifyAptitudeNo", "'srm_samplenotify',22"), call(V, "verifyAptitudeNo", "'srm_supapprove',23"),
                call(V, "verifyAptitudeNo", "'srm_sampleexam',0"), call(V, "sampleNotifyHaveCfm", "21"),
                call(V, "sampleNotifyHaveCfm", "21,53"), call(V, "sampleNotifyHaveCfm", "0,-1"),
                call(V, "getSampleTestQualified", "21"), call(V, "verifySupplierId", "'srm_sampleexam',12"),
                call(V, "verifySupplierId", "'srm_sampleexam',13"), call(V, "verifySceneAptitudeNo", "21"));
        // Aptitude 21 is accepted for the sample step.
        assertEquals("true ", message(r.get(0)));
        // Aptitude 22 differs from 21 by having hassample set, and that step is reported as
        // already handled.
        assertEquals("false 该资审单号本环节已处理完毕，不需要再处理。", message(r.get(1)));
        // Aptitude 23 has isscene set. Its scene SE-33 is audited, but improve IM-91 is still at
        // confirmstatus A, so approval is refused.
        assertEquals("false 该资审单号需要现场评审，但未完成。改善单IM-91确认状态为改善通过不允许生效。", message(r.get(2)));
        // An aptitude id of 0 counts as an empty aptitude number.
        assertEquals("false 资审单号为空。", message(r.get(3)));
        // Notices SN-51 and SN-52 of aptitude 21 have cfmstatus A and are joined with 、 in the
        // message. SN-53, which has no cfmstatus, is not named.
        assertEquals("false 送样通知单“SN-51、SN-52”的供应商未确认，不能提交。", message(r.get(4)));
        // With a second argument of 53 the same aptitude passes, while an aptitude of 0 fails as
        // empty.
        assertEquals("true |false 资质单的单号不能为空。", message(r.get(5)) + "|" + message(r.get(6)));
        // Of samples 41 and 42 on aptitude 21, only 41 is returned. It has a row with testresult
        // 2; sample 42 has no rows.
        assertEquals(1, ((List<?>) r.get(7)).size());
        assertEquals(41L, ((DynamicObject) ((List<?>) r.get(7)).get(0)).getLong("id"));
        // Supplier 12 (status F) is accepted and 13 (status A) is refused. verifySceneAptitudeNo
        // on 21 returns an empty string.
        assertEquals(Arrays.asList(true, false, ""), r.subList(8, 11));
    }

    /**
     * runWith adds one setting, which turns on category enforcement for org 200 only.
     */
    @Test
    public void entryRowsNeedACategoryAQuitOrgAStatusAndValidRelatedParties() throws Exception {
        // org 300 has no category parameter: categories are not enforced
        List<Object> r = Steps.runWith("'appparam.XV1IC150UR4.200.iscategory':true",
                "'srm_aptitudeexam':[{'id':24,'org':200,'entryentity':[{'category':701},{}]},"
                + "{'id':25,'org':300,'entryentity':[{}]}],'bd_materialgroup':[{'id':701}],"
                + "'srm_supquit':[{'id':1101,'entryentity':[{'quitorg':200}]},{'id':1103,'entryentity':[{'isquit':true}]}],"
                + "'srm_supapprove':[{'id':62,'entryentity':[{'categorystatus':'1'},{}]}],'srm_blackenterprise':["
                + "{'id':71,'entryentity_e':[{'enumber':'X1'},{'enumber':'X2','ename':'Foo'}],'entryentity_p':["
                + "{'pnumber':'123','pname':'Li'},{'pnumber':'110101199003070011','pname':'Zhang'}]},"
                + "{'id':72,'entryentity_e':[{'ename':'Bar'}]}]",
                call(V, "verifyCategoryEntry", "'srm_aptitudeexam',{'entity':'srm_aptitudeexam','id':24,'field':"
                        + "'entryentity'},{'entity':'srm_aptitudeexam','id':24}"),
                call(V, "verifyCategoryEntry", "'srm_aptitudeexam',{'entity':'srm_aptitudeexam','id':25,'field':"
                        + "'entryentity'},{'entity':'srm_aptitudeexam','id':25}"),
                call(V, "verifyQuitOrgEntry", "'srm_supquit',{'entity':'srm_supquit','id':1101,'field':'entryentity'},'2'"),
                call(V, "verifyQuitOrgEntry", "'srm_supquit',{'entity':'srm_supquit','id':1103,'field':'entryentity'},'2'"),
                call(V, "verifyApproveEntry", "{'entity':'srm_supapprove','id':62,'field':'entryentity'},true,false"),
                call(V, "blackListCheck", "{'entity':'srm_blackenterprise','id':71}"),
                call(V, "blackListCheck", "{'entity':'srm_blackenterprise','id':72}"));
        // Aptitude 24 is in org 200 and its second row has no category, so it fails, while 25
        // passes. Quit bill 1101 has a quit org and passes. Bill 1103, whose row has only isquit,
        // fails.
        assertEquals(Arrays.asList(false, true, true, false), r.subList(0, 4));
        // Row numbers in messages start at 1, so approval 62's empty second row is reported as
        // 第2行.
        assertEquals("false 第2行品类引入状态不能为空。", message(r.get(4)));
        // Bill 71 fails on enterprise X1, which has no name, and on person number 123, and both
        // reasons are concatenated. Bill 72, whose row has a name but no number, passes.
        assertEquals("false 请填写关联企业的企业名称。关联人员的身份证号无效。|true ", message(r.get(5)) + "|" + message(r.get(6)));
    }

    @Test
    public void aSecondAptitudeForTheSameKeyIsADuplicateUnlessItsSourceWasApproved() throws Exception {
        // Template for an audited approval over an aptitude; aptitudes 21 and 22 are the sources
        // of approvals 61 and 63.
        String approved = "{'id':%d,'aptitudeno':%d,'auditstatus':'C','entryentity':[{'categorytype':'B','category':701}]}";
        // Puts 24, 25 and 26 at the front of the aptitude list. Aptitude 24 shares org 100,
        // supplier 12 and category 701 with 21 and 22. Aptitude 25 shares org 300, supplier 12 and
        // material 802 with 26.
        List<Object> r = Steps.run(APTITUDES.replace("'srm_aptitudeexam':[", "'srm_aptitudeexam':[{'id':24,'org':100,"
                + "'supplier':12,'entryentity':[{'categorytype':'B','category':701}]},{'id':25,'org':300,'supplier':12,"
                + "'entryentity':[{'categorytype':'A','material':802}]},{'id':26,'billno':'AP-26','org':300,'supplier':12,"
                + "'auditstatus':'B','examresult':'0','entryentity':[{'categorytype':'A','material':802}]},")
                + ",'srm_supapprove':[" + String.format(approved, 61, 21) + "," + String.format(approved, 63, 22) + "]",
                call(V, "aptitudeRepeatCheck", "{'entity':'srm_aptitudeexam','id':24}"),
                call(V, "aptitudeRepeatCheck", "{'entity':'srm_aptitudeexam','id':25}"));
        // both earlier aptitudes of 24 were approved: each pass checks its own bill number only
        assertEquals("true ", message(r.get(0)));
        // Aptitude 26 is only submitted and no approval uses it as a source, so 25 is a duplicate.
        // The message names material Nut and AP-26.
        assertEquals("false 已经存在相同 采购方+供应商+准入类型+物料(Nut) 的资审单(AP-26)，不允许重复新增资审单。", message(r.get(1)));
    }

    @Test
    public void scorersMustCoverTheIndexesOnceEachWithWeightsOfAHundredPerClass() throws Exception {
        // One scorer row: index class, user and weight in percent.
        String scorer = "{'indexclass':%d,'scorer':%d,'scorerweight':%d}";
        // Scheme 95 weights class 901 at 60 + 40 and gives Wang 0 in 902. Scheme 96 has Wang twice
        // in 901 at 60 + 30 and no scorer for 902. Scheme 97 has one index of score type 9 and no
        // scorers, and 98 has no indexes.
        List<Object> r = Steps.run("'bos_user':[{'id':2,'name':'Wang'},{'id':3,'name':'Li'}],"
                + "'srm_indexclass':[{'id':901,'name':'Quality'},{'id':902,'name':'Delivery'}],'srm_index':["
                + "{'id':911,'name':'Defects','scoretype':'1','indexclass':901},{'id':912,'name':'On time','scoretype':'1',"
                + "'indexclass':902},{'id':913,'scoretype':'9','indexclass':902}],'srm_scheme':["
                + "{'id':95,'entryentity':[{'index':911},{'index':912}],'scorerentry':[" + String.format(scorer, 901, 2, 60)
                + "," + String.format(scorer, 901, 3, 40) + "," + String.format(scorer, 902, 2, 0) + "]},"
                + "{'id':96,'entryentity':[{'index':911},{'index':912}],'scorerentry':[" + String.format(scorer, 901, 2, 60)
                + "," + String.format(scorer, 901, 2, 30) + "]},{'id':97,'entryentity':[{'index':913}]},{'id':98}]",
                scorers(95), scorers(96), scorers(97), scorers(98));
        // Scheme 95's only reported error is Wang's zero weight in Delivery; each message line
        // ends with a newline.
        assertEquals("false 指标分类 (Delivery)中评委(Wang) 的权重不允许为0。\n", message(r.get(0)));
        // For scheme 96 the errors come in order: the duplicate rows 1 and 2, then On time without
        // a scorer, then Quality's sum 60 + 30 = 90.
        assertEquals("false 评委信息第1行与第2行重复。\n评估指标中的指标(On time) 未设置评委。指标分类 (Quality) 各评委权重之和 (90) "
                + "不等于100%。\n", message(r.get(1)));
        // Scheme 97 passes without scorers; its only index has score type 9 rather than 1. Scheme
        // 98, with no indexes, fails.
        assertEquals("true |false 评估指标不能为空。\n", message(r.get(2)) + "|" + message(r.get(3)));
    }

    private static String scorers(long scheme) {
        // Passes the scheme's index entries and scorer entries as two references to the same
        // record.
        return call(V, "verifyScorerEntry", "{'entity':'srm_scheme','id':" + scheme + ",'field':'entryentity'},"
                + "{'entity':'srm_scheme','id':" + scheme + ",'field':'scorerentry'}");
    }

    @Test
    public void rowsAlreadyStartedOnTheSameAptitudeAreReportedByTheirPosition() throws Exception {
        // Sample 44 on aptitude 21 is submitted with Steel/Bolt, and approval 61 on 21 is audited
        // with Steel. New bills 43 and 64 are checked against them.
        List<Object> r = Steps.run("'bd_materialgroup':[{'id':701,'name':'Steel'},{'id':702}],'bd_material':[{'id':801,"
                + "'name':'Bolt'},{'id':802}],'srm_aptitudeexam':[{'id':21,'number':'N-21','auditstatus':'C'}],"
                + "'srm_sampleexam':[{'id':44,'billno':'SA-44','aptitudeno':21,'auditstatus':'B','entryentity':[{'category':"
                + "701,'material':801}]},{'id':43,'entryentity':[{'category':701},{'category':701,'material':801},"
                + "{'category':702,'material':802}]}],'srm_supapprove':[{'id':61,'billno':'AV-61','aptitudeno':21,"
                + "'auditstatus':'C','entryentity':[{'categorytype':'B','category':701}]},{'id':64,'entryentity':["
                + "{'categorytype':'B'},{'categorytype':'A','category':702},{'categorytype':'B','category':701}]}]",
                call(V, "verifySubmitedCategory", "'4',21,{'entity':'srm_sampleexam','id':43}"),
                call(V, "verifySubmitedCategory", "'6',21,{'entity':'srm_supapprove','id':64}"));
        // Only the Bolt row of bill 43 conflicts; the message starts with CRLF and names SA-44.
        assertEquals("\r\n物料\"Bolt\"已经在样品确认单SA-44上存在。", get(r.get(0), "message").toString());
        // indexList holds 0-based row positions. For bill 43, position 1 is the Steel and Bolt
        // row; for bill 64, position 2 is the type B Steel row.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(((List<?>) get(r.get(0), "indexList")).get(0),
                ((List<?>) get(r.get(1), "indexList")).get(0)));
        // For approval 64 the result succeeds and also carries a message.
        assertEquals("true true", get(r.get(1), "hasMsg") + " " + get(r.get(1), "succed"));
    }

    @Test
    public void quitOrgsWhoseCategoriesAllQuitAreDroppedAndAWholeQuitOfNothingLeftFails() throws Exception {
        // Supplier 12 has a category record in org 200 with audit status 4 and one in org 300 with
        // status 1. Bill 1101 quits orgs 200 and 300. Bills 1102 and 1103 are whole quits in orgs
        // 200 and 100.
        List<Object> r = Steps.run("'srm_supcategory':[{'id':1001,'supplier':12,'org':200,'auditstatus':'4'},"
                + "{'id':1002,'supplier':12,'org':300,'auditstatus':'1'}],'srm_supplier':[{'id':12}],'srm_supquit':["
                + "{'id':1101,'scope':'2','supplier':12,'entryentity':[{'quitorg':200},{'quitorg':300}]},"
                + "{'id':1102,'scope':'1','org':200,'supplier':12},{'id':1103,'scope':'1','org':100,'supplier':12}]",
                call(V, "quitOrgValid", "{'entity':'srm_supquit','id':1102}"),
                call(V, "quitOrgValid", "{'entity':'srm_supquit','id':1103}"));
        // Bill 1102's org 200 has only its status-4 record, so the whole quit fails, while 1103
        // passes.
        assertEquals(Arrays.asList(false, true), r);
        DynamicObject bill = TestHost.record("srm_supquit", 1101);
        // Called directly so the same DynamicObject can be inspected afterwards, since the check
        // edits its entries.
        assertEquals(true, SrmBillVerifyUtil.quitOrgValid(bill));
        // Org 200's row is dropped, leaving only the row for org 300.
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        assertEquals(300L, bill.getDynamicObjectCollection("entryentity").get(0).getLong("quitorg_id"));
    }
}
