/*
 * Runs one scripted host scenario twice and compares the outcomes: once with the platform
 * defaults, and once with ScoringExtension registered under every point in POINTS. The scenario
 * adds grid 2, where scorer 3 scores PF-2's detail 7005. It submits that grid and then scorer 2's
 * grid 1, asks for the group-org key, and calls updateSupplierUser for supplier 211. Step
 * references in the script count from 1, while results are read from index 0, so the fifth step,
 * getGroupOrgKey, is results.get(4).
 */
package kd.scm.srm.common.score;

import static kd.scm.srm.common.score.ScoreSeed.SU;
import static kd.scm.srm.common.score.ScoreSeed.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.srm.common.TestHost;

/**
 * The extension points as the platform runs them: the defaults, or an extension the host registered replacing them
 * (callReplaceIfPresent) or running after them (callAfter).
 */
public class ExtensionPointTest {

    /**
     * Splitting on commas gives the five point names; the extended run maps each of them to the
     * same class.
     */
    private static final String POINTS = "SCM_SRM_CALEVAGRADE_EXT,SCM_SRM_ALLSCORERSCOREDEXECSOMETHING_EXT,"
            + "SCM_SRM_EVAPLANWRITEBACKSCOREDEXECSOMETHING_EXT,SCM_SRM_AUTOCALGROUPORG_EXT,SCM_SRM_ASSIGNUSERROLE_EXT";

    /**
     * Produces two steps. The first verifies grid `grid` as a submit. The second passes the
     * taskNos, scoreNos and scoreMap from the verify result at position `step` to writeToScore.
     * The trailing comma lets the next step follow directly.
     */
    private static String submit(int grid, int step) {
        return "{'type':'call'," + SU + ",'method':'verifyData','args':[{'entity':'srm_myscore','id':" + grid
                + ",'field':'entryentity'},[],[],{},'submit']},{'type':'call'," + SU + ",'method':'writeToScore','args':[{'step':"
                + step + ",'get':'taskNos'},{'step':" + step + ",'get':'scoreNos'},{'step':" + step + ",'get':'scoreMap'}]},";
    }

    /** Scorer 3 gives PF-2 a 3, then scorer 2 submits (PF-2: 7 + 3 = 10); the group-org key; supplier user 9's roles. */
    private static List<Object> run(boolean extended) throws Exception {
        // Stays empty when not extended, so the default run adds no settings. Each entry starts
        // with a comma because scenario appends it after 'clock.now'.
        StringBuilder settings = new StringBuilder();
        for (String point : POINTS.split(",")) {
            settings.append(extended ? ",'extension." + point + "':'" + ScoringExtension.class.getName() + "'" : "");
        }
        return TestHost.run(ScoreSeed.scenario("'bos_user':[{'id':9,'phone':'139'}],'srm_supplier':[{'id':211,'org':100,"
                + "'phone':'139','ctrlstrategy':'2'}],'srm_myscore':[{'id':2,'entryentity':[" + row(502, 2, 7005, 21, "3", 100)
                + "]}]", settings.toString(), submit(2, 1) + submit(1, 3) + "{'type':'call','class':"
                + "'kd.scm.srm.common.formula.utils.SrmAutoCalGroupOrgUtil','method':'getGroupOrgKey','args':[]},"
                + "{'type':'call','class':'kd.scm.srm.common.SrmApproveUtil','method':'updateSupplierUser','args':[211,false]}"));
    }

    @Test
    public void theDefaultsGradeByHalfOpenRangesAndAddNothing() throws Exception {
        List<Object> results = run(false);
        // Both runs give PF-2 a total of 10, scorer 2's 7 plus scorer 3's 3.
        DynamicObject pf2 = TestHost.record("srm_score", 502);
        // 10 is the top of [8,10): no grade
        assertEquals(Arrays.asList("C", 0L, ""), Arrays.asList(pf2.getString("bizstatus"), pf2.getLong("calgrade"), pf2.getString("remark")));
        // The plan reaches status D with its name unchanged.
        assertEquals(Arrays.asList("D", "乙"), Arrays.asList(TestHost.record("srm_evaplan", 2).getString("bizstatus"),
                TestHost.record("srm_evaplan", 2).getString("name")));
        // With no extension the group-org key is null.
        assertNull(results.get(4));
        // Without an extension supplier user 9 ends up with exactly one role.
        assertEquals(1, PermissionServiceHelper.getRolesByUser(9L).size());
    }

    @Test
    public void aRegisteredExtensionReplacesTheDefaultOrRunsAfterIt() throws Exception {
        List<Object> results = run(true);
        DynamicObject pf2 = TestHost.record("srm_score", 502);
        // The extension picks grade 31 for 10, and its doExecExt writes the total into the remark.
        assertEquals(Arrays.asList("C", 31L, "总分10"), Arrays.asList(pf2.getString("bizstatus"), pf2.getLong("calgrade"), pf2.getString("remark")));
        assertEquals(Arrays.asList("D", "乙（已回写）"), Arrays.asList(TestHost.record("srm_evaplan", 2).getString("bizstatus"),
                TestHost.record("srm_evaplan", 2).getString("name")));
        // The key is the field name the extension returns.
        assertEquals("grouporg", results.get(4));
        // The role name is "ROLE_" plus the business key passed to the extension.
        assertTrue(PermissionServiceHelper.getRolesByUser(9L).contains("ROLE_supapprove"));
    }
}
