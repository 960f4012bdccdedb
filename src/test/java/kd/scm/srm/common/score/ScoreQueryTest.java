/*
 * Checks the "pending scores" query for the current user. SrmScoreUtil builds the select fields
 * and a filter from an optional supplier and a page cache, and QueryServiceHelper runs both on
 * srm_score. One test runs the three calls as host steps and seeds an extra bill that is not
 * audited. The other test calls them directly, with different cache keys and a second scorer.
 */
package kd.scm.srm.common.score;

import static kd.scm.srm.common.score.ScoreSeed.SU;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.srm.common.SrmScoreUtil;
import kd.scm.srm.common.TestHost;

/** "My pending scores": the score rows of the current scorer, filtered by the page cache. */
public class ScoreQueryTest {

    /**
     * Keeps the detail ids in query order, so each assertion checks the order as well as the
     * members.
     */
    private static List<Object> detailIds(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.get("detailid"));
        }
        return ids;
    }

    @Test
    public void pendingScoresAreTheScorersUnscoredRows() throws Exception {
        // The third step takes the outputs of steps 1 and 2 as its fields and filter, so the query
        // sees exactly what the util produced.
        List<Object> results = TestHost.run(ScoreSeed.scenario("'srm_score':[{'id':503,'billstatus':'A','bizstatus':'A',"
                + "'supplier':11,'material':41,'entry':[{'index':21,'subentry':[{'id':7009,'scorer':2}]}]}]", "",
                "{'type':'call'," + SU + ",'method':'assembleScoreSelectFields','args':[]},{'type':'call'," + SU
                + ",'method':'assembleQueryFilter','args':[null,{'view':{'pageCache':{'scorestatus':'0',"
                + "'supplier_id':'11,12,','material':'[41, 42]','name':' '}}}]},{'type':'call',"
                + "'class':'kd.bos.servicehelper.QueryServiceHelper','method':'query','args':['srm_score',{'step':1},{'step':2}]}"));
        // Index 2 is the query step, the third one.
        DynamicObjectCollection rows = (DynamicObjectCollection) results.get(2);
        // not 7002/7005 (scorer 3) nor 7009 (bill not audited)
        assertEquals(Arrays.asList(7001L, 7003L, 7004L), detailIds(rows));
        assertEquals("PF-1", rows.get(0).getString("billno"));
        assertEquals(21L, rows.get(0).get("index"));
    }

    private static List<Object> query(String supplier, String... cache) {
        // A fresh view gives an empty cache, so only the keys set below filter the rows.
        IPageCache pageCache = new FormView(null).getPageCache();
        // Arguments come in key/value pairs; an odd count would read past the end.
        for (int i = 0; i < cache.length; i += 2) {
            pageCache.put(cache[i], cache[i + 1]);
        }
        return detailIds(QueryServiceHelper.query("srm_score", SrmScoreUtil.assembleScoreSelectFields().toString(),
                SrmScoreUtil.assembleQueryFilter(supplier, pageCache)));
    }

    @Test
    public void theCacheNarrowsTheRowsByStatusTaskSupplierMaterialAndName() {
        ScoreSeed.load();
        assertEquals(Arrays.asList(7001L, 7003L, 7004L), query(null));
        // On the workbench, task bill numbers "502," keep only PF-2's detail 7004.
        assertEquals(Arrays.asList(7004L), query(null, "isworkbench", "true", "taskbillnos", "502,"));
        // Supplier 11, material 41 and name 甲 leave PF-1's two details.
        assertEquals(Arrays.asList(7001L, 7003L), query("11", "material", "[41]", "name", "甲"));
        // Supplier argument 12 and a cached supplier 11 together match nothing.
        assertEquals(Arrays.asList(), query("12", "supplier_id", "11"));
        // From here the current user is 3, whose detail 7002 is already scored and 7005 is not.
        RequestContext.get().setCurrUserId(3L);
        assertEquals(Arrays.asList(7002L), query(null, "scorestatus", "1"));
        assertEquals(Arrays.asList(7005L), query(null, "scorestatus", "0"));
    }
}
