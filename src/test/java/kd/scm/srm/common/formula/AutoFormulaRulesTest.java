/*
 * Tests the rules of automatic formula scoring on fixtures from the Scoring helper. Each test
 * loads formula 9 with a final expression and its entries. It then either calls the strategy from
 * SrmAutoCalServiceFactory directly through run() or goes through Scoring.score. Scores are
 * compared as Scoring.text strings of supplier/material/category=value. Stored results are read
 * back from the first srm_cal_result bill and errors from the sc_datahandlelog records in Store.
 * Loops call Scoring.load again before each run.
 */
package kd.scm.srm.common.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.scm.srm.common.formula.service.ISrmCalIsBatchService;
import kd.scm.srm.common.formula.service.SrmAutoCalServiceFactory;
import kd.scm.srm.common.formula.utils.UpdateParamConfigUtils;

/** The rules auto-scoring rests on: dimensions, filters, grouping, order, defaults, the final formula, mistakes. */
public class AutoFormulaRulesTest {

    /**
     * Two suppliers, each with its own score task and index score detail id.
     */
    private static final String SUPPLIERS = "{'supplierId':11,'scoreTaskId':21,'indexScoreDetailId':31},"
            + "{'supplierId':12,'scoreTaskId':22,'indexScoreDetailId':32}";

    /** Runs formula 9 in the given mode, straight on the strategy the factory picks. */
    private static String run(boolean batch, boolean algox, SrmAutoFormulaReq req) {
        // Batch picks the implementation. AlgoX and the 30 timeout go straight into doAutoCal, so
        // the parameter table switches play no part here.
        ISrmCalIsBatchService service = SrmAutoCalServiceFactory.getISrmCalIsBatchService(batch);
        DynamicObject formula = Store.load("srm_cal_formula", 9L);
        return Scoring.text(service.doAutoCal(req, formula, algox, 30));
    }

    /**
     * In these tests, entry index 1 is supplier 12 and index 2 is supplier 13, matching the order
     * of the request rows.
     */
    private static DynamicObject resultEntry(int index) {
        DynamicObject bill = Store.rows("srm_cal_result").iterator().next();
        return bill.getDynamicObjectCollection("entryentity").get(index);
    }

    @Test
    public void materialAndCategoryDimensionsScoreEachItemOfTheSupplier() {
        Scoring.load("result1", Scoring.entry("'materialfield':'entryentity.material'"));
        String rows = "{'supplierId':11,'materialId':41},{'supplierId':11,'materialId':42},{'supplierId':12,'materialId':41}";
        // Dimension B scores each supplier/material pair, so supplier 11 gets one result per
        // material, and the category slot stays 0.
        assertEquals("11/41/0=90,11/42/0=100,12/41/0=75", run(false, false, Scoring.req("B", rows)));
        Scoring.load("result1", Scoring.entry("'categoryfield':'entryentity.category'"));
        // The same rows are reused with category ids 61 and 62 in place of the material ids, run
        // as dimension D in batch AlgoX mode.
        rows = rows.replace("materialId", "categoryId").replace(":41", ":61").replace(":42", ":62");
        assertEquals("11/0/61=90,11/0/62=100,12/0/61=75", run(true, true, Scoring.req("D", rows)));
    }

    @Test
    public void postGroupFilterDropsTheGroupsItFailsOnBothPathsUnlessADefaultIsSet() {
        for (boolean algox : new boolean[]{false, true}) {
            Scoring.load("result1", Scoring.entry("'filter':'entryentity.sendqty>16'"));
            // The filter is applied after grouping. Supplier 12's group fails it, so supplier 12
            // gets no result and its entry is marked D.
            assertEquals("11/0/0=95", run(false, algox, Scoring.req("A", SUPPLIERS)));
            assertEquals("D", resultEntry(1).getString("status"));
            // With defaultresult 60, the failing group scores 60 instead of being dropped.
            Scoring.load("result1", Scoring.entry("'filter':'entryentity.sendqty>16','defaultresult':60"));
            assertEquals("11/0/0=95,12/0/0=60", run(false, algox, Scoring.req("A", SUPPLIERS)));
        }
    }

    @Test
    public void groupByFieldsSplitTheSupplierAndAnOrderKeepsOnlyTheTopGroup() {
        // Supplier 12's two bills, grouped by billno, sum to 5 and 15. With no order, the result
        // is their total of 20. An order keeps only the top group: desc by billdate gives 5, asc
        // gives 15.
        String sum = "'childformula':'sum(entryentity.sendqty)','beforefilter':'','groupby':'billno'";
        String[][] cases = {{"", "20"}, {",'orderbyfield':'billdate','orderbytype':'desc'", "5"},
            {",'orderbyfield':'billdate','orderbytype':'asc'", "15"}};
        for (String[] c : cases) {
            for (boolean algox : new boolean[]{false, true}) {
                Scoring.load("result1", Scoring.entry(sum + c[0]));
                // The message joins the order clause and the AlgoX flag, so a failure names its
                // case.
                assertEquals(c[0] + algox, "12/0/0=" + c[1], run(false, algox, Scoring.req("A", "{'supplierId':12}")));
            }
        }
    }

    @Test
    public void aggregatesOnTheAlgoXPathKeepZeroTheFractionOfAnAverageAndCountEachValueOnce() {
        // The final expression packs two aggregates into one number. Supplier 13 sent 0 and 4, so
        // min 0 and max 4 give 0 * 100 + 4 = 4.
        Scoring.load("result1*100+result2", Scoring.entry("'childformula':'min(entryentity.sendqty)'"),
                Scoring.entry("'childformula':'max(entryentity.sendqty)','entitycode':'result2'"));
        assertEquals("13/0/0=4", run(false, true, Scoring.req("A", "{'supplierId':13}")));
        // The stored result1 is "0", so a zero minimum is kept as a value, not treated as missing.
        assertEquals("0", Scoring.plain(resultEntry(0).getBigDecimal("result1")));
        // 11 sent 9 and 10 of materials 41 and 42; 13 sent 0 and 4, both of material 41
        Scoring.load("result1*100+result2", Scoring.entry("'childformula':'avg(entryentity.sendqty)'"),
                Scoring.entry("'childformula':'countDistinct(entryentity.material)','entitycode':'result2'"));
        // For supplier 11: avg 9.5 gives 950, plus 2 distinct materials, equals 952. For supplier
        // 13: avg 2 gives 200, plus 1 distinct material, equals 201.
        assertEquals("11/0/0=952,13/0/0=201", run(false, true, Scoring.req("A", "{'supplierId':11},{'supplierId':13}")));
    }

    @Test
    public void aCustomFilterWithoutGroupFieldsSumsEveryRowAndWithThemScoresEachGroupInBatch() {
        for (boolean algox : new boolean[]{false, true}) {
            // The key defaulfilter is used exactly as the configuration spells it. The requested
            // supplier only decides which row the sum is written to.
            Scoring.load("result1", Scoring.entry("'childformula':'sum(entryentity.sendqty)','defaulfilter':'B'"));
            // no supplier condition: all audited Q1 bills, 19 + 15 + 4
            assertEquals("11/0/0=38", run(false, algox, Scoring.req("A", "{'supplierId':11}")));
        }
        // Grouping on supplier.supplier lets the same custom filter score each supplier separately
        // in batch.
        Scoring.load("result1", Scoring.entry("'defaulfilter':'B','groupby':'supplier.supplier'"));
        assertEquals("11/0/0=95,12/0/0=75", run(true, false, Scoring.req("A", SUPPLIERS)));
    }

    @Test
    public void batchScoresTheOtherSuppliersWhenOneHasNoValueWithAnEmptyOrDefaultFilter() {
        for (String filter : new String[]{"", "A"}) {
            Scoring.load("result1", Scoring.entry("'defaulfilter':'" + filter + "'"));
            String rows = SUPPLIERS + ",{'supplierId':13,'scoreTaskId':23,'indexScoreDetailId':33}";
            // supplier 13 asked for no samples: 4/0 has no value
            assertEquals(filter, "11/0/0=95,12/0/0=75", run(true, false, Scoring.req("A", rows)));
            // Supplier 13, which has no value, is marked D, while 11 and 12 are still scored in
            // the same batch.
            assertEquals(filter, "D", resultEntry(2).getString("status"));
        }
    }

    @Test
    public void finalFormulaCombinesTheEntriesAndIsRecomputedFromStoredResults() {
        Scoring.load("(result1+result2)/2", Scoring.entry(""),
                Scoring.entry("'childformula':'sum(entryentity.qty)','entitycode':'result2'"));
        // Both suppliers get result2 = 20, so (95 + 20) / 2 = 57.5 and (75 + 20) / 2 = 47.5.
        assertEquals("11/0/0=57.5,12/0/0=47.5", run(false, false, Scoring.req("A", SUPPLIERS)));
        assertEquals("20", Scoring.plain(resultEntry(1).getBigDecimal("result2")));
        // a formula with no entries is computed again from the results kept for the plan
        Scoring.load("result1-result2");
        // The stored result for plan 1, formula 9 and dimension A gives 80 - 20 = 60.
        kd.bos.host.Records.seed(kd.scm.srm.common.TestHost.json("{'srm_cal_result':[{'org':100,'evaplanid':1,"
                + "'calformula':9,'evadimension':'A','entryentity':[{'supplier':11,'result1':80,'result2':20,'status':'C'}]}]}"));
        assertEquals("11/0/0=60", run(false, false, Scoring.req("A", "{'supplierId':11}")));
    }

    @Test
    public void requestChecksAndConfigurationMistakesGiveTheCodesOwnAnswer() {
        // The first entry has no metadata and the second has a before-group filter. Both are kept
        // for the configuration-mistake runs below.
        Scoring.load("result1", Scoring.entry("'metadata':null"), Scoring.entry("'beforefilter':'5<entryentity.qty'"));
        // Each pair is a request check and the KDBizException message it must raise. The checks
        // are: no supplier, formula id 0, dimension B without a material, D without a category, no
        // dimension, and no rows.
        String[][] mistakes = {{"A", "{'supplierId':null}", "参数错误,供应商为空，请检查。"},
            {"A", "{'supplierId':11,'formulaId':0}", "参数错误,计算公式为空，请检查。"},
            {"B", "{'supplierId':11}", "参数错误，物料为空，请检查。"}, {"D", "{'supplierId':11}", "参数错误，品类为空，请检查。"},
            {"", "{'supplierId':11}", "参数错误，评估维度为空，请检查。"}, {"A", "", "参数错误，评估计划细则为空，请检查。"}};
        for (String[] m : mistakes) {
            try {
                Scoring.score(Scoring.req(m[0], m[1]));
                fail(m[2]);
            } catch (KDBizException e) {
                assertEquals(m[2], e.getMessage());
            }
        }
        // an entry with no source entity stops the unit: no results, the error kept in the data-handling log
        SrmAutoFormulaReq req = Scoring.req("A", "{'supplierId':11}");
        // The failing entry leaves the result text empty. The error is read from the
        // second-to-last log record.
        assertEquals("", run(false, false, req));
        List<DynamicObject> log = Store.dump().get("sc_datahandlelog");
        assertTrue(log.get(log.size() - 2).getString("result").contains("表达式配置错误，未配置元数据"));
        // The request row was filled in with group org 100, and the index score detail id stays
        // null because none was given.
        assertTrue(req.getData().get(0).toString().endsWith(", indexScoreDetailId=null, groupOrgId=100]"));
        Scoring.load("result1", Scoring.entry("'beforefilter':'5<entryentity.qty'"));
        // Reloaded with only the bad before-filter entry, the batch AlgoX path logs its own filter
        // error.
        assertEquals("", run(true, true, req));
        log = Store.dump().get("sc_datahandlelog");
        assertTrue(log.get(log.size() - 2).getString("result").contains("分组前过滤器配置错误"));
        try {
            // Asking the factory for an unknown service name throws a RuntimeException whose
            // message contains that name.
            SrmAutoCalServiceFactory.getService("SrmCalRemoteService");
            fail();
        } catch (RuntimeException e) {
            assertEquals("未找到SrmCalRemoteService对应的服务实现。", e.getMessage());
        }
    }

    @Test
    public void switchesAreReadFromTheParameterTableWithTheirDefaults() {
        Scoring.load("result1");
        // With no parameter rows, the defaults are batch off, AlgoX off and timeout 30.
        assertEquals(Arrays.asList(false, false, 30), switches());
        Scoring.config("autoFormulaIsBatch", "Y");
        Scoring.config("autoFormulaIsAlgox", "y");
        Scoring.config("autoFormulaAlgoxTimeOut", "5");
        // "Y" turns batch on, but lowercase "y" leaves AlgoX off, so the switch value is
        // case-sensitive.
        assertEquals(Arrays.asList(true, false, 5), switches());
        Scoring.load("result1");
        Scoring.config("autoFormulaAlgoxTimeOut", "five");
        try {
            UpdateParamConfigUtils.getTimeOut();
            fail();
        } catch (NumberFormatException expected) {
            // the code leaves a non-number to its caller
        }
    }

    /**
     * The order is batch flag, AlgoX flag, then timeout, matching the expected lists above.
     */
    private static List<Object> switches() {
        return Arrays.asList(UpdateParamConfigUtils.isBatch(), UpdateParamConfigUtils.isAlgoX(), UpdateParamConfigUtils.getTimeOut());
    }
}
