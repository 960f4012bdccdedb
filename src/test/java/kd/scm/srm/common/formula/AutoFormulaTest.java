/*
 * Runs formula scoring through Scoring.score under all four settings of the batch and AlgoX
 * switches, set in the parameter table before each run. Every mode must give the same scores and
 * pass the index score detail ids through. Each must also store formula 9's result bill with
 * completed entries and record the mode in the last log's config.
 */
package kd.scm.srm.common.formula;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/** Formula auto-scoring (calculation method "A") as the calling module starts it, under every switch setting. */
public class AutoFormulaTest {

    private static final String SUPPLIERS = "{'supplierId':11,'scoreTaskId':21,'indexScoreDetailId':31},"
            + "{'supplierId':12,'scoreTaskId':22,'indexScoreDetailId':32}";

    @Test
    public void formulaScoresEachSupplierAndKeepsTheResultsUnderEverySwitchSetting() {
        for (boolean batch : new boolean[]{false, true}) {
            for (boolean algox : new boolean[]{false, true}) {
                Scoring.load("result1", Scoring.entry(""));
                Scoring.config("autoFormulaIsBatch", batch ? "Y" : "N");
                Scoring.config("autoFormulaIsAlgox", algox ? "Y" : "N");
                // Serves as the assertion message and as the exact config text expected in the
                // last data-handling log record.
                String mode = "isBatch:" + batch + ";isAlgox:" + algox;
                List<SrmGetAutoScoreReq> results = Scoring.score(Scoring.req("A", SUPPLIERS));
                assertEquals(mode, "11/0/0=95,12/0/0=75", Scoring.text(results));
                assertEquals(mode, 32L, (long) results.get(1).getIndexScoreDetailId());
                DynamicObject bill = Store.rows("srm_cal_result").iterator().next();
                assertEquals(mode, 9L, bill.getLong("calformula_id"));
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(1);
                assertEquals(mode, "75", Scoring.plain(entry.getBigDecimal("result1")));
                assertEquals(mode, "C", entry.getString("status"));
                List<DynamicObject> log = Store.dump().get("sc_datahandlelog");
                assertEquals(mode, log.get(log.size() - 1).getString("config"));
            }
        }
    }
}
