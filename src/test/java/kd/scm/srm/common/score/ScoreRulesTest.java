/*
 * Exercises SrmScoreUtil.calculateScore, which takes a grid row and the rule rows and returns a
 * map with succed, score, scorerscore, scorerscored and scorerveto. It also tests getScoreGrade
 * and SrmCalEvaGradeService.calGrade, which map a total to a grade of scheme 30. The cases cover
 * value ranges, a formula rule, an index scored by the value itself, accordance rules, blank and
 * negative values, and totals outside the grade ranges.
 */
package kd.scm.srm.common.score;

import static kd.scm.srm.common.score.ScoreSeed.SU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.srm.common.SrmScoreUtil;
import kd.scm.srm.common.TestHost;
import kd.scm.srm.common.sdk.SrmCalEvaGradeService;

/** A scorer's score from the index's rules, and the grade of a total. */
public class ScoreRulesTest {

    /**
     * Two ranges, 0–60 scoring 5 and 60–100 scoring 10, each with its own veto.
     */
    private static final String RANGES = "{'valuefrom_b':0,'valueto_b':60,'itemscore_b':5,'veto_b':'9'},"
            + "{'valuefrom_b':60,'valueto_b':100,'itemscore_b':10,'veto_b':'2'}";

    /**
     * Scores the given row of grid 3's entries against grid 3's rule entries.
     */
    private static String calculate(int row) {
        return "{'type':'call'," + SU + ",'method':'calculateScore','args':[{'entity':'srm_myscore','id':3,"
                + "'field':'entryentity','row':" + row + "},{'entity':'srm_myscore','id':3,'field':'ruleentity'}]}";
    }

    @Test
    public void aValueScoresByTheRuleRangeItFallsInTimesTheScorerWeight() throws Exception {
        List<Object> results = TestHost.run(ScoreSeed.scenario("'srm_myscore':[{'id':3,'entryentity':["
                + "{'index_a':21,'value_a':75,'scorerweight_a':50},{'index_a':21,'value_a':120,'scorerweight_a':50}],"
                + "'ruleentity':[" + RANGES + "]}]", "", calculate(0) + "," + calculate(1)));
        // 75 lies in 60–100, so the score is 10, the scorer score is 10 × 50% = 5.0, and the veto
        // is 2, taken from that range.
        Map<?, ?> scored = (Map<?, ?>) results.get(0);
        assertEquals(Arrays.asList(true, new BigDecimal(10), new BigDecimal("5.0"), new BigDecimal(2)),
                Arrays.asList(scored.get("succed"), scored.get("score"), scored.get("scorerscore"), scored.get("scorerveto")));
        // above every range: -1, not a valid score
        Map<?, ?> outside = (Map<?, ?>) results.get(1);
        assertEquals(Arrays.asList(false, BigDecimal.valueOf(-1), "9"),
                Arrays.asList(outside.get("succed"), outside.get("score"), outside.get("scorerveto")));
    }

    /**
     * The value is spliced in as raw JSON, so "null" makes a blank value; weight 0 is always used.
     */
    private static Map<String, Object> score(String index, String value, String accordance, String rules) {
        DynamicObject row = ScoreSeed.grid("entryentity", "{'index_a':" + index + ",'value_a':" + value
                + ",'accordance':'" + accordance + "','scorerweight_a':0}").get(0);
        return SrmScoreUtil.calculateScore(row, ScoreSeed.grid("ruleentity", rules));
    }

    @Test
    public void formulaValueAndAccordanceRulesAndUnscoredValues() {
        // Index scores 24 = 8, 25 = 10, 26 = 10, one per property 1, 2 and 3.
        TestHost.load(ScoreSeed.scenario("'srm_index':[{'id':24,'property':'1','isformula':true,'score':8},"
                + "{'id':25,'property':'2','score':10},{'id':26,'property':'3','score':10}]", "", ""));
        String formula = "{'valuefrom_b':0,'valueto_b':100,'formula_b':'value/10','veto_b':'9'}";
        // value/10 gives 4 for 40.
        assertEquals(new BigDecimal(4), score("24", "40", "", formula).get("score"));
        // For 90 the formula gives 9, yet the result is 8, index 24's score.
        assertEquals(new BigDecimal(8), score("24", "90", "", formula).get("score"));
        // property 2: the value itself (weight 0 counts as 100%), its veto from the rule of that score
        Map<String, Object> byValue = score("25", "6", "", "{'itemscore_b':6,'veto_b':'3'}");
        assertEquals(Arrays.asList(new BigDecimal(6), new BigDecimal(6), new BigDecimal(3)),
                Arrays.asList(byValue.get("score"), byValue.get("scorerscore"), byValue.get("scorerveto")));
        // A value of 11 under index 25 gives -1.
        assertEquals(BigDecimal.valueOf(-1), score("25", "11", "", "{'itemscore_b':6}").get("score"));
        String accordances = "{'accordance_b':'A','itemscore_b':10},{'accordance_b':'B','itemscore_b':6}";
        // Accordance B scores 6, the itemscore of the rule with accordance B.
        assertEquals(new BigDecimal(6), score("26", "1", "B", accordances).get("score"));
        // A blank value is neither succeeded nor scored: score 0, veto 9.
        Map<String, Object> blank = score("26", "null", "B", accordances);
        assertEquals(Arrays.asList(false, false, BigDecimal.ZERO, "9"),
                Arrays.asList(blank.get("succed"), blank.get("scorerscored"), blank.get("score"), blank.get("scorerveto")));
        // A negative value does not succeed.
        assertEquals(false, score("26", "-2", "B", accordances).get("succed"));
        // A null row with no rules returns a failed map instead of throwing.
        assertEquals(Boolean.FALSE, SrmScoreUtil.calculateScore(null, new DynamicObjectCollection()).get("succed"));
    }

    @Test
    public void aTotalGetsTheGradeOfItsHalfOpenRange() throws Exception {
        // The args are the grade scheme id and the total.
        List<Object> results = TestHost.run(ScoreSeed.scenario("", "", "{'type':'call'," + SU
                + ",'method':'getScoreGrade','args':[30,6]},{'type':'call'," + SU + ",'method':'getScoreGrade','args':[99,6]}"));
        // 6 falls in [5,8), grade B (32); 99 is beyond every range.
        assertEquals(32L, ((DynamicObject) results.get(0)).getPkValue());
        assertNull(results.get(1));
        // 8 opens [8,10), grade A (31); 10, its upper bound, is excluded, so there is no grade.
        assertEquals(31L, SrmScoreUtil.getScoreGrade(30L, new BigDecimal(8)).getPkValue());
        assertNull(SrmScoreUtil.getScoreGrade(30L, new BigDecimal(10)));
        SrmCalEvaGradeService grades = new SrmCalEvaGradeService();
        // 5 is the lower bound of [5,8) and counts, giving 32; scheme id 0 gives null.
        assertEquals(32L, grades.calGrade(null, 501L, 30L, new BigDecimal(5)).getPkValue());
        assertNull(grades.calGrade(null, 501L, 0L, new BigDecimal(5)));
    }
}
