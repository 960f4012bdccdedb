package kd.scm.srm.common.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.scm.srm.common.SrmCategoryLibUtil;
import kd.scm.srm.common.TestHost;

/** The supplier category library (srm_supcategory): look-ups, a bill's categories, one row, a supplier's exit, cascades. */
public class CategoryLibTest {

    private static final String BASE = "'bos_org':[{'id':1},{'id':100,'parent':1},{'id':110,'parent':100},{'id':200,'parent':1}],"
            + "'bd_suppliergroup':[{'id':51}],'bd_bizpartner':[{'id':61}],'srm_supplier':[{'id':11,'group':51,'bizpartner':61}],"
            + "'bd_materialgroup':[{'id':101},{'id':102}],'bd_material':[{'id':205},{'id':206}]";

    /** The org tree 1 > 100 > 110 and 1 > 200, supplier 11, categories 101/102, materials 205/206; iscategory is on. */
    private static void load(boolean purOrg, String records) {
        // The app parameters turn iscategory on and switch ispurorg per test.
        TestHost.load("{'context':{'user':7,'org':100},'settings':{'appparam.XV1IC150UR4.iscategory':true,"
                + "'appparam.XV1IC150UR4.ispurorg':" + purOrg + "},'records':{" + BASE + "," + records + "}}");
    }

    /** A library row of supplier 11. */
    private static String lib(long id, long org, long cat, long mat, String type, String status) {
        return "{'id':" + id + ",'supplier':11,'org':" + org + ",'category':" + cat + ",'material':" + mat
                + ",'categorytype':'" + type + "','auditstatus':'" + status + "'}";
    }

    private static String status(long id) {
        return TestHost.record("srm_supcategory", id).getString("auditstatus");
    }

    /**
     * Seeded ids stay below 100000, so a row above that is taken as made by the util.
     */
    private static List<DynamicObject> added() {
        return Store.rows("srm_supcategory").stream().filter(r -> r.getLong("id") > 100000).collect(Collectors.toList());
    }

    /**
     * Row 1001 is type B for category 101, row 1002 is type A for material 205, and row 1003 is in
     * org 200 for category 102.
     */
    private static final String ROWS = "'srm_supcategory':[" + lib(1001, 100, 101, 0, "B", "3") + ","
            + lib(1002, 100, 101, 205, "A", "3") + "," + lib(1003, 200, 102, 0, "B", "1") + "]";

    /** A row of type B is found by category, one of type A by material; another supplier has none. */
    @Test
    public void looksUpRowsByCategoryOrMaterial() {
        load(true, ROWS);
        // The arguments are supplier, org, category, material and type.
        assertEquals(1001L, SrmCategoryLibUtil.getSupplierCategory(11, 100, 101, 0, "B").getLong("id"));
        assertEquals(1002L, SrmCategoryLibUtil.getSupplierCategory(11, 100, 0, 205, "A").getLong("id"));
        assertEquals(1002L, SrmCategoryLibUtil.querySupplierCategoryOrMaterial(11, 100, 205, "A").getLong("id"));
        assertNull(SrmCategoryLibUtil.getSupplierCategory(12, 100, 101, 0, "B"));
    }

    /** An org 0 in the query forms drops the org condition; with ispurorg off the org is ignored. */
    @Test
    public void orgConditionFollowsThePurOrgParameter() {
        load(true, ROWS);
        // Row 1003 lives in org 200, so it is found with org 0 but not with org 100.
        assertEquals(1003L, SrmCategoryLibUtil.querySupplierCategory(11, 0, 102).getLong("id"));
        assertNull(SrmCategoryLibUtil.querySupplierCategory(11, 100, 102));
        assertNull(SrmCategoryLibUtil.getSupplierCategory(11, 100, 102, 0, "B"));
        // With ispurorg off, org 100 still finds row 1003 in org 200.
        load(false, ROWS);
        assertEquals(1003L, SrmCategoryLibUtil.getSupplierCategory(11, 100, 102, 0, "B").getLong("id"));
    }

    private static final String BILL = "'srm_supapprove':[{'id':501,'supplier':11,'org':100,'entryentity':["
            + "{'category':101,'categorytype':'B','categorystatus':'1'},"
            + "{'category':101,'material':205,'categorytype':'A','categorystatus':'1','issourcelist':true},"
            + "{'category':102,'categorytype':'B','categorystatus':''}]},{'id':502,'org':100}]";

    /** The bill's category row refreshes the library row; its material row becomes a new row; a blank status is skipped. */
    @Test
    public void approvalAddsItsCategoriesToTheLibrary() {
        // Row 1001 starts at status 5 so the refresh to the entry's status 1 is visible. Category
        // 102 has a blank status and adds nothing.
        load(true, "'srm_supcategory':[" + lib(1001, 100, 101, 0, "B", "5") + "]," + BILL);
        Map<String, Object> result = SrmCategoryLibUtil.addToCategoryLib("srm_supapprove", 501);
        assertEquals(Boolean.TRUE, result.get("succed"));
        assertEquals("1", status(1001));
        assertEquals(1, added().size());
        DynamicObject row = added().get(0);
        // group 51 and bizpartner 61 come from srm_supplier 11, not from the bill.
        assertEquals(Arrays.asList(11L, 100L, 101L, 205L, 51L, 61L), Arrays.asList(row.getLong("supplier"), row.getLong("org"),
                row.getLong("category"), row.getLong("material"), row.getLong("group"), row.getLong("bizpartner")));
        // An approval bill's new rows get origin 1, a change bill's get origin 2.
        assertEquals("A/1/1/true", row.getString("categorytype") + "/" + row.getString("auditstatus") + "/"
                + row.getString("origin") + "/" + row.getBoolean("issourcelist"));
    }

    /** A bill without supplier or an unknown bill changes nothing; overlapping dates retire the old row. */
    @Test
    public void overlappingDatesRetireTheOldRowAndMissingBillsAreNoError() {
        // The existing row runs from 2024-01-01 to 2024-12-31. The entry runs from 2024-06-01 to
        // 2025-05-31, so they overlap.
        load(true, "'srm_supcategory':[{'id':1001,'supplier':11,'org':100,'category':101,'categorytype':'B','auditstatus':'1',"
                + "'effectdate':'2024-01-01','expirydate':'2024-12-31'}],'srm_supapprove':[{'id':501,'supplier':11,'org':100,"
                + "'entryentity':[{'category':101,'categorytype':'B','categorystatus':'1','effectdate':'2024-06-01',"
                + "'expirydate':'2025-05-31'}]},{'id':502,'org':100}]");
        // Bill 502 has no supplier and 999 does not exist. Both report success and add nothing.
        assertEquals(Boolean.TRUE, SrmCategoryLibUtil.addToCategoryLib("srm_supapprove", 502).get("succed"));
        assertEquals(Boolean.TRUE, SrmCategoryLibUtil.addToCategoryLib("srm_supapprove", 999).get("succed"));
        assertTrue(added().isEmpty());
        SrmCategoryLibUtil.addToCategoryLib("srm_supapprove", 501);
        // The old row is retired to status 2, and the new row starts on the entry's effect date.
        assertEquals("2", status(1001));
        assertEquals("2024-06-01", new SimpleDateFormat("yyyy-MM-dd").format(added().get(0).getDate("effectdate")));
    }

    /** On a change bill: a row naming its library row updates it in place; new rows are marked external (origin 2). */
    @Test
    public void changeBillUpdatesItsOwnRowAndAddsExternalRows() {
        // The first entry names library row 1001 through supcategory, so it updates that row in
        // place instead of retiring it.
        load(true, "'srm_supcategory':[{'id':1001,'supplier':11,'org':100,'category':101,'categorytype':'B','auditstatus':'1',"
                + "'effectdate':'2024-01-01','expirydate':'2024-12-31'}],'srm_categorychg':[{'id':601,'supplier':11,'org':100,"
                + "'entryentity':[{'category':101,'categorytype':'B','categorystatus':'3','supcategory':1001,"
                + "'effectdate':'2024-01-01','expirydate':'2025-12-31'},{'category':102,'categorytype':'B','categorystatus':'1'}]}]");
        SrmCategoryLibUtil.addToCategoryLib("srm_categorychg", 601);
        assertEquals("3", status(1001));
        assertEquals(1, added().size());
        assertEquals("102/2", added().get(0).getLong("category") + "/" + added().get(0).getString("origin"));
    }

    /** A first call creates the row, a second updates its status. */
    @Test
    public void updateCategoryLibCreatesThenUpdatesOneRow() {
        load(true, "'srm_supcategory':[]");
        // The arguments are supplier, org, category and status.
        SrmCategoryLibUtil.updateCategoryLib(11, 100, 102, "1");
        assertEquals(Boolean.TRUE, SrmCategoryLibUtil.updateCategoryLib(11, 100, 102, "3").get("succed"));
        assertEquals(1, added().size());
        // The group comes from supplier 11, and the modifier is context user 7.
        assertEquals("3/51/7", added().get(0).getString("auditstatus") + "/" + added().get(0).getLong("group") + "/"
                + added().get(0).getLong("modifier"));
    }

    /**
     * Org 110 is a child of 100. Bill 701 (scope 2) ticks org 100 only, 702 has scope 1, and 703
     * has scope 2 with no orgs.
     */
    private static final String EXIT = "'srm_supcategory':[" + lib(1001, 100, 101, 0, "B", "1") + ","
            + lib(1002, 110, 101, 0, "B", "1") + "," + lib(1003, 200, 101, 0, "B", "1") + "],'srm_supquit':["
            + "{'id':701,'supplier':11,'org':100,'scope':'2','entryentity':[{'quitorg':100,'isquit':true},{'quitorg':200}]},"
            + "{'id':702,'supplier':11,'org':100,'scope':'1'},{'id':703,'supplier':11,'org':100,'scope':'2'}]";

    /** A partial exit takes only the ticked org's rows out (status 4). */
    @Test
    public void exitTakesTheTickedOrgsOut() {
        load(true, EXIT);
        assertEquals(Boolean.TRUE, SrmCategoryLibUtil.exitFromCategoryLib("srm_supquit", 701).get("succed"));
        // The partial exit does not reach child org 110 or the unticked org 200.
        assertEquals("4/1/1", status(1001) + "/" + status(1002) + "/" + status(1003));
    }

    /** A whole-group exit from a non-root org reaches its subtree; a partial exit without orgs does nothing. */
    @Test
    public void exitScopeRules() {
        load(true, EXIT);
        // Bill 703 only returns the message. All rows keep status 1.
        assertEquals("退出组织为空，不需要处理。", SrmCategoryLibUtil.exitFromCategoryLib("srm_supquit", 703).get("message"));
        assertEquals("1/1/1", status(1001) + "/" + status(1002) + "/" + status(1003));
        // Scope 1 from org 100 reaches 100 and its child 110, but not 200 under the root.
        SrmCategoryLibUtil.exitFromCategoryLib("srm_supquit", 702);
        assertEquals("4/4/1", status(1001) + "/" + status(1002) + "/" + status(1003));
    }

    /** Only the valid or frozen A rows under the categories take the status; an empty list does nothing. */
    @Test
    public void categoryStatusReachesItsMaterialRows() {
        // Row 1003 starts at status 4 and row 1004 is type B. Neither may change.
        load(true, "'srm_supcategory':[" + lib(1001, 100, 101, 205, "A", "1") + "," + lib(1002, 100, 101, 206, "A", "1") + ","
                + lib(1003, 100, 102, 206, "A", "4") + "," + lib(1004, 100, 101, 0, "B", "1") + "]");
        SrmCategoryLibUtil.materialUpStatusByCateStaus(Collections.<Long>emptyList(), "3", 100L, 11L);
        assertEquals("1", status(1001));
        SrmCategoryLibUtil.materialUpStatusByCateStaus(Arrays.asList(101L, 102L), "3", 100L, 11L);
        assertEquals("3/3/4/1", status(1001) + "/" + status(1002) + "/" + status(1003) + "/" + status(1004));
    }
}
