/*
 * Tests the message-receiver plug-ins, run as event steps through Events.run. calcUserIds gets all
 * source rows and returns the user ids to notify. batchParseSourceToOthers returns a set of users
 * per business key, resolved through the named field and the org field. In RECORDS, suppliers
 * reach users through bizpartner and pur_supuser rows. Roles give the permission item in one org
 * per user.
 */
package kd.scm.srm.common.event;

import static kd.scm.srm.common.event.Events.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.scm.srm.common.util.ParseSourceToBdSup;

/** The message receivers: supplier admins, the registrant and the scorers, per event and per business key. */
public class MessageReceiversTest {

    /**
     * User 23 is disabled, user 24 is not an admin, and link 505 is disabled. Only users 21 (org
     * 100) and 22 (org 200) hold SUP, which grants the same permission item on adm_score and
     * adm_approve_in.
     */
    private static final String RECORDS = "'bos_org': [{'id': 100}, {'id': 200}],"
            + "'bos_user': [{'id': 21, 'enable': '1', 'phone': '13800000021'}, {'id': 22, 'enable': '1', 'email': 'b@sup.example'},"
            + "{'id': 23, 'enable': '0'}, {'id': 24, 'enable': '1'}, {'id': 25, 'enable': '1'}, {'id': 11}, {'id': 12}],"
            + "'bd_bizpartner': [{'id': 401}, {'id': 402}],"
            + "'bd_supplier': [{'id': 301, 'bizpartner': 401}, {'id': 302, 'bizpartner': 402}],"
            + "'srm_supplier': [{'id': 311, 'bizpartner': 401}, {'id': 312, 'bizpartner': 402}],"
            + "'pur_supuser': [{'id': 501, 'user': 21, 'bizpartner': 401, 'isadmin': true, 'enable': '1'},"
            + "{'id': 502, 'user': 22, 'bizpartner': 402, 'isadmin': true, 'enable': '1'},"
            + "{'id': 503, 'user': 23, 'bizpartner': 402, 'isadmin': true, 'enable': '1'},"
            + "{'id': 504, 'user': 24, 'bizpartner': 402, 'enable': '1'}, {'id': 505, 'user': 25, 'bizpartner': 402, 'isadmin': true, 'enable': '0'}],"
            + "'perm_roleperm': [{'id': 601, 'roleid': 'SUP', 'roleperm': [{'entity': 'adm_score', 'permitem': '4715e1f1000000ac'},"
            + "{'entity': 'adm_approve_in', 'permitem': '4715e1f1000000ac'}]}],"
            + "'perm_userrole': [{'id': 701, 'user': 21, 'org': 100, 'role': 'SUP'}, {'id': 702, 'user': 22, 'org': 200, 'role': 'SUP'}]";

    /**
     * The single step sends every row at once with the audit operation.
     */
    private static String single(String receiver, String entity, String source) {
        return event(receiver, "calcUserIds", "'entity': '" + entity + "', 'operation': 'audit', 'source': " + source);
    }

    /**
     * field names the source column to resolve for each key, and orgField is always org.
     */
    private static String batch(String receiver, String entity, String field, String source) {
        return event(receiver, "batchParseSourceToOthers", "'entity': '" + entity + "', 'field': '" + field
                + "', 'orgField': 'org', 'source': " + source);
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * The pairs are (key, id set). The cast is unchecked, and an odd count throws.
     */
    private static Map<String, Set<Long>> perKey(Object... keyAndIds) {
        Map<String, Set<Long>> map = new HashMap<>();
        for (int i = 0; i < keyAndIds.length; i += 2) {
            map.put((String) keyAndIds[i], (Set<Long>) keyAndIds[i + 1]);
        }
        return map;
    }

    /**
     * The single result is compared as a set, so its order and duplicates are not checked.
     */
    private static void check(List<Object> results, Set<Long> single, Map<String, Set<Long>> batch) {
        assertEquals(single, new HashSet<>((Collection<?>) results.get(0)));
        assertEquals(batch, results.get(1));
    }

    @Test
    public void bdSupplierAdminsWithPermissionInTheBillsOrg() throws Exception {
        // Single: 301 reaches bizpartner 401 and user 21, who has the role in org 100. 302 reaches
        // 402, whose only enabled admin is 22, but 22 has no role in org 100. Batch key 93 is 401
        // in org 200, where 21 has no role, so it gets nobody.
        check(Events.run(RECORDS,
                single("SendMsgToBdSupAdmin", "srm_scorerpt", "[{'businesskey': '91', 'billno': 'R1', 'supplier': 301, 'org': 100},"
                        + "{'businesskey': '92', 'supplier': 302, 'org': 100}]"),
                batch("SendMsgToBdSupAdmin", "srm_scorerpt", "supplier", "[{'businesskey': '91', 'supplier.bizpartner': 401, 'org': 100},"
                        + "{'businesskey': '92', 'supplier.bizpartner': 402, 'org': 200}, {'businesskey': '93', 'supplier.bizpartner': 401, 'org': 200}]")),
                ids(21L), perKey("91", ids(21L), "92", ids(22L), "93", ids()));
    }

    @Test
    public void srmSupplierAdmins() throws Exception {
        // The single step has no org and returns both 21 and 22. In batch, key 82 is in org 100,
        // where 22 holds no role, so it gets nobody.
        check(Events.run(RECORDS,
                single("SendMsgToSrmSupAdmin", "srm_supapprove", "[{'businesskey': '81', 'supplier': 311}, {'businesskey': '82', 'supplier': 312}]"),
                batch("SendMsgToSrmSupAdmin", "srm_supapprove", "supplier", "[{'businesskey': '81', 'supplier': {'bizpartner': 401}, 'org': 100},"
                        + "{'businesskey': '82', 'supplier': {'bizpartner': 402}, 'org': 100}]")),
                ids(21L, 22L), perKey("81", ids(21L), "82", ids()));
    }

    @Test
    public void registrantByPhoneOrMail() throws Exception {
        // Key 1 matches user 21's phone. Key 2's mobilephone holds user 22's email and still finds
        // 22.
        String source = "[{'businesskey': '1', 'phone': '13800000021'}, {'businesskey': '2', 'mobilephone': 'b@sup.example'}]";
        check(Events.run(RECORDS, single("SendMsgToSrmReg", "srm_supplierreg", source),
                batch("SendMsgToSrmReg", "srm_supplierreg", "phone", source)),
                ids(21L, 22L), perKey("1", ids(21L), "2", ids(22L)));
    }

    @Test
    public void scorers() throws Exception {
        // Scorers are user ids taken directly. The batch path walks entry, then subentry, then
        // scorer, and collects every scorer under its key.
        check(Events.run(RECORDS,
                single("SendMsgToSrmScorer", "srm_score", "[{'businesskey': '61', 'billno': 'S1', 'scorer': 11}, {'businesskey': '62', 'scorer': 12}]"),
                batch("SendMsgToSrmScorer", "srm_score", "entry.subentry.scorer", "[{'businesskey': '61', 'entry': [{'subentry': [{'scorer': 11},"
                        + "{'scorer': 12}]}]}, {'businesskey': '62', 'entry': [{'subentry': [{'scorer': 12}]}]}]")),
                ids(11L, 12L), perKey("61", ids(11L, 12L), "62", ids(12L)));
    }

    @Test
    public void fieldIsTheBillsReferenceToTheEntityEvenInEntriesOrForAnUnknownRecord() {
        // Resolves which field of a bill refers to a given entity.
        ParseSourceToBdSup parser = new ParseSourceToBdSup();
        String source = "[{\"businesskey\": \"1\", \"billno\": \"R1\", \"taskbillid\": 7, \"org\": 100, \"supplier\": 999}]";
        assertEquals("supplier", parser.parseFieldNameByBillKey(source, "srm_scorerpt", "bd_supplier"));
        assertEquals("org", parser.parseFieldNameByBillKey(source, "srm_scorerpt", "bos_org"));
        // srm_scorerpt has no field referring to srm_supplier, and a null entity also gives null.
        assertNull(parser.parseFieldNameByBillKey(source, "srm_scorerpt", "srm_supplier"));
        assertNull(parser.parseFieldNameByBillKey(source, "srm_scorerpt", null));
        assertEquals("scorer", parser.parseFieldNameByBillKey("[{\"businesskey\": \"1\", \"scorer\": 5}]", "srm_score", "bos_user"));
    }

    @Test
    public void unmappedBillKeepsAllEnabledAdminsAndMissingValuesGiveNobody() throws Exception {
        // Four steps cover an unmapped bill, a registrant with no phone, a score without a scorer,
        // and an unknown supplier.
        List<Object> results = Events.run(RECORDS,
                batch("SendMsgToBdSupAdmin", "srm_evaplan", "supplier", "[{'businesskey': '1', 'supplier.bizpartner': 402, 'org': 100}]"),
                batch("SendMsgToSrmReg", "srm_supplierreg", "phone", "[{'businesskey': '1', 'phone': '13800000021'}, {'businesskey': '2'}]"),
                single("SendMsgToSrmScorer", "srm_score", "[{'businesskey': '61', 'billno': 'S1'}]"),
                single("SendMsgToBdSupAdmin", "srm_scorerpt", "[{'businesskey': '91', 'supplier': 399}]"));
        // srm_evaplan keeps 22, the only enabled admin of 402, even though 22 holds no role in org
        // 100.
        assertEquals(perKey("1", ids(22L)), results.get(0));
        // Key 2 has no phone and is absent from the map rather than mapped to an empty set.
        assertEquals(perKey("1", ids(21L)), results.get(1));
        assertEquals(Arrays.asList(), results.get(2));
        // Supplier 399 does not exist, so the single step returns an empty list.
        assertEquals(Arrays.asList(), results.get(3));
    }
}
