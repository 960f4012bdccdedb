/*
 * Drives the calcUserIds method of seven event plug-ins through Events.run against one shared set
 * of records, and compares the user ids each one returns. Each users(...) call builds one event
 * step from a plug-in name and its payload, and keys(...) adds a submit operation on an entity
 * with its bill keys. Results come back in step order, so the expected sets line up by index. The
 * second test feeds malformed sources, an unconfigured business type, an empty key list and an
 * unknown key, and expects an empty list for each.
 */
package kd.scm.srm.common.event;

import static kd.scm.srm.common.event.Events.event;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The recipients (calcUserIds) of the scoring and complaint event services. */
public class RecipientEventServicesTest {

    /**
     * Records shared by both tests, keyed by entity name. Complaint 31 has type A, which the
     * handler config maps to persons 11 and 12, while complaint 32's type C has no config row.
     * Batch 51 repeats scorer 11 across entries, and evaluation plans 81 to 83 tie orgs 100, 200
     * and 300 to group plan 71.
     */
    private static final String RECORDS = "'bos_user': [{'id': 11}, {'id': 12}, {'id': 13}, {'id': 14}],"
            + "'adm_complaint': [{'id': 31, 'biztype': 'A'}, {'id': 32, 'biztype': 'C'}],"
            + "'srm_complaintmanageconfig': [{'id': 41, 'entryentity': [{'biztype': 'A', 'person': [11, 12]}, {'biztype': 'B', 'person': [13]}]}],"
            + "'srm_evaplan_batch': [{'id': 51, 'entryentity': [{'subentryentity': [{'scorer': 11}, {'scorer': 12}]},"
            + "{'subentryentity': [{'scorer': 11}]}]}, {'id': 52, 'entryentity': [{'subentryentity': [{'scorer': 14}]}]}],"
            + "'srm_score': [{'id': 61, 'taskbillid': 51, 'entry': [{'subentry': [{'scorer': 11, 'scorerscored': true},"
            + "{'scorer': 12}]}, {'subentry': [{'scorer': 13}]}]}, {'id': 62, 'taskbillid': 52, 'entry': [{'subentry': [{'scorer': 14}]}]}],"
            + "'srm_groupevaplan': [{'id': 71, 'entryentity1': [{'evaorg': 100, 'evaperson': 11}, {'evaorg': 200, 'evaperson': 12},"
            + "{'evaorg': 300, 'evaperson': 13}, {'evaorg': 100, 'evaperson': 14}]}],"
            + "'srm_evaplan': [{'id': 81, 'org': 100, 'bizstatus': 'B', 'groupevaplanno': 71},"
            + "{'id': 82, 'org': 200, 'bizstatus': 'F', 'groupevaplanno': 71}, {'id': 83, 'org': 300, 'bizstatus': 'E', 'groupevaplanno': 71}],"
            + "'srm_scorerpt': [{'id': 91, 'taskbillid': 82, 'bizstatus': 'H'}]";

    private static String users(String plugin, String rest) {
        return event(plugin, "calcUserIds", rest);
    }

    private static String keys(String entity, String keys) {
        return "'entity': '" + entity + "', 'operation': 'submit', 'keys': " + keys;
    }

    private static Set<Object> set(Object... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void eachServiceFindsItsRecipients() throws Exception {
        List<Object> results = Events.run(RECORDS,
                users("SrmChangeScorerSendMsgToScorerEventService", "'source': [{'businesskey': '81', 'scorers': '11,12'}]"),
                users("SrmRescoreSendMsgToScorerEventService", "'source': [{'rptbillid': '5', 'rptparam': '12,13'}]"),
                users("SrmComplaintSendMsgToHandelerEventService", keys("adm_complaint", "['31']")),
                users("SrmEvaplanBatchPushEventService", keys("srm_evaplan_batch", "['51', '52']")),
                users("SrmEvaplanBatchUrgeEventService", keys("srm_evaplan_batch", "['51']")),
                users("SrmGroupEvaplanUrgeEventService", keys("srm_groupevaplan", "['71']")),
                users("SrmGroupEvaplanAuditUrgeEventService", keys("srm_groupevaplan", "['71']")));
        // Worked cases from RECORDS. Batch push over 51 and 52 expects {11,12}, without scorer 14
        // of batch 52. Batch urge on 51 expects {12,13}, the scorers of score 61 other than 11,
        // which is flagged scorerscored. Group urge on 71 expects {11,14}, the persons listed for
        // org 100. Group audit urge expects {12,13}, those of orgs 200 and 300.
        List<Set<Object>> expected = Arrays.asList(set(11L, 12L), set(12L, 13L), set(11L, 12L), set(11L, 12L),
                set(12L, 13L), set(11L, 14L), set(12L, 13L));
        for (int i = 0; i < expected.size(); i++) {
            // Each result is cast to a Collection and copied into a HashSet, so order and repeats
            // in the returned value are ignored. The step number in the message tells which
            // service failed.
            assertEquals("step " + (i + 1), expected.get(i), new HashSet<>((Collection<?>) results.get(i)));
        }
    }

    @Test
    public void badSourceUnconfiguredTypeOrNoKeysGiveNoRecipients() throws Exception {
        List<Object> results = Events.run(RECORDS,
                users("SrmChangeScorerSendMsgToScorerEventService", "'source': '[scorers]'"),
                users("SrmRescoreSendMsgToScorerEventService", "'source': '[{rptparam: 1}]'"),
                users("SrmComplaintSendMsgToHandelerEventService", keys("adm_complaint", "['32']")),
                users("SrmEvaplanBatchPushEventService", keys("srm_evaplan_batch", "[]")),
                users("SrmGroupEvaplanUrgeEventService", keys("srm_groupevaplan", "['79']")));
        for (Object result : results) {
            // Collections.emptyList() equals any empty List, so each service must return an empty
            // list; a null result would fail.
            assertEquals(Collections.emptyList(), result);
        }
    }
}
