/*
 * Tests the buildBillUrl hook of BuildUrlToSrm through Events.run. For an entity event, it maps
 * each business key to a portal link built from the url.domain setting, account A1, a target
 * formId and a pkId. For a JSON source, it maps the report bill id to a score-helper link. Each
 * step's result is one such map.
 */
package kd.scm.srm.common.event;

import static kd.scm.srm.common.event.Events.event;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Message links to the portal forms: per business key of a mapped bill, and for a score report's JSON event. */
public class BuildUrlToSrmTest {

    /**
     * Domain and account match the settings and context that Events.run supplies.
     */
    private static final String BASE = "https://h.example/ierp/?accountId=A1&formId=";

    private static String entityEvent(String entity, String keys) {
        // keys is written as a JSON list of string ids.
        return event("BuildUrlToSrm", "buildBillUrl", "'entity': '" + entity + "', 'operation': 'audit', 'keys': " + keys);
    }

    private static String jsonEvent(String source) {
        // The source is placed inside single quotes, so its JSON must use double quotes.
        return event("BuildUrlToSrm", "buildBillUrl", "'source': '" + source + "'");
    }

    @Test
    public void linksEachBillAndTheScoreReport() throws Exception {
        // srm_improve bills open the adm_improve form. The report row's rptbillid 5 becomes
        // taskbillnos=5, and rptparam does not appear in the link.
        List<Object> results = Events.run("'srm_improve': [{'id': 101}, {'id': 102}]",
                entityEvent("srm_improve", "['101', '102']"), jsonEvent("[{\"rptbillid\":\"5\",\"rptparam\":\"11,12\"}]"));
        Map<String, String> improve = new HashMap<>();
        improve.put("101", BASE + "adm_improve&pkId=101");
        improve.put("102", BASE + "adm_improve&pkId=102");
        assertEquals(improve, results.get(0));
        assertEquals(Collections.singletonMap("5", BASE + "srm_scorehelper_inh&taskbillnos=5&isworkbench=true"), results.get(1));
    }

    @Test
    public void questionOpensItsSourceQuestionAndUnmappedOrBadInputKeepsTheCodesAnswer() throws Exception {
        // Question 201 points at source question 55, and 202 has no such field. srm_supapprove has
        // no form mapping. The last source has an unquoted key.
        List<Object> results = Events.run("'adm_questioncomp': [{'id': 201, 'srcsupquestionid': '55'}, {'id': 202}]",
                entityEvent("adm_questioncomp", "['201', '202']"), entityEvent("srm_supapprove", "['301']"),
                jsonEvent("[{rptbillid:5}]"));
        Map<String, String> question = new HashMap<>();
        question.put("201", BASE + "srm_supquestion&pkId=55");
        // Without srcsupquestionid, the link falls back to the bill's own id 202.
        question.put("202", BASE + "srm_supquestion&pkId=202");
        assertEquals(question, results.get(0));
        // The unmapped bill still gets a link, with formId=null.
        assertEquals(Collections.singletonMap("301", BASE + "null&pkId=301"), results.get(1));
        // The source that is not valid JSON yields an empty map.
        assertEquals(Collections.emptyMap(), results.get(2));
    }
}
