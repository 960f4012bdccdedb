package kd.scm.srm.common.score;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Records;
import kd.scm.srm.common.TestHost;

/**
 * Two audited score bills of scorer 2 (user 3 scores too): PF-1 of plan EP1 (IDX21 weight 50, the deduction IDX22 in a
 * class floored at 0, the system index IDX23), PF-2 of plan EP2 (IDX21, scorer 3 not scored yet); the grade scheme
 * [0,5) C, [5,8) B, [8,10) A; scorer 2's grid srm_myscore 1 (7001 = 8, 7003 = 3, a blank row, 7004 = 7).
 */
final class ScoreSeed {

    static final String SU = "'class':'kd.scm.srm.common.SrmScoreUtil'";

    /**
     * This is left without its closing brace, which scenario adds after it. Grid 1 holds two rows
     * for 7004, the blank one first.
     */
    private static final String RECORDS = "{'bos_org':[{'id':100,'number':'G100'}],'bos_user':[{'id':2},{'id':3}],"
            + "'srm_indexclass':[{'id':61,'number':'T1','lowestscore':'1'},{'id':62,'number':'C1','lowestscore':'1'},"
            + "{'id':63,'number':'C2','lowestscore':'2'}],'srm_index':["
            + "{'id':21,'number':'IDX21','scoretype':'1','indextype':61,'indexclass':62,'score':10,'property':'1'},"
            + "{'id':22,'number':'IDX22','scoretype':'1','indextype':61,'indexclass':63,'isdeduct':true,'score':5},"
            + "{'id':23,'number':'IDX23','scoretype':'2','indextype':61,'indexclass':62}],"
            + "'srm_evagrade':[{'id':31,'number':'A'},{'id':32,'number':'B'},{'id':33,'number':'C'}],"
            + "'srm_grade':[{'id':30,'entryentity':[{'scorefrom':0,'scoreto':5,'evagrade':33},"
            + "{'scorefrom':5,'scoreto':8,'evagrade':32},{'scorefrom':8,'scoreto':10,'evagrade':31}]}],"
            + "'srm_evaplan':[{'id':1,'billno':'EP1','name':'甲','bizstatus':'C'},{'id':2,'billno':'EP2','name':'乙','bizstatus':'C'}],"
            + "'srm_score':[{'id':501,'billno':'PF-1','billstatus':'C','bizstatus':'B','taskbillno':'EP1','taskbillid':1,"
            + "'supplier':11,'material':41,'name':'一季度甲','grade':30,'trialresult':'C','entry':[{'index':21,'indexweight':50,'veto':'9',"
            + "'subentry':[{'id':7001,'scorer':2,'scorerweight':50,'scorerveto':'9'},"
            + "{'id':7002,'scorer':3,'scorerweight':50,'scorerscore':3,'scorerveto':'9','scorerscored':true}]},"
            + "{'index':22,'veto':'9','subentry':[{'id':7003,'scorer':2,'scorerweight':100,'scorerveto':'9'}]},{'index':23,'veto':'9','sysscore':4}]},"
            + "{'id':502,'billno':'PF-2','billstatus':'C','bizstatus':'A','taskbillno':'EP2','taskbillid':2,'supplier':12,"
            + "'material':42,'name':'一季度乙','grade':30,'entry':[{'index':21,'indexweight':100,'veto':'9','subentry':["
            + "{'id':7004,'scorer':2,'scorerweight':100,'scorerveto':'9'},{'id':7005,'scorer':3,'scorerweight':100,'scorerveto':'9'}]}]}],"
            + "'srm_myscore':[{'id':1,'entryentity':[" + row(501, 1, 7001, 21, "8", 50) + "," + row(501, 1, 7003, 22, "3", 100)
            + "," + row(502, 2, 7004, 21, "", 100) + "," + row(502, 2, 7004, 21, "7", 100) + "]}]";

    private ScoreSeed() {
    }

    /** A grid row of scorer 2 as the scoring form fills it (the value entered and the score worked out from it). */
    static String row(long bill, long plan, long detail, long index, String value, int weight) {
        // An empty value becomes JSON null for the value, score and scorer score, while valuetext
        // keeps the empty text.
        String v = value.isEmpty() ? "null" : value;
        // Scorer score = value × weight / 100, so "8" at 50 gives 4 and "3" at 100 gives 3.
        // Dividing by 100 always terminates, so divide needs no rounding. A non-numeric value
        // throws NumberFormatException.
        return "{'billid_a':" + bill + ",'taskbillid_a':" + plan + ",'detailid_a':" + detail + ",'bizstatus_a':'B','index_a':"
                + index + ",'valuetext_a':'" + value + "','value_a':" + v + ",'score_a':" + v + ",'scorerweight_a':" + weight
                + ",'scorerscore_a':" + (value.isEmpty() ? "null" : new BigDecimal(value).multiply(new BigDecimal(weight)).divide(new BigDecimal(100))) + ",'scorerveto_a':'9'}";
    }

    /** The scenario of scorer 2 with more records ("'entity': [...], ..." added to the seed's), settings and steps. */
    static String scenario(String moreRecords, String settings, String steps) {
        JSONObject records = TestHost.json(RECORDS + "}");
        // Rows of an entity already seeded are appended after the seed's, and new entities are
        // added. An empty moreRecords adds nothing.
        TestHost.json("{" + moreRecords + "}").forEach((entity, rows) -> {
            if (records.containsKey(entity)) {
                records.getJSONArray(entity).addAll((JSONArray) rows);
            } else {
                records.put(entity, rows);
            }
        });
        // settings must begin with a comma because it follows the fixed clock. The caller joins
        // steps with commas.
        return "{'context':{'user':2,'org':100},'settings':{'clock.now':'2024-04-02 09:00:00'" + settings + "},'records':"
                + records.toJSONString() + ",'steps':[" + steps + "]}";
    }

    /** Seeds the scenario without steps. */
    static void load() {
        TestHost.load(scenario("", "", ""));
    }

    /** Grid rows of a new scoring form. */
    static DynamicObjectCollection grid(String entry, String rows) {
        // entry names the grid to build, such as entryentity or ruleentity.
        return Records.build("srm_myscore", TestHost.json("{'" + entry + "':[" + rows + "]}")).getDynamicObjectCollection(entry);
    }
}
