/*
 * Tests condition scoring and the sample plug-in scoring. SrmCalConditionService takes a value
 * field from a configured bill for each supplier and maps it to a score through formula 9's
 * condition entries. The sample plug-in gives every request row one score taken from the parameter
 * table. load() seeds suppliers and their srm_supplier records, four scene reviews and the
 * formula. Each test varies the condition bill, the value, supplier and order fields.
 */
package kd.scm.srm.common.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.scm.srm.common.TestHost;
import kd.scm.srm.common.formula.service.impl.SrmAutoCalPluginServiceTestPlugin;
import kd.scm.srm.common.formula.service.impl.SrmCalConditionService;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;
import kd.sdk.scm.srm.extpoint.ISrmAutoCalPluginService;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreReq;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreResp;

/** Condition scoring (calculation method "C") and the sample plug-in scoring (method "B"). */
public class ConditionAndPluginScoringTest {

    /** Scene reviews: the latest decides (pass 10, rework 5); supplier 13 failed, which scores nothing. */
    private static void load(String conditionBill, String field, String supplierField, String orderField) {
        // The condition bill id is spliced in unquoted, so passing "null" leaves the formula
        // without one. Entity object 502 is srm_sceneexam and 503 is bd_supplier. Value "1" scores
        // 10, "3" scores 5, and "4" has no entry.
        TestHost.load("{'context':{'user':1,'org':100},'records':{'bos_org':[{'id':100}],"
                + "'bd_supplier':[{'id':11,'type':'1'},{'id':12,'type':'3'},{'id':13,'type':'4'}],"
                + "'srm_supplier':[{'id':211,'supplier':11},{'id':212,'supplier':12},{'id':213,'supplier':13}],"
                + "'bos_entityobject':[{'id':502,'number':'srm_sceneexam'},{'id':503,'number':'bd_supplier'}],"
                + "'srm_sceneexam':[{'id':401,'supplier':211,'sceneresult':'1','billdate':'2024-03-01'},"
                + "{'id':402,'supplier':212,'sceneresult':'3','billdate':'2024-03-02'},"
                + "{'id':403,'supplier':212,'sceneresult':'1','billdate':'2024-01-02'},"
                + "{'id':404,'supplier':213,'sceneresult':'4','billdate':'2024-03-03'}],"
                + "'srm_cal_formula':[{'id':9,'enable':'1','status':'C','calmethod':'C','conditionbillid':" + conditionBill
                + ",'conditionfield':'" + field + "','conditionsupplierfield':'" + supplierField + "',"
                + "'conditionorderbyfield':'" + orderField + "','conditionorderbytype':'desc','conditionentity':["
                + "{'conditionid':'1','conditionscore':10},{'conditionid':'3','conditionscore':5}]}]}}");
    }

    /**
     * The rows carry index score detail ids but no score tasks. The material and category slots
     * print null.
     */
    private static final String ROWS = "{'supplierId':11,'indexScoreDetailId':31},{'supplierId':12,'indexScoreDetailId':32},"
            + "{'supplierId':13,'indexScoreDetailId':33}";

    private static String score() {
        DynamicObject formula = AutoFormulaUtils.getCalFormulaById(9L);
        return Scoring.text(new SrmCalConditionService().doAutoCal(Scoring.req("A", ROWS), formula, 9L));
    }

    @Test
    public void conditionScoresEachSupplierFromTheLatestBillAndKeepsTheResults() {
        load("502", "sceneresult", "supplier.supplier", "billdate");
        // Supplier 12 has value 3 on Mar 2 and value 1 on Jan 2. Ordering desc by billdate picks
        // the Mar 2 review, giving 5. Supplier 13's value 4 has no score, so its entry is marked
        // D.
        assertEquals("11/null/null=10,12/null/null=5,13/null/null=null", score());
        DynamicObject bill = Store.rows("srm_cal_result").iterator().next();
        List<String> status = bill.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("status")).collect(Collectors.toList());
        assertEquals("[C, C, D]", status.toString());
    }

    @Test
    public void anEmptyConditionValueScoresNothing() {
        // no scene review has an audit date
        load("502", "auditdate", "supplier.supplier", "billdate");
        assertEquals("11/null/null=null,12/null/null=null,13/null/null=null", score());
    }

    @Test
    public void supplierMasterIsReadByIdAndAMissingConditionBillIsRefused() {
        // bd_supplier is read by supplier id with no supplier or order field. Its types 1, 3 and 4
        // map to 10, 5 and nothing.
        load("503", "type", "", "");
        assertEquals("11/null/null=10,12/null/null=5,13/null/null=null", score());
        load("null", "sceneresult", "supplier.supplier", "billdate");
        try {
            score();
            fail();
        } catch (KDBizException e) {
            assertEquals("按条件取值配置有误，请配置取值单据。", e.getMessage());
        }
    }

    @Test
    public void samplePluginScoresEveryRowWithTheConfiguredValueOrZero() {
        SrmAutoScoreReq req = TestHost.json("{'evaplanId':1,'data':[{'indexId':7,'supplierId':11,'indexScoreDetailId':51},"
                + "{'indexId':7,'supplierId':12,'materialId':41,'indexScoreDetailId':52}]}").toJavaObject(SrmAutoScoreReq.class);
        ISrmAutoCalPluginService plugin = new SrmAutoCalPluginServiceTestPlugin();
        // The configured score 88 is returned for every row, whatever its material.
        TestHost.load("{'records':{'pur_updateparamconfig':[{'paramkey':'autoFormulaAlgoxTestScore','paramvalue':'88'}]}}");
        List<SrmAutoScoreResp> resp = plugin.doAutoCal(req);
        assertEquals("11/null=88,12/41=88", resp.stream().map(r -> r.getSupplierId() + "/" + r.getMaterialId() + "="
                + r.getResult()).collect(Collectors.joining(",")));
        // Each response keeps its row's index score detail id.
        assertEquals(52L, (long) resp.get(1).getIndexScoreDetailId());
        TestHost.load("{'records':{}}");
        // With no parameter row, the result is zero, not null.
        assertEquals(0, plugin.doAutoCal(req).get(0).getResult().signum());
    }
}
