/*
 * Tests how supplier-category rows are pushed to the pm source list and to the purchase-catalogue
 * ERP. Each test loads fixture records into TestHost. It then calls one invoke method with request
 * maps from req() or with stored DynamicObjects. Finally it checks the returned map's total,
 * success and message keys and the srm_supcategory and pm_sourcelist rows left in Store. Most
 * tests reuse the PM fixture, and each test reloads it with load() so that earlier writes do not
 * carry over.
 */
package kd.scm.srm.common.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.srm.common.TestHost;
import kd.scm.srm.common.service.imp.SrmCateGoryAddPmInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryAddXkInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryDisEffEctPmInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryDisEffectXkInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryUpdateDatePmInvokeImp;
import kd.scm.srm.common.service.imp.SrmCateGoryUpdatePmInvokeImp;

/** The library's sync with the pm source list (SourceService replacement) and the purchase-catalogue ERP. */
public class CategorySyncTest {

    /** Suppliers 11 -> 41 and 12 -> 42; rows 1001 (not linked), 1002 (linked to pm entry 88), 1003 (no material). */
    private static final String PM = "'bos_org':[{'id':100}],'bd_supplier':[{'id':41},{'id':42}],"
            + "'srm_supplier':[{'id':11,'supplier':41},{'id':12,'supplier':42}],'bd_material':[{'id':205},{'id':206}],"
            + "'srm_supcategory':[{'id':1001,'supplier':11,'org':100,'material':205},"
            + "{'id':1002,'supplier':12,'org':100,'material':206,'synchrosourcelist':true,'sourcelistentryid':'88'},"
            + "{'id':1003,'supplier':12,'org':100,'synchrosourcelist':true}],"
            + "'pm_sourcelist':[{'id':88,'category':1002,'supplier':42,'org':100,'material':206,'enable':true}]";

    /**
     * Wraps a comma-joined fragment of entity arrays in the runner's JSON, with user 7 and org 100
     * as the context.
     */
    private static void load(String records) {
        TestHost.load("{'context':{'user':7,'org':100},'records':{" + records + "}}");
    }

    /**
     * Reads the category row back from TestHost so that assertions see what invoke wrote, not the
     * request.
     */
    private static DynamicObject row(long id) {
        return TestHost.record("srm_supcategory", id);
    }

    /**
     * Takes (id, sourcelistentryid) pairs, so req(1002L, "88", 1003L, null) builds two maps. An
     * odd argument count throws on i + 1. Every map's modifier is 7, the context user.
     */
    private static List<Map<String, Object>> req(Object... idEntryPairs) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < idEntryPairs.length; i += 2) {
            Map<String, Object> r = new HashMap<>();
            r.put("id", idEntryPairs[i]);
            r.put("sourcelistentryid", idEntryPairs[i + 1]);
            r.put("modifier", 7L);
            rows.add(r);
        }
        return rows;
    }

    /** Through the runner: the new row is added and linked; a row pm refuses is flagged off with pm's reason. */
    @Test
    public void addSendsUnlinkedRowsToTheSourceList() throws Exception {
        // Runs invoke through the runner with one argument, a list of three maps. Row 1002 already
        // carries entry 88, and row 1003 carries no material and an empty entry id.
        List<Object> out = TestHost.run("{'context':{'user':7,'org':100},'records':{" + PM + "},'steps':[{'type':'call',"
                + "'class':'kd.scm.srm.common.service.imp.SrmCateGoryAddPmInvokeImp','method':'invoke','args':[["
                + "{'id':1001,'supplier':11,'org':100,'material':205,'type':'A'},{'id':1002,'supplier':12,'sourcelistentryid':'88'},"
                + "{'id':1003,'supplier':12,'org':100,'type':'A','sourcelistentryid':''}]]}]}");
        // The runner returns one value per step, so index 0 is invoke's result map.
        Map<?, ?> result = (Map<?, ?>) out.get(0);
        // All three rows count toward total, and two succeed. The message holds one reason line,
        // for row 1003, which has neither a material nor a material category.
        assertEquals(Arrays.asList(3, 2, "物料和物料分类均为空。\n"), Arrays.asList(result.get("total"), result.get("success"), result.get("message")));
        // Finds the entry that add created by its category 1001. get() throws if none was created.
        DynamicObject entry = Store.rows("pm_sourcelist").stream().filter(e -> e.getLong("category") == 1001).findFirst().get();
        // The request named srm supplier 11, but the entry holds 41, the bd_supplier that 11
        // points to in PM.
        assertEquals(41L, entry.getLong("supplier"));
        assertTrue(row(1001).getBoolean("synchrosourcelist"));
        // The row is linked by storing the new entry's primary key as a string.
        assertEquals(String.valueOf(entry.getPkValue()), row(1001).getString("sourcelistentryid"));
        assertFalse(row(1003).getBoolean("synchrosourcelist"));
    }

    /** An update finds the pm entry by the category and links the row to it. */
    @Test
    public void updateRewritesTheCategorysEntry() {
        load(PM);
        // No entry id is sent for 1002, yet the row ends up linked to 88. The entry is therefore
        // located through the category.
        List<Map<String, Object>> rows = req(1002L, null);
        rows.get(0).put("supplier", 12L);
        rows.get(0).put("material", 205L);
        Map<String, Object> result = new SrmCateGoryUpdatePmInvokeImp().invoke(rows);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(result.get("total"), result.get("success")));
        // The entry's material changes from 206 in PM to the requested 205.
        assertEquals(205L, Store.load("pm_sourcelist", 88L).getLong("material"));
        assertEquals("88", row(1002).getString("sourcelistentryid"));
    }

    /** The linked row's dates reach its entry; an unknown entry id fails with pm's reason; an unlinked row is not sent. */
    @Test
    public void updateDateChangesTheEntrysValidity() {
        load(PM);
        // Row 1002 has the real entry 88, row 1003 names the unknown entry 99, and row 1001 has
        // none. The result is total 3 and success 1.
        List<Map<String, Object>> rows = req(1002L, "88", 1003L, "99", 1001L, null);
        Map<String, Object> dates = new HashMap<>();
        dates.put("effectdate", "2024-01-01");
        dates.put("expirydate", "2024-12-31");
        // Dates travel in a nested entryentity list. Row 1001 gets none.
        rows.get(0).put("entryentity", Arrays.asList(dates));
        rows.get(1).put("entryentity", Arrays.asList(dates));
        Map<String, Object> result = new SrmCateGoryUpdateDatePmInvokeImp().invoke(rows);
        assertEquals(Arrays.asList(3, 1, "货源清单分录不存在。\n"), Arrays.asList(result.get("total"), result.get("success"), result.get("message")));
        // The entry stores expirydate as a Date, so it is formatted back to text before the
        // comparison.
        assertEquals("2024-12-31", new SimpleDateFormat("yyyy-MM-dd").format(Store.load("pm_sourcelist", 88L).getDate("expirydate")));
        // The failed entry 99 turns row 1003's flag off, although PM had it set to true.
        assertFalse(row(1003).getBoolean("synchrosourcelist"));
    }

    /** The linked row's entry is disabled; the unlinked row is counted but not sent. */
    @Test
    public void disEffectDisablesTheLinkedEntry() {
        load(PM);
        // Only 1002 carries an entry id. 1003 is still counted in total.
        Map<String, Object> result = new SrmCateGoryDisEffEctPmInvokeImp().invoke(req(1002L, "88", 1003L, null));
        assertEquals(Arrays.asList(2, 1), Arrays.asList(result.get("total"), result.get("success")));
        assertFalse(Store.load("pm_sourcelist", 88L).getBoolean("enable"));
        // Disabling the entry leaves the row's own sync flag set.
        assertTrue(row(1002).getBoolean("synchrosourcelist"));
    }

    /** Error paths of add and update: nothing to send gives an empty result; an unreachable pm flags every requested row off. */
    @Test
    public void unreachableSourceServiceFlagsEveryRowOff() {
        load(PM);
        // An empty request list returns a map with no keys at all, not a zero count.
        assertTrue(new SrmCateGoryAddPmInvokeImp().invoke(new ArrayList<>()).isEmpty());
        // The assertions below expect that the update then reaches no source service: total 2 and
        // success 0, with both rows flagged off, including 1002, which was linked.
        DispatchServiceHelper.reset();
        List<Map<String, Object>> rows = req(1002L, null, 1003L, null);
        rows.forEach(r -> r.put("supplier", 12L));
        Map<String, Object> result = new SrmCateGoryUpdatePmInvokeImp().invoke(rows);
        assertEquals(Arrays.asList(2, 0), Arrays.asList(result.get("total"), result.get("success")));
        assertFalse(row(1002).getBoolean("synchrosourcelist"));
        assertFalse(row(1003).getBoolean("synchrosourcelist"));
    }

    /** Catalogue rows go into effect in the purchase-catalogue ERP and are disabled there again. */
    @Test
    public void catalogueRowsGoIntoEffectAndOut() {
        // Row 1001 is complete. Row 1002 lacks an org. Row 1003 lacks issourcelist.
        load("'bos_org':[{'id':100,'number':'O1'}],'bd_supplier':[{'id':41,'number':'BD-1'}],"
                + "'srm_supplier':[{'id':11,'supplier':41}],'bd_material':[{'id':71,'number':'MAT-1'}],"
                + "'srm_supcategory':[{'id':1001,'supplier':11,'org':100,'material':71,'auditstatus':'1','issourcelist':true},"
                + "{'id':1002,'supplier':11,'material':71,'auditstatus':'1','issourcelist':true},"
                + "{'id':1003,'supplier':11,'org':100,'material':71,'auditstatus':'1'}]");
        // Kept in a variable so the same object can be passed to the disable call later.
        DynamicObject ok = Store.load("srm_supcategory", 1001);
        // 1003 is no source-list row: it is not sent, though its material is
        Map<String, Object> effect = new SrmCateGoryAddXkInvokeImp().invoke(Arrays.asList(ok, Store.load("srm_supcategory", 1002),
                Store.load("srm_supcategory", 1003)));
        // Only 1001 succeeds. Total is 2 because 1003 is not counted. The message names the
        // purchase org that 1002 lacks.
        assertEquals(1, effect.get("success"));
        assertEquals(2, effect.get("total"));
        assertTrue(effect.get("message").toString().contains("采购组织"));
        assertTrue(Store.load("srm_supcategory", 1001).getBoolean("synchrosourcelist"));
        assertFalse(Store.load("srm_supcategory", 1002).getBoolean("synchrosourcelist"));

        // Only this in-memory object is changed from auditstatus '1' to '3' before it is handed to
        // the disable call.
        ok.set("auditstatus", "3");
        Map<String, Object> out = new SrmCateGoryDisEffectXkInvokeImp().invoke(Arrays.asList(ok));
        assertEquals(1, out.get("success"));
    }

    /** Catalogue rows with nothing to send make no call and count zero. */
    @Test
    public void catalogueRowsWithNothingToSendCountZero() {
        load(PM);
        // Neither PM row has issourcelist, and row 1003 also has no material.
        List<DynamicObject> rows = Arrays.asList(row(1003), row(1001));
        Map<String, Object> effect = new SrmCateGoryAddXkInvokeImp().invoke(rows);
        Map<String, Object> out = new SrmCateGoryDisEffectXkInvokeImp().invoke(rows);
        // Joining all four counts lets one assertion cover both calls.
        assertEquals("0/0/0/0", effect.get("total") + "/" + effect.get("success") + "/" + out.get("total") + "/" + out.get("success"));
        // An empty requests journal shows that neither call sent anything outward.
        assertTrue(Journal.entries("requests").isEmpty());
    }
}
