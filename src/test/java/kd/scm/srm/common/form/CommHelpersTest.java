/*
 * Covers several SrmCommUtil helpers against TestHost data: reading role ids from app parameters,
 * the add and modify permission checks on the portal component entity, and record-name lookup. It
 * also covers closing score ranges and choosing a last modifier and time. load(...) fixes user 7
 * in org 100, with child org 200 and users 7 and 8, and takes settings and records per test.
 */
package kd.scm.srm.common.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.host.Conv;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.scm.srm.common.SrmCommUtil;
import kd.scm.srm.common.TestHost;

/** SrmCommUtil's role parameters, the portal-component permission gate and the small helpers. */
public class CommHelpersTest {

    private static void load(String settings, String records) {
        TestHost.load("{'context':{'user':7,'org':100},'settings':{" + settings + "},'records':{'bos_org':[{'id':100},"
                + "{'id':200,'parent':100}],'bos_user':[{'id':7},{'id':8}]," + records + "}}");
    }

    @Test
    public void roleParameterListsTheConfiguredRoleIds() throws Exception {
        // The first parameter is a list whose elements hold a base-data id, and the element with a
        // null id is expected to be skipped, giving R1 and R2. The second parameter is a plain
        // string, and the third has no setting.
        List<Object> roles = TestHost.run("{'settings':{'appparam.XV1IC150UR4.suppotentialroles':[{'fbasedataid':{'id':'R1'}},"
                + "{'fbasedataid':{'id':'R2'}},{'fbasedataid':null}],'appparam.XV1IC150UR4.supradminroles':'R9'},'records':{'bos_org':[{'id':100}]},'steps':["
                + "{'type':'call','class':'kd.scm.srm.common.SrmCommUtil','method':'getSysSrmRoleParam','args':['suppotentialroles']},"
                + "{'type':'call','class':'kd.scm.srm.common.SrmCommUtil','method':'getSysSrmRoleParam','args':['supradminroles']},"
                + "{'type':'call','class':'kd.scm.srm.common.SrmCommUtil','method':'getSysSrmRoleParam','args':['nosuchkey']}]}");
        assertEquals(Arrays.asList("R1", "R2"), roles.get(0));
        // a value of another shape, or no value, lists no role
        assertEquals(Collections.emptyList(), roles.get(1));
        assertEquals(Collections.emptyList(), roles.get(2));
    }

    @Test
    public void portalComponentEditingNeedsTheAddOrModifyPermission() {
        // Role R-ADD holds one permission item on the portal component, and user 7 has that role
        // in org 200, a child of the context org.
        load("", "'perm_roleperm':[{'id':1,'roleid':'R-ADD','roleperm':[{'entity':'srm_portal_component','permitem':'47156aff000000ac'}]}],"
                + "'perm_userrole':[{'id':1,'user':7,'org':200,'role':'R-ADD'}]");
        // Passes for user 7, while the modify check that follows is expected to throw with the
        // asserted message.
        SrmCommUtil.isNewPermission();
        try {
            SrmCommUtil.isModifyPermission();
            fail("modify is not granted");
        } catch (KDBizException e) {
            assertEquals("无门户组件配置的“修改”权限。", e.getMessage());
        }
        // Switching the context to user 8, who has no role, makes the add check throw.
        Host.context(TestHost.json("{'user':8,'org':100}"));
        try {
            SrmCommUtil.isNewPermission();
            fail("add is not granted");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("无门户组件配置“新增”权限"));
        }
    }

    @Test
    public void helpersNameTheRecordCloseTheScoreRangesAndPickTheLastModifier() {
        load("", "'bd_materialgroup':[{'id':301,'name':'五金'}],'srm_grade':[{'id':51,'entryentity':[{'scorefrom':90,'scoreto':100},"
                + "{'scorefrom':80,'scoreto':85},{'scorefrom':60,'scoreto':80}]}]");
        assertEquals("五金", SrmCommUtil.getBaseName(301, "bd_materialgroup"));
        // An unknown id yields the asserted placeholder text instead of null.
        assertEquals("未填写", SrmCommUtil.getBaseName(399, "bd_materialgroup"));

        FormView grade = Forms.open("srm_grade", 51);
        DynamicObjectCollection rows = grade.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Rows run 90-100, 80-85 and 60-80. Afterwards the second row is expected to end at 90 and
        // the third at 80, so each range's upper bound meets the lower bound of the row before it.
        SrmCommUtil.deleteRowRule(rows, "scorefrom", "scoreto");
        // compareTo is used rather than equals because BigDecimal.equals also compares scale.
        assertEquals(0, new BigDecimal(90).compareTo(rows.get(1).getBigDecimal("scoreto")));
        assertEquals(0, new BigDecimal(80).compareTo(rows.get(2).getBigDecimal("scoreto")));

        Map<String, Object> modified = SrmCommUtil.getModifyTimeAndModifer(TestHost.record("bos_user", 8), null,
                Conv.toDate("2024-05-01"), null);
        assertEquals(8L, modified.get("lastupdateuser"));
        assertEquals(Conv.toDate("2024-05-01"), modified.get("lastupdatetime"));
        // With every argument null, the context user 7 is expected as the last modifier.
        assertEquals(7L, SrmCommUtil.getModifyTimeAndModifer(null, null, null, null).get("lastupdateuser"));
    }
}
