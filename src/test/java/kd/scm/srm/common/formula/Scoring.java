package kd.scm.srm.common.formula;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Records;
import kd.scm.srm.common.TestHost;
import kd.scm.srm.common.formula.service.SrmAutoCalServiceFactory;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;
import kd.scm.srm.common.formula.utils.UpdateParamConfigUtils;

/**
 * Seeding for the auto-scoring tests. The source bill is the sample confirmation (srm_sampleexam): the share of the
 * requested sample quantity a supplier sent, sum(entryentity.sendqty)/sum(entryentity.qty)*100, is 95 for supplier 11
 * and 75 for supplier 12 over the audited bills of Q1 2024 (supplier 12 also has a draft bill, supplier 11 one in May);
 * supplier 13 was asked for no samples but sent 4, so it has no rate.
 */
final class Scoring {

    /**
     * Supplier 11: (9 + 10) / (10 + 10) * 100 = 95 from SE1. Supplier 12: 15 / 20 * 100 = 75 from
     * SE2, with its draft SE3 cut by the audited filter. Supplier 13's quantities sum to 0, so it
     * has no rate.
     */
    static final String RATE = "sum(entryentity.sendqty)/sum(entryentity.qty)*100";

    /**
     * Bills point at srm_supplier rows 211 to 213, whose supplier field holds the bd_supplier ids
     * 11 to 13 that the results report.
     */
    private static final String RECORDS = "{'bos_org':[{'id':100,'number':'G100'}],"
            + "'bd_supplier':[{'id':11},{'id':12},{'id':13}],'bd_material':[{'id':41},{'id':42}],"
            + "'bd_materialgroup':[{'id':61},{'id':62}],"
            + "'srm_supplier':[{'id':211,'supplier':11},{'id':212,'supplier':12},{'id':213,'supplier':13}],"
            + "'bos_entityobject':[{'id':501,'number':'srm_sampleexam'}],'srm_evaplan':[{'id':1,'name':'2024Q1'}],"
            + "'srm_sampleexam':["
            + "{'id':301,'org':100,'supplier':211,'billno':'SE1','billdate':'2024-02-01','billstatus':'C','entryentity':"
            + "[{'material':41,'category':61,'qty':10,'sendqty':9},{'material':42,'category':62,'qty':10,'sendqty':10}]},"
            + "{'id':302,'org':100,'supplier':212,'billno':'SE2','billdate':'2024-03-01','billstatus':'C','entryentity':"
            + "[{'material':41,'category':61,'qty':20,'sendqty':15}]},"
            + "{'id':303,'org':100,'supplier':212,'billno':'SE3','billdate':'2024-03-05','billstatus':'A','entryentity':"
            + "[{'material':41,'category':61,'qty':20,'sendqty':5}]},"
            + "{'id':304,'org':100,'supplier':211,'billno':'SE4','billdate':'2024-05-01','billstatus':'C','entryentity':"
            + "[{'material':41,'category':61,'qty':50,'sendqty':0}]},"
            + "{'id':305,'org':100,'supplier':213,'billno':'SE5','billdate':'2024-03-01','billstatus':'C','entryentity':"
            + "[{'material':41,'category':61,'qty':0,'sendqty':0},{'material':41,'category':61,'qty':0,'sendqty':4}]}]}";

    private Scoring() {
    }

    /** One formula entry: the rate over audited Q1 bills per supplier into result1, with the given changes. */
    static JSONObject entry(String changes) {
        // The filter sits in double quotes because its value holds single quotes, so RATE and
        // anything spliced in here must hold none.
        JSONObject e = TestHost.json("{'metadata':501,'childformula':'" + RATE + "','supplierfield':'supplier.supplier',"
                + "'orgfield':'org','evalperiodfield':'billdate','beforefilter':\"billstatus = 'C'\","
                + "'entitycode':'result1','defaultresult':-999999999}");
        // Keys in changes override the defaults, and an empty string keeps them all.
        e.putAll(TestHost.json("{" + changes + "}"));
        return e;
    }

    /** Resets the platform with the source bills, formula 9 (audited, enabled) and the given extra records. */
    static void load(String formula, JSONObject... entries) {
        JSONObject records = TestHost.json(RECORDS);
        JSONObject f = TestHost.json("{'id':9,'enable':'1','status':'C','calmethod':'A','formula':'" + formula + "'}");
        // The cast makes the list a List<Object>, as JSONArray takes. With no entries the formula
        // gets an empty entryentity.
        f.put("entryentity", new JSONArray(java.util.Arrays.asList((Object[]) entries)));
        records.put("srm_cal_formula", new JSONArray(java.util.Collections.singletonList(f)));
        JSONObject scenario = new JSONObject();
        scenario.put("context", TestHost.json("{'user':1,'userName':'admin','org':100}"));
        scenario.put("records", records);
        TestHost.load(scenario.toJSONString());
    }

    /** Adds a row of the auto-scoring switches (pur_updateparamconfig). */
    static void config(String key, String value) {
        JSONObject row = new JSONObject();
        row.put("paramkey", key);
        row.put("paramvalue", value);
        JSONObject records = new JSONObject();
        records.put("pur_updateparamconfig", new JSONArray(java.util.Collections.singletonList(row)));
        Records.seed(records);
    }

    /** A request of plan 1 for Q1 2024, org 100; rows default to formula 9, index 5 and group org 100. */
    static SrmAutoFormulaReq req(String dim, String rows) {
        // The end date leaves out SE4, which falls in May.
        JSONObject r = TestHost.json("{'evaplanId':1,'evaDimension':'" + dim + "','orgId':100,'startDate':'2024-01-01',"
                + "'endDate':'2024-03-31','data':[" + rows + "]}");
        // The row's own keys are laid over the defaults and the result is copied back, so a row's
        // value always wins.
        for (Object row : r.getJSONArray("data")) {
            JSONObject d = TestHost.json("{'formulaId':9,'indexId':5,'groupOrgId':100}");
            d.putAll((JSONObject) row);
            ((JSONObject) row).putAll(d);
        }
        return r.toJavaObject(SrmAutoFormulaReq.class);
    }

    /** The calling module's start of calculation method "A": check, load the formula, run with the switches. */
    static List<SrmGetAutoScoreReq> score(SrmAutoFormulaReq req) {
        AutoFormulaUtils.checkAutoFormulaReq(req, "A");
        // Only the first row's formula is loaded, and an empty data list has no first row.
        DynamicObject formula = AutoFormulaUtils.getCalFormulaById(req.getData().get(0).getFormulaId());
        // The switches are read on each call, so config rows seeded before score take effect.
        return SrmAutoCalServiceFactory.getISrmCalIsBatchService(UpdateParamConfigUtils.isBatch())
                .doAutoCal(req, formula, UpdateParamConfigUtils.isAlgoX(), UpdateParamConfigUtils.getTimeOut());
    }

    /** "supplier/material/category=result" per result, e.g. "11/0/0=95". */
    static String text(List<SrmGetAutoScoreReq> results) {
        return results.stream().map(r -> r.getSupplierId() + "/" + r.getMaterialId() + "/" + r.getCategoryId() + "="
                + plain(r.getResult())).collect(Collectors.joining(","));
    }

    static String plain(BigDecimal v) {
        // stripTrailingZeros makes 95.00 print as 95, and toPlainString keeps 100 from printing as
        // 1E+2.
        return v == null ? "null" : v.stripTrailingZeros().toPlainString();
    }
}
