/*
 * Tests issuing an RFI on five srm_issuerfi bills that differ in status, confirmation, validity
 * and contacts. The registration push goes through SrmAddSupplierRegUtil; each created srm_user is
 * compared with the adm_supplierreg it names. Invitations from SrmSendEmailUtil are read from the
 * messages journal. Their link parameters are decoded by decrypt.
 * SrmIssueRfiUtil.verifyResendEmail runs on all five bills in id order.
 */
package kd.scm.srm.common.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.scm.common.util.AESUtil;
import kd.scm.srm.common.SrmAddSupplierRegUtil;
import kd.scm.srm.common.SrmIssueRfiUtil;
import kd.scm.srm.common.SrmSendEmailUtil;
import kd.scm.srm.common.TestHost;

/** Issuing an RFI: registrations and users, the invitation by mail and SMS, the resend check. */
public class RfiInvitationTest {

    /**
     * Bill 1 has a phone and a validity already past the clock. Bill 2 is already confirmed. Bill
     * 3 is not in status C. Bill 4 is unconfirmed and still valid. Bill 5 has no validity.
     */
    private static final String RECORDS = "'context':{'user':7,'org':100,'account':'acct1'},"
            + "'settings':{'clock.now':'2024-03-10 09:00:00','url.domain':'http://localhost:8080/ierp'},'records':{"
            + "'bos_user':[{'id':7}],'bos_org':[{'id':100,'name':'Org1'}],'srm_issuerfi':["
            + "{'id':1,'billstatus':'C','org':100,'suppliername':'A Co','linkman':'Ann','email':'a@x.com','phone':'138','haveconfirm':'N','mailvalidity':'2024-03-09 18:00:00'},"
            + "{'id':2,'billstatus':'C','org':100,'suppliername':'B Co','linkman':'Bob','email':'b@y.com','haveconfirm':'Y','mailvalidity':'2024-03-17 18:00:00'},"
            + "{'id':3,'billstatus':'B','haveconfirm':'N'},{'id':4,'billstatus':'C','haveconfirm':'N','mailvalidity':'2024-03-17 18:00:00'},"
            + "{'id':5,'billstatus':'C','haveconfirm':'N'}]}";

    /**
     * Loads the bills in argument order, and sendEmail's message order follows that order.
     */
    private static DynamicObject[] bills(long... ids) {
        DynamicObject[] out = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = TestHost.record("srm_issuerfi", ids[i]);
        }
        return out;
    }

    @Test
    public void issuingPushesRegistrationsAndCreatesTheirUsers() throws Exception {
        // The second argument lists the selected rows, whose primaryKeyValue picks each bill to
        // push. The first result is a list with one Object[] per created user, the user id first.
        List<Object> out = TestHost.run("{" + RECORDS + ",'steps':[{'type':'call','class':'kd.scm.srm.common.SrmAddSupplierRegUtil',"
                + "'method':'addSupplierReg','args':[[{'entity':'srm_issuerfi','id':1},{'entity':'srm_issuerfi','id':2}],"
                + "[{'primaryKeyValue':1},{'primaryKeyValue':2}]]}]}");
        List<?> ids = (List<?>) out.get(0);
        for (int i = 0; i < 2; i++) {
            // supplierregid holds the registration id as text. The registration's name, email and
            // contact must match the user's enterprise, number and name.
            DynamicObject user = Store.load("srm_user", ((Object[]) ids.get(i))[0]);
            DynamicObject reg = TestHost.record("adm_supplierreg", Long.parseLong(user.getString("supplierregid")));
            assertEquals(user.getString("enterprise"), reg.getString("name"));
            assertEquals(user.getString("number") + "/" + user.getString("name"), reg.getString("email") + "/" + reg.getString("linkman"));
            // The user is enabled, in status C, and created by context user 7.
            assertEquals("1/C/7", user.getString("enable") + "/" + user.getString("status") + "/" + user.getLong("creator_id"));
        }
        // Confirms that the first created user belongs to bill 1.
        assertEquals("A Co", Store.load("srm_user", ((Object[]) ids.get(0))[0]).getString("enterprise"));
    }

    /** A selected id with no bill fails the push: nothing is registered, no user is made and the failure is reported. */
    @Test
    public void failedPushIsReportedAndMakesNoUsers() {
        TestHost.load("{" + RECORDS + "}");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Mixing the real bill 2 with the missing id 9 shows the whole push fails instead of
        // skipping the bad row.
        for (long id : new long[] {2, 9}) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            rows.add(row);
        }
        try {
            SrmAddSupplierRegUtil.addSupplierReg(bills(2), rows);
            fail();
        } catch (KDBizException e) {
            // The message starts with the fixed prefix and carries the store's own error for id 9.
            assertTrue(e.getMessage().startsWith("发放RFI下推注册资料失败：") && e.getMessage().contains("srm_issuerfi 9: no such record"));
        }
        assertTrue(Store.rows("srm_user").isEmpty());
        assertTrue(Store.rows("srm_supplier").isEmpty());
    }

    @Test
    public void invitationGoesByMailAndBySmsWhereAPhoneIsGiven() throws Exception {
        // The map goes from supplier name to the registered supplier id placed in each link. Only
        // bill 1 has a phone, hence three messages.
        TestHost.run("{" + RECORDS + ",'steps':[{'type':'call','class':'kd.scm.srm.common.SrmSendEmailUtil','method':'sendEmail',"
                + "'args':[[{'entity':'srm_issuerfi','id':1},{'entity':'srm_issuerfi','id':2}],{'A Co':11,'B Co':12}]}]}");
        List<Object> sent = Journal.entries("messages");
        // For each bill the mail goes first, then the SMS.
        assertEquals("EMAIL [a@x.com], SMS [138], EMAIL [b@y.com]", channels(sent));
        Map<?, ?> mail = (Map<?, ?>) sent.get(0);
        String link = (String) mail.get("link");
        assertTrue(link.startsWith("http://localhost:8080/ierp/index.html?language=zh_CN&accountId=acct1&userId=guest&appNumber=adm"));
        // The link carries the mapped supplier id, the bill's email and its validity, each
        // encrypted separately.
        assertEquals("11/a@x.com/2024-03-09 18:00:00", decrypt(link, "id") + "/" + decrypt(link, "number") + "/" + decrypt(link, "mailvalidity"));
        assertTrue(((String) mail.get("content")).contains("<a href=\"" + link + "\">"));
        assertTrue(((String) mail.get("content")).contains("有效期至2024-03-09"));
        // The SMS opens with a greeting to the bill's contact, followed by the org's name.
        assertTrue(((Map<?, ?>) sent.get(1)).get("content").toString().startsWith("尊敬的 Ann，Org1"));
    }

    /** The single-id form puts the same id in every link; a supplier missing from the map stops the batch there. */
    @Test
    public void singleIdFormAndMissingSupplierId() throws Exception {
        TestHost.load("{" + RECORDS + "}");
        // The single-id form puts 5 in the link even though the map form would look the supplier
        // up by name.
        SrmSendEmailUtil.sendEmail(bills(2), 5L);
        assertEquals("5", decrypt((String) ((Map<?, ?>) Journal.entries("messages").get(0)).get("link"), "id"));
        try {
            // Bill 1 finds its id and bill 2 does not. The call ends in a KDBizException after
            // bill 1's messages are sent.
            SrmSendEmailUtil.sendEmail(bills(1, 2), Collections.singletonMap("A Co", 11L));
            throw new AssertionError("no exception");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("邮件发送出现异常"));
        }
        // The journal shows the earlier mail for bill 2, then bill 1's mail and SMS from the
        // failed batch. Bill 2 gets nothing in that batch.
        assertEquals("EMAIL [b@y.com], EMAIL [a@x.com], SMS [138]", channels(Journal.entries("messages")));
    }

    /** The resend check: the status, then the confirmation, then the validity decide; no validity never blocks. */
    @Test
    public void resendCheckFirstFailureWins() {
        // Bill 1 passes because its validity has lapsed. Bill 3 fails on status even though it is
        // also unconfirmed. Bill 5 passes with no validity at all.
        TestHost.load("{" + RECORDS + "}");
        Map<Long, String> answers = new LinkedHashMap<>();
        for (long id = 1; id <= 5; id++) {
            Map<String, Object> r = SrmIssueRfiUtil.verifyResendEmail(TestHost.record("srm_issuerfi", id));
            // The message is appended only when the result carries one, so passing bills show just
            // true.
            answers.put(id, r.get("succed") + (r.get("message") == null ? "" : " " + r.get("message")));
        }
        assertEquals("{1=true, 2=false 供应商已提交注册资料，无需重发邮件。, 3=false 单据状态不符合，无法重发邮件。, "
                + "4=false 邮件仍在有效期内，请联系供应商进行注册。, 5=true}", answers.toString());
    }

    /**
     * Renders each message as its channel and first recipient value, joined by commas, so the
     * whole sequence compares as one string.
     */
    private static String channels(List<Object> sent) {
        List<String> out = new ArrayList<>();
        for (Object o : sent) {
            Map<?, ?> m = (Map<?, ?>) o;
            out.add(m.get("channel") + " " + ((Map<?, ?>) m.get("recipients")).values().iterator().next());
        }
        return String.join(", ", out);
    }

    /** What the registration portal reads back from the link parameter: decoded twice, then decrypted. */
    private static String decrypt(String link, String param) throws Exception {
        // Splitting on "?" or "&" before the name keeps a parameter whose name ends with another's
        // from matching. The value runs to the next ampersand.
        String value = link.split("[?&]" + param + "=")[1].split("&")[0];
        String cipherText = URLDecoder.decode(URLDecoder.decode(value, "UTF-8"), "UTF-8");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is AESUtil.DEFAULT_KEY taken as UTF-8 bytes, with AES in ECB mode and PKCS5
        // padding.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESUtil.DEFAULT_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
