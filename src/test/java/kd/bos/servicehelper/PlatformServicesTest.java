package kd.bos.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The platform services the jobs rest on: the org tree, roles per org, dispatch, the outbox. */
public class PlatformServicesTest {

    @Before
    public void seed() {
        Host.load(JSON.parseObject("{'records': {"
                + "'bos_org': [{'id': 1}, {'id': 2, 'parent': 1}, {'id': 3, 'parent': 2}, {'id': 4, 'parent': 1}],"
                + "'bos_user': [{'id': 10}],"
                + "'perm_roleperm': [{'roleid': 'R2', 'roleperm': [{'entity': 'srm_portal_component', 'permitem': 'P1'}]}]}}"));
    }

    @Test
    public void orgSubtree() {
        assertEquals(1L, OrgUnitServiceHelper.getRootOrgId());
        assertEquals(Arrays.asList(2L, 3L), OrgServiceHelper.getAllSubordinateOrgs(2L, true));
        assertEquals(Arrays.asList(3L), OrgServiceHelper.getAllSubordinateOrgs(2L, false));
        assertEquals(Arrays.asList(2L, 4L, 3L), OrgUnitServiceHelper.getAllSubordinateOrgs("15", Arrays.asList(1L), false));
    }

    @Test
    public void rolesAreAssignedAndRemovedPerOrg() {
        assertTrue(assign(2L, Arrays.asList("R1", "R2"), true, true));
        assertEquals(Arrays.asList("R1", "R2"), new ArrayList<>(PermissionServiceHelper.getRolesByUser(10L)));
        assertEquals(Arrays.asList(2L, 3L), PermissionServiceHelper.getUserHasPermOrgs(10L).getHasPermOrgs());
        assertFalse(PermissionServiceHelper.getUserHasPermOrgs(10L).hasAllOrgPerm());

        assertTrue(assign(1L, Collections.singletonList("R1"), true, true));
        assertTrue(PermissionServiceHelper.getUserHasPermOrgs(10L).hasAllOrgPerm());
        assertEquals(Arrays.asList(2L, 3L),
                PermissionServiceHelper.getAllPermOrgs(10L, null, null, "srm_portal_component", "P1").getHasPermOrgs());

        assertTrue(assign(2L, Arrays.asList("R1", "R2"), null, false));
        assertEquals(Collections.singleton("R1"), PermissionServiceHelper.getRolesByUser(10L));
        assertTrue(PermissionServiceHelper.getAllPermOrgs(10L, null, null, "srm_portal_component", "P1").getHasPermOrgs().isEmpty());

        Map<Long, List<String>> roles = Collections.singletonMap(2L, Collections.singletonList("R3"));
        assertFalse(PermissionServiceHelper.userAssignRole(99L, "bos_org", roles, null, true));
        assertFalse(PermissionServiceHelper.userAssignRole(10L, "bos_org", Collections.singletonMap(9L, Collections.singletonList("R3")), null, true));
        assertEquals(Collections.singleton("R1"), PermissionServiceHelper.getRolesByUser(10L));
    }

    private static boolean assign(Long org, List<String> roles, Boolean includeSub, boolean add) {
        Map<Long, Boolean> sub = includeSub == null ? null : Collections.singletonMap(org, includeSub);
        return PermissionServiceHelper.userAssignRole(10L, "bos_org", Collections.singletonMap(org, roles), sub, add);
    }

    @Test
    public void dispatchReachesOnlyRegisteredServices() {
        DispatchServiceHelper.invokeBizService("scm", "srm", "SrmReleaseCompanyBlackService", "release", new Object[0]);
        assertEquals(1, Journal.entries("requests").size());
        try {
            DispatchServiceHelper.invokeBizService("scm", "srm", "NoSuchService", "release", new Object[0]);
            fail("an unregistered service answered");
        } catch (KDException e) {
            assertTrue(e.getMessage().contains("scm/srm/NoSuchService"));
        }
    }

    @Test
    public void outboxKeepsEachMessageAsSent() {
        Map<String, Object> params = new HashMap<>();
        params.put("email", Collections.singletonList("a@b.com"));
        MessageInfo info = new MessageInfo();
        info.setTitle("T");
        info.setContent("mail");
        info.setContentUrl("http://h/x");
        info.setParams(params);
        info.setNotifyType(MessageChannels.EMAIL.getNumber() + "");
        MessageCenterServiceHelper.sendMessage(info);
        params.clear();
        params.put("phone", Collections.singletonList("13800000000"));
        info.setContent("sms");
        info.setNotifyType(MessageChannels.SMS.getNumber() + "");
        MessageCenterServiceHelper.sendMessage(info);

        List<Object> outbox = Journal.entries("messages");
        assertEquals("{\"channel\":\"EMAIL\",\"recipients\":{\"email\":[\"a@b.com\"]},\"title\":\"T\",\"content\":\"mail\","
                + "\"link\":\"http://h/x\"}", JSON.toJSONString(outbox.get(0)));
        assertEquals("SMS", ((Map<?, ?>) outbox.get(1)).get("channel"));
        assertEquals(Collections.singletonMap("phone", Collections.singletonList("13800000000")),
                ((Map<?, ?>) outbox.get(1)).get("recipients"));
    }
}
