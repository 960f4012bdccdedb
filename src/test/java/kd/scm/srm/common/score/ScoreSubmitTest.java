/*
 * Follows a scorer's grid from check to stored score. verifyData walks the grid rows for an
 * operation type and returns succed, a message, the plan ids, the score bill ids and a map from
 * detail id to grid row. writeToScore takes those three collections, and the tests then read the
 * bills, plans and operation journal. saveScoreDetail, setScoreStatus and setEvaplanStatus are
 * also called one by one to test each stage. The seed's grid 1 holds details 7001 = 8 and 7003 =
 * 3, plus 7004 twice: once blank and once 7.
 */
package kd.scm.srm.common.score;

import static kd.scm.srm.common.score.ScoreSeed.SU;
import static kd.scm.srm.common.score.ScoreSeed.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Journal;
import kd.scm.srm.common.SrmScoreUtil;
import kd.scm.srm.common.TestHost;

/** Validating a score grid, then saving or submitting it with the roll-up to the score bills and the plans. */
public class ScoreSubmitTest {

    /**
     * verifyData gets empty sets and an empty map and returns the collected ids in its result map.
     */
    private static final String VERIFY = "{'type':'call'," + SU + ",'method':'verifyData','args':[{'entity':'srm_myscore',"
            + "'id':1,'field':'entryentity'},[],[],{},'submit']}";

    private static Map<String, Object> verify(String rows, String type) {
        return SrmScoreUtil.verifyData(ScoreSeed.grid("entryentity", rows), new HashSet<>(), new HashSet<>(), new HashMap<>(), type);
    }

    @Test
    public void verifyingTheGridCollectsTheScoredRows() throws Exception {
        // Three of the four rows count; the blank 7004 row does not, and the map is keyed by the
        // detail id as a string.
        Map<?, ?> result = (Map<?, ?>) TestHost.run(ScoreSeed.scenario("", "", VERIFY)).get(0);
        assertEquals(Boolean.TRUE, result.get("succed"));
        assertEquals("已评分记录数：3", result.get("message"));
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L)), result.get("scoreNos"));
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), result.get("taskNos"));
        assertEquals(new HashSet<>(Arrays.asList("7001", "7003", "7004")), ((Map<?, ?>) result.get("scoreMap")).keySet());
    }

    @Test
    public void aScoreAboveTheIndexScoreFailsOnlyASubmitAndNamesItsGridRow() {
        ScoreSeed.load();
        // Row 1 is blank; row 2 scores 12, above index 21's score of 10.
        String rows = row(502, 2, 7004, 21, "", 100) + "," + row(502, 2, 7004, 21, "12", 100);
        Map<String, Object> result = verify(rows, "submit");
        assertEquals(Boolean.FALSE, result.get("succed"));
        // Grid rows are numbered from 1, hence row 2; the message ends with CRLF.
        assertEquals("第2行：评委打分应小于指标分值。\r\n", result.get("message").toString());
        // A save with the same rows passes and counts the scored row.
        assertEquals("已评分记录数：1", verify(rows, "save").get("message"));
    }

    @Test
    public void abstainedUnlistedAndNonNumericRowsAreNotCollected() {
        ScoreSeed.load();
        // An abstained row, a row with status X and a value of -1: none is collected, so a submit
        // fails.
        String abstained = row(501, 1, 7001, 21, "5", 50).replace("'bizstatus_a':'B'", "'bizstatus_a':'B','abstain_a':true");
        String unlisted = row(501, 1, 7001, 21, "5", 50).replace("'bizstatus_a':'B'", "'bizstatus_a':'X'");
        Map<String, Object> result = verify(abstained + "," + unlisted + "," + row(501, 1, 7003, 22, "-1", 100), "submit");
        assertEquals(Boolean.FALSE, result.get("succed"));
        assertEquals("没有符合条件的评分记录，不需要提交。", result.get("message"));
        // A leading dot is accepted; a trailing dot, an exponent and the empty string are not.
        assertTrue(SrmScoreUtil.isNumeric(".5") && SrmScoreUtil.isNumeric("12"));
        assertFalse(SrmScoreUtil.isNumeric("3.") || SrmScoreUtil.isNumeric("1e2") || SrmScoreUtil.isNumeric(""));
    }

    @Test
    public void submittingRollsTheScoresUpToTheBillsAndThePlans() throws Exception {
        // writeToScore reads the three collections of the verify at step 1.
        TestHost.run(ScoreSeed.scenario("", "", VERIFY + ",{'type':'call'," + SU + ",'method':'writeToScore','args':["
                + "{'step':1,'get':'taskNos'},{'step':1,'get':'scoreNos'},{'step':1,'get':'scoreMap'}]}"));
        DynamicObject pf1 = TestHost.record("srm_score", 501);
        // Scorer 3 had already scored 7002, so PF-1 now has every score and completes.
        assertEquals("C", pf1.getString("bizstatus"));
        // IDX21 (4 + 3) * 50% = 3.5; the deduction IDX22 (-3) is floored at 0 by its class; IDX23 is the system's
        assertEquals(0, new BigDecimal("3.5").compareTo(pf1.getBigDecimal("sumscore")));
        // 3.5 lies in [0,5), grade C (33).
        assertEquals(33L, pf1.getLong("calgrade"));
        assertEquals("A", pf1.getString("trialresult"));
        // The entry keeps the deduction itself as -3; only the sum is floored.
        assertEquals(new BigDecimal("-3"), pf1.getDynamicObjectCollection("entry").get(1).getBigDecimal("manscore"));
        // PF-2 still waits for scorer 3's 7005.
        assertEquals("B", TestHost.record("srm_score", 502).getString("bizstatus"));
        // Plan 1's bills are all complete, so it goes to D; plan 2 stays C.
        assertEquals("D", TestHost.record("srm_evaplan", 1).getString("bizstatus"));
        assertEquals("C", TestHost.record("srm_evaplan", 2).getString("bizstatus"));
        // The first operation journaled is submitreview on srm_scorerpt for bill 501.
        Map<?, ?> op = (Map<?, ?>) Journal.entries("operations").get(0);
        assertEquals(Arrays.asList("submitreview", "srm_scorerpt", Arrays.asList(501L)),
                Arrays.asList(op.get("operation"), op.get("entity"), op.get("ids")));
    }

    private static DynamicObject detail(long id) {
        return TestHost.record("srm_score_detail", id);
    }

    @Test
    public void aSaveKeepsTheDetailOpenAndStoresAnEmptyValueAsMinusOne() {
        ScoreSeed.load();
        DynamicObjectCollection rows = ScoreSeed.grid("entryentity", row(502, 2, 7004, 21, "", 100) + "," + row(501, 1, 7001, 21, "8", 50));
        // A save of the blank row stores -1 and marks the detail saved, not scored.
        SrmScoreUtil.saveScoreDetail(Collections.singletonMap("7004", rows.get(0)), "save");
        assertEquals(new BigDecimal(-1), detail(7004).getBigDecimal("value"));
        assertTrue(detail(7004).getBoolean("scorersave") && !detail(7004).getBoolean("scorerscored"));
        // A submit of 8 at weight 50 stores 8 × 50 / 100 = 4 on the bill's scorer line.
        SrmScoreUtil.saveScoreDetail(Collections.singletonMap("7001", rows.get(1)), "submit");
        assertEquals(0, new BigDecimal(4).compareTo(TestHost.record("srm_score", 501).getDynamicObjectCollection("entry").get(0)
                .getDynamicObjectCollection("subentry").get(0).getBigDecimal("scorerscore")));
        assertTrue(detail(7001).getBoolean("scorerscored"));
    }

    @Test
    public void vetoesDropTheirIndexOrTheWholeSum() {
        ScoreSeed.load();
        // a scorer's veto "3" drops IDX21; the deduction is floored at 0, so the sum is 0
        String vetoed = row(501, 1, 7001, 21, "8", 50).replace("'scorerveto_a':'9'", "'scorerveto_a':'3'");
        Map<String, Object> map = new HashMap<>();
        DynamicObjectCollection rows = ScoreSeed.grid("entryentity", vetoed + "," + row(501, 1, 7003, 22, "3", 100));
        map.put("7001", rows.get(0));
        map.put("7003", rows.get(1));
        SrmScoreUtil.saveScoreDetail(map, "submit");
        // saveScoreDetail alone leaves the bill's veto and sum as they were; setScoreStatus
        // recomputes them for bill 501.
        SrmScoreUtil.setScoreStatus(new HashSet<>(Arrays.asList(501L)));
        DynamicObject pf1 = TestHost.record("srm_score", 501);
        assertEquals("3", pf1.getDynamicObjectCollection("entry").get(0).getString("veto"));
        assertEquals(0, BigDecimal.ZERO.compareTo(pf1.getBigDecimal("sumscore")));
        assertEquals("C", pf1.getString("bizstatus"));
    }

    @Test
    public void aPlanWithNoScoreBillsIsLeftAndABatchPlanIsTheFallback() {
        // Ids 8 and 9 are not srm_evaplan records; the batch records carry the numbers, and only
        // EP2 is named by a score bill (PF-2).
        TestHost.load(ScoreSeed.scenario("'srm_evaplan_batch':[{'id':8,'billno':'EP8','bizstatus':'A'},"
                + "{'id':9,'billno':'EP2','bizstatus':'A'}]", "", ""));
        SrmScoreUtil.setEvaplanStatus(new HashSet<>(Arrays.asList(8L, 9L)));
        assertEquals("A", TestHost.record("srm_evaplan_batch", 8).getString("bizstatus"));
        assertEquals("C", TestHost.record("srm_evaplan_batch", 9).getString("bizstatus"));
    }
}
