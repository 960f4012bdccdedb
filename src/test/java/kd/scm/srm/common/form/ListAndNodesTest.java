/*
 * Tests the result hyperlink plug-in on the data-handling log list and the access-node helpers.
 * The list test scripts clicks through TestHost.run and inspects one recorded outcome per step, in
 * step order. The node tests load NODES and check which enabled nodes AccessNodeUtil returns, and
 * how sortAccessNode reorders, filters and renumbers a supplier approval bill's entries.
 */
package kd.scm.srm.common.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Conv;
import kd.bos.host.Forms;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.srm.common.TestHost;
import kd.scm.srm.common.util.AccessNodeUtil;

/** The data-handling result list (PurDataHandleResultClickPlugin) and the access nodes (AccessNodeUtil). */
public class ListAndNodesTest {

    /**
     * Builds one list step that clicks the given field on the row with this id, passes appid srm
     * as list parameters and hands the close flag to the host.
     */
    private static String click(String field, int row, boolean close) {
        return "{'type':'list','class':'kd.scm.srm.common.PurDataHandleResultClickPlugin','entity':'sc_datahandlelog',"
                + "'field':'" + field + "','row':" + row + ",'params':{'appid':'srm'},'close':" + close + "}";
    }

    @Test
    public void resultLinkOpensTheTaskFormForTheRowAndClosingRefreshesTheList() throws Exception {
        List<Object> shows = TestHost.run("{'records':{'sc_datahandlelog':[{'id':123,'result':'失败'},{'id':124,'result':'成功'}]},"
                + "'steps':[" + click("executeresult", 123, true) + "," + click("entitydesc", 124, true) + "]}");
        Map<?, ?> list = (Map<?, ?>) shows.get(0);
        Map<?, ?> form = (Map<?, ?>) ((List<?>) list.get("formsShown")).get(0);
        assertEquals("pdb_datataskrunning", form.get("formId"));
        assertEquals("Modal", String.valueOf(form.get("showType")));
        assertEquals(false, form.get("showClose"));
        Map<?, ?> params = (Map<?, ?>) form.get("customParams");
        // The clicked row id 123 arrives as the string source bill id inside the
        // PurDataHandleArgs, stored under abstractdatahandleargs.
        assertEquals("123", ((PurDataHandleArgs) params.get("abstractdatahandleargs")).getSourceBillId());
        assertEquals("srm", params.get("appid"));
        // One refresh is expected after the opened task form is closed.
        assertEquals(1, list.get("refreshes"));
        // another link keeps its default handling
        Map<?, ?> other = (Map<?, ?>) shows.get(1);
        // Only executeresult is taken over: the entitydesc click is not cancelled and opens no
        // form.
        assertEquals(false, ((Map<?, ?>) ((List<?>) other.get("hyperLinks")).get(0)).get("cancelled"));
        assertNull(other.get("formsShown"));
    }

    /**
     * Node 4 has status 0 and never appears among the results. Bill 7501 stores its entries in the
     * order 2, 3, 1, and bill 7502 holds node 2 twice.
     */
    private static final String NODES = "{'records':{'srm_accessnode':[{'id':1,'bizobject_id':'srm_aptitudeexam','status':'1',"
            + "'preset':'1','mandatory':'1'},{'id':2,'bizobject_id':'srm_sampleexam','status':'1','preset':'0','mandatory':'1'},"
            + "{'id':3,'bizobject_id':'srm_supapprove','status':'1','preset':'1','mandatory':'0'},{'id':4,"
            + "'bizobject_id':'srm_sceneexam','status':'0','preset':'1','mandatory':'1'}],'srm_supapprove':[{'id':7501,"
            + "'billdate':'2024-06-01','accessnodeentry':[{'accessnode':2},{'accessnode':3},{'accessnode':1}]},{'id':7502,"
            + "'billdate':'2024-06-02','accessnodeentry':[{'accessnode':3},{'accessnode':1},{'accessnode':2},{'accessnode':2}]}]}}";

    @Test
    public void configuredNodesAreTheEnabledOnesKeyedByBusinessObject() {
        TestHost.load(NODES);
        // ("1", null) returns the enabled preset nodes 1 and 3. ("0", "1") returns nodes 1 and 2,
        // and with no filters all three enabled nodes come back.
        assertEquals(new TreeSet<>(Arrays.asList("srm_aptitudeexam", "srm_supapprove")),
                new TreeSet<>(AccessNodeUtil.getNodeNumberMap("1", null).keySet()));
        assertEquals(new TreeSet<>(Arrays.asList("srm_aptitudeexam", "srm_sampleexam")),
                new TreeSet<>(AccessNodeUtil.getNodeNumberMap("0", "1").keySet()));
        assertEquals(3, AccessNodeUtil.getNodeNumberMap(null, null).size());
    }

    /**
     * Collects node ids in entry order and checks that seq was renumbered 1, 2, 3… in that same
     * order.
     */
    private static List<Long> nodes(DynamicObjectCollection rows) {
        List<Long> nodes = new ArrayList<>();
        for (DynamicObject row : rows) {
            nodes.add(row.getLong("accessnode_id"));
            assertEquals(nodes.size(), row.getInt("seq"));
        }
        return nodes;
    }

    @Test
    public void billNodesRunFromTheAptitudeExamToTheApproval() {
        TestHost.load(NODES);
        DynamicObject bill = Forms.open("srm_supapprove", 7501).getModel().getDataEntity();
        // With true, every node is kept and reordered to 1, 2, 3, and the bill date is not copied
        // onto the nodes.
        AccessNodeUtil.sortAccessNode(bill, "accessnodeentry", true);
        assertEquals(Arrays.asList(1L, 2L, 3L), nodes(bill.getDynamicObjectCollection("accessnodeentry")));
        assertNull(bill.getDynamicObjectCollection("accessnodeentry").get(0).getDate("nodebilldate"));

        // without the aptitude exam: it is dropped, a repeated node kept once, the bill date written on each node
        DynamicObject second = Forms.open("srm_supapprove", 7502).getModel().getDataEntity();
        AccessNodeUtil.sortAccessNode(second, "accessnodeentry", false);
        DynamicObjectCollection rows = second.getDynamicObjectCollection("accessnodeentry");
        assertEquals(Arrays.asList(2L, 3L), nodes(rows));
        assertEquals(Conv.toDate("2024-06-02"), rows.get(0).getDate("nodebilldate"));
        // Although node 2 is enabled and mandatory, srm_sampleexam is not a key of the map
        // returned for a null argument.
        assertFalse(AccessNodeUtil.getExistNumberMap(null).containsKey("srm_sampleexam"));
    }
}
