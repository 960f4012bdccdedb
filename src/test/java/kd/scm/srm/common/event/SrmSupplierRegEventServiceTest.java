/*
 * Runs SrmSupplierRegEventService.handleEvent on supplier-registration events and checks both the
 * returned value and the messages logged in the Journal's messages outbox. reg(...) builds one
 * event for bill 11 with a fixed event id and a source row carrying the given contact field, so
 * every step returns that id whatever is sent. The portal-address records in URLS supply the link
 * expected on the SMS.
 */
package kd.scm.srm.common.event;

import static kd.scm.srm.common.event.Events.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.Journal;

/** The registration result goes to the registrant's phone or mail address, kept in the outbox. */
public class SrmSupplierRegEventServiceTest {

    /**
     * Settings rows are told apart by number. Only the srmmainpage row's url is expected in a
     * message; the other row has a different number and its url is never expected.
     */
    private static final String URLS = "'pbd_settingurl': [{'id': 7, 'number': 'srmmainpage', 'url': 'https://portal.example/srm'},"
            + "{'id': 8, 'number': 'other', 'url': 'https://other.example'}]";

    private static String reg(String op, String param) {
        return event("SrmSupplierRegEventService", "handleEvent", "'entity': 'srm_supplierreg', 'operation': '" + op
                + "', 'keys': ['11'], 'eventId': 501, 'source': [{'businesskey': '11', " + param + "}]");
    }

    @Test
    public void unsubmitSendsSmsWithPortalLinkAndRejectSendsMail() throws Exception {
        List<Object> results = Events.run(URLS, reg("unsubmit", "'mobilephone': '13800000000'"),
                reg("reject", "'phone': 'a@b.com'"));
        assertEquals(Arrays.asList(501L, 501L), results);
        // The assertions below take the entries in send order: entry 0 is the unsubmit SMS and
        // entry 1 the reject mail.
        List<Object> sent = Journal.entries("messages");
        assertEquals(2, sent.size());
        Map<?, ?> sms = (Map<?, ?>) sent.get(0);
        assertEquals("SMS", sms.get("channel"));
        assertEquals(Collections.singletonMap("phone", Collections.singletonList("13800000000")), sms.get("recipients"));
        assertEquals("https://portal.example/srm", sms.get("link"));
        assertEquals("srm_supplierreg", sms.get("entity"));
        Map<?, ?> mail = (Map<?, ?>) sent.get(1);
        assertEquals("EMAIL", mail.get("channel"));
        assertEquals(Collections.singletonMap("email", Collections.singletonList("a@b.com")), mail.get("recipients"));
        assertEquals("【注册结果通知】", mail.get("title"));
        assertEquals("您提交的注册资料未审批通过，感谢参与。", mail.get("content"));
        // The mail carries no link, unlike the SMS.
        assertNull(mail.get("link"));
    }

    @Test
    public void sendsNothingWithoutAUsableAddressOrForOtherOperations() throws Exception {
        // A blank phone, a source row with no contact field, a value that is neither a phone
        // number nor a mail address, and an audit operation each still return the event id but log
        // nothing.
        List<Object> results = Events.run(URLS, reg("reject", "'phone': ' '"), reg("reject", "'name': 'x'"),
                reg("unsubmit", "'phone': 'not-a-contact'"), reg("audit", "'phone': '13800000000'"));
        assertEquals(Arrays.asList(501L, 501L, 501L, 501L), results);
        assertEquals(0, Journal.entries("messages").size());
    }
}
